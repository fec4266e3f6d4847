// Stand-in for the Umeng QQ sign-in handler.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(11102);
	}

	public void setTargetUrl(String url) {
	}
}
