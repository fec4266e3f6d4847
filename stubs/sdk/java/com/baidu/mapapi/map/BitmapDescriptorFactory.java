// Stand-in for the Baidu map SDK's icon factory; needs no Context.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId, null);
	}

	public static BitmapDescriptor fromView(View view) {
		return view == null ? null : new BitmapDescriptor(0, view);
	}
}
