/*
 * Membership card screen that fills the card name and the formatted card number from its
 * arguments, and loads the card notes page in an embedded web view. The view is inflated anew on
 * each onCreateView. onResume marks this fragment as MainActivity's current content and hides its
 * tab view. The analytics page span opens in onResume and closes in onPause.
 */
package com.zalremex.gui.ui.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.common.Gloable;
import com.umeng.analytics.MobclickAgent;

/**
 * 会员卡: 卡面 (参数 "cardName" 会员名, "cardId" 卡号) 和会员卡说明页 Gloable.MYCARWEBURL.
 */
public class CMCardFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cm_card, null);
		Bundle args = getArguments();
		((TextView) v.findViewById(R.id.tvTitle)).setText(R.string.sc_card);
		((TextView) v.findViewById(R.id.tvCardName)).setText(args.getString("cardName"));
		((TextView) v.findViewById(R.id.tvCardId)).setText(getString(R.string.sc_card_no, args.getString("cardId")));
		v.findViewById(R.id.ivABack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});
		WebView wvTips = (WebView) v.findViewById(R.id.wvTips);
		// With a WebViewClient set, links followed in the notes page stay inside this WebView
		// instead of opening a browser.
		wvTips.setWebViewClient(new WebViewClient());
		wvTips.loadUrl(Gloable.MYCARWEBURL);
		return v;
	}

	@Override
	public void onResume() {
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true, 0);
		MobclickAgent.onPageStart(Gloable.ONCLICKCARD);
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd(Gloable.ONCLICKCARD);
		super.onPause();
	}

	public static CMCardFragment getInstance() {
		return new CMCardFragment();
	}
}
