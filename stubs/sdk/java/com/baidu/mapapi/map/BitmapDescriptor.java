// Stand-in for the Baidu map SDK's icon: a drawable resource id or a view, no bitmap is made.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class BitmapDescriptor {
	final int resId;
	private final View view;

	BitmapDescriptor(int resId, View view) {
		this.resId = resId;
		this.view = view;
	}

	View view(Context context) {
		if (view == null) {
			ImageView image = new ImageView(context);
			image.setImageResource(resId);
			return image;
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}
}
