/*
 * Article page whose webArgs replaces the serialized CMHotItem under "url" with its id string and
 * puts its title in "title", so the shared web page loads and shares that item.
 */
package com.zalremex.gui.ui.hot;

import android.os.Bundle;

import com.zalremex.gui.mode.CMHotItem;
import com.zalremex.gui.ui.common.CMShareWebFragment;

import java.io.Serializable;

/**
 * 文章/活动页: 参数 "url" 是 CMHotItem (getId() 页面地址, getTitle() 标题).
 */
public class CMHotContentFragment extends CMShareWebFragment {

	@Override
	protected void webArgs(Bundle args) {
		Serializable item = args.getSerializable("url");
		// Any other value under "url" is left as it is.
		if (item instanceof CMHotItem) {
			args.putString("url", ((CMHotItem) item).getId());
			args.putString("title", ((CMHotItem) item).getTitle());
		}
	}

	public void gobakc() {
		goBack();
	}

	public static CMHotContentFragment getInstance() {
		return new CMHotContentFragment();
	}
}
