/*
 * Shows a mixed list of CarItem entries as two kinds of rows: title headers and selectable name
 * rows. getItemViewType picks the row kind from isCarBrandTitle, and getView inflates or reuses
 * the matching layout through a tagged holder. Tapping a name row pops the fragment back stack and
 * hands the chosen name, under the key "address", to cmProfileFragment.onCMBack. Both fragments
 * are fixed at construction.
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
import com.zalremex.gui.mode.CarBrandItemTitleData;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.ui.wo.CMEditAddressFragment;
import com.zalremex.gui.ui.wo.CMProfileFragment;

import java.util.List;

public class CMEditAddressAdapter extends BaseAdapter {
	/**
	 * Must equal the number of distinct values getItemViewType returns (TYEP_0 and TYPE_1).
	 * ListView then keeps a separate recycle pool per kind, so getView never receives a
	 * convertView built from the other layout.
	 */
	private final int TYPE_ALL = 2;

	private final int TYEP_0 = 0;
	private final int TYPE_1 = 1;
	CMEditAddressFragment fragment;
	CMProfileFragment cmProfileFragment;
	private List<CarItem> items;

	private LayoutInflater layoutInflater;
	private Context context;

	public CMEditAddressAdapter(CMEditAddressFragment fragment,
			List<CarItem> items, CMProfileFragment cmProfileFragment) {
		this.fragment = fragment;
		this.cmProfileFragment = cmProfileFragment;
		// The fragment must already be attached here, since getActivity supplies the context for
		// the inflater.
		this.context = fragment.getActivity();
		this.items = items;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_ALL;
	}

	@Override
	public int getItemViewType(int position) {

		// getView trusts this flag to match the item's class: title items are cast to
		// CarBrandItemTitleData and all others to CarBrandItemData, so a mismatch throws
		// ClassCastException.
		final CarItem carBrandItem = items.get(position);

		return carBrandItem.isCarBrandTitle() ? TYEP_0 : TYPE_1;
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
		// Ids are plain positions, so they change whenever the list contents shift.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final int type = getItemViewType(position);
		switch (type) {
			case TYEP_0:
				ViewHolderTitle holderTitle;
				if (convertView == null) {
					holderTitle = new ViewHolderTitle();
					convertView = layoutInflater.inflate(
							R.layout.cm_edit_address_title, null);
					holderTitle.textView = (TextView) convertView
							.findViewById(R.id.titleView);
					convertView.setTag(holderTitle);
				} else {
					// The holder stored in the tag at inflation time lets a recycled row skip
					// findViewById.
					holderTitle = (ViewHolderTitle) convertView.getTag();
				}

				final CarBrandItemTitleData itemData = (CarBrandItemTitleData) items
						.get(position);
				holderTitle.textView.setText(itemData.getTitleName());
				break;
			case TYPE_1:
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = layoutInflater.inflate(
							R.layout.cm_edit_address_content, null);
					viewHolder.textView = (TextView) convertView
							.findViewById(R.id.titleViewContent);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				final CarBrandItemData itemData1 = (CarBrandItemData) items
						.get(position);
				final String brandName = itemData1.getBrand_name();
				viewHolder.textView.setText(brandName);

				// A fresh listener is set on every bind, so a recycled row reports the name of its
				// current position rather than the one it was created for.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// popBackStack only queues the pop, so onCMBack below runs before this
						// fragment is actually removed.
						fragment.getFragmentManager().popBackStack();

						Bundle bundle = new Bundle();
						bundle.putString("address", brandName);

						cmProfileFragment.onCMBack(bundle);

					}
				});
				break;

			default:
				break;
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView textView;
	}

	private static class ViewHolderTitle {
		TextView textView;
	}

}
