/*
 * Builds the pages of a paged view of service outlets from a list of CarDetails, with one page per
 * entry. getView either inflates a page or reuses one, then fills its image and text fields from
 * the entry at the wrapped position. It also wires four click targets. One shows a dialog offering
 * to call the first comma-separated part of the entry's category. One opens an offers fragment,
 * and one opens a booking fragment if the entry accepts bookings. The whole page opens a
 * certification fragment. Each of these navigations runs only when the context is a MainActivity,
 * which is asked to switch content.
 */
package com.zalremex.gui.adapter.circle_adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.BookInfo;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.ui.renzheng.CMRenzhengFragment;
import com.zalremex.gui.ui.youhui.CMYouhuiFragment;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.AutoScrollViewPager.RecyclingPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMSssItemAdapter extends RecyclingPagerAdapter {
	private LayoutInflater layoutInflater;
	private List<CarDetails> carDetails;
	private Context context;
	/**
	 * Shared image options: the placeholder drawable shows for empty, loading and failed images,
	 * with disk and memory caching, and RGB_565 bitmaps, which take two bytes per pixel rather
	 * than four.
	 */
	private DisplayImageOptions optionsImage;
	/**
	 * Holds the most recently built call dialog; each showAlertDialog call replaces it.
	 */
	private AlertDialog alertDialog = null;

	public CMSssItemAdapter( Context context,
			List<CarDetails> carDetails) {
			this.carDetails=carDetails;
			this.context=context;
		layoutInflater = LayoutInflater.from(context);
		optionsImage = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.loadpic)
				.showImageOnLoading(R.drawable.loadpic)
				.showImageOnFail(R.drawable.loadpic).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {

		ViewHolder holder;
		// A null convertView means there is no page to reuse, so the layout is inflated and its
		// child views are looked up once and kept in a ViewHolder tag; a reused page gets its
		// holder back from that tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_service_item, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.llDian);
			holder.tvDianMing=(TextView)convertView.findViewById(R.id.tvDianMing);
			holder.tvDianMingRenzheng=(TextView)convertView.findViewById(R.id.tvDianMingRenzheng);
			holder.tvDianAddr=(TextView)convertView.findViewById(R.id.tvDianAddr);
			holder.tvYuyuedd=(TextView)convertView.findViewById(R.id.tvYuyuedd);
			holder.tvTel=(TextView)convertView.findViewById(R.id.tvTel);
			holder.tvYuyue=(TextView)convertView.findViewById(R.id.tvYuyue);
			holder.llJiuyuan=convertView.findViewById(R.id.llJiuyuan);
			holder.llYouhui=convertView.findViewById(R.id.llYouhui);
			holder.llYuyue=convertView.findViewById(R.id.llYuyue);
			convertView.setTag(holder);

		}else {
			holder = (ViewHolder) convertView.getTag();
		}

		// With an empty list there is no entry to show, so the page is returned unfilled.
		if (getCount()==0) {
			return convertView;
		}
		// getRealPosition wraps the position with modulo, so with 3 entries, position 7 reads
		// entry 1.
		CarDetails answer = carDetails.get(getRealPosition(position));
		ImageLoader.getInstance().displayImage(answer.getAvartar(), holder.imageView, optionsImage);
		final String til=answer.getTitle();
		holder.tvDianMing.setText(til);
		holder.tvDianAddr.setText(answer.getDesc());
		// Only a certificate value of exactly 1 shows the badge text; any other value shows the
		// plain label.
		if (answer.getCertifacate()==1) {
			// The leading "&" is replaced by the certification badge image
			String dad="&"+"车秘认证-4S店";
			Drawable d=context.getResources().getDrawable(R.drawable.v);
			// An ImageSpan draws the drawable within its bounds, so the bounds are set to its
			// intrinsic size for it to appear at natural size.
			d.setBounds(0, 0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
			SpannableString spannableString=new SpannableString(dad);
			// The span covers index 0 to 1, which is only the leading character.
			spannableString.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tvDianMingRenzheng.setText(spannableString);
		}else {
			holder.tvDianMingRenzheng.setText("4S店");
		}
		holder.tvTel.setText(answer.getTime());

		// These values are copied into final locals so the anonymous listeners below can capture
		// them. Since every listener is set again on each getView call, a recycled page never
		// keeps the handlers of a previous entry.
		final String psd=answer.getCategory();
		final String uouhui=answer.getName();
		final String id=answer.getId();
		final String company_province_name=answer.getProvinceName();
		// Decides both which of the two booking labels is visible and whether the booking click
		// goes on to navigate.
		final boolean isAccc=answer.isAcceptBook();
		holder.llJiuyuan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showAlertDialog(psd);
			}
		});
		holder.llYouhui.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (context instanceof MainActivity) {
					final CMYouhuiFragment fragment=CMYouhuiFragment.getInstance();
					Bundle bundle=new Bundle();
					// The entry's name is passed under the "url" key.
					bundle.putString("url", uouhui);
					fragment.setArguments(bundle);
					((MainActivity)context).switchContent(fragment, true);
				}
			}
		});

		
		if (isAccc) {
			holder.tvYuyue.setVisibility(View.VISIBLE);
			holder.tvYuyuedd.setVisibility(View.GONE);
		}else {
			holder.tvYuyuedd.setVisibility(View.VISIBLE);
			holder.tvYuyue.setVisibility(View.GONE);
		}
		holder.llYuyue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// If bookings are not accepted, the click shows a short toast and does not
				// navigate.
				if (!isAccc) {
					Toast.makeText(context, "暂不支持预约", Toast.LENGTH_SHORT).show();
				}else {
					if (context instanceof MainActivity) {
						final CMBookingFragment fragment=CMBookingFragment.getInstance();
						Bundle bundle=new Bundle();
						// BookInfo carries the title, province name and id to the booking
						// fragment, serialized under "bookinfo".
						BookInfo bookInfo=new BookInfo();
						bookInfo.setCompany(til);
						bookInfo.setCompany_province_name(company_province_name);
						bookInfo.setCompanyId(id);
						bundle.putSerializable("bookinfo", bookInfo);
						fragment.setArguments(bundle);
						((MainActivity)context).switchContent(fragment, true);
						
					}
				}
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A page whose entry has an empty id ignores clicks.
				if (Util.isEmpty(id)) {
					return;
				}
				if (context instanceof MainActivity) {
					final CMRenzhengFragment fragment=CMRenzhengFragment.getInstance();
					Bundle bundle=new Bundle();
					// The entry's id is passed under the "url" key.
					bundle.putString("url", id);
					fragment.setArguments(bundle);
					((MainActivity)context).switchContent(fragment, true);
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Shows a two-button dialog with the number; the positive button starts ACTION_CALL with a
	 * tel: URI, which places the call directly and needs the CALL_PHONE permission. Empty input
	 * shows nothing, and for "a,b" only "a" is used.
	 */
	private void showAlertDialog(String phone) {
		if (alertDialog != null) {
			alertDialog = null;
		}
		if (Util.isEmpty(phone)) {
			return;
		}else {
			if (phone.contains(",")) {
				phone = phone.split(",")[0];
			}
		}
		// A final copy so the button listener can capture the shortened number.
		final String pheon=phone;
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setMessage(phone);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "呼叫",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + pheon));
						context.startActivity(intent);
					}
				});
		// The negative button has an empty handler because an AlertDialog dismisses itself when
		// any of its buttons is pressed.
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}

				});
		alertDialog.show();
	}

	@Override
	public int getCount() {
		return carDetails.size();
	}

	/**
	 * Returns 0 for an empty list so the modulo never divides by zero.
	 */
	protected int getRealPosition(int position) {
		return carDetails.size() == 0 ? 0 : position % carDetails.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return null;
	}
	
	/**
	 * Caches the page's child views so reused pages skip findViewById.
	 */
	private static class ViewHolder {
		ImageView imageView;
		TextView tvDianMing;
		TextView tvDianMingRenzheng;
		TextView tvDianAddr;
		TextView tvYuyuedd;
		TextView tvTel;
		TextView tvYuyue;
		View llJiuyuan;
		View llYouhui;
		View llYuyue;
	}

	@Override
	public void startUpdate(View container) {
		
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	/**
	 * No state is saved or restored, so pages are always rebuilt from the list.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

}
