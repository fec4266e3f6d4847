// Stand-in for the Baidu driving route: distance (m), duration (s) and steps with traffic levels
// (1 clear, 2 slow, 3 jammed).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class DrivingRouteLine {
	public static class DrivingStep {
		private final int distance;
		private final int[] trafficList;
		private final List<LatLng> wayPoints;

		DrivingStep(int distance, int[] trafficList, List<LatLng> wayPoints) {
			this.distance = distance;
			this.trafficList = trafficList;
			this.wayPoints = wayPoints;
		}

		public int getDistance() {
			return distance;
		}

		public int[] getTrafficList() {
			return trafficList;
		}

		public List<LatLng> getWayPoints() {
			return wayPoints;
		}
	}

	private final int distance;
	private final int duration;
	private final List<DrivingStep> steps;

	DrivingRouteLine(int distance, int duration, List<DrivingStep> steps) {
		this.distance = distance;
		this.duration = duration;
		this.steps = steps;
	}

	public int getDistance() {
		return distance;
	}

	public int getDuration() {
		return duration;
	}

	public List<DrivingStep> getAllStep() {
		return steps;
	}
}
