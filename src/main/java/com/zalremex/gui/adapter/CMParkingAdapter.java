/*
 * Binds each CarDetails in the list to a row showing a title, description, time text and a
 * certification label, plus an address entry and a phone entry. Whether the item's category and
 * avatar values are empty decides how those two entries look and whether they respond to clicks.
 * An address click hands the item's qid and category to CMDriveLineFragment through MainActivity.
 * A phone click opens a call dialog built by showAlertDialog from the avatar value. The adapter
 * reads the list in place and never changes it, so the list's owner must call notifyDataSetChanged
 * after editing it.
 */
package com.zalremex.gui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.ui.service.CMDriveLineFragment;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;

import java.util.List;

public class CMParkingAdapter extends BaseAdapter {

	/**
	 * Used for resources, the inflater and the call dialog; address clicks only navigate when it
	 * is a MainActivity.
	 */
	private Context context;
	/**
	 * Held by reference rather than copied; getCount and getItem read it directly, so a position
	 * past its end throws.
	 */
	private List<CarDetails> answers;
	private LayoutInflater layoutInflater;

	/**
	 * The most recent call dialog; each phone click replaces it with a new one.
	 */
	private AlertDialog alertDialog;

	public CMParkingAdapter(Context context, List<CarDetails> answers) {
		this.context = context;
		this.answers = answers;
		this.layoutInflater = LayoutInflater.from(context);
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
		// Ids are just positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Child views are looked up only for a new row; recycled rows reuse the holder kept in the
		// tag, so every text, colour, drawable and listener below must be set again on each call
		// or the previous item's values would remain.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_parking, null);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.tvRenzheng = (TextView) convertView.findViewById(R.id.tvRenzheng);
			holder.textViewKm = (TextView) convertView.findViewById(R.id.textViewKm);
			holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
			holder.llAddress = convertView.findViewById(R.id.llAddress);
			holder.llPhone = convertView.findViewById(R.id.llPhone);
			holder.ivAddress = (TextView) convertView.findViewById(R.id.ivAddress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CarDetails carDetails = (CarDetails) getItem(position);
		int certifacate = carDetails.getCertifacate();
		// Three label states: 1 shows the icon badge text, 10 clears the label, and any other
		// value shows plain text; each branch calls setText so a recycled row never keeps an
		// earlier label.
		if (certifacate == 1) {
			String simpleString = "&车秘认证-4S店";
			Drawable drawable = context.getResources().getDrawable(R.drawable.v);
			// An ImageSpan draws its drawable at its bounds, so they are set to the intrinsic
			// size; without this the icon would have zero size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			SpannableString spannableString = new SpannableString(simpleString);
			ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			// The span covers characters [0,1), so the leading '&' placeholder is drawn as the
			// icon and the rest of the string stays as text.
			spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tvRenzheng.setText(spannableString);
		} else if (certifacate == 10) {
			holder.tvRenzheng.setText("");
		} else {
			holder.tvRenzheng.setText("4S店");
		}
		holder.titleTextView.setText(carDetails.getTitle());
		holder.textViewContent.setText(carDetails.getDesc());
		holder.textViewKm.setText(carDetails.getTime());
		// The qid value travels under the key "title" and the category under "latlang" to the
		// drive-line fragment.
		final String title = carDetails.getQid();
		final String category = carDetails.getCategory();
		Drawable drawable;
		// An empty category gets the grey icon, and the address click listener is cleared in this
		// branch.
		if (Util.isEmpty(category)) {
			holder.llAddress.setOnClickListener(null);
			holder.ivAddress.setTextColor(Color.parseColor("#d3d2d2"));
			drawable = context.getResources().getDrawable(R.drawable.address_normal);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			holder.ivAddress.setCompoundDrawables(drawable, null, null, null);
		} else {
			holder.ivAddress.setTextColor(Color.parseColor("#a0a0a0"));
			drawable = context.getResources().getDrawable(R.drawable.address);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			holder.ivAddress.setCompoundDrawables(drawable, null, null, null);
			// A new listener on each bind captures this row's title and category, so a click
			// always uses the item currently bound to the row.
			holder.llAddress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (context instanceof MainActivity) {
						// Arguments are set on the instance returned by getInstance before it is
						// passed to switchContent with true.
						CMDriveLineFragment cmAddToCartFragment = CMDriveLineFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putString("title", title);
						bundle.putString("latlang", category);
						cmAddToCartFragment.setArguments(bundle);
						((MainActivity) context).switchContent(cmAddToCartFragment, true);
					}
				}
			});
		}
		// The avatar field is what this adapter treats as the phone string; it may hold several
		// comma-separated numbers, which showAlertDialog reduces to the first.
		final String phone = carDetails.getAvartar();
		CMLog.i("TAG", "=========PHONE======"+phone);
		if (Util.isEmpty(phone)) {
			// Clearing the listener stops a recycled row from keeping a call listener that
			// belonged to an earlier item.
			holder.llPhone.setOnClickListener(null);
			holder.tvPhone.setTextColor(Color.parseColor("#d3d2d2"));
			drawable = context.getResources().getDrawable(R.drawable.nophone);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			holder.tvPhone.setCompoundDrawables(drawable, null, null, null);
		} else {
			holder.tvPhone.setTextColor(Color.parseColor("#a0a0a0"));
			drawable = context.getResources().getDrawable(R.drawable.phone_park);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			holder.tvPhone.setCompoundDrawables(drawable, null, null, null);
			holder.llPhone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showAlertDialog(phone);
				}
			});
		}

		return convertView;
	}

	private static class ViewHolder {

		TextView titleTextView;
		TextView tvRenzheng;
		TextView textViewKm;
		TextView textViewContent;
		TextView tvPhone;
		View llAddress;
		View llPhone;
		TextView ivAddress;
	}

	/**
	 * 弹出对话框
	 * 
	 * @param phone
	 */
	private void showAlertDialog(final String phone) {

		if (alertDialog != null) {
			alertDialog = null;
		}

		// An empty value shows nothing; getView only attaches the phone listener when the value is
		// non-empty anyway.
		if (!Util.isEmpty(phone)) {
			String number = phone;
			// only the first of several comma-separated numbers is used
			if(phone.contains(",")){
				// For example "111,222" gives "111", and the dialog shows and calls only that
				// number.
				number = phone.split(",")[0];
			}
			final String num = number;
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setMessage(number);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "呼叫", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ACTION_CALL dials directly instead of opening the dialer, which requires the
					// CALL_PHONE permission.
					Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + num));
					context.startActivity(phoneIntent);
				}
			});
			// The negative button's handler is empty because AlertDialog dismisses itself when any
			// of its buttons is pressed.
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alertDialog.show();
		}

	}

}
