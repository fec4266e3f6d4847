package com.zalremex.gui.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

/**
 * 所有页面的基类: 提示、加载对话框和侧滑菜单打开时的遮罩
 */
public class BaseFragment extends Fragment {

	public View coverView;

	private ProgressDialog progressDialog;
	/**
	 * This remembers which context built the dialog, so a call with a different context rebuilds
	 * it.
	 */
	private Context dialogContext;

	/**
	 * 侧滑菜单打开/关闭时调用, 有遮罩的页面覆写它
	 */
	public void onCoverViewHideOrShow(boolean show) {
	}

	public void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 每个页面只有一个加载对话框, 换了Activity才重建
	 */
	public void showDialog(Context context) {
		// For example, the first call with activity A creates a dialog. A later call with activity
		// B dismisses A's dialog first and then builds a new one bound to B.
		if (progressDialog == null || dialogContext != context) {
			dismissDialog();
			dialogContext = context;
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("加载中...");
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void dismissDialog() {
		// This is a no-op when no dialog was ever created or when it is already hidden, so it can
		// be called freely.
		if (progressDialog == null || !progressDialog.isShowing()) {
			return;
		}
		progressDialog.dismiss();
	}

	@Override
	public void onDetach() {
		// The dialog is closed before detaching so it does not stay on screen after the fragment
		// leaves its activity.
		dismissDialog();
		super.onDetach();
	}

}
