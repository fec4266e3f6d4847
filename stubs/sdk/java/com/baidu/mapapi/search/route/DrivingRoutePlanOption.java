// Stand-in for the Baidu driving route search options.
package com.baidu.mapapi.search.route;

public class DrivingRoutePlanOption {
	public enum DrivingPolicy {
		ECAR_AVOID_JAM
	}

	public enum DrivingTrafficPolicy {
		ROUTE_PATH_AND_TRAFFIC
	}

	PlanNode from;
	PlanNode to;

	/**
	 * Ignored here, as is trafficPolicy, while Baidu's search plans by them.
	 */
	public DrivingRoutePlanOption policy(DrivingPolicy policy) {
		return this;
	}

	public DrivingRoutePlanOption trafficPolicy(DrivingTrafficPolicy policy) {
		return this;
	}

	public DrivingRoutePlanOption from(PlanNode from) {
		this.from = from;
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		this.to = to;
		return this;
	}
}
