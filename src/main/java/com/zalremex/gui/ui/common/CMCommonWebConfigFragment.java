/*
 * Web page fragment that copies its "index" argument into "title" before super.onCreate runs, so
 * the base class finds the title already in place; the arguments must be set.
 */
package com.zalremex.gui.ui.common;

import android.os.Bundle;

/**
 * 服务页的网页: 同 CMWebFragment, 只是标题在参数 "index" 里.
 */
public class CMCommonWebConfigFragment extends CMWebFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getArguments().putString("title", getArguments().getString("index"));
		super.onCreate(savedInstanceState);
	}

	public static CMCommonWebConfigFragment getInstance() {
		return new CMCommonWebConfigFragment();
	}
}
