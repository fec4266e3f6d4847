// Stand-in for Baidu's route search server: a driving search makes three routes between its two
// points (direct and two detours), road distance = great-circle distance x 1.3, with one posted
// callback per search.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoutePlanSearch {
	private static final double[] DETOURS = { 0, 0.2, -0.25 };
	private static final double[] SPEEDS = { 8.5, 10.5, 11.5 };
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Always returns true and makes routes locally; a missing end point gives a posted
	 * RESULT_NOT_FOUND.
	 */
	public boolean drivingSearch(DrivingRoutePlanOption option) {
		List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();
		if (option.from != null && option.to != null) {
			for (int r = 0; r < DETOURS.length; r++) {
				lines.add(route(option.from.location, option.to.location, r));
			}
		}
		final DrivingRouteResult result = new DrivingRouteResult(lines);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	private static DrivingRouteLine route(LatLng a, LatLng b, int r) {
		LatLng via = new LatLng((a.latitude + b.latitude) / 2 - (b.longitude - a.longitude) * DETOURS[r],
				(a.longitude + b.longitude) / 2 + (b.latitude - a.latitude) * DETOURS[r]);
		LatLng[] points = { a, middle(a, via), via, middle(via, b), b };
		List<DrivingRouteLine.DrivingStep> steps = new ArrayList<DrivingRouteLine.DrivingStep>();
		int distance = 0;
		for (int i = 0; i + 1 < points.length; i++) {
			int length = (int) Math.round(DistanceUtil.getDistance(points[i], points[i + 1]) * 1.3);
			int[] traffic = { 1, (i + r) % 3 == 1 ? 3 : 1, (i * r) % 4 == 2 ? 2 : 1 };
			steps.add(new DrivingRouteLine.DrivingStep(length, traffic, Arrays.asList(points[i], points[i + 1])));
			distance += length;
		}
		// Duration is distance over a fixed speed, e.g. 8500 m at 8.5 m/s gives 1000 s.
		return new DrivingRouteLine(distance, (int) Math.round(distance / SPEEDS[r]), steps);
	}

	private static LatLng middle(LatLng a, LatLng b) {
		return new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2);
	}
}
