// Stand-in for the Umeng push agent: no push service, so messages arrive only when handed to the
// registered handler (getMessageHandler).
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static final PushAgent INSTANCE = new PushAgent();
	private UmengMessageHandler handler = new UmengMessageHandler();

	public static PushAgent getInstance(Context context) {
		return INSTANCE;
	}

	public void setDebugMode(boolean debug) {
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		this.handler = handler;
	}

	public UmengMessageHandler getMessageHandler() {
		return handler;
	}

	/**
	 * Starts no push service here, unlike Umeng, which registers the device.
	 */
	public void enable() {
	}
}
