/*
 * About page reusing CMWebFragment, with the page URL put in by getInstance and a title carrying
 * the app version. The arguments must come from getInstance, because onCreate writes into
 * getArguments() and a fragment built any other way has none.
 */
package com.zalremex.gui.ui.about;

import android.os.Bundle;

import com.zalremex.gui.R;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.ui.common.CMWebFragment;
import com.zalremex.gui.utils.Util;

/**
 * 关于: Gloable.ABOUTURL 页面, 标题带应用版本.
 */
public class CMAboutFragment extends CMWebFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title goes in before super.onCreate, so it is already in the arguments when the base
		// class's onCreate runs.
		getArguments().putString("title", getString(R.string.sc_about, Util.getVersionName(false)));
		super.onCreate(savedInstanceState);
	}

	public static CMAboutFragment getInstance() {
		CMAboutFragment fragment = new CMAboutFragment();
		Bundle args = new Bundle();
		args.putString("url", Gloable.ABOUTURL);
		fragment.setArguments(args);
		return fragment;
	}
}
