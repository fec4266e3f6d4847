/*
 * Shows a one-field editor for a single profile item chosen by index, prefilled with the title and
 * current value from the arguments bundle. The index picks both the keyboard type in initView and
 * the server field name in modifyProfile (0 real_name, 1 qq, 2 email, 3 description, 4 username).
 * On confirm the text is posted to v2/user/edit and the page is popped at once. When the request
 * succeeds, the new text is handed back to the CMProfileFragment given to the constructor, and for
 * index 4 it is also saved as the login nickname.
 */
package com.zalremex.gui.ui.wo;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * Fragment-个人信息子页面
 */
public class CMEditProfileFragment extends BaseFragment implements
		View.OnClickListener {

	private View view;
	private Context context;
	/**
	 * Parent page told about a successful edit; it is null when the fragment is built with the
	 * no-argument constructor, and then the result is not passed back.
	 */
	private CMProfileFragment editProfileFragment;

	private TextView tvTitle;
	private EditText etContent;

	private String title;
	private String content;
	/**
	 * Which profile item is edited, 0 to 4; drives both the input type and the posted field name.
	 */
	private int index;

	private InputMethodManager manager;

	public CMEditProfileFragment() {
		super();
	}

	public CMEditProfileFragment(CMProfileFragment cmProfileFragment) {
		super();
		this.editProfileFragment = cmProfileFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = getActivity();

		// The arguments bundle must be set before onCreate runs, with title, content and index
		// keys; a missing index reads as 0.
		title = getArguments().getString("title");
		content = getArguments().getString("content");
		index = getArguments().getInt("index");

		manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.cm_edit_profile, null);

		initView(view);

		return view;
	}

	@Override
	public void onResume() {
		MainActivity.getInstance().hideTableView(true, 0);
		MainActivity.getInstance().mContent = this;

		// Asks for the soft keyboard on the field that initView has already focused.
		manager.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);

		super.onResume();
		MobclickAgent.onPageStart("CM_EditProfile");
	}

	@Override
	public void onPause() {
		// Closes the keyboard against this view's window before the page goes away, so it does not
		// stay open over the previous page.
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);

		super.onPause();
		MobclickAgent.onPageEnd("CM_EditProfile");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivABack:
			getFragmentManager().popBackStack();
			break;
		case R.id.ivConfirm:
			modifyProfile();
			// The page is popped right after the request starts, without waiting for the reply;
			// the edited value reaches the parent only through onSuccess.
			getFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * 修改个人信息
	 */
	private void modifyProfile() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),
					Toast.LENGTH_SHORT).show();
		} else {
			String filed = null;

			RequestParams params = new RequestParams();

			// Maps the index to the posted key; for example, index 2 sends the typed text under
			// the key email.
			if (index == 0) {
				filed = "real_name";
			} else if (index == 1) {
				filed = "qq";
			} else if (index == 2) {
				filed = "email";
			} else if (index == 3) {
				filed = "description";
			} else if (index == 4) {
				filed = "username";
			}
			final String contentName = etContent.getEditableText().toString();
			params.put(filed, contentName);

			CMHttpClient.getInstance().post("v2/user/edit", params,
					new CMHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers, byte[] data) {
							super.onSuccess(statusCode, headers, data);
							CMLog.i("TAG", "====onSuccess====" + new String(data));

							// The response body is only logged, so any HTTP success passes the new
							// text and the same index back to the parent.
							if (editProfileFragment != null) {
								editProfileFragment.onEditConfirm(contentName, index);
							}

							// Only the username edit is also kept in local login preferences.
							if (index == 4) {
								// 保存用户昵称
								CMLoginPreference loginPreference = new CMLoginPreference(
										context);
								loginPreference.setLoginNickName(contentName);
							}

						}

						@Override
						public void onFailure(int statusCode,
								org.apache.http.Header[] headers, byte[] data,
								Throwable throwable) {
							super.onFailure(statusCode, headers, data, throwable);
							CMLog.i("TAG", "=====onFailure===" + throwable.getLocalizedMessage());
						}
					});
		}

	}

	/**
	 * 控件初始化和控件事件绑定
	 */
	private void initView(View view) {
		// 标题
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		// 内容
		etContent = (EditText) view.findViewById(R.id.etContent);
		etContent.requestFocus();
		tvTitle.setText(title);
		// Keyboard per index: plain text for name and username, phone pad for qq, email layout for
		// email, multi-line text for description.
		if (index == 0 || index == 4) {
			etContent.setInputType(InputType.TYPE_CLASS_TEXT);
		} else if (index == 1) {
			etContent.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (index == 2) {
			etContent
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (index == 3) {
			etContent.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}

		if (!Util.isEmpty(content)) {
			etContent.setText(content);
			// Puts the cursor after the prefilled text so typing continues at the end.
			etContent.setSelection(content.length());
		}

		view.findViewById(R.id.ivABack).setOnClickListener(this);
		view.findViewById(R.id.ivConfirm).setOnClickListener(this);
	}

	/**
	 * Links the editor to its parent page; the caller still has to set the arguments bundle before
	 * the fragment is created.
	 */
	public static CMEditProfileFragment getInstace(CMProfileFragment cmProfileFragment) {
		CMEditProfileFragment fragment = new CMEditProfileFragment(
				cmProfileFragment);
		return fragment;
	}

}
