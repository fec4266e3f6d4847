/*
 * Adds a share button to the inherited web page. onCreate lets subclasses rewrite the arguments
 * through webArgs before the base class reads them. It then stores the page url and title used for
 * sharing. When no title was given, the title the web view reports replaces both the share title
 * and the header text. Each share click rebuilds the platform content from the current url and
 * title and opens the share panel.
 */
package com.zalremex.gui.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.utils.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 可分享的网页: CMWebFragment 的页面加上分享按钮, 分享面板的设置同 CMShareFragment.
 * 子类只在 webArgs 里把自己的参数换成 "url"(页面) 和 "title"(标题, 没有时用网页标题).
 */
public class CMShareWebFragment extends CMWebFragment {

	/**
	 * Share service for the Gloable.SHARRDESCRIPTOR descriptor; configPlatforms sets its content
	 * before every openShare.
	 */
	public final UMSocialService mController = UMServiceFactory.getUMSocialService(Gloable.SHARRDESCRIPTOR);
	private String shareUrl;
	private String shareTitle;
	/**
	 * True when the arguments carried a non-blank title; the page's own title is then ignored.
	 */
	private boolean fixedTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Runs before super.onCreate, so the base class and the reads below see the rewritten
		// arguments.
		webArgs(args);
		super.onCreate(savedInstanceState);
		shareUrl = args.getString("url");
		shareTitle = args.getString("title");
		// Util.isEmpty treats null and blank alike, so a title of " " still lets the page title
		// win.
		fixedTitle = !Util.isEmpty(shareTitle);
	}

	protected void webArgs(Bundle args) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		final TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		Button ivShare = (Button) v.findViewById(R.id.ivShare);
		ivShare.setVisibility(View.VISIBLE);
		ivShare.setText(R.string.sc_share);
		// The fragment handles the click itself; onClick sends ids other than ivShare to the base
		// class.
		ivShare.setOnClickListener(this);
		((WebView) v.findViewById(R.id.shareWebView)).setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Checked on every title report, so a page that changes its title keeps both the
				// header and the share title current.
				if (!fixedTitle) {
					shareTitle = title;
					tvTitle.setText(title);
				}
			}
		});
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivShare) {
			MobclickAgent.onEvent(getActivity(), Gloable.ONCLICKFENXIANG);
			// The content is rebuilt on each click, so a title received after the view was created
			// is the one shared.
			configPlatforms();
			mController.openShare(getActivity(), false);
		} else {
			super.onClick(v);
		}
	}

	/**
	 * 返回键: 同标题栏的返回, 先退网页历史再出栈. 页面已不在时直接出栈.
	 */
	public void goBack() {
		// getView is null once the view is gone, so the back stack is popped directly.
		View v = getView();
		if (v == null) {
			MainActivity.getInstance().getSupportFragmentManager().popBackStack();
		} else {
			// Replays the header back button, so the back key and that button take one path
			// through the base class onClick.
			onClick(v.findViewById(R.id.ivABack));
		}
	}

	private void configPlatforms() {
		Activity activity = getActivity();
		UMImage image = new UMImage(activity, R.drawable.ic_launcher);
		String qqAppId = "QQ_APP_ID_PLACEHOLDER";
		String qqAppKey = "QQ_APP_KEY_PLACEHOLDER";
		String wxAppId = "WX_APP_ID_PLACEHOLDER";
		String wxAppSecret = "WX_APP_SECRET_PLACEHOLDER";

		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		SinaShareContent sina = new SinaShareContent();
		sina.setTitle(shareTitle);
		// The url follows the title directly, with no space or separator between them.
		sina.setShareContent(shareTitle + shareUrl);
		mController.setShareMedia(sina);

		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, qqAppId, qqAppKey);
		qqSsoHandler.setTargetUrl(shareUrl);
		qqSsoHandler.addToSocialSDK();
		new QZoneSsoHandler(activity, qqAppId, qqAppKey).addToSocialSDK();
		QQShareContent qq = new QQShareContent();
		qq.setTitle(shareTitle);
		// QQ and the platforms below get a single-space body; the title, image and target url
		// carry the content.
		qq.setShareContent(" ");
		qq.setShareImage(image);
		qq.setTargetUrl(shareUrl);
		mController.setShareMedia(qq);
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setTitle(shareTitle);
		qzone.setShareContent(" ");
		qzone.setShareImage(image);
		qzone.setTargetUrl(shareUrl);
		mController.setShareMedia(qzone);

		// Two WeChat handlers are registered: this one for chat, and the next one, with
		// setToCircle(true), for the circle target.
		new UMWXHandler(activity, wxAppId, wxAppSecret).addToSocialSDK();
		UMWXHandler wxCircleHandler = new UMWXHandler(activity, wxAppId, wxAppSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		WeiXinShareContent weixin = new WeiXinShareContent();
		weixin.setTitle(shareTitle);
		weixin.setShareContent(" ");
		weixin.setShareImage(image);
		weixin.setTargetUrl(shareUrl);
		mController.setShareMedia(weixin);
		CircleShareContent circle = new CircleShareContent();
		circle.setTitle(shareTitle);
		circle.setShareContent(" ");
		circle.setShareImage(image);
		circle.setTargetUrl(shareUrl);
		mController.setShareMedia(circle);

		// Sets the order of the platforms in the share panel.
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,
				SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT);
	}
}
