// Stand-in for the Baidu map fragment: its BaiduMap exists from construction, and its view is
// attached when the fragment's view is created.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final BaiduMap map = new BaiduMap();

	public static SupportMapFragment newInstance(BaiduMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.map.setMapStatus(options.status);
		return fragment;
	}

	public BaiduMap getBaiduMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(inflater.getContext());
	}
}
