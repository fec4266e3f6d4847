// Stand-in for the Umeng update settings (no-op).
package com.umeng.update;

public class UpdateConfig {
	public static void setDebug(boolean debug) {
	}
}
