// Stand-in for the Baidu map SDK's camera state.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
	final LatLng target;
	final float zoom;

	private MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static class Builder {
		private LatLng target;
		private float zoom = 12;

		/**
		 * Ignored in this stub, unlike Baidu's builder, which tilts the view.
		 */
		public Builder overlook(float overlook) {
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom);
		}
	}
}
