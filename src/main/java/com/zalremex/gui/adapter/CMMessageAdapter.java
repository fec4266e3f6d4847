/*
 * Lists messages with a title, a description and an optional icon for the message fragment that
 * owns the adapter. A tap first reports the position to the fragment as read, then opens
 * CMShareFragment with the message's qid. A long press opens a CMAlertDialog that holds this
 * adapter and the position, and delMessage hands a deletion back to the fragment. The 0 passed
 * with each fragment call tells it which list the call belongs to, since CMMessageTongzhiAdapter
 * passes 1.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.os.Bundle;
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
import com.zalremex.gui.ui.message.CMMessageInfoFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMAlertDialog;

import java.util.List;

public class CMMessageAdapter extends BaseAdapter {
	private List<CarDetails> carDetails;
	private LayoutInflater layoutInflater;
	private Context context;
	private CMMessageInfoFragment fragment;
	/**
	 * Refers only to the most recently shown dialog; each long press replaces it.
	 */
	private CMAlertDialog alertDialog = null;
	public CMMessageAdapter(CMMessageInfoFragment fragment, List<CarDetails> carDetails) {
		this.context = fragment.getActivity();
		this.fragment = fragment;
		this.carDetails = carDetails;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return carDetails.size();
	}

	public Object getItem(int position) {
		return carDetails.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_message_view, null);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
			holder.ivImageView = (ImageView) convertView.findViewById(R.id.ivImageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CarDetails carDetail = carDetails.get(position);
		holder.titleTextView.setText(carDetail.getTitle());
		holder.contentTextView.setText(carDetail.getDesc());
		String dad = carDetail.getCategory();
		// An empty category hides the icon. Otherwise the value must be an integer: 0 shows the
		// icon and any other number hides it.
		if(Util.isEmpty(dad)){
			holder.ivImageView.setVisibility(View.GONE);
		}else{
			if (Integer.parseInt(dad)== 0) {
				holder.ivImageView.setVisibility(View.VISIBLE);
			} else {
				holder.ivImageView.setVisibility(View.GONE);
			}
		}
			// The listeners capture position and qid for this bind. Because they are set again on
			// every bind, a recycled row never keeps a previous item's target.
			final String uid = carDetail.getQid();
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (context instanceof MainActivity) {
						fragment.setOnRead(position,0);
						CMShareFragment cmShareFragment = CMShareFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putString("url", uid);
						cmShareFragment.setArguments(bundle);
						((MainActivity) context).switchContent(cmShareFragment, true);
					}
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					showDeleteDialog(position);
					// Returning true consumes the long press, so the release is not also handled
					// as a click.
					return true;
				}
			});
		return convertView;
	}
	
	/**
	 * Shows a dialog asking to delete the message at the given position.
	 */
	private void showDeleteDialog(int position){
		// Clearing the field does not dismiss a dialog that is already shown, because the
		// reference is simply replaced by the new dialog below.
		if(alertDialog!=null){
			alertDialog = null;
		}
		// The tip type 11, the adapter and the position are all the dialog receives, so any delete
		// it triggers must come back through this adapter, for example via delMessage.
		CarTip carTip = new CarTip();
		carTip.setType(11);
		alertDialog = new CMAlertDialog(context,this,position,carTip);
		alertDialog.show();
	}

	/**
	 * Forwards only the position and list code 0. Removing the row and refreshing the list are
	 * left to the fragment.
	 */
	public void delMessage(int position) {
		fragment.delMessage(position, 0);
	}

	private static class ViewHolder {
		TextView titleTextView;
		TextView contentTextView;
		TextView timeTextView;
		TextView descTextView;
		ImageView ivImageView;
	}

}
