// Stand-in for the Baidu map SDK's "my location" data.
package com.baidu.mapapi.map;

public class MyLocationData {
	final double latitude;
	final double longitude;

	private MyLocationData(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public static class Builder {
		private double latitude;
		private double longitude;

		/**
		 * Ignored in this stub, while Baidu's data keeps the heading.
		 */
		public Builder direction(float direction) {
			return this;
		}

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(latitude, longitude);
		}
	}
}
