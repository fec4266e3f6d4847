// Stand-in for the Baidu map SDK's overlay base: each overlay renders as one item of the map list.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;

public abstract class Overlay {
	abstract View createView(BaiduMap map, Context context);
}
