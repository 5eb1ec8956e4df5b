/*
 * Feeds promo banners into a RecyclerView and opens a detail screen when one is tapped. Callers
 * fill it with addPromo and empty it with clearPromos. Binding loads each banner image through the
 * shared image loader and hides any text part whose value is missing. A tap goes from the holder's
 * click handler to the adapter's current listener. By default that listener starts
 * PromoDetailActivity with the tapped promo as an extra.
 */
package com.ralmeto.keretaapi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralmeto.keretaapi.PromoDetailActivity;
import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.gson.gSonBannerData;
import com.ralmeto.keretaapi.util.CustomImageViewFillWidth;

import java.util.ArrayList;
import java.util.List;

public class PromoBannerAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private List<gSonBannerData.Datum> promos;
    ItemClickListener listener;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;

    public PromoBannerAdapter(final Activity activity) {
        this.activity = activity;
        promos = new ArrayList<>();
        // banner_bg is shown while loading, for an empty URI and on failure. Images are cached in
        // memory and on disk and decoded as RGB_565, which takes two bytes per pixel instead of
        // four and has no alpha.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.banner_bg).showImageForEmptyUri(R.drawable.banner_bg).showImageOnFail(R.drawable.banner_bg)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        //setups itemclick
        this.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                gSonBannerData.Datum promoDatum = promos.get(position) ;
                Intent detailIntent = new Intent(v.getContext(), PromoDetailActivity.class);
                detailIntent.putExtra("detail_promo", promoDatum);
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(detailIntent);
            }
        });
    }

    public interface ItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Replaces the default detail-opening listener. Passing null makes taps do nothing, since the
     * holder checks for null.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void addPromo(gSonBannerData.Datum promo) {
        promos.add(promo);
        // The new item is always appended, so its index is size - 1. Adding a third promo notifies
        // position 2 and updates only that row.
        notifyItemInserted(promos.size() - 1);
    }

    public void clearPromos() {
        // Notifies only when something was removed, so clearing an empty adapter triggers no
        // rebind.
        if(promos!=null && !promos.isEmpty()) {
            promos.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, final int position) {
        bindPromo((PromoViewHolder) v, position);
    }

    @Override
    public int getItemCount() {
        return promos.size();
    }

    public PromoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View promoView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_promo, parent, false);
        return  new PromoViewHolder(promoView);
    }

    public void bindPromo(PromoViewHolder vh, int position) {
        gSonBannerData.Datum data = promos.get(position);

        // image must not be null here. An empty string hides the image instead of loading it; an
        // image is set back to VISIBLE, because a reused holder may have hidden it.
        if (data.image.isEmpty()) {
            vh.image.setVisibility(View.GONE);
        } else {
            vh.image.setVisibility(View.VISIBLE);
            imageLoader.displayImage(data.image, vh.image, imageOptions);
        }

        // The teaser and the value are hidden when null or empty. Text is set before the view is
        // shown, so a reused holder never displays stale text.
        if (data.short_description_mobile == null || data.short_description_mobile.isEmpty()) {
            vh.teaserText.setVisibility(View.GONE);
        } else {
            vh.teaserText.setText(data.short_description_mobile);
            vh.teaserText.setVisibility(View.VISIBLE);
        }

        if (data.promo_value == null || data.promo_value.isEmpty()) {
            vh.nominalText.setVisibility(View.GONE);
        } else {
            vh.nominalText.setText(data.promo_value);
            vh.nominalText.setVisibility(View.VISIBLE);
        }

        // Hiding dateLayout rather than dateText removes the whole date row, not only its text.
        if (data.date_description == null || data.date_description.equals("")) {
            vh.dateLayout.setVisibility(View.GONE);
        } else {
            vh.dateText.setText(data.date_description);
            vh.dateLayout.setVisibility(View.VISIBLE);
        }
    }

    public class PromoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CustomImageViewFillWidth image;
        public TextView teaserText, nominalText, dateText;
        public LinearLayout dateLayout;

        public PromoViewHolder(View itemView) {
            super(itemView);
            image = (CustomImageViewFillWidth) itemView.findViewById(R.id.imgView);
            teaserText = (TextView) itemView.findViewById(R.id.textViewTeaser);
            nominalText = (TextView) itemView.findViewById(R.id.textViewNominal);
            dateLayout = (LinearLayout) itemView.findViewById(R.id.layoutTanggal);
            dateText = (TextView) itemView.findViewById(R.id.textViewTanggal);

            // The whole row is the click target. The position is read at click time through
            // getAdapterPosition, so rows inserted after binding don't misroute taps.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onItemClick(v, getAdapterPosition());
        }
    }
}
