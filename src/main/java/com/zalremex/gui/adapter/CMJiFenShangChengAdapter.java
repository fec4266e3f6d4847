/*
 * Binds a fixed grid of six shop entries to two row layouts, chosen per item by isAnswer(): one
 * with an icon, a label and a count, and one with only an icon and a label. getItemViewType and
 * getViewTypeCount tell the list which layout each row uses, so getView can reuse a recycled row
 * and the holder in its tag. Colours, label text and suffixes are chosen by position (0 to 5), not
 * by the item's data. The item at each position must therefore have the class and isAnswer() value
 * that its position expects.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.mode.CMCaina;
import com.zalremex.gui.mode.CarItem;

import java.util.List;

public class CMJiFenShangChengAdapter extends BaseAdapter {

	private List<CarItem> carTips;
	private LayoutInflater layoutInflater;
	
	/**
	 * The list only hands back recycled rows of the same type when getItemViewType returns values
	 * from 0 to TYPEALL - 1, so this must stay 2 while TYPE_0 and TYPE_1 are the only types.
	 */
	final private int  TYPEALL = 2; 
	final private int  TYPE_0 = 0; 
	final private int  TYPE_1 = 1; 
	
	public CMJiFenShangChengAdapter(Context context,List<CarItem> carTips){
		this.carTips = carTips;
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * An item with isAnswer() true gets the image-only layout (TYPE_1) and any other item gets the
	 * layout with a count (TYPE_0). Because the list recycles rows by this type, the holder casts
	 * in getView always match the row being reused.
	 */
	@Override
	
	public int getItemViewType(int position) {
		CarItem carItem = carTips.get(position);
		if(carItem.isAnswer()){
			return  TYPE_1;
		}else{
			return  TYPE_0; 
		}
	}
	
	public int getViewTypeCount() {
		return TYPEALL;
	}
	public int getCount() {
		return carTips.size();
	}

	public Object getItem(int position) {
		return carTips.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates and tags a row only when convertView is null, and otherwise takes the holder from
	 * the recycled row. It then styles the row by type and position, and both switches use the
	 * literals 0 and 1 in place of TYPE_0 and TYPE_1.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ViewHolderImage holderImage = null;
		int   type =  getItemViewType(position);  
		if(convertView==null){
			switch (type) {
			case 0:
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.cm_jifenshangcheng_item, null);
				holder.gvJiFenShangCheng = (ImageView) convertView.findViewById(R.id.ivYouhui);
				holder.tvLeiXing = (TextView) convertView.findViewById(R.id.tvYouHui);
				holder.tvShuLiang = (TextView) convertView.findViewById(R.id.tvGeShu);
				convertView.setTag(holder);
				break;
			case 1:
				holderImage = new ViewHolderImage();
				convertView = layoutInflater.inflate(R.layout.cm_jifenshangcheng_item1, null);
				holderImage.gvJiFenShangCheng = (ImageView) convertView.findViewById(R.id.ivYouhui);
				holderImage.tvLeiXing = (TextView) convertView.findViewById(R.id.tvYouHui);
				convertView.setTag(holderImage);
				break;
				}
			}else{
			switch (type) {
			case 0:
				holder = (ViewHolder) convertView.getTag();
				break;
			case 1:
				holderImage = (ViewHolderImage) convertView.getTag();
				break;
			}
		}
		switch (type) {
		case 0:
			// A type-0 item must be a CMCaina, and its getCertificate() value is used as a
			// drawable resource id for every type-0 row, whatever its position.
			CMCaina answer = (CMCaina) getItem(position);
			holder.gvJiFenShangCheng.setImageResource(answer.getCertificate());
			// Only positions 1 and 4 get a background, label, colour and a count with a suffix.
			// For example, with getCaiNaCount() of 3, position 1 shows the count as "3张" and
			// position 4 shows it as "3分".
			if(position ==1){
				convertView.setBackgroundColor(Color.parseColor("#E7F3F0"));
				holder.tvLeiXing.setText("我的优惠");
				holder.tvLeiXing.setTextColor(Color.parseColor("#1AB173"));
				holder.tvShuLiang.setText(answer.getCaiNaCount()+"张");
				holder.tvShuLiang.setTextColor(Color.parseColor("#1AB173"));
			}else if(position ==4){
				holder.gvJiFenShangCheng.setImageResource(answer.getCertificate());
				convertView.setBackgroundColor(Color.parseColor("#E7EEF5"));
				holder.tvLeiXing.setText("我的积分");
				holder.tvLeiXing.setTextColor(Color.parseColor("#609DEA"));
				holder.tvShuLiang.setText(answer.getCaiNaCount()+"分");
				holder.tvShuLiang.setTextColor(Color.parseColor("#609DEA"));
			}
			break;
		case 1:
			// A type-1 item must be a CMAnswer, and its isClose() result is used as a drawable
			// resource id. Positions 0, 2, 3 and 5 each get their own background, label and text
			// colour, and any other position sets nothing on the row.
			CMAnswer closeanswer = (CMAnswer) getItem(position);
			if(position ==0){
				holderImage.gvJiFenShangCheng.setImageResource(closeanswer.isClose());
				convertView.setBackgroundColor(Color.parseColor("#F1EDE9"));
				holderImage.tvLeiXing.setText("车秘专享");
				holderImage.tvLeiXing.setTextColor(Color.parseColor("#FBA542"));
			}else if(position ==2){
				holderImage.gvJiFenShangCheng.setImageResource(closeanswer.isClose());
				convertView.setBackgroundColor(Color.parseColor("#F1E9EB"));
				holderImage.tvLeiXing.setText("积分换礼");
				holderImage.tvLeiXing.setTextColor(Color.parseColor("#F56469"));
			}else if(position ==3){
				holderImage.gvJiFenShangCheng.setImageResource(closeanswer.isClose());
				convertView.setBackgroundColor(Color.parseColor("#E7EEF5"));
				holderImage.tvLeiXing.setText("兑换优惠码");
				holderImage.tvLeiXing.setTextColor(Color.parseColor("#609DEA"));
			}else if(position ==5){
				holderImage.gvJiFenShangCheng.setImageResource(closeanswer.isClose());
				convertView.setBackgroundColor(Color.parseColor("#EEEEEE"));
				holderImage.tvLeiXing.setText("敬请期待");
				holderImage.tvLeiXing.setTextColor(Color.parseColor("#BBBBBB"));
			}
			break;
		}
		return convertView;
	}
	
	
	private static class ViewHolderImage {
		private ImageView gvJiFenShangCheng;
		private TextView  tvLeiXing;
	}

	private static class ViewHolder {
		private ImageView gvJiFenShangCheng;
		private TextView  tvLeiXing;
		private TextView  tvShuLiang;
	}

}
