// Stand-in for the WeChat SDK's API factory and the WeChat app: installed when the system property
// stub.wechat.installed is "true"; a sign-in request starts the app's .wxapi.WXEntryActivity with a
// successful response and a new code, as WeChat would. The device keeps one WeChat user (its openid),
// and each code is "openid.nonce", which the backend replacement's code exchange resolves to that user.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			// Reads the stub.wechat.installed system property instead of checking for the WeChat
			// app.
			public boolean isWXAppInstalled() {
				return Boolean.getBoolean("stub.wechat.installed");
			}

			public boolean sendReq(BaseReq req) {
				// Only sign-in requests are handled; any other request returns false, unlike
				// WeChat's SDK.
				if (!(req instanceof SendAuth.Req) || !isWXAppInstalled()) {
					return false;
				}
				SharedPreferences prefs = context.getSharedPreferences("wechat", Context.MODE_PRIVATE);
				String openid = prefs.getString("openid", null);
				if (openid == null) {
					openid = UUID.randomUUID().toString().replace("-", "");
					prefs.edit().putString("openid", openid).apply();
				}
				context.startActivity(new Intent()
						.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("wx_errcode", 0)
						.putExtra("wx_code", openid + "." + UUID.randomUUID().toString().replace("-", "")));
				return true;
			}
		};
	}
}
