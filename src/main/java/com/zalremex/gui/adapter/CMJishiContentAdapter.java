/*
 * Shows one row per answer, with avatar, name, title, formatted time and a count. Each bind loads
 * the avatar through ImageLoader and sets fresh click listeners, so a recycled row always acts on
 * its current item. A tap on the avatar or the name goes to viewOther, which opens CMJishiFragment
 * or CMOtherFragment for the author's uid. A tap elsewhere on the row opens CMShareFragment with
 * the item's id. Navigation happens only when the context is a MainActivity.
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
import com.zalremex.gui.ui.jishi.CMJishiFragment;
import com.zalremex.gui.ui.other.CMOtherFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMJishiContentAdapter extends BaseAdapter {

	private List<CarDetails> lists;
	private Context context;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;

	public CMJishiContentAdapter(Context context, List<CarDetails> lists) {
		this.lists = lists;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		// The placeholder shows for an empty URL, while loading and on failure. Disk and memory
		// caching let scrolled-back rows redraw without refetching. RGB_565 uses two bytes per
		// pixel instead of four, at the cost of alpha.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_user)
				.showImageOnLoading(R.drawable.default_user)
				.showImageOnFail(R.drawable.default_user).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public int getCount() {
		return lists.size();
	}

	public Object getItem(int postion) {
		return lists.get(postion);
	}

	public long getItemId(int postion) {
		return postion;
	}

	public View getView(int postion, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_jishi_answer, null);
			holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
			holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
			holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
			holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.adad = (ImageView) convertView.findViewById(R.id.adad);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CarDetails carDetails = (CarDetails) getItem(postion);
		ImageLoader.getInstance().displayImage(carDetails.getAvartar(),holder.imageView, options);
		// The category must be a decimal integer, or parseInt throws while binding. A value of 1
		// shows the adad badge and later sends taps to CMJishiFragment, and any other number hides
		// the badge.
		final String daf = carDetails.getCategory();
		if(Integer.parseInt(daf) ==1){
			holder.adad.setVisibility(View.VISIBLE);
		}else{
			holder.adad.setVisibility(View.GONE);
		}
		// The qid is the author's uid for viewOther, while getId() below is the value sent to the
		// share page as "url".
		final String uiddd = carDetails.getQid();
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewOther(daf,uiddd);
			}
		});
		
		holder.textViewName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewOther(daf,uiddd);
			}
		});

		holder.textViewTitle.setText(carDetails.getTitle());
		holder.textViewName.setText(carDetails.getName());
		holder.textViewTime.setText(Util.getFormatString(carDetails.getTime()));
		holder.textViewCount.setText(carDetails.getCertifacate()+"");
		final String uid = carDetails.getId();
		// switchContent receives a new argument Bundle on the fragment that
		// CMShareFragment.getInstance returns.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (context instanceof MainActivity) {
					CMShareFragment cmShareFragment = CMShareFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("url", uid);
					cmShareFragment.setArguments(bundle);
					((MainActivity) context).switchContent(cmShareFragment, true);
				}
			}
		});
		return convertView;
	}

	/**
	 * Does nothing when the uid is empty or parses to 0, and a uid such as "0" or "00" stops here.
	 * The uid must otherwise be numeric, or parseInt throws. With category "1" and uid "42", it
	 * opens CMJishiFragment with uid "42", and any other category opens CMOtherFragment.
	 */
	private void viewOther(String isCertifacate, String uid) {
		if (!Util.isEmpty(uid) && Integer.parseInt(uid)!=0) {
			if (context instanceof MainActivity) {
				if (context instanceof MainActivity) {
					BaseFragment baseFragment;
					int cccc = Integer.parseInt(isCertifacate);
					if (cccc ==1) {
						baseFragment = CMJishiFragment.getInstance();
					} else {
						baseFragment = CMOtherFragment.getInstance();
					}
					Bundle bundle = new Bundle();
					bundle.putString("uid", uid);
					baseFragment.setArguments(bundle);
					((MainActivity) context).switchContent(baseFragment, true);
				}
			}
		}
	}

	private static class ViewHolder {
		private ImageView imageView;
		private TextView textViewTitle;
		private TextView textViewTime;
		private TextView textViewCount;
		private TextView textViewName;
		private ImageView adad;
	}

}
