// Stand-in for the Baidu location client: each start() posts one fix taken from the
// stub.location.* system properties (default: Beijing) to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
	}

	/**
	 * The option is ignored in this stub, unlike the Baidu client, which applies it.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		handler.post(new Runnable() {
			public void run() {
				if (!started) {
					return;
				}
				BDLocation fix = new BDLocation(System.getProperty("stub.location.city", "北京市"),
						System.getProperty("stub.location.province", "北京市"),
						Double.parseDouble(System.getProperty("stub.location.lat", "39.915")),
						Double.parseDouble(System.getProperty("stub.location.lng", "116.404")));
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(fix);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}
}
