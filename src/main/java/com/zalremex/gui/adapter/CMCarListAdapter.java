/*
 * Binds the user's cars, held as CarBrandItemData, to list rows in one of two modes that are fixed
 * at construction. With isAddCarDetails true every row shows an arrow, and a tap opens
 * CarDetailsFragment with the item. Otherwise the list is a picker: the flag held in
 * brand_firstChar marks the selected car, whose ids, logo and name are written to CMPreference
 * while the row is bound. A tap pops the back stack and hands a Bundle of car fields to whichever
 * of five caller fragment types was given. The plate number is split against a prefix table read
 * from CMLoginPreference. In picker mode a long press opens a type 10 delete dialog.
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
import com.zalremex.gui.mode.BookInfo;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.ui.addquestion.CMAddquestionFragment;
import com.zalremex.gui.ui.answerquestion.CMAnswerquestionFragment;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.ui.carlist.CarDetailsFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.ui.wo.CMWoFragment;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMAlertDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CMCarListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private List<CarBrandItemData> lists;
	/**
	 * The fragment that gets the picked car through onCMBack; only five concrete types are checked
	 * for, and any other type gets nothing.
	 */
	private BaseFragment cmAddquestionFragment;
	private CMCarListFragment cmCarListFragment;
	private boolean isAddCarDetails;
	private CMLoginPreference loginPreference;
	private CMPreference preference;
	private DisplayImageOptions options;
	private CMAlertDialog alertDialog = null;

	public CMCarListAdapter(CMCarListFragment cmCarListFragment,
			BaseFragment cmAddquestionFragment, List<CarBrandItemData> lists,
			boolean isAddCarDetails) {
		this.lists = lists;
		this.context = cmCarListFragment.getActivity();
		this.cmAddquestionFragment = cmAddquestionFragment;
		this.cmCarListFragment = cmCarListFragment;
		this.isAddCarDetails = isAddCarDetails;
		loginPreference = new CMLoginPreference(context);
		preference = new CMPreference(context);
		layoutInflater = LayoutInflater.from(cmCarListFragment.getActivity());
		// Missing or failed images fall back to default_pic and are cached both on disk and in
		// memory. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic)
				.showImageOnFail(R.drawable.default_pic).cacheOnDisk(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHoder hoder;
		if (convertView == null) {
			hoder = new ViewHoder();
			convertView = layoutInflater.inflate(R.layout.cm_car_list, null);
			hoder.carLogo = (ImageView) convertView
					.findViewById(R.id.ivCarLogo);
			hoder.imageView = (ImageView) convertView
					.findViewById(R.id.ivCarChoose);
			hoder.textViewName = (TextView) convertView
					.findViewById(R.id.tvContent);
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder) convertView.getTag();
		}

		final CarBrandItemData brandItemData = lists.get(position);

		hoder.textViewName.setText(brandItemData.getBrand_name());

		// 选择车
		if (isAddCarDetails) {
			hoder.imageView.setBackgroundResource(R.drawable.cm_right);
		} else {
			// brand_firstChar is parsed as a flag, and 1 means selected; a non-numeric value
			// throws. The preferences are written on every bind of a selected row, so scrolling it
			// back into view writes them again.
			if (Integer.parseInt(brandItemData.getBrand_firstChar()) == 1) {
				hoder.imageView.setBackgroundResource(R.drawable.duigou_press);
				// 保存车信息
				preference.setChooseCarBrandId(brandItemData.getBrand_id());
				preference.setChooseCarSeriesId(brandItemData.getSeries_id());
				preference.setChooseCarModeId(brandItemData.getVendor_id());
				preference.setCarUrl(brandItemData.getLogoUrl());
				preference.setChooseCarName(brandItemData.getBrand_name());
			} else {
				hoder.imageView.setBackgroundResource(R.drawable.duigou_normal);
			}
		}
		ImageLoader.getInstance().displayImage(brandItemData.getBrand_url(),
				hoder.carLogo, options);

		hoder.textViewName.setText(brandItemData.getBrand_name());

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAddCarDetails) {
					if (context instanceof MainActivity) {
						Bundle bundle = new Bundle();
						// These setters change the shared list item itself before it is
						// serialized: is_new becomes "10" and logoUrl becomes the row position as
						// text, for example "3" for the fourth row.
						brandItemData.setIs_new("10");
						brandItemData.setLogoUrl("" + position);
						bundle.putSerializable("carDetails", brandItemData);
						CarDetailsFragment carDetailsFragment = CarDetailsFragment
								.getInstance(cmCarListFragment);
						carDetailsFragment.setArguments(bundle);
						((MainActivity) context).switchContent(
								carDetailsFragment, true);
					}
				} else {
					// The back stack is popped first, and the result is then delivered by a direct
					// onCMBack call on the stored fragment rather than through fragment arguments.
					cmCarListFragment.getFragmentManager().popBackStack();
					Bundle bundle = new Bundle();
					bundle.putString("carBrand", brandItemData.getBrand_name());
					bundle.putString("car_url", brandItemData.getLogoUrl());
					bundle.putString("model_id", brandItemData.getVendor_id());
					bundle.putString("brand_id", brandItemData.getBrand_id());
					bundle.putString("series_id", brandItemData.getSeries_id());
					// The "id" key carries the brand_pinyin value.
					bundle.putString("id", brandItemData.getBrand_pinyin());
					bundle.putString("vendor_name",
							brandItemData.getVendorName());
					bundle.putString("color", brandItemData.getCarColor());
					bundle.putString("price", brandItemData.getPrice());
					bundle.putString("purchase_time",
							brandItemData.getPurchase_time());
					bundle.putString("engine_number",
							brandItemData.getEngine_number());
					String carLicense = brandItemData.getPlate_number();
					if (Util.isEmpty(carLicense)) {
						bundle.putString("plate_number", "");
						bundle.putString("area_id", "");
						bundle.putString("area_name", "");
					} else {
						// Only a plate that Util.isChePai accepts is split, using its first
						// character as the area prefix. For example, with a table "p1=A,p2=B" and
						// plate "B123", index is 1, and the bundle gets plate_number "123",
						// area_id "p2" and area_name "B".
						if (Util.isChePai(carLicense)) {
							String str = carLicense.substring(0, 1); // 第一位
							List<BookInfo> sList = getCarList();
							int index = -1;
							for (int m = 0; m < sList.size(); m++) {
								BookInfo sInfo = sList.get(m);
								String valueString = sInfo.getCompany();
								if (valueString.equals(str)) {
									index = m;
									break;
								}
							}
							// A prefix with no table entry gives the same three empty strings as
							// an empty or rejected plate.
							if (index == -1) {
								bundle.putString("plate_number", "");
								bundle.putString("area_id", "");
								bundle.putString("area_name", "");
							} else {
								bundle.putString(
										"plate_number",
										carLicense.substring(1,
												carLicense.length()));
								bundle.putString("area_id", sList.get(index)
										.getCompany_province_name());
								bundle.putString("area_name", sList.get(index)
										.getCompany());
							}
						} else {
							bundle.putString("plate_number", "");
							bundle.putString("area_id", "");
							bundle.putString("area_name", "");
						}
					}
					bundle.putString("chassis_number",
							brandItemData.getChassis_number());
					bundle.putBoolean("isChange", true);
					if (cmAddquestionFragment instanceof CMAddquestionFragment) {
						((CMAddquestionFragment) cmAddquestionFragment)
								.onCMBack(bundle);
					} else if (cmAddquestionFragment instanceof CMContentFragment) {
						((CMContentFragment) cmAddquestionFragment)
								.onCMBack(bundle);
					} else if (cmAddquestionFragment instanceof CMWoFragment) {
						((CMWoFragment) cmAddquestionFragment).onCMBack(bundle);
					} else if (cmAddquestionFragment instanceof CMAnswerquestionFragment) {
						((CMAnswerquestionFragment) cmAddquestionFragment)
								.onCMBack(bundle);
					} else if (cmAddquestionFragment instanceof CMBookingFragment) {
						// Only the booking fragment gets the extra keys index (1000) and sername.
						bundle.putInt("index", 1000);
						bundle.putString("sername", brandItemData
								.getBrand_name());
						((CMBookingFragment) cmAddquestionFragment)
								.onCMBack(bundle);
					}
				}
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// The long press is always consumed, so a click does not follow it. In detail mode
				// it does nothing else.
				if (!isAddCarDetails) {
					showDeleteDialog(position);
					return true;
				} else {
					return true;
				}
			}
		});

		return convertView;
	}

	/**
	 * The stored text is a list of comma-separated "province=prefix" entries. An entry without "="
	 * throws ArrayIndexOutOfBoundsException, and a null string throws on split.
	 */
	private List<BookInfo> getCarList() {
		String data=loginPreference.getConfigCarPlate();
		List<BookInfo> list=new ArrayList<BookInfo>();
		String[] cars=data.split(",");
		for (String string : cars) {
			String[] info=string.split("=");
			BookInfo bookInfo=new BookInfo();
			bookInfo.setCompany(info[1]);
			bookInfo.setCompany_province_name(info[0]);
			list.add(bookInfo);
		}
		return list;
	}
	
	/**
	 * The dialog gets this adapter and the position, so that the delete can come back through
	 * delMessage.
	 */
	private void showDeleteDialog(int position) {
		if (alertDialog != null) {
			alertDialog = null;
		}
		CarTip carTip = new CarTip();
		carTip.setType(10);
		alertDialog = new CMAlertDialog(context, this, position, carTip);
		alertDialog.show();
	}

	private static class ViewHoder {
		ImageView carLogo;
		TextView textViewName;
		ImageView imageView;
	}

	/**
	 * Forwards the deletion to the list fragment with the position and a fixed second argument of
	 * 1.
	 */
	public void delMessage(int position) {
		cmCarListFragment.deleMsg(position, 1);
	}
}
