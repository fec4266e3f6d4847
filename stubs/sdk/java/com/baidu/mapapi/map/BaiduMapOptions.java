// Stand-in for the Baidu map SDK's map options (only the initial status is used).
package com.baidu.mapapi.map;

public class BaiduMapOptions {
	MapStatus status;

	public BaiduMapOptions mapStatus(MapStatus status) {
		this.status = status;
		return this;
	}

	/**
	 * Ignored in this stub, like zoomControlsEnabled; Baidu's options keep both.
	 */
	public BaiduMapOptions compassEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}
}
