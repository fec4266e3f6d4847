/*
 * Feedback screen: inflates its layout, keeps the text field, and sends confirm and menu taps to
 * its own click handler. On resume it becomes the main activity's current content, requests the
 * keyboard for the text field and opens an analytics page. On pause it hides the keyboard and
 * closes that page, using the input manager from onCreate and the root view from onCreateView.
 */
package com.zalremex.gui.ui.feedback;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.umeng.analytics.MobclickAgent;

public class CMFeedBackFragment extends BaseFragment implements View.OnClickListener {

	
	private Context context;
	private EditText etContent;
	private View view;
	private InputMethodManager manager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		manager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so onPause can take its window token to hide the keyboard.
		view = inflater.inflate(R.layout.cm_feedback, null);
		initView(view);
		return view;
	}
	
	@Override
	public void onResume() {
		MainActivity.getInstance().mContent = this;
		manager.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
		MainActivity.getInstance().hideTableView(true,0);
		super.onResume();
		// Matched by onPageEnd with the same page name in onPause.
		MobclickAgent.onPageStart("CM_FeedBack");
	}
	
	@Override
	public void onPause() {
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		super.onPause();
		MobclickAgent.onPageEnd("CM_FeedBack");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			

		default:
			break;
		}
	}
	
	public static CMFeedBackFragment getInstance() {
		CMFeedBackFragment mFragment = new CMFeedBackFragment();
		return mFragment;

	}
	
	private void initView(View view) {
		
		etContent = (EditText)view.findViewById(R.id.etContent);
		
		view.findViewById(R.id.ivConfirm).setOnClickListener(this);
		view.findViewById(R.id.ivMenu).setOnClickListener(this);
	}

}
