// Stand-in for the Baidu demo driving route overlay that apps copy in: the route line plus start
// and end markers (titled 起点 and 终点).
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay extends OverlayManager {
	private DrivingRouteLine route;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine route) {
		this.route = route;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		List<LatLng> points = new ArrayList<LatLng>();
		if (route != null) {
			for (DrivingRouteLine.DrivingStep step : route.getAllStep()) {
				for (LatLng point : step.getWayPoints()) {
					if (points.isEmpty() || points.get(points.size() - 1) != point) {
						points.add(point);
					}
				}
			}
		}
		if (!points.isEmpty()) {
			options.add(new MarkerOptions().position(points.get(0)).icon(getStartMarker()).title("起点"));
			options.add(new PolylineOptions().points(points));
			options.add(new MarkerOptions().position(points.get(points.size() - 1)).icon(getTerminalMarker())
					.title("终点"));
		}
		return options;
	}

	/**
	 * Returns null, and the markers get that null icon as it is. The demo overlay falls back to
	 * its own start and end icons from assets when these return null.
	 */
	public BitmapDescriptor getStartMarker() {
		return null;
	}

	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public boolean onPolylineClick(Polyline polyline) {
		return false;
	}
}
