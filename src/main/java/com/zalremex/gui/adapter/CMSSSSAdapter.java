/*
 * Shows each CarDetails as a row with title, description, an image loaded from the avatar URL, a
 * certification label and time text. A tap opens CMRenzhengFragment with the item's id under "url"
 * via MainActivity. A long press opens a CMAlertDialog built with this adapter, the row position
 * and a CarTip of type 10. delMessage is the adapter's route from a position back to the owning
 * fragment's deleMsg.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.ui.renzheng.CMRenzhengFragment;
import com.zalremex.gui.ui.wo.CMSSFragment;
import com.zalremex.gui.view.CMAlertDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMSSSSAdapter extends BaseAdapter {

	private Context context;
	private List<CarDetails> answers;
	private LayoutInflater layoutInflater;
	/**
	 * Shared by every row: the loadpic image covers an empty URI, loading and failure, and results
	 * are cached in memory and on disk and decoded as RGB_565.
	 */
	private DisplayImageOptions optionsImage;
	private CMSSFragment fragment;

	private CMAlertDialog alertDialog = null;

	public CMSSSSAdapter(CMSSFragment fragment, List<CarDetails> answers) {
		this.fragment = fragment;
		// The context comes from getActivity at construction, so the adapter must be created while
		// the fragment is attached, or the inflater lookup on the next line fails.
		this.context = fragment.getActivity();
		this.answers = answers;
		layoutInflater = LayoutInflater.from(context);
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
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_ssss_item, null);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.tvRenzheng = (TextView) convertView.findViewById(R.id.tvRenzheng);
			viewHolder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
			viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
			viewHolder.ivImageView = (ImageView) convertView.findViewById(R.id.ivImageView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CarDetails answer = (CarDetails) getItem(position);
		viewHolder.tvTitle.setText(answer.getTitle());
		viewHolder.tvAddress.setText(answer.getDesc());
		// Called on every bind so a recycled ImageView is pointed at this item's image instead of
		// the last one.
		ImageLoader.getInstance().displayImage(answer.getAvartar(), viewHolder.ivImageView, optionsImage);
		// Only 1 gets the icon label; every other value shows the plain text.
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
		// The time string is shown in the view held as tvPhone.
		String time = answer.getTime();
		viewHolder.tvPhone.setText(time);
		// Both listeners are replaced on each bind, so they capture the id and position of the
		// item now in this row.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					CMRenzhengFragment cmShareFragment = CMRenzhengFragment.getInstance();
					Bundle bundle = new Bundle();
					bundle.putString("url", id);
					cmShareFragment.setArguments(bundle);
					((MainActivity) context).switchContent(cmShareFragment, true);
				}
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				showDeleteDialog(position);

				// Returning true consumes the long press, so on release the click listener
				// above does not run.
				return true;
			}
		});

		return convertView;
	}

	/**
	 * The position is the one captured when the row was bound, so it refers to the list as it
	 * stood at that time.
	 */
	public void delMessage(int position) {
		fragment.deleMsg(position);
	}

	private static class ViewHolder {
		TextView tvTitle, tvRenzheng, tvPhone, tvAddress;
		ImageView ivImageView;
	}

	private void showDeleteDialog(final int position) {

		if (alertDialog != null) {
			alertDialog = null;
		}
		CarTip tip = new CarTip();
		// The tip carries type 10 into the dialog, together with this adapter and the pressed
		// position.
		tip.setType(10);

		alertDialog = new CMAlertDialog(context, this, position, tip);
		alertDialog.show();
	}

}
