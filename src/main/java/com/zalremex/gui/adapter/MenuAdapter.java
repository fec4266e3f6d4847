/*
 * Fills a menu list with one row per ChemiMenuItem, showing its name and image and tinting the row
 * at indexChoose. A tap goes through changeFragment, which marks the row chosen, redraws the list
 * and hands the matching fragment to the MainActivity host. changeViewIndex moves only the
 * highlight.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.ChemiMenuItem;
import com.zalremex.gui.ui.baoxian.CMBaoxianFragment;
import com.zalremex.gui.ui.baoyang.CMBaoyangFragment;
import com.zalremex.gui.ui.hot.CMHotFragment;
import com.zalremex.gui.ui.shengji.CMShengjiFragment;
import com.zalremex.gui.ui.weixiu.CMWeixiuFragment;
import com.zalremex.gui.ui.youhao.CMYouhaoFragment;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private List<ChemiMenuItem> items;
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * -1 matches no position, so no row is highlighted at first.
	 */
	private int indexChoose = -1;

	public MenuAdapter(Context context, List<ChemiMenuItem> items) {
		this.context = context;
		this.items = items;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Rows are recycled: the two child views are looked up once per inflated row and kept in
		// its tag.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.menu_item, null);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.ivImageView);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		ChemiMenuItem chemiMenuItem = items.get(position);
		viewHolder.textView.setText(chemiMenuItem.getName());
		viewHolder.imageView.setBackgroundResource(chemiMenuItem.getNameId());

		// Both branches must set a colour, because a recycled row may still carry the previous
		// row's highlight; the else colour has zero alpha.
		if (indexChoose == position) {
			convertView.setBackgroundColor(Color.parseColor("#eff6fc"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#00000000"));
		}

		// The listener is set again on each bind so it captures this row's position, not the one
		// the recycled view showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				changeFragment(position);
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		ImageView imageView;
		TextView textView;
	}

	public synchronized void changeViewIndex(int index) {
		indexChoose = index;
		notifyDataSetChanged();
	}

	/**
	 * Positions 0 to 4 pick five fixed fragments; any other value, such as 5, picks the hot
	 * fragment with index 0.
	 */
	private synchronized void changeFragment(int position) {

		indexChoose = position;

		notifyDataSetChanged();

		Fragment baseFragment;
		if (position == 0) {
			baseFragment = CMWeixiuFragment.getInstance();

		} else if (position == 1) {

			baseFragment = CMBaoyangFragment.getInstance();

		} else if (position == 2) {

			baseFragment = CMYouhaoFragment.getInstance();

		} else if (position == 3) {

			baseFragment = CMBaoxianFragment.getInstance();

		} else if (position == 4) {

			baseFragment = CMShengjiFragment.getInstance();

		} else {

			baseFragment = CMHotFragment.getInstance();

			Bundle bundle = new Bundle();
			bundle.putInt("index", 0);

			baseFragment.setArguments(bundle);
		}

		// With any other context the highlight still moves but no fragment is switched.
		if (context instanceof MainActivity) {

			((MainActivity) context).switchChooseContent(baseFragment);
		}
	}
}
