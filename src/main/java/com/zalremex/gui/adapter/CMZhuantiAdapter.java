/*
 * Shows CarDetails as image-and-text rows and opens a detail screen for the tapped row. One
 * DisplayImageOptions, built in the constructor, serves every row. getView reuses rows through a
 * holder tag, binds getAvartar as the image URL and getDesc and getCategory as text, and attaches
 * a click listener that carries the row's id.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.ui.faxian.CMZhuantiDeatailsFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMZhuantiAdapter extends BaseAdapter {

	private Context context;
	private BaseFragment fragment;
	private List<CarDetails> carZhuanti;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions optionsImage;
	
	public CMZhuantiAdapter(BaseFragment fragment,List<CarDetails> carZhuanti) {
		this.fragment = fragment;
		// The context is read only here, so the fragment must already be attached to an activity;
		// otherwise getActivity returns null and LayoutInflater.from fails.
		this.context = fragment.getActivity();
		this.carZhuanti = carZhuanti;
		layoutInflater = LayoutInflater.from(context);
		// loadpic is shown while loading, for an empty URI and on failure; RGB_565 uses two bytes
		// per pixel instead of four and has no alpha channel.
		optionsImage = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.loadpic)
		.showImageOnLoading(R.drawable.loadpic)
		.showImageOnFail(R.drawable.loadpic)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	@Override
	public int getCount() {
		return carZhuanti.size();
	}

	@Override
	public Object getItem(int position) {
		return carZhuanti.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView( int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_zhuanti_view, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.ivImageView);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
			viewHolder.textViewSummery= (TextView) convertView.findViewById(R.id.textViewSummery);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final CarDetails carDetails = (CarDetails) getItem(position);
		
		ImageLoader.getInstance().displayImage( carDetails.getAvartar(), viewHolder.imageView, optionsImage);
		viewHolder.textView.setText(carDetails.getDesc());
		viewHolder.textViewSummery.setText(carDetails.getCategory());
		final String id = carDetails.getId();
		// A fresh listener is set on every bind, so a recycled row always opens the id for its
		// current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a MainActivity host can switch screens; in any other host a tap does
				// nothing. The id is passed to the detail fragment under the "id" argument key.
				if (context instanceof MainActivity) {
					CMZhuantiDeatailsFragment zhuantiDeatailsFragment = CMZhuantiDeatailsFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					zhuantiDeatailsFragment.setArguments(bundle);
                    ((MainActivity) context).switchContent(zhuantiDeatailsFragment, true);
                }
			}
		});
		return convertView;
	}
	
	private static class ViewHolder {
		TextView textView;
		ImageView imageView;
		TextView textViewSummery;
	}

}
