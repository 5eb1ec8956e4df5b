/*
 * Binds a list of payment groups to RecyclerView rows inflated from item_virtual_account_list,
 * each showing an icon, a title and a detail line. A group whose link is exactly "#" is drawn as
 * disabled, with a grayscale icon and no click action. Any other group is drawn in colour and
 * passes its text and link to the ItemClickListener when tapped. Every bind sets the icon,
 * grayscale, texts and click listener afresh, so recycled rows carry nothing over from the group
 * they showed before.
 */
package com.ralmeto.keretaapi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.gson.gSonAvailablePayments;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.SystemHelper;

import java.util.List;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.PaymentViewHolder> {

    /**
     * Held as given, not copied: positions and the item count read this list directly, so a caller
     * that changes it must notify the adapter.
     */
    private List<gSonAvailablePayments.PaymentGroup> payments;
    /**
     * Called with the group's text as name and its link as url; it is not null-checked before use.
     */
    private ItemClickListener listener;
    private Context context;

    public PaymentAdapter(Context context, List<gSonAvailablePayments.PaymentGroup> payments, ItemClickListener listener) {
        this.context = context;
        this.payments = payments;
        this.listener = listener;
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated against the parent so it gets layout parameters, but not attached, since
        // RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.item_virtual_account_list, parent, false);

        return new PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        // Final so the click listener below can capture this row's group.
        final gSonAvailablePayments.PaymentGroup data = payments.get(position);

        // Enabled groups show their description and report text and link on click. A null link
        // makes the click do nothing. A recycled row loses the grayscale of a disabled group.
        if (!"#".equals(data.link)) {
            AppUtils.loadImage(context, data.images, holder.iconView);
            SystemHelper.setGrayscale(false, holder.iconView);
            holder.nameText.setText(data.text);
            holder.detailText.setText(data.desc);
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (data.link != null) listener.onItemClick(data.text, data.link);
                }
            });
        } else {
            // Disabled group: the icon is shown in grayscale, message replaces desc with "" when
            // null, and a click listener that a recycled row kept is removed.
            AppUtils.loadImage(context, data.images, holder.iconView);
            SystemHelper.setGrayscale(true, holder.iconView);
            holder.nameText.setText(data.text);
            holder.detailText.setText(data.message != null ? data.message : "");
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    /**
     * Receives the tapped group's text and link; groups marked "#" and groups with a null link
     * never reach it.
     */
    public interface ItemClickListener {
        void onItemClick(String name, String url);
    }

    /**
     * Caches the three row views, found once per inflated row, so later binds do not look them up
     * again.
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView detailText;
        ImageView iconView;

        public PaymentViewHolder(View itemView) {
            super(itemView);

            detailText = (TextView) itemView.findViewById(R.id.textViewDetail);
            nameText = (TextView) itemView.findViewById(R.id.textViewName);
            iconView = (ImageView) itemView.findViewById(R.id.imageViewIcon);

        }
    }
}
