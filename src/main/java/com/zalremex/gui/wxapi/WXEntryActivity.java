/*
 * Receives WeChat callback intents and lets the superclass process them first, then reads the auth
 * response from the extras and, on success, broadcasts the authorization code before closing.
 */
package com.zalremex.gui.wxapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 功能：(微信回调处理，授权成功时广播授权码)
 */
public class WXEntryActivity extends WXCallbackActivity {
	
    @Override
    protected void handleIntent(Intent intent) {
    	super.handleIntent(intent);
    	
        SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
        // A nonzero error code skips the broadcast and leaves the activity open.
        if (resp.errCode == 0) {
            Intent responseIntent = new Intent("com.zalremex.gui.WEIXINACTION");
            responseIntent.putExtra("code", resp.code);
            // Limiting the broadcast to this app's package keeps other apps from receiving the
            // code.
            responseIntent.setPackage(getPackageName());
            sendBroadcast(responseIntent);

            finish();
        }
    }
}
