// Stand-in for the Baidu map SDK's location layer settings (ignored by the stand-in map).
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL
	}

	/**
	 * Keeps none of its arguments, unlike Baidu's configuration.
	 */
	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
	}
}
