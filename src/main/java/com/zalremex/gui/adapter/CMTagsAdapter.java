/*
 * Shows CarTip entries as tappable tags whose look follows each tip's type. Type 0 draws a tag
 * with grey text, and any other type draws a blue tag with white text. A tap changes the tip's
 * type in place in the shared list and calls notifyDataSetChanged, so the rebind repaints the tag.
 * The type value therefore doubles as the tag's highlight state.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.mode.CarTip;

import java.util.List;

public class CMTagsAdapter extends BaseAdapter {

	
	private LayoutInflater layoutInflater;
	private List<CarTip> list;

	public CMTagsAdapter(Context context, List<CarTip> lists) {
		
		this.list = lists;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_tags_view, null);
			holder.textView = (TextView) convertView.findViewById(R.id.tvTags);
			holder.view =  convertView.findViewById(R.id.viewtAG);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CarTip carTip  = (CarTip) getItem(position);
		holder.textView.setText(carTip.getContent());
		
		// Types 10 and every other non-zero value render the same; only 0 gets the plain look.
		if(carTip.getType() == 0){
			
			holder.view.setBackgroundResource(R.drawable.tagsbg);
			holder.textView.setTextColor(Color.parseColor("#626262"));
			
		}else if(carTip.getType() ==10){
			
			holder.view.setBackgroundResource(R.drawable.bluecorner);
			holder.textView.setTextColor(Color.parseColor("#ffffff"));
			
		}else{
			
			holder.view.setBackgroundResource(R.drawable.bluecorner);
			holder.textView.setTextColor(Color.parseColor("#ffffff"));
		}
		
		// Only the position is captured, so the tap always reads the tip currently at that index.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				updateView(position);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Transitions: 0 becomes 1, 10 stays 10, and any other value, e.g. 1 or 5, becomes 0. So taps
	 * toggle a tag between 0 and 1, while a type-10 tag stays blue.
	 */
	private void updateView(int position){
		
		// Mutates the caller's list element directly, so the new type is visible to whoever owns
		// the list.
		CarTip carTip = list.get(position);
		if(carTip.getType() == 0){
			carTip.setType(1);
		}else if(carTip.getType() == 10){
			carTip.setType(10);
		}else{
			carTip.setType(0);
		}
		// Rebinds all visible rows, which is what repaints the tapped tag.
		notifyDataSetChanged();
	}
	
	private static class ViewHolder {

		TextView textView;
		View view;
	}
}
