package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.ralmeto.keretaapi.gson.gSonBannerData;
import com.ralmeto.keretaapi.util.CustomImageViewFillWidth;

/**
 * Shows one banner image. When the banner has a URL, tapping it opens the promo list with the
 * banner's promo detail on top.
 */
public class BannerFragment extends l
{

	private d_2			 imageLoader	= d_2
																			.a();
	private com.a.a.b.c_2		 imageOptions;

	private CustomImageViewFillWidth	 imageView;

	public static BannerFragment newInstance(gSonBannerData.Datum items, int pos)
	{

		BannerFragment fragment = new BannerFragment();
		Bundle b = new Bundle(1);
		b.putParcelable("items", items);
		b.putInt("pos", pos);
		fragment.g(b);
		return fragment;

	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.banner_item, container, false);
		bindViews(view);
		imageOptions = new com.a.a.b.c_2.a_2()
				.a(R.drawable.banner_bg)
				.b(R.drawable.banner_bg)
				.c(R.drawable.banner_bg)
				.a(true)
				.b(true)
				.c(true)
				.a(Bitmap.Config.RGB_565).a();
		imageLoader.a(e_2.a(m()));
		return view;
	}

	@Override
	public void D()
	{
		super.D();

	}

	private void bindViews(View view)
	{
		imageView = (CustomImageViewFillWidth) view.findViewById(R.id.imgView);
	}

	@Override
	public void d(Bundle savedInstanceState)
	{
		super.d(savedInstanceState);
		final gSonBannerData.Datum datum = (gSonBannerData.Datum) i().getParcelable("items");
		String image = datum.image;
		String promo_code = datum.promo_code;
		String description = datum.description;
		String url = datum.url;
		// A null url is treated as empty, which leaves the image without a click handler.
		if(url==null)
			url = "";
		
		imageLoader.a(image, imageView, imageOptions);
		if (!url.equals(""))
			imageView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Context context = m();
					Intent myIntent1 = new Intent(m(), PromoActivity.class);
		    		Intent myIntent2 = new Intent(m(), PromoDetailActivity.class);
		    		myIntent2.putExtra("detail_promo", datum);
		    		// Both activities are started together as a stack, so leaving the detail
		    		// screen returns to the promo list.
		    		context.startActivities(new Intent[]{myIntent1, myIntent2});
				}
			});
	}

};
