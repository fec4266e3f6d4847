// Stand-in for the Baidu location SDK's options (the stand-in client ignores them).
package com.baidu.location;

/**
 * The setters store nothing, unlike Baidu's options, which keep each setting.
 */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int millis) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setNeedDeviceDirect(boolean needDirect) {
	}
}
