/*
 * Shows a security page with old-password and new-password fields inside the main activity. On
 * resume it registers itself as the activity's current content and starts analytics page tracking,
 * which onPause ends. The back icon pops the fragment back stack. The inherited cover view,
 * located in initView, is shown or hidden on request through onCoverViewHideOrShow.
 */
package com.zalremex.gui.ui.anquan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 安全Page
 *
 */
public class CMAnquanFragment extends BaseFragment implements View.OnClickListener {

	private Context context;
	private EditText etOldPass;
	private EditText etNewPass;
	private TextView tvPhone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout is built without a container and the fragment
		// manager attaches it afterwards.
		View view = inflater.inflate(R.layout.cm_anquan_view, null);
		initView(view);
		return view;
	}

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
		// Set before super.onResume so the activity already points at this page when the resume
		// work runs.
		MainActivity.getInstance().mContent = this;
		super.onResume();
		MobclickAgent.onPageStart("CM_Anquan"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CM_Anquan");
	}

	private void initView(View view) {
		// coverView is the inherited field that onCoverViewHideOrShow toggles, so it has to be
		// found here, before any hide or show request arrives.
		coverView = view.findViewById(R.id.cm_cover_view);
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		view.findViewById(R.id.btPost).setOnClickListener(this);

		etOldPass = (EditText) view.findViewById(R.id.etOldPass);
		etNewPass = (EditText) view.findViewById(R.id.etNewPass);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	/**
	 * Each call builds a new fragment with no arguments.
	 */
	public static CMAnquanFragment getInstance() {
		return new CMAnquanFragment();
	}
}
