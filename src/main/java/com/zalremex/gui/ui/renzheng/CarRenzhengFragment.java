/*
 * Loads the page named by the "url" argument into a WebView, with a back button that pops the back
 * stack. A WebViewClient keeps every link inside the WebView. tel: links instead go to a dialog
 * whose positive button places the call. Like CMUrlFragment, the inflated view is cached and
 * reused. onResume registers the fragment as MainActivity's current content.
 */
package com.zalremex.gui.ui.renzheng;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.utils.Util;

public class CarRenzhengFragment extends BaseFragment {

	private View view = null;
	private WebView wvWebView;
	private String url;
	/**
	 * Holds the dialog built by the latest tel: tap; each tap replaces it with a new instance.
	 */
	private AlertDialog alertDialog = null;

	@Override
	public void onCoverViewHideOrShow(boolean isShow) {
		if (isShow) {
			coverView.setVisibility(View.VISIBLE);
		} else {
			coverView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		// Records this fragment as the activity's current content each time it resumes.
		MainActivity.getInstance().mContent = this;
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per fragment instance; getInstance sets no arguments, so callers must supply a
		// bundle with this key.
		url = getArguments().getString("url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuse the already inflated view, detaching it from its old parent
		if (view == null) {
			view = inflater.inflate(R.layout.cm_renzheng_view, null);
			initView(view);
		} else {
			// A reused view still attached elsewhere is detached, since adding a view that already
			// has a parent throws.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}

	private void initView(View view) {
		coverView = view.findViewById(R.id.cm_cover_view);
		wvWebView = (WebView) view.findViewById(R.id.wvWebView);
		wvWebView.getSettings().setJavaScriptEnabled(true);
		wvWebView.loadUrl(url);
		wvWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Phone links open a call dialog, everything else stays in the WebView
				if (!Util.isEmpty(url)) {
					if (url.startsWith("tel:")) {
						showAlertDialog(url);
					} else {
						view.loadUrl(url);
					}
				}
				// Returning true means the WebView never navigates on its own; ordinary links are
				// reloaded explicitly above, and empty URLs are simply dropped.
				return true;
			}
		});
		view.findViewById(R.id.ivABack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getFragmentManager().popBackStack();
					}
				});

	}

	public static CarRenzhengFragment getInstance() {
		return new CarRenzhengFragment();
	}

	private void showAlertDialog(String url) {
		if (alertDialog != null) {
			alertDialog = null;
		}
		// Takes the text after the first colon, so "tel:12345" gives "12345"; with more colons
		// only the second segment is kept.
		final String phone = url.split(":")[1];
		alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setMessage(phone);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "呼叫",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL dials straight away rather than opening the dialer, which
						// requires the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + phone));
						startActivity(intent);
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {

					// No action is needed here because pressing a dialog button already dismisses
					// an AlertDialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}
}
