/*
 * Pushed coupon page shown through the inherited share web view; gotoback only delegates to
 * goBack.
 */
package com.zalremex.gui.ui.wo;

import com.zalremex.gui.ui.common.CMShareWebFragment;

/**
 * 推送打开的优惠页 (CMPushAction), 参数 "url".
 */
public class CMYouhuishareFragment extends CMShareWebFragment {

	public void gotoback() {
		goBack();
	}
}
