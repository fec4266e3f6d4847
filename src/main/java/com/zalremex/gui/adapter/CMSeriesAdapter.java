/*
 * Backs a list of car series rows: each row shows a series name and, when tapped, writes the
 * chosen brand and series ids and names to a CMCachePreference and hands the series name back to
 * the hosting fragment. The list is typed as CarItem, but getView casts every element to
 * CarBrandItem, so only CarBrandItem entries can be shown. The callback target is picked by the
 * fragment's runtime type. Any fragment other than CMAnswerquestionFragment or CMParkingFragment
 * still gets the preference writes but no callback.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarBrandItem;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.sharedpreference.CMCachePreference;
import com.zalremex.gui.ui.answerquestion.CMAnswerquestionFragment;
import com.zalremex.gui.ui.parking.CMParkingFragment;

import java.util.List;

public class CMSeriesAdapter extends BaseAdapter {

	/**
	 * Kept as passed in, not copied, so the caller's later changes show after
	 * notifyDataSetChanged.
	 */
	private List<CarItem> lists;
	private LayoutInflater layoutInflater;
	private CMCachePreference preference;
	private BaseFragment fragment;

	public CMSeriesAdapter(Context context, BaseFragment fragment, List<CarItem> lists) {
		this.lists = lists;
		this.fragment = fragment;
		// One preference object per adapter, shared by every row's click handler.
		preference = new CMCachePreference(context);
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return lists.size();

	}

	public Object getItem(int position) {
		return lists.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so ids shift when the list changes.
		return position;
	}

	public View getView(final int position, View covertView, ViewGroup parent) {

		ViewHolder holder = null;

		// A view is inflated only when there is no recycled one; the holder is stored as the
		// view's tag so rebinding skips findViewById.
		if (covertView == null) {
			holder = new ViewHolder();
			covertView = layoutInflater.inflate(R.layout.cm_carseries, null);
			holder.textView = (TextView) covertView.findViewById(R.id.textView);
			covertView.setTag(holder);

		} else {
			holder = (ViewHolder) covertView.getTag();
		}

		// Throws ClassCastException if an element is a plain CarItem rather than a CarBrandItem.
		CarBrandItem carItem = (CarBrandItem) lists.get(position);
		final String seriesName = carItem.getSeriesName();
		final String brandName = carItem.getBrandName();
		final String brandId = carItem.getCarBrandId();
		final String seriesId = carItem.getCarId();
		
		holder.textView.setText(seriesName);
		
		// The listener is replaced on each bind, so a recycled row always acts on its current
		// position's values.
		covertView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				preference.setChooseCarBrandId(brandId);
				preference.setChooseCarSeriesId(seriesId);				
				preference.setChooseCarBrandName(brandName);
				preference.setChooseCarSeriesName(seriesName);
				
				if (fragment instanceof CMAnswerquestionFragment) {
					
					Bundle bundle = new Bundle();
					// The key "carBrand" carries the series name, not the brand name.
					bundle.putString("carBrand", seriesName);

					((CMAnswerquestionFragment) fragment).onCMBack(bundle);
				} else if (fragment instanceof CMParkingFragment) {
					
					Bundle bundle = new Bundle();
					bundle.putString("carBrand", seriesName);

					((CMParkingFragment) fragment).onCMBack(bundle);
				}
				
			}
		});

		return covertView;
	}

	private final class ViewHolder {

		TextView textView;
	}

}
