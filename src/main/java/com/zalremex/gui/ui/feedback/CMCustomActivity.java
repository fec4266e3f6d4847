/*
 * Collects feedback text and an optional second field and sends them through the Umeng feedback
 * SDK. onCreate sets the layout and wires the views, opening the keyboard on the content field and
 * enabling back, and only then creates the FeedbackAgent and its default conversation. When send
 * is tapped with content present, the second field is saved as the "plain" contact entry, user
 * info is pushed on a background thread, and the content is added as a user reply and synced. When
 * the SDK reports the reply sent, the fields are cleared, the keyboard hidden and the activity
 * closed. Empty content shows a toast instead.
 */
package com.zalremex.gui.ui.feedback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalremex.gui.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理用户反馈信息的类
 * 
 */
public class CMCustomActivity extends Activity {

	private FeedbackAgent mAgent;
	private Conversation mComversation;
	private View sendBtn;
	private EditText inputEdit;
	private EditText inputPlan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cm10_activity_custom);

		// initView runs before mAgent exists; this works because mAgent is read only inside the
		// send click listener.
		initView();

		mAgent = new FeedbackAgent(this);
		mComversation = mAgent.getDefaultConversation();
	}
	
	private void initView() {
		sendBtn = findViewById(R.id.fh_page_title_right_group);
		inputEdit = (EditText) findViewById(R.id.fb_send_content);
		inputPlan = (EditText) findViewById(R.id.fb_send_plain);
		showKeyBoard(this,inputEdit);
		setBackClick();

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String plan = inputPlan.getText().toString();
				String content = inputEdit.getText().toString();
				// Only the content field is required; the second field is saved even when empty.
				if (!TextUtils.isEmpty(content)) {
					UserInfo info = mAgent.getUserInfo();
					// Existing user info and contact entries are kept when present; only the
					// "plain" key is overwritten.
					if (info == null) {
						info = new UserInfo();
					}
					Map<String, String> contact = info.getContact();
					if (contact == null) {
						contact = new HashMap<String, String>();
					}
					contact.put("plain", plan);
					info.setContact(contact);
					// synchronize info to server
					mAgent.setUserInfo(info);
					// updateUserInfo runs on its own thread, off the UI thread, and the reply is
					// sent without waiting for it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							mAgent.updateUserInfo();
						}
					}).start();

					// The default conversation is fetched again just before the new reply is added
					// to it.
					mComversation = mAgent.getDefaultConversation();
					mComversation.addUserReply(content);
					sync();
				} else {
					Toast.makeText(CMCustomActivity.this,
							getResources()
									.getString(R.string.cm10_suggest_toast_info),
							Toast.LENGTH_SHORT).show();
				}
			}

		});
	}
	
	private void sync() {
		mComversation.sync(new SyncListener() {

			@Override
			public void onSendUserReply(List<Reply> replyList) {
				// Clearing, the success toast, hiding the keyboard and finishing happen only in
				// this callback, after the SDK reports the reply sent.
				inputEdit.getEditableText().clear();
				inputPlan.getEditableText().clear();
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.cm10_suggest_toast_success),
						Toast.LENGTH_SHORT).show();
				hiddenKeyBoard(CMCustomActivity.this);//关闭软键盘
				finish();
			}

			@Override
			public void onReceiveDevReply(List<Reply> replyList) {
			}
		});
	}

	/** 关闭软键盘 */
	public static void hiddenKeyBoard(Activity context) {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only when a focused view with a window token exists; otherwise it
		// does nothing.
		if (context.getCurrentFocus() != null && context.getCurrentFocus().getWindowToken() != null ) {
			imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),
					0);
		}

	}

	/** 显示软键盘 **/
	public static void showKeyBoard(Activity context, EditText input) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The field is made focusable and given focus first, so that showSoftInput has a focused
		// view to act on.
		input.setFocusable(true);
		input.setFocusableInTouchMode(true);
		input.requestFocus();
		imm.showSoftInput(input, 0);
	}
	
	public void setBackClick() {
		View left = findViewById(R.id.fh_page_back);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenKeyBoard(CMCustomActivity.this);
				finish();
			}
		});
	}
}
