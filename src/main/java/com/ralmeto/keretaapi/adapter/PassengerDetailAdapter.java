/*
 * Lists the passengers of a booking detail in a RecyclerView, using the same row layout and the
 * same rules as the check-order list but reading full_name, id_card, phone and type. Creation and
 * binding go through inflateViewHolder and bindPassenger. The adapter reads the list passed to its
 * constructor on every bind, so changes to that list show once the adapter is notified.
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
import com.ralmeto.keretaapi.gson.gSonDetailPassengerDetail;

import java.util.List;

public class PassengerDetailAdapter extends RecyclerView.Adapter {

    List<gSonDetailPassengerDetail> passengers;
    Context context;

    public PassengerDetailAdapter(Context context, List<gSonDetailPassengerDetail> passengers){
        this.passengers = passengers;
        this.context = context;
    }

    /**
     * Holds the row's layouts and text views, found once per inflated row, so binding needs no
     * lookups.
     */
    public class DetailPassengerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout idCardLayout, phoneLayout;
        TextView numberText, nameText, idCardText, phoneText, typeText;
        public DetailPassengerViewHolder(View passView){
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
        // The cast matches what onCreateViewHolder returns, the only holder type this adapter
        // creates.
        bindPassenger((DetailPassengerViewHolder)v, position);
    }

    @Override
    public int getItemCount() {
        // Counts the shared list at call time.
        return passengers.size();
    }

    public DetailPassengerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View passengerView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_passenger, parent, false);
        return  new DetailPassengerViewHolder(passengerView);
    }

    public void bindPassenger(DetailPassengerViewHolder vh, int position){

        gSonDetailPassengerDetail data = passengers.get(position);

        vh.nameText.setText(data.full_name);
        // Rows are numbered from one: position+1 is added before "." is appended, so position 2
        // shows "3.".
        vh.numberText.setText(String.valueOf(position+1 + "."));

        String idNumber = "";
        // Null and "" are treated alike. Either leaves idNumber empty and hides the ID layout
        // below.
        if (data.id_card != null && !data.id_card.equals("")) {
            idNumber = data.id_card;
        }

        String phone = "";
        if (data.phone != null && !data.phone.equals("")) {
            // placeholder phone numbers are not shown
            if (data.phone.startsWith("0000000000000")) {
                phone = "";
            } else {
                phone = data.phone;
            }
        }

        // Setting text even when it is empty keeps a reused row from showing a previous
        // passenger's values.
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

        // type must be non-null here. An "infant" type, in any case, adds the bracketed infant
        // label. Any other type blanks the label, so a reused row shows no stale text.
        if (data.type.equalsIgnoreCase("infant")) {
            vh.typeText.setText("(" + context.getResources().getString(R.string.Tiket_LIST_train_BAYI) + ")");
        } else {
            vh.typeText.setText("");
        }
    }
}
