// Stand-in for the Baidu map SDK's info window: its view is shown at the top of the map list.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	final BitmapDescriptor icon;
	final OnInfoWindowClickListener listener;

	/**
	 * Position and yOffset are ignored here, while Baidu's map places the window by them.
	 */
	public InfoWindow(BitmapDescriptor icon, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
		this.icon = icon;
		this.listener = listener;
	}
}
