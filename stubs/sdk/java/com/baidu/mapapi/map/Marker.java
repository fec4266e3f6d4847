// Stand-in for the Baidu map SDK's marker: a tappable list item whose text and content
// description are the marker title.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final String title;

	Marker(LatLng position, BitmapDescriptor icon, String title) {
		this.position = position;
		this.icon = icon;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	@Override
	View createView(final BaiduMap map, Context context) {
		TextView item = new TextView(context);
		item.setText(title == null ? "" : title);
		item.setContentDescription(title);
		item.setPadding(16, 16, 16, 16);
		// Only resource icons show beside the title; an icon made from a view is dropped, though
		// Baidu's map draws it.
		if (icon != null && icon.resId != 0) {
			item.setCompoundDrawablesWithIntrinsicBounds(icon.resId, 0, 0, 0);
		}
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (map.markerListener != null) {
					map.markerListener.onMarkerClick(Marker.this);
				}
			}
		});
		return item;
	}
}
