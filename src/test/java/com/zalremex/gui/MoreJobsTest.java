/*
 * Covers the points hub and its tiles, the member card, feedback, the about page, deep links and
 * push messages. Hub tests go through openHub, which waits until the grid has its adapter before
 * any tile is clicked. Push tests build a UMessage and pass it through the app's registered Umeng
 * message handler. Deep-link tests build the entry activity themselves with a prepared intent
 * instead of calling start().
 */
package com.zalremex.gui;

import static host.AppRun.enterMain;
import static host.AppRun.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.ui.about.CMAboutFragment;
import com.zalremex.gui.ui.feedback.CMCustomActivity;
import com.zalremex.gui.ui.hot.CMHotContentFragment;
import com.zalremex.gui.ui.jifenshangcheng.CMJiFenShangChengFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.push.CMUrlFragment;
import com.zalremex.gui.ui.service.CMCardFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.ui.tuiguang.CMTuiguangFragement;
import com.zalremex.gui.ui.wo.CMWoFragment;
import com.zalremex.gui.ui.wo.CMYouhuishareFragment;
import com.zalremex.gui.ui.youhui.CMJifenFragment;
import com.zalremex.gui.ui.youhui.CMYouhuiFragment;
import com.zalremex.gui.ui.youhui.CMYouhuiQuanFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreJobsTest extends AppTest {

	@Test
	public void pointsHubShowsCountsAndOpensAnOfferPageToShare() {
		start();
		login("13500000001");
		openHub();
		// A new account shows 20 points and no coupons.
		assertTrue(shown().contains("20分"));
		assertTrue(shown().contains("0张"));
		// Grid positions stand for hub entries: 0 is the offer page, 1 coupons, 3 code redemption
		// and 4 points.
		tile(0);
		screen(CMYouhuiFragment.class);
		assertEquals("车秘专享", text(R.id.tvTitle));
		assertEquals(backend.baseUrl() + "web/events", webUrl());
		click(R.id.ivShare);
		String share = dialogText();
		assertTrue(share, share.contains("车秘专享") && share.contains(backend.baseUrl() + "web/events"));
	}

	@Test
	public void myPointsListsCreditsAndShowsMallAndOrders() {
		start();
		login("13500000002");
		openHub();
		tile(4);
		screen(CMJifenFragment.class);
		waitFor(() -> shown().contains("注册奖励"));
		assertTrue(shown().contains("可用积分\n20"));
		click(R.id.btShangcheng);
		// The mall page and the orders page both load into the same WebView.
		assertEquals(backend.baseUrl() + "web/mall", shadowOf((WebView) view(R.id.lvListYongcheTouTiao)).getLastLoadedUrl());
		click(R.id.btDuihuanjilu);
		assertEquals(backend.baseUrl() + "web/order", shadowOf((WebView) view(R.id.lvListYongcheTouTiao)).getLastLoadedUrl());
	}

	@Test
	public void redeemedCodeShowsInMyCoupons() {
		start();
		login("13500000003");
		openHub();
		tile(3);
		screen(CMTuiguangFragement.class);
		type(R.id.etContent, "by100");
		click(R.id.btPost);
		waitFor(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful redemption the hub is shown again, so the coupon tile can be opened
		// straight away.
		screen(CMJiFenShangChengFragment.class);
		tile(1);
		screen(CMYouhuiQuanFragment.class);
		waitFor(() -> shown().contains("保养代金券"));
		assertTrue(shown().contains("有效期 : 2099-12-31"));
	}

	@Test
	public void usedOrUnknownCouponCodeIsRefused() {
		start();
		login("13500000004");
		openHub();
		tile(3);
		screen(CMTuiguangFragement.class);
		type(R.id.etContent, "WASH0001");
		click(R.id.btPost);
		waitFor(() -> "兑换码已被使用".equals(ShadowToast.getTextOfLatestToast()));
		type(R.id.etContent, "NOSUCH1");
		click(R.id.btPost);
		waitFor(() -> "兑换码不存在".equals(ShadowToast.getTextOfLatestToast()));
		// After both refusals the redeem screen is still the current content.
		assertTrue(main.mContent instanceof CMTuiguangFragement);
	}

	@Test
	public void expiredSessionOnMyPointsLeadsToLogin() throws Exception {
		start();
		login("13500000005");
		openHub();
		// Ends the session on the server only. The next tile must detect the dead session and lead
		// to login.
		assertEquals(200, post("v2/user/logout", cookies()).getResponseCode());
		tile(4);
		screen(CMLoginFragment.class);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void memberCardShowsNameAndNumber() {
		start();
		login("13500000006");
		click(R.id.btVipNext);
		screen(CMCardFragment.class);
		assertTrue(shown().contains("车主0006"));
		// The card number shown equals the logged-in user id.
		assertTrue(shown().contains("卡号 " + loginPreference().getLoginUid()));
		assertEquals(Gloable.MYCARWEBURL, shadowOf((WebView) view(R.id.wvTips)).getLastLoadedUrl());
	}

	@Test
	public void feedbackIsSentAndClosesTheForm() {
		start();
		meLoggedOut();
		click(R.id.fankui);
		// Feedback runs in its own activity, which startNext returns.
		CMCustomActivity feedback = (CMCustomActivity) startNext(main);
		View send = feedback.findViewById(R.id.fh_page_title_right_group);
		send.performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		((TextView) feedback.findViewById(R.id.fb_send_content)).setText("希望增加洗车预约");
		((TextView) feedback.findViewById(R.id.fb_send_plain)).setText("13500000007");
		send.performClick();
		// Successful sending finishes the feedback activity.
		waitFor(feedback::isFinishing);
		assertEquals("反馈成功，感谢您的建议", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsVersionAndPage() {
		start();
		meLoggedOut();
		click(R.id.AboutNext);
		screen(CMAboutFragment.class);
		// The title joins the version name and the version code in parentheses.
		assertEquals("关于 2.0.2(202)", text(R.id.tvTitle));
		assertEquals(Gloable.ABOUTURL, webUrl());
	}

	@Test
	public void deepLinkThroughTheGuideOpensItsOffer() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// passUrl is the extra the guide passes on to the main screen, which opens the offer page
		// for it.
		launcher.putExtra("passUrl", "http://m.motorqa.example/youhui/8");
		ShadowChoreographer.setPaused(true);
		// The guide activity is built from the launcher intent, and enterMain returns the main
		// activity it leads to.
		main = enterMain(Robolectric.buildActivity(GuideActivity.class, launcher).setup().get());
		screen(CMYouhuishareFragment.class);
		assertEquals("http://m.motorqa.example/youhui/8", webUrl());
	}

	@Test
	public void tappedPushOpensItsQuestion() {
		UMessage msg = new UMessage();
		msg.title = "您的问题有了新回答";
		msg.url = "http://m.motorqa.example/question/4";
		// The pending intent the handler builds for a tapped push carries the message URL as its
		// url extra.
		Intent tapped = shadowOf(pushHandler().getClickPendingIntent(RuntimeEnvironment.getApplication(), msg))
				.getSavedIntent();
		assertEquals(msg.url, tapped.getStringExtra("url"));
		// Starting the main activity with that intent opens the question page named by the URL.
		main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		screen(CMShareFragment.class);
		waitFor(() -> shown().contains("仪表盘黄色发动机故障灯亮了还能开吗？"));
	}

	@Test
	public void pushInFrontShowsMessageThatOpensItsPage() {
		start();
		UMessage msg = new UMessage();
		msg.title = "春季保养季开始";
		msg.url = backend.baseUrl() + "web/notice/3";
		// A push that arrives while the app is in front shows a dialog instead of opening the page
		// at once.
		pushHandler().handleMessage(RuntimeEnvironment.getApplication(), msg);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialogText(), dialogText().contains("新消息|春季保养季开始"));
		dialog.findViewById(R.id.btConfim).performClick();
		screen(CMUrlFragment.class);
		assertEquals(msg.url, webUrl());
	}

	@Test
	public void sharingAnArticleShowsItsTitleAndLink() {
		start();
		tap("春季保养季 工时八折");
		screen(CMHotContentFragment.class);
		click(R.id.ivShare);
		// The share dialog text is the article title and its link, separated by a line break.
		assertTrue(dialogText(), dialogText().contains("春季保养季 工时八折\n" + backend.baseUrl() + "web/carousel/1"));
	}

	/** A logged-out user taps Me, gets the login screen and goes back to Me. */
	private void meLoggedOut() {
		click(R.id.tab_wo);
		click(R.id.btBack);
		screen(CMWoFragment.class);
	}

	private UmengMessageHandler pushHandler() {
		return PushAgent.getInstance(RuntimeEnvironment.getApplication()).getMessageHandler();
	}

	private void openHub() {
		click(R.id.tab_wo);
		click(R.id.btYouhuiNext);
		screen(CMJiFenShangChengFragment.class);
		// idle lays the grid out, because getChildAt in tile only returns children that already
		// exist.
		waitFor(() -> ((AdapterView<?>) view(R.id.gvJiFenShangCheng)).getAdapter() != null);
		idle();
	}

	private void tile(int position) {
		AdapterView<?> grid = (AdapterView<?>) view(R.id.gvJiFenShangCheng);
		// The position is also passed as the item id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}
}
