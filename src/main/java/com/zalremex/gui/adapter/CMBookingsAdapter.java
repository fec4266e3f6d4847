/*
 * Turns CarDetails booking records into list rows with a title, a certification label, service
 * type, expert, time and two action columns. Several fields are read as integer codes: desc gives
 * the service type, qid gives the booking status and avartar gives whether the booking was already
 * rated. The status and rating codes pick the text, colour and icon of the cancel and rate
 * columns, and they decide what a tap on the reminder or rate area does. A tap opens a type 15
 * CMAlertDialog, switches MainActivity to CMBookingJugeFragment or shows a toast. cancelBookings
 * hands a cancellation to the owning CMBookingListFragment.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.ui.book.CMBookingJugeFragment;
import com.zalremex.gui.ui.book.CMBookingListFragment;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMAlertDialog;

import java.util.List;

public class CMBookingsAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private List<CarDetails> answers;
	// 弹框信息
	private CMAlertDialog alertDialog = null;
	// 碎片对象
	private CMBookingListFragment fragment;

	public CMBookingsAdapter(CMBookingListFragment fragment,
			List<CarDetails> answers) {
		this.fragment = fragment;
		// The context is the fragment's activity, so the fragment has to be attached when the
		// adapter is built, or getActivity returns null.
		this.context = fragment.getActivity();
		this.answers = answers;
		layoutInflater = LayoutInflater.from(context);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_bookings, null);
			viewHolder.titleTextView = (TextView) convertView
					.findViewById(R.id.titleTextView);
			viewHolder.tvRenzheng = (TextView) convertView
					.findViewById(R.id.tvRenzheng);
			viewHolder.textViewExpert = (TextView) convertView
					.findViewById(R.id.textViewExpert);
			viewHolder.textViewService = (TextView) convertView
					.findViewById(R.id.textViewService);
			viewHolder.textViewTime = (TextView) convertView
					.findViewById(R.id.textViewTime);
			viewHolder.llPingjia = convertView.findViewById(R.id.llPingjia);
			viewHolder.llTixing = convertView.findViewById(R.id.llTixing);
			viewHolder.tvCancel = (TextView) convertView
					.findViewById(R.id.tvCancel);
			viewHolder.tvJuge = (TextView) convertView.findViewById(R.id.tvJuge);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The row data is re-read on every bind because convertView may be a recycled row from
		// another position.
		final CarDetails answer = (CarDetails) getItem(position);
		viewHolder.titleTextView.setText(answer.getTitle());
		// 设置认证状态
		if (answer.getCertifacate() == 1) {
			// The first character is only a placeholder: the ImageSpan over range 0 to 1 draws the
			// certification icon in its place.
			String certifiedText = "&示例认证-4S店";
			Drawable d = context.getResources().getDrawable(
					R.drawable.v);
			// A Drawable fetched from resources has empty bounds, and ImageSpan and
			// setCompoundDrawables draw it at those bounds, so without this line no icon would
			// show.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			SpannableString spannableString = new SpannableString(certifiedText);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0,
					1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.tvRenzheng.setText(spannableString);
		} else {
			viewHolder.tvRenzheng.setText("4S店");
		}
		viewHolder.textViewTime.setText("预约时间:" + answer.getTime());
		// parseInt throws NumberFormatException when desc is not an integer string. Code 1 shows
		// qichebaoyang, 2 shows guzhangweixiu, and any other value shows qita.
		int serviceType = Integer.parseInt(answer.getDesc());
		if (serviceType == 1) {
			viewHolder.textViewService.setText("预约服务: "
					+ context.getResources().getString(R.string.qichebaoyang));
		} else if (serviceType == 2) {
			viewHolder.textViewService.setText("预约服务: "
					+ context.getResources().getString(R.string.guzhangweixiu));
		} else {
			viewHolder.textViewService.setText("预约服务: "
					+ context.getResources().getString(R.string.qita));
		}

		String expertName = answer.getName();
		final String id = answer.getId();
		// When the expert name is empty the expert line is hidden, and VISIBLE is set again for
		// the other case so that a recycled row does not stay hidden.
		if (Util.isEmpty(expertName)) {
			viewHolder.textViewExpert.setVisibility(View.GONE);
		} else {
			viewHolder.textViewExpert.setVisibility(View.VISIBLE);
			viewHolder.textViewExpert.setText("预约专家:" + expertName);
		}

		// Both codes are final so that the click listeners below keep the values for this row. A
		// non-numeric qid or avartar throws here.
		final int status = Integer.parseInt(answer.getQid());
		final int is_comment = Integer.parseInt(answer.getAvartar());
		// Status 3 shows the cancel string with a prefix in a lighter grey and no icon. Status 1
		// shows the cancel string with the cancel icon. Any other status shows the prefixed
		// wanchenged string.
		if (status == 3) {
			viewHolder.tvCancel.setTextColor(Color.parseColor("#e5e5e5"));
			viewHolder.tvCancel.setText("已" + context.getResources().getString(R.string.cancel));
			viewHolder.tvCancel
					.setCompoundDrawables(null, null, null, null);
		} else if (status == 1) {
			viewHolder.tvCancel.setTextColor(Color.parseColor("#a0a0a0"));
			viewHolder.tvCancel.setText(context.getResources().getString(
					R.string.cancel));
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.cancel);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			viewHolder.tvCancel
					.setCompoundDrawables(drawable, null, null, null);
		} else {
			viewHolder.tvCancel.setTextColor(Color.parseColor("#a0a0a0"));
			viewHolder.tvCancel.setText("已"
					+ context.getResources().getString(R.string.wanchenged));
			viewHolder.tvCancel
					.setCompoundDrawables(null, null, null, null);
		}

		// The rate column checks status 1 before the rating flag. For example, status 2 with
		// avartar "0" shows pingjia with the comment icon, and status 2 with avartar "1" shows the
		// prefixed pingjia text in light grey.
		if (status == 1) {
			viewHolder.tvJuge.setText(context.getResources().getString(
					R.string.wanchenged));
			viewHolder.tvJuge.setTextColor(Color.parseColor("#a0a0a0"));
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.comment);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			viewHolder.tvJuge.setCompoundDrawables(drawable, null, null, null);
		} else if (is_comment == 0) {
			viewHolder.tvJuge.setText(context.getResources().getString(
					R.string.pingjia));
			viewHolder.tvJuge.setTextColor(Color.parseColor("#a0a0a0"));
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.comment);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			viewHolder.tvJuge.setCompoundDrawables(drawable, null, null, null);
		} else {
			viewHolder.tvJuge.setTextColor(Color.parseColor("#e5e5e5"));
			viewHolder.tvJuge.setText("已" + context.getResources().getString(
					R.string.pingjia));
			viewHolder.tvJuge
					.setCompoundDrawables(null, null, null, null);
		}

		// 提醒
		viewHolder.llTixing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only status 1 bookings react to the reminder tap, by opening the dialog with
				// action code 3.
				if (status == 1) {
					// 未完成的提醒
					showDeleteDialog(position, 3);
				}
			}
		});

		// 评价
		viewHolder.llPingjia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// For status 1 the rate area opens the same dialog with action code 2, not the
				// rating screen.
				if (status == 1) {
					// 未完成
					showDeleteDialog(position, 2);
				} else {
					if (is_comment == 0) {
						// Only a status 2 booking that has not been rated opens the rating screen.
						// It passes the booking id and the row position as arguments.
						if (status == 2) {
							// switchContent exists only on MainActivity, so a tap from any other
							// host does nothing.
							if (context instanceof MainActivity) {
								CMBookingJugeFragment bookingJugeFragment = CMBookingJugeFragment
										.getInstance(fragment);
								Bundle bundle = new Bundle();
								bundle.putString("id", id);
								bundle.putInt("position", position);
								bookingJugeFragment.setArguments(bundle);
								((MainActivity) context).switchContent(
										bookingJugeFragment, true);
							}
						} else if (status == 1) {
							Toast.makeText(context, "请体验后评价", Toast.LENGTH_SHORT)
									.show();
						} else if (status == 3) {
							Toast.makeText(context, "请体验后评价",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// When the booking is already rated, only a status 3 booking shows the
						// toast, and a status 2 booking does nothing.
						if (status == 1) {
							Toast.makeText(context, "请体验后评价", Toast.LENGTH_SHORT)
									.show();
						} else if (status == 3) {
							Toast.makeText(context, "请体验后评价",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		return convertView;
	}

	/**
	 * status here is the action code (2 or 3) from the click handlers, not the booking status. It
	 * travels to the dialog as the text of questionContent, next to type 15 and a fixed prompt.
	 */
	private void showDeleteDialog(int position, int status) {
		if (alertDialog != null) {
			alertDialog = null;
		}
		CarTip carTip = new CarTip();
		carTip.setType(15);
		carTip.setQuestionContent(status + "");
		carTip.setContent("是否取消预约?");
		alertDialog = new CMAlertDialog(context, this, position, carTip);
		alertDialog.show();
	}

	/**
	 * Holds the row's views so that findViewById runs only once per inflated row.
	 */
	private static class ViewHolder {
		TextView titleTextView;
		TextView tvRenzheng;
		TextView textViewExpert;
		TextView textViewService;
		TextView textViewTime;
		View llPingjia;
		View llTixing;
		TextView tvCancel;
		TextView tvJuge;
	}

	/**
	 * 取消预约
	 * 
	 * @param position
	 */
	public void cancelBookings(int position, String content) {
		// Passes the position and the content straight to the owning fragment. The list itself is
		// not changed here.
		fragment.cancelBooking(position, content);
	}
}
