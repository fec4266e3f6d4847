// Stand-in for the Umeng social sign-in handler: each type has its own request code; sign-in
// completes without another app, so the activity result is ignored.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.controller.UMServiceFactory;

public abstract class UMSsoHandler {
	private final int requestCode;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * Does nothing here; Umeng finishes the sign-in from this result.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	public void addToSocialSDK() {
		UMServiceFactory.getUMSocialService("sso").getConfig().setSsoHandler(this);
	}
}
