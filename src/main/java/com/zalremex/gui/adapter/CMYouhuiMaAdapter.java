/*
 * Binds a mixed list of CarItem rows to three card layouts in an Android list. getItemViewType
 * picks a layout from each item's flags, and getView then inflates or reuses a row of that type
 * and loads its image through the shared ImageLoader. It fills the three text fields and formats a
 * discount label from an integer status of 1 to 4. The three branches repeat the same status
 * handling, but each reads a different item subclass through different getters, so a change to the
 * label format has to be made in all three.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarBrandItemTitleData;
import com.zalremex.gui.mode.CarItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMYouhuiMaAdapter extends BaseAdapter {

	
	/**
	 * Kept by reference, not copied, and read directly by getCount, getItem and getItemViewType,
	 * so changes to the caller's list show up once the adapter is notified.
	 */
	private List<CarItem> carItems;
	private LayoutInflater layoutInflater;
	
	/**
	 * Returned by getViewTypeCount; ListView requires every getItemViewType result to lie in 0 to
	 * TYPEALL - 1, which the three values below satisfy.
	 */
	private final int TYPEALL = 3;
	/**
	 * getView casts by type: TYPE_0 rows must be CMAnswer (cm_youhuicard), TYPE_1 rows
	 * CarBrandItemData (cm_youhuicard_past), and TYPE_2 rows CarBrandItemTitleData
	 * (cm_youhuicard_use).
	 */
	private final int TYPE_1 = 1;
	private final int TYPE_2 = 2;
	private final int TYPE_0 = 0;
	public CMYouhuiMaAdapter(Context context,List<CarItem> carItems) {
		this.carItems = carItems;
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getItemViewType(int position) {
		CarItem carItem = carItems.get(position);
		// isAnswer is checked first, so an item with both flags is typed TYPE_0 and must be a
		// CMAnswer, or the cast in getView throws ClassCastException.
		return carItem.isAnswer() ? TYPE_0 : carItem.isCarBrandTitle() ? TYPE_2: TYPE_1;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPEALL;
	}
	
	@Override
	public int getCount() {
		return carItems.size();
	}

	@Override
	public Object getItem(int position) {
		return carItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ViewHolderPast holderPast = null;
		ViewHolderUse holderUse = null;
		// ListView recycles rows per view type, so a non-null convertView always comes from the
		// same branch, and its tag can be cast to that branch's holder class.
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_0:
			// On first use, inflate the card and store the child lookups in a holder set as the
			// tag, so later reuses of this row skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.cm_youhuicard,
						null);
				holder.ivImageBg = (ImageView) convertView
						.findViewById(R.id.ivImageBg);
				holder.tvDesc = (TextView) convertView
						.findViewById(R.id.tvDesc);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvDiscount = (TextView) convertView
						.findViewById(R.id.tvDiscount);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.imageView = (ImageView) convertView.findViewById(R.id.llll);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CMAnswer answer = (CMAnswer) getItem(position);
			ImageLoader.getInstance().displayImage(answer.getContent(), holder.ivImageBg);
			// 4 shows the dui drawable instead of text, 1 appends 折, 2 shows the value as is, and
			// 3 prefixes ¥; any other value leaves both views as the recycled row left them.
			int typeStatus = answer.isClose();
			holder.tvTitle.setText(answer.getCarDesc());
			holder.tvTime.setText(answer.getCarUrl());
			holder.tvDesc.setText(answer.getCertifiContent());
			
			
			if (typeStatus == 4) {
				holder.tvDiscount.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.imageView.setBackgroundResource(R.drawable.dui);
			} else if (typeStatus == 1) {
				// Example: aid "8.5" gives "8.5折", and the span covers indices 0 to 3, so the
				// number is drawn at 25 dip while 折 keeps the TextView's own size. The true
				// argument makes the size device-independent.
				String aid = answer.getAid();
				String string = aid+"折";
				SpannableString spannableString = new SpannableString(string);
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(25, true);
				spannableString.setSpan(sizeSpan, 0, aid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tvDiscount.setText(spannableString);
				holder.tvDiscount.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
			} else if(typeStatus == 2){
				holder.tvDiscount.setText(answer.getAid());
				holder.tvDiscount.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
			} else if (typeStatus == 3) {
				// Example: aid "50" gives "¥50"; ¥ at index 0 gets 12 dip, and indices 1 to 3 get
				// 25 dip and bold, so the amount is drawn larger than the symbol.
				String aid = answer.getAid();
				String string = "¥"+aid;
				SpannableString spannableString = new SpannableString(string);
				AbsoluteSizeSpan sizeSpan1 = new AbsoluteSizeSpan(12, true);
				AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(25, true);
				StyleSpan  styleSpan = new StyleSpan(Typeface.BOLD);
				spannableString.setSpan(sizeSpan1, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(sizeSpan2, 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(styleSpan, 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tvDiscount.setText(spannableString);
				holder.tvDiscount.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
			}
			
			break;
			
		case TYPE_1:
			if (convertView == null) {
				holderPast = new ViewHolderPast();
				convertView = layoutInflater.inflate(R.layout.cm_youhuicard_past,
						null);
				holderPast.ivImageBg = (ImageView) convertView
						.findViewById(R.id.ivImageBg);
				holderPast.imageView = (ImageView) convertView.findViewById(R.id.llll);
				holderPast.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holderPast.tvDiscount = (TextView) convertView
						.findViewById(R.id.tvDiscount);
				holderPast.tvTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				holderPast.tvDesc = (TextView) convertView
						.findViewById(R.id.tvDesc);
				convertView.setTag(holderPast);
			} else {
				holderPast = (ViewHolderPast) convertView.getTag();
			}
			// TYPE_1 rows read the image URL from getStatus, the title from getArea_id, the time
			// from getBrand_firstChar, the description from getBrand_id and the discount value
			// from getArea_name.
			CarBrandItemData data = (CarBrandItemData) getItem(position);
			
			ImageLoader.getInstance().displayImage( data.getStatus() , holderPast.ivImageBg);
			holderPast.tvTitle.setText(data.getArea_id());
			holderPast.tvTime.setText(data.getBrand_firstChar());
			holderPast.tvDesc.setText(data.getBrand_id());
			
			// The status arrives as a String; Integer.parseInt throws NumberFormatException if it
			// is null or not a decimal integer, and that exception propagates out of getView.
			int status = Integer.parseInt(data.getBrand_pinyin());
			// Unlike the TYPE_0 branch, status 4 here only toggles visibility and sets no
			// drawable.
			if (status == 4) {
				holderPast.tvDiscount.setVisibility(View.GONE);
				holderPast.imageView.setVisibility(View.VISIBLE);
			} else if (status == 1) {
				String area_name = data.getArea_name();
				String string = area_name+"折";
				SpannableString spannableString = new SpannableString(string);
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(25, true);
				spannableString.setSpan(sizeSpan, 0, area_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holderPast.tvDiscount.setText(spannableString);
				holderPast.tvDiscount.setVisibility(View.VISIBLE);
				holderPast.imageView.setVisibility(View.GONE);
			} else if(status == 2 ){
				holderPast.tvDiscount.setText(data.getArea_name());
				holderPast.tvDiscount.setVisibility(View.VISIBLE);
				holderPast.imageView.setVisibility(View.GONE);
			} else if (status == 3) {
				String area_name = data.getArea_name();
				String string = "¥"+area_name;
				SpannableString spannableString = new SpannableString(string);
				AbsoluteSizeSpan sizeSpan1 = new AbsoluteSizeSpan(12, true);
				AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(25, true);
				StyleSpan  styleSpan = new StyleSpan(Typeface.BOLD);
				spannableString.setSpan(sizeSpan1, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(sizeSpan2, 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(styleSpan, 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holderPast.tvDiscount.setText(spannableString);
				holderPast.tvDiscount.setVisibility(View.VISIBLE);
				holderPast.imageView.setVisibility(View.GONE);
			}
			
			break;

		case TYPE_2:
			if (convertView == null) {
				holderUse = new ViewHolderUse();
				convertView = layoutInflater.inflate(R.layout.cm_youhuicard_use,
						null);
				holderUse.ivImageBg = (ImageView) convertView
						.findViewById(R.id.ivImageBg);
				holderUse.imageView = (ImageView) convertView.findViewById(R.id.llll);
				holderUse.tvDesc = (TextView) convertView
						.findViewById(R.id.tvDesc);
				holderUse.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holderUse.tvDiscount = (TextView) convertView
						.findViewById(R.id.tvDiscount);
				holderUse.tvTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				convertView.setTag(holderUse);
			} else {
				holderUse = (ViewHolderUse) convertView.getTag();
			}

			// TYPE_2 rows take the image from getImageUrl, the title from getCainaName, the time
			// from getCainaTime, the description from getTitleName and the discount value from
			// getCaiNaUrl; getType already yields an int.
			CarBrandItemTitleData dataTitleData = (CarBrandItemTitleData) getItem(position);
			ImageLoader.getInstance().displayImage( dataTitleData.getImageUrl() , holderUse.ivImageBg);
			holderUse.tvTitle.setText(dataTitleData.getCainaName());
			holderUse.tvTime.setText(dataTitleData.getCainaTime());
			holderUse.tvDesc.setText(dataTitleData.getTitleName());
			int typeData = dataTitleData.getType();
			if (typeData == 4) {
				holderUse.tvDiscount.setVisibility(View.GONE);
				holderUse.imageView.setVisibility(View.VISIBLE);
			} else if (typeData == 1) {
				String aid = dataTitleData.getCaiNaUrl();
				String string = aid+"折";
				SpannableString spannableString = new SpannableString(string);
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(25, true);
				spannableString.setSpan(sizeSpan, 0, aid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holderUse.tvDiscount.setText(spannableString);
				holderUse.tvDiscount.setVisibility(View.VISIBLE);
				holderUse.imageView.setVisibility(View.GONE);
			} else if(typeData == 2 ){
				holderUse.tvDiscount.setText(dataTitleData.getCaiNaUrl());
				holderUse.tvDiscount.setVisibility(View.VISIBLE);
				holderUse.imageView.setVisibility(View.GONE);
			} else if (typeData == 3) {
				String aid = dataTitleData.getCaiNaUrl();
				String string = "¥"+aid;
				SpannableString spannableString = new SpannableString(string);
				AbsoluteSizeSpan sizeSpan1 = new AbsoluteSizeSpan(12, true);
				AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(25, true);
				StyleSpan  styleSpan = new StyleSpan(Typeface.BOLD);
				spannableString.setSpan(sizeSpan1, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(sizeSpan2, 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(styleSpan, 1, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holderUse.tvDiscount.setText(spannableString);
				holderUse.tvDiscount.setVisibility(View.VISIBLE);
				holderUse.imageView.setVisibility(View.GONE);
			}
			break;
		}
		
		return convertView;
	}
	
	/**
	 * The three holders share field names because all three layouts are looked up with the same
	 * view ids.
	 */
	private final class ViewHolder {
		ImageView ivImageBg;
		TextView tvTitle;
		TextView tvDesc;
		TextView tvDiscount;
		TextView tvTime;
		ImageView imageView;
	}
	
	private final class ViewHolderPast {
		ImageView ivImageBg;
		TextView tvTitle;
		TextView tvDesc;
		TextView tvDiscount;
		TextView tvTime;
		ImageView imageView;
	}
	
	private final class ViewHolderUse {
		ImageView ivImageBg;
		TextView tvTitle;
		TextView tvDesc;
		TextView tvDiscount;
		TextView tvTime;
		ImageView imageView;
	}
	
	

}
