// Stand-in for the Umeng update agent: never finds an update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	/**
	 * Checks nothing here; Umeng queries its server for an update.
	 */
	public static void update(Context context) {
	}

	public static void silentUpdate(Context context) {
	}
}
