// Stand-in for the Umeng analytics settings (no-op).
package com.umeng.analytics;

public class AnalyticsConfig {
	public static void enableEncrypt(boolean encrypt) {
	}
}
