// Stand-in for the Umeng WeChat handler.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	public UMWXHandler(Context context, String appId, String appSecret) {
		super(11104);
	}

	/**
	 * Ignored here; Umeng uses it for Moments.
	 */
	public void setToCircle(boolean toCircle) {
	}
}
