/*
 * Shows CMSearchResult titles in single-line rows, and the isSearchKey flag chooses what a tap
 * does. When the flag is set, the tapped title is sent back to the owning CMSearchFragment through
 * setSearchkeyContent. Otherwise the item's id opens CMShareFragment through MainActivity.
 * updateData sets the flag and refreshes the list in one call.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.CMSearchResult;
import com.zalremex.gui.ui.search.CMSearchFragment;
import com.zalremex.gui.ui.share.CMShareFragment;

import java.util.List;

public class CMSearchResultAdapter extends BaseAdapter {

	private Context context;
	private List<CMSearchResult> cmSearchResults;
	private LayoutInflater layoutInflater;
	private CMSearchFragment fragment;
	/**
	 * Starts false, so taps navigate until the flag is set.
	 */
	private boolean isSearchKey = false;

	public CMSearchResultAdapter(CMSearchFragment fragment, List<CMSearchResult> cmSearchResults) {
		this.fragment = fragment;
		// Taken from getActivity at construction, so the fragment must be attached by then or the
		// inflater lookup below fails.
		this.context = fragment.getActivity();
		this.cmSearchResults = cmSearchResults;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return cmSearchResults.size();
	}

	@Override
	public Object getItem(int position) {
		return cmSearchResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.cm_search_result, null);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CMSearchResult cmSearchResult = cmSearchResults.get(position);
		final String content = cmSearchResult.getTitle();
		holder.titleTextView.setText(content);

		final String id = cmSearchResult.getId();
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is read when the tap happens, not when the row is bound, so changing it
				// switches the behaviour of rows already on screen.
				if (isSearchKey()) {
					fragment.setSearchkeyContent(content);
				} else {
					if (context instanceof MainActivity) {
						CMShareFragment cmShareFragment = CMShareFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putString("url", id);
						cmShareFragment.setArguments(bundle);
						((MainActivity) context).switchContent(cmShareFragment, true);
					}
				}
			}
		});

		return convertView;

	}

	private static class ViewHolder {
		TextView titleTextView;
	}

	public boolean isSearchKey() {
		return isSearchKey;
	}

	/**
	 * Changes what taps do without redrawing any rows.
	 */
	public void setSearchKey(boolean isSearchKey) {
		this.isSearchKey = isSearchKey;
	}

	/**
	 * Sets the flag and then calls notifyDataSetChanged, so rows are rebuilt against the current
	 * list.
	 */
	public void updateData(boolean isSearchKey) {
		this.setSearchKey(isSearchKey);
		notifyDataSetChanged();
	}

}
