/*
 * Lists CMEmergency entries as single-text rows showing each entry's content. Tapping a row with a
 * non-empty desc asks MainActivity to switch to a new fragment, passing desc as "path" and the
 * content as "title". The entry's title, parsed as an integer, decides which fragment is opened: 1
 * selects CMEmergencyPinpaiFragment and any other number selects CMEmerListFragment.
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
import com.zalremex.gui.mode.CMEmergency;
import com.zalremex.gui.ui.emergency.CMEmerListFragment;
import com.zalremex.gui.ui.emergency.CMEmergencyPinpaiFragment;
import com.zalremex.gui.utils.Util;

import java.util.List;

public class CMEmergenTagAdapter extends BaseAdapter {

	private List<CMEmergency> list;
	private Context context;
	private LayoutInflater layoutInflater;

	public CMEmergenTagAdapter(Context context, List<CMEmergency> list) {
		this.context = context;
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating with a null parent means the row root's layout_* attributes are ignored
			// and default list params apply.
			convertView = layoutInflater.inflate(R.layout.cm_offline_tag_view,
					null);

			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.tvTitle);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final CMEmergency cmEmergency = list.get(position);
		final String tile = cmEmergency.getContent();
		final String desc = cmEmergency.getDesc();
		// The title is parsed during binding, not on click, so a non-numeric title throws
		// NumberFormatException as soon as the row is shown. For example, "1" leads to the brand
		// fragment and "3" to the list fragment.
		final int type = Integer.parseInt(cmEmergency.getTitle());

		viewHolder.textView.setText(tile);

		// The listener captures this position's tile, desc and type, and it is replaced on each
		// bind so recycled rows act on their current entry.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty desc makes the row inert, because there is no path to pass on.
				if (!Util.isEmpty(desc)) {
					// type 1 opens the brand list, anything else the plain list
					if (type == 1) {
						// Navigation only happens when the adapter was built with MainActivity as
						// its context; with any other context the tap does nothing.
						if (context instanceof MainActivity) {
							CMEmergencyPinpaiFragment emergencyPinpaiFragment = CMEmergencyPinpaiFragment
									.getInstance();

							Bundle bundle = new Bundle();
							bundle.putString("path", desc);
							bundle.putString("title", tile);
							emergencyPinpaiFragment.setArguments(bundle);

							((MainActivity) context).switchContent(
									emergencyPinpaiFragment, true);
						}

					} else {
						if (context instanceof MainActivity) {
							CMEmerListFragment emerListFragment = CMEmerListFragment
									.getInstance();

							Bundle bundle = new Bundle();
							bundle.putString("path", desc);
							bundle.putString("title", tile);
							emerListFragment.setArguments(bundle);

							((MainActivity) context).switchContent(
									emerListFragment, true);
						}
					}

				}
			}
		});

		return convertView;
	}

	private static class ViewHolder {
		TextView textView;
	}
}
