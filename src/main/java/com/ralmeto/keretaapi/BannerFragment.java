/*
 * Shows one promotional banner image and, when the banner carries a link, opens the promo screens
 * on tap. newInstance packs a gSonBannerData.Datum into the arguments. onCreateView builds the
 * display options, and onActivityCreated reads the datum back, loads its image and attaches the
 * click handler.
 */
package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralmeto.keretaapi.gson.gSonBannerData;
import com.ralmeto.keretaapi.util.CustomImageViewFillWidth;

public class BannerFragment extends Fragment
{

	/**
	 * ImageLoader is a process-wide singleton, so every fragment shares this instance and whatever
	 * configuration it was initialised with.
	 */
	private ImageLoader			 imageLoader	= ImageLoader
																			.getInstance();
	private DisplayImageOptions		 imageOptions;

	private CustomImageViewFillWidth	 imageView;

	public static BannerFragment newInstance(gSonBannerData.Datum items, int pos)
	{

		BannerFragment fragment = new BannerFragment();
		Bundle b = new Bundle(1);
		b.putParcelable("items", items);
		b.putInt("pos", pos);
		fragment.setArguments(b);
		return fragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.banner_item, container, false);
		bindViews(view);
		// Loading, empty-URI and failure all show banner_bg, so a banner without a usable image
		// looks the same as one still loading; RGB_565 drops alpha to halve bitmap memory against
		// ARGB_8888.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.banner_bg)
				.showImageForEmptyUri(R.drawable.banner_bg)
				.showImageOnFail(R.drawable.banner_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	private void bindViews(View view)
	{
		imageView = (CustomImageViewFillWidth) view.findViewById(R.id.imgView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final gSonBannerData.Datum datum = getArguments().getParcelable("items");
		String image = datum.image;
		String url = datum.url;
		// A null url is folded into the empty string so the single check below decides
		// clickability; a banner without a link gets no listener at all.
		if(url==null)
			url = "";
		
		imageLoader.displayImage(image, imageView, imageOptions);
		if (!url.equals(""))
			imageView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Context context = getActivity();
					Intent myIntent1 = new Intent(getActivity(), PromoActivity.class);
		    		Intent myIntent2 = new Intent(getActivity(), PromoDetailActivity.class);
		    		myIntent2.putExtra("detail_promo", datum);
		    		// Starting both intents at once builds a back stack: PromoDetailActivity opens
		    		// with the datum under "detail_promo", and Back lands on PromoActivity rather
		    		// than on the banner's host screen.
		    		context.startActivities(new Intent[]{myIntent1, myIntent2});
				}
			});
	}

};
