// Stand-in for the WeChat SDK's sign-in request and response; the response is read from the
// extras the stand-in WeChat puts on the callback intent.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
	}

	public static class Resp extends BaseResp {
		public String code;

		/**
		 * Reads wx_errcode and wx_code, which only this stub's WeChat sets; missing extras give
		 * errCode -1.
		 */
		public Resp(Bundle extras) {
			errCode = extras == null ? -1 : extras.getInt("wx_errcode", -1);
			code = extras == null ? null : extras.getString("wx_code");
		}
	}
}
