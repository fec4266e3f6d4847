/*
 * Share web page whose title comes from the "tttttttt" argument.
 */
package com.zalremex.gui.ui.youhui;

import android.os.Bundle;

import com.zalremex.gui.ui.common.CMShareWebFragment;

/**
 * 优惠/活动/规则页: 参数 "url", 标题在 "tttttttt" (可无).
 */
public class CMYouhuiFragment extends CMShareWebFragment {

	@Override
	protected void webArgs(Bundle args) {
		// A missing "tttttttt" stores null, so fixedTitle is false and the page's own title is
		// used.
		args.putString("title", args.getString("tttttttt"));
	}

	public void gotoback() {
		goBack();
	}

	public static CMYouhuiFragment getInstance() {
		return new CMYouhuiFragment();
	}
}
