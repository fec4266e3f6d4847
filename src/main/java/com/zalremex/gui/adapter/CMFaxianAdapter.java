/*
 * Binds CarDetails entries to feed rows. Each row shows a title, an optional description, a
 * formatted time, a name and a count taken from the category, plus tag views and a badge when
 * certifacate is 1. The avatar is loaded through Universal Image Loader. Tapping the row opens
 * CMShareFragment with getQid under "url". Tapping the avatar or the name goes through
 * gotoUserDetails with getId, which opens one of two profile fragments.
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
import android.widget.LinearLayout;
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

public class CMFaxianAdapter extends BaseAdapter {
	private List<CarDetails> carDetails;
	private Context context;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;
	private BaseFragment fragment;

	public CMFaxianAdapter(BaseFragment fragment, List<CarDetails> carDetails) {
		this.context = fragment.getActivity();
		this.fragment = fragment;
		this.carDetails = carDetails;
		layoutInflater = LayoutInflater.from(context);
		// default_user is shown for an empty URI, while loading and on failure. Images are cached
		// on disk and in memory, and RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_user)
				.showImageOnLoading(R.drawable.default_user)
				.showImageOnFail(R.drawable.default_user).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return carDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return carDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_faxian_view, null);

			viewHolder.titleTextView = (TextView) convertView
					.findViewById(R.id.titleTextView);
			viewHolder.contentTextView = (TextView) convertView
					.findViewById(R.id.contentTextView);
			viewHolder.userNameText = (TextView) convertView
					.findViewById(R.id.userTextView);
			viewHolder.timeTextView = (TextView) convertView
					.findViewById(R.id.timeTextView);
			viewHolder.countTextView = (TextView) convertView
					.findViewById(R.id.huifuTextView);
			viewHolder.ivImageView = (ImageView) convertView
					.findViewById(R.id.avartarView);
			viewHolder.vImageView = (ImageView) convertView
					.findViewById(R.id.ivImageV);
			viewHolder.llTags = (LinearLayout) convertView
					.findViewById(R.id.llTags);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		CarDetails carDetail = carDetails.get(position);
		viewHolder.titleTextView.setText(carDetail.getTitle());

		String stitle = carDetail.getDesc();

		// Visibility is set in both branches because a recycled row keeps the state of its
		// previous entry. A row that hid its description would otherwise stay hidden for an entry
		// that has one.
		if (Util.isEmpty(stitle)) {
			viewHolder.contentTextView.setVisibility(View.GONE);
		} else {
			viewHolder.contentTextView.setVisibility(View.VISIBLE);

			viewHolder.contentTextView.setText(stitle);
		}

		viewHolder.timeTextView
				.setText(Util.getFormatString(carDetail.getTime()));
		viewHolder.userNameText.setText(carDetail.getName());

		String scount = carDetail.getCategory();
		// An empty category shows "0"; otherwise the category string is shown as it is.
		if (Util.isEmpty(scount)) {
			viewHolder.countTextView.setText("0");
		} else {
			viewHolder.countTextView.setText(scount);
		}

		// setTags clears the container first, so tags from a recycled row's earlier entry do not
		// pile up.
		setTags(viewHolder.llTags, carDetail.getListTags());

		final int certificate = carDetail.getCertifacate();

		// Only the value 1 shows the badge; every other value hides it, again in both branches
		// because of recycling.
		if (certificate == 1) {
			viewHolder.vImageView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.vImageView.setVisibility(View.GONE);
		}

		ImageLoader.getInstance().displayImage(carDetail.getAvartar(),
				viewHolder.ivImageView, options);

		// The row tap uses the qid, while avatar and name taps use the id; the two values lead to
		// different screens.
		final String uid = carDetail.getQid();
		final String id = carDetail.getId();

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					CMShareFragment share = CMShareFragment.getInstance();

					Bundle bundle = new Bundle();

					bundle.putString("url", uid);
					share.setArguments(bundle);
					((MainActivity) context).switchContent(share, true);
				}

			}
		});

		viewHolder.ivImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				gotoUserDetails(id, certificate);

			}
		});

		viewHolder.userNameText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				gotoUserDetails(id, certificate);

			}
		});

		return convertView;
	}

	/**
	 * Opens a profile page for a user id and picks the fragment type from the certificate flag.
	 */
	private void gotoUserDetails(String uid, int certificate) {

		// isEmpty is checked first, so parseInt never sees an empty string. "0" returns without
		// navigating, "15" proceeds, and a non-numeric id throws NumberFormatException.
		if (Util.isEmpty(uid) || (Integer.parseInt(uid) == 0)) {
			return;
		}

		if (context instanceof MainActivity) {

			// certified users open the technician page
			BaseFragment baseFragment;
			if (certificate == 1) {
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

	/**
	 * Rebuilds the tag container with one inflated view per string in order. An empty list leaves
	 * it empty, and tags must be non-null.
	 */
	private void setTags(LinearLayout llTag, List<String> tags) {

		llTag.removeAllViews();

		for (int i = 0; i < tags.size(); i++) {

			View viewTag = layoutInflater.inflate(R.layout.ll_tag_text, null);
			TextView tvTag = (TextView) viewTag.findViewById(R.id.tvTags);
			tvTag.setText(tags.get(i));
			llTag.addView(viewTag);
		}

	}

	private static class ViewHolder {
		TextView titleTextView;
		TextView contentTextView;
		TextView userNameText;
		TextView timeTextView;
		TextView countTextView;
		ImageView ivImageView;
		ImageView vImageView;
		LinearLayout llTags;
	}

}
