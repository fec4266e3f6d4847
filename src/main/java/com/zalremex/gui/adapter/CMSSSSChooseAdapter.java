/*
 * Lists CarDetails as selectable rows showing a name, description, time text, an avatar-URL image
 * and a certification label. Tapping the row and tapping its choose button do the same thing: the
 * item's id is passed to addPartener. This happens only when the fragment given to the constructor
 * is a CMSSListFragment; with any other BaseFragment both taps do nothing. It never navigates on
 * its own and opens no dialog.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.ui.ssmap.CMSSListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMSSSSChooseAdapter extends BaseAdapter {

	private Context context;
	private List<CarDetails> answers;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions optionsImage;
	/**
	 * Typed as BaseFragment so any fragment can build the adapter; the choose action is checked
	 * with instanceof when the click happens.
	 */
	private BaseFragment fragment;

	public CMSSSSChooseAdapter(BaseFragment fragment, List<CarDetails> answers) {
		// Taken from getActivity at construction, so the fragment must be attached by then or the
		// inflater lookup below fails.
		this.context = fragment.getActivity();
		this.answers = answers;
		this.fragment = fragment;
		layoutInflater = LayoutInflater.from(context);
		// Image options: the loadpic image covers an empty URI, loading and failure, and results
		// are cached in memory and on disk as RGB_565.
		optionsImage = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.loadpic).showImageOnLoading(R.drawable.loadpic).showImageOnFail(R.drawable.loadpic)
				.cacheOnDisk(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return answers.size();
	}

	@Override
	public Object getItem(int position) {
		return answers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_ssss_choose_item, null);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.tvRenzheng = (TextView) convertView.findViewById(R.id.tvRenzheng);
			viewHolder.tvKm = (TextView) convertView.findViewById(R.id.tvKm);
			viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
			viewHolder.ivImageView = (ImageView) convertView.findViewById(R.id.ivImageView);
			viewHolder.btChoose = (Button) convertView.findViewById(R.id.btChoose);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CarDetails answer = (CarDetails) getItem(position);
		// The name fills tvTitle, the description fills tvKm and the time fills tvAddress.
		viewHolder.tvTitle.setText(answer.getName());
		viewHolder.tvKm.setText(answer.getDesc());
		viewHolder.tvAddress.setText(answer.getTime());
		ImageLoader.getInstance().displayImage(answer.getAvartar(), viewHolder.ivImageView, optionsImage);
		// Two label states: 1 shows the icon in place of the leading '&', and any other value
		// shows plain text.
		if (answer.getCertifacate() == 1) {
			String simpleString = "&车秘认证-4S店";
			Drawable drawable = context.getResources().getDrawable(R.drawable.v);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			SpannableString spannableString = new SpannableString(simpleString);
			ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.tvRenzheng.setText(spannableString);
		} else {
			viewHolder.tvRenzheng.setText("4S店");
		}
		final String id = answer.getId();
		// A Button handles its own clicks, so they do not reach the row's listener; it gets a
		// listener of its own so both targets give the same result.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fragment instanceof CMSSListFragment) {
					((CMSSListFragment) fragment).addPartener(id);
				}
			}
		});

		viewHolder.btChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fragment instanceof CMSSListFragment) {
					((CMSSListFragment) fragment).addPartener(id);
				}
			}
		});

		return convertView;
	}

	private static class ViewHolder {
		TextView tvTitle, tvRenzheng, tvKm, tvAddress;
		ImageView ivImageView;
		Button btChoose;
	}

}
