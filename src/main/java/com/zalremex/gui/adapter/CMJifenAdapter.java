/*
 * Lists point-history entries, each row showing a title, a time, a sign and an amount. Entries
 * whose isAcceptBook() is false still take a list slot, but their row is collapsed with GONE.
 * hideTable shrinks the list to one hidden entry and refreshes the list view.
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
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.utils.CMLog;

import java.util.List;

public class CMJifenAdapter extends BaseAdapter {
	/**
	 * Holds the caller's own list, so the clear and add in hideTable change the list the caller
	 * passed in.
	 */
	private List<CarDetails> carDetails;
	private LayoutInflater layoutInflater;
	public CMJifenAdapter(Context context,List<CarDetails> carDetails){
		this.carDetails = carDetails;
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return carDetails.size();
	}

	public Object getItem(int position) {
		return carDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_jifen_details, null);
			holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
			holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
			holder.textViewJifen = (TextView) convertView.findViewById(R.id.textViewJifen);
			holder.textViewSymole = (TextView) convertView.findViewById(R.id.textViewSymole);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		CarDetails carDetail = (CarDetails) getItem(position);
		// A non-accepted entry only has its row set to GONE, and the fields are filled only for
		// visible rows.
		if(carDetail.isAcceptBook()){
			convertView.setVisibility(View.VISIBLE);
			holder.textViewTitle.setText(carDetail.getDesc());
			holder.textViewTime.setText(carDetail.getAvartar());
			String arter =carDetail.getCategory();
			holder.textViewSymole.setText(arter);
			holder.textViewJifen.setText(carDetail.getId());
			CMLog.i("TAG", "====D=D=D======"+arter);
			// The category is shown as the sign. Exactly "+" colours the sign and amount orange,
			// and any other value colours them blue. The category must not be null, or equals
			// throws.
			if(arter.equals("+")){
				holder.textViewJifen.setTextColor(Color.parseColor("#ffa533"));
				holder.textViewSymole.setTextColor(Color.parseColor("#ffa533"));
			}else{
				holder.textViewJifen.setTextColor(Color.parseColor("#2466c3"));
				holder.textViewSymole.setTextColor(Color.parseColor("#2466c3"));
			}
		}else{
			convertView.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Needs at least one entry, since get(0) throws on an empty list. The first entry is kept and
	 * hidden, and every other entry is dropped. notifyDataSetChanged then redraws the list with a
	 * single collapsed row.
	 */
	public synchronized void hideTable(){
		CarDetails carDetails = this.carDetails.get(0);
		carDetails.setAcceptBook(false);
		this.carDetails.clear();
		this.carDetails.add(carDetails);
		notifyDataSetChanged();
	}
	
	private final class ViewHolder{
		TextView textViewTitle;
		TextView textViewTime;
		TextView textViewJifen;
		TextView textViewSymole;
	}
}
