/*
 * Shows a flat list of CarBrandItemData names as single-text rows. Tapping a row pops the back
 * stack and passes the name to cmProfileFragment.onCMBack under "address", following the same
 * contract as CMEditAddressAdapter's name rows.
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
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.ui.wo.CMEditAddressFragment;
import com.zalremex.gui.ui.wo.CMProfileFragment;

import java.util.List;

public class CMHotAddressAdapter extends BaseAdapter {
	private CMEditAddressFragment fragment;
	private CMProfileFragment cmProfileFragment;
	private List<CarBrandItemData> itemsAddress;

	private LayoutInflater layoutInflater;
	private Context context;

	public CMHotAddressAdapter(CMEditAddressFragment fragment,
			List<CarBrandItemData> itemsAddress, CMProfileFragment cmProfileFragment) {
		this.fragment = fragment;
		// getActivity supplies the inflater's context, so the fragment must already be attached
		// when the adapter is built.
		this.context = fragment.getActivity();
		this.cmProfileFragment = cmProfileFragment;
		this.itemsAddress = itemsAddress;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return itemsAddress.size();
	}

	@Override
	public Object getItem(int position) {
		return itemsAddress.get(position);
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
			convertView = layoutInflater.inflate(
					R.layout.cm_hot_address, null);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.adasd);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final String text = itemsAddress.get(position).getBrand_name();
		viewHolder.textView.setText(text);
		// The listener is replaced on each bind so a recycled row reports its current entry's
		// name.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// popBackStack only queues the pop; onCMBack therefore receives the bundle before
				// this fragment is removed.
				fragment.getFragmentManager().popBackStack();
				
				Bundle bundle = new Bundle();
				bundle.putString("address", text);
				cmProfileFragment.onCMBack(bundle);
				
			}
		});

		return convertView;
	}

	private static class ViewHolder {
		TextView textView;
	}

}
