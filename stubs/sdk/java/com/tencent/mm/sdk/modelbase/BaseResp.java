// Stand-in for the WeChat SDK's response base (errCode 0 = success).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;
}
