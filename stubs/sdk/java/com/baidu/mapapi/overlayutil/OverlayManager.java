// Stand-in for the Baidu demo overlay helper that apps copy in: adds a set of overlays to a map
// and centres the map on their markers.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener {
	protected final BaiduMap mBaiduMap;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	public abstract List<OverlayOptions> getOverlayOptions();

	public void addToMap() {
		for (OverlayOptions options : getOverlayOptions()) {
			overlays.add(mBaiduMap.addOverlay(options));
		}
	}

	public void zoomToSpan() {
		double south = 90, north = -90, west = 180, east = -180;
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker) {
				LatLng p = ((Marker) overlay).getPosition();
				south = Math.min(south, p.latitude);
				north = Math.max(north, p.latitude);
				west = Math.min(west, p.longitude);
				east = Math.max(east, p.longitude);
			}
		}
		if (south > north) {
			return;
		}
		double span = Math.max(Math.max(north - south, east - west), 0.001);
		// Only markers set the span, so a route with no markers leaves the map as it is. A span of
		// 0.01° gives floor(log2(36000)) = 15, and the cap is 19. The demo helper this stands in
		// for fits the map to the markers' bounds instead.
		float zoom = (float) Math.min(19, Math.floor(Math.log(360 / span) / Math.log(2)));
		mBaiduMap.setMapStatus(new MapStatus.Builder().target(new LatLng((south + north) / 2, (west + east) / 2))
				.zoom(zoom).build());
	}
}
