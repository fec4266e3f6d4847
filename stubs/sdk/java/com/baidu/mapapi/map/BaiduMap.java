// Stand-in for the Baidu map: a plain scrolling list showing the map state, the open info window
// and one item per overlay; marker items are tappable and carry the marker title.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnPolylineClickListener {
		boolean onPolylineClick(Polyline polyline);
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status;
	private InfoWindow infoWindow;
	private MyLocationData myLocation;
	private boolean myLocationEnabled;
	private LinearLayout list;
	OnMarkerClickListener markerListener;

	View createView(Context context) {
		ScrollView view = new ScrollView(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		view.addView(list);
		refresh();
		return view;
	}

	/**
	 * The configuration is ignored here, unlike Baidu's map, which applies it to the location
	 * layer.
	 */
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		refresh();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
		refresh();
	}

	public void setMapStatus(MapStatus status) {
		this.status = status;
		refresh();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create();
		overlays.add(overlay);
		refresh();
		return overlay;
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
		refresh();
	}

	public void clear() {
		overlays.clear();
		infoWindow = null;
		refresh();
	}

	/**
	 * Does nothing until createView has built the list, so state set earlier only shows once the
	 * fragment's view exists.
	 */
	private void refresh() {
		if (list == null) {
			return;
		}
		Context context = list.getContext();
		list.removeAllViews();
		StringBuilder state = new StringBuilder("地图");
		if (status != null && status.target != null) {
			state.append(" 中心 ").append(format(status.target)).append(" 缩放 ").append(status.zoom);
		}
		if (myLocationEnabled && myLocation != null) {
			state.append("\n我的位置 ").append(format(new LatLng(myLocation.latitude, myLocation.longitude)));
		}
		TextView header = new TextView(context);
		header.setText(state);
		list.addView(header);
		if (infoWindow != null) {
			View window = infoWindow.icon.view(context);
			final InfoWindow.OnInfoWindowClickListener listener = infoWindow.listener;
			if (listener != null) {
				window.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.onInfoWindowClick();
					}
				});
			}
			list.addView(window);
		}
		for (Overlay overlay : overlays) {
			list.addView(overlay.createView(this, context));
		}
	}

	private static String format(LatLng point) {
		return String.format(Locale.US, "%.5f,%.5f", point.latitude, point.longitude);
	}
}
