// Stand-in for the Baidu map SDK's polyline: one list item naming the line.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class Polyline extends Overlay {
	private final int pointCount;

	Polyline(int pointCount) {
		this.pointCount = pointCount;
	}

	@Override
	View createView(BaiduMap map, Context context) {
		// The item takes no taps, so no polyline click listener is ever called here.
		TextView item = new TextView(context);
		item.setText("路线（" + pointCount + "个点）");
		return item;
	}
}
