/*
 * Shows the passengers of a checked order in a RecyclerView, one numbered row each, using the
 * view_passenger layout. onCreateViewHolder and onBindViewHolder delegate to inflateViewHolder and
 * bindPassenger. These fill the holder's cached views from the list given at construction. The
 * list is held by reference, so its size and contents at bind time are what appear.
 */
package com.ralmeto.keretaapi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.gson.gSonCheckOrder;

import java.util.List;

public class CheckOrderPassengerAdapter extends RecyclerView.Adapter {

    List<gSonCheckOrder.Passanger> passengers;
    Context context;

    public CheckOrderPassengerAdapter(Context context, List<gSonCheckOrder.Passanger> passengers){
        this.passengers = passengers;
        this.context = context;
    }

    /**
     * Looks up each view once when the row is created, so binding only sets text and visibility.
     */
    public class PassengerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout idCardLayout, phoneLayout;
        TextView numberText, nameText, idCardText, phoneText, typeText;
        public PassengerViewHolder(View passView){
            super(passView);
            idCardLayout = (LinearLayout)passView.findViewById(R.id.layoutIdCard);
            phoneLayout = (LinearLayout)passView.findViewById(R.id.layoutPhone);
            numberText = (TextView)passView.findViewById(R.id.tvNo);
            nameText = (TextView)passView.findViewById(R.id.tvPassengerName);
            idCardText = (TextView)passView.findViewById(R.id.tvIDCard);
            phoneText = (TextView)passView.findViewById(R.id.tvPhone);
            typeText = (TextView)passView.findViewById(R.id.tvPassengerType);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, final int position) {
        // The cast matches onCreateViewHolder, which only ever returns PassengerViewHolder.
        bindPassenger((PassengerViewHolder)v, position);
    }

    @Override
    public int getItemCount() {
        // The row count follows the passenger list directly; the adapter keeps no copy of its own.
        return passengers.size();
    }

    public PassengerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View passengerView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_passenger, parent, false);
        return  new PassengerViewHolder(passengerView);
    }

    public void bindPassenger(PassengerViewHolder vh, int position){

        gSonCheckOrder.Passanger data = passengers.get(position);

        vh.nameText.setText(data.passenger_name);
        // The sum is formed before the concatenation, so position 0 gives "1." and position 4
        // gives "5.".
        vh.numberText.setText(String.valueOf(position+1 + "."));

        // A null or empty ID number becomes "", which later hides the whole ID layout.
        String idNumber = "";
        if (data.passenger_id_number != null && !data.passenger_id_number.equals("")) {
            idNumber = data.passenger_id_number;
        }

        String phone = "";
        if (data.passenger_phone != null && !data.passenger_phone.equals("")) {
            // placeholder phone numbers are not shown
            if (data.passenger_phone.startsWith("0000000000000")) {
                phone = "";
            } else {
                phone = data.passenger_phone;
            }
        }

        // Text is set even when empty, so a reused row never keeps an earlier passenger's ID or
        // phone.
        vh.idCardText.setText(idNumber);
        vh.phoneText.setText(phone);
        // An empty value hides the labelled layout, not just the text view. A recycled row shows
        // it again for a value.
        if (idNumber.equalsIgnoreCase("")) {
            vh.idCardLayout.setVisibility(View.GONE);
        } else {
            vh.idCardLayout.setVisibility(View.VISIBLE);
        }
        if (phone.equalsIgnoreCase("")) {
            vh.phoneLayout.setVisibility(View.GONE);
        } else {
            vh.phoneLayout.setVisibility(View.VISIBLE);
        }

        // passenger_age_group must be non-null here. Only "infant", in any letter case, gets the
        // bracketed label. Other groups clear the text, so a recycled row loses a previous label.
        if (data.passenger_age_group.equalsIgnoreCase("infant")) {
            vh.typeText.setText("(" + context.getResources().getString(R.string.Tiket_LIST_train_BAYI) + ")");
        } else {
            vh.typeText.setText("");
        }
    }
}
