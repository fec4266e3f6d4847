/*
 * Checks the content screens: the discovery tabs and topic articles, an article opened from the
 * home feed, and reply messages. Some tests prepare server data first through api with another
 * account's session and then confirm the app's view and the server agree.
 */
package com.zalremex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalremex.gui.ui.faxian.CMFaxianFragment;
import com.zalremex.gui.ui.faxian.CMZhuantiDeatailsFragment;
import com.zalremex.gui.ui.hot.CMHotContentFragment;
import com.zalremex.gui.ui.message.CMMessageInfoFragment;
import com.zalremex.gui.ui.share.CMShareFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ContentJobsTest extends AppTest {

	@Test
	public void discoveryShowsInformationHeadlinesAndATopicsArticles() {
		start();
		tap("热门资讯");
		screen(CMFaxianFragment.class);
		waitFor(() -> find("雨天行车安全指南") != null);
		click(R.id.btYongchetoutiao);
		waitFor(() -> find("多地发布新能源汽车新政策") != null);
		click(R.id.btChemizhuanti);
		tap("保养全攻略");
		screen(CMZhuantiDeatailsFragment.class);
		waitFor(() -> find("大保养做什么") != null);
		// Back returns to discovery with the topic list shown again.
		main.onBackPressed();
		screen(CMFaxianFragment.class);
		waitFor(() -> shown().contains("自驾游必备"));
	}

	@Test
	public void articleRowOpensTheArticlePage() throws Exception {
		start();
		tap("雨天行车安全指南");
		screen(CMHotContentFragment.class);
		String url = backend.baseUrl() + "web/info/2";
		waitFor(() -> url.equals(webUrl()));
		assertEquals("雨天行车安全指南", text(R.id.tvTitle));
		assertTrue(get(url).contains("雨天"));
	}

	@Test
	public void aReplyToMyQuestionIsAMessageToReadAndDelete() throws Exception {
		String title = "王师傅回答了您的问题：雨刮器多久换一次？";
		// A second account answers question 11 before the app starts, so the reply is waiting as a
		// message when the user logs in.
		api("v2/question/reply", session("13900139000", "123456"), "qid", "11", "aid", "", "content", "<p>顺便检查喷水壶</p>");
		start();
		login("13800138000");
		click(R.id.tab_home);
		// The unread badge counts this reply too.
		waitFor(() -> "2".equals(text(R.id.tvCountUnRead)) && view(R.id.tvCountUnRead).isShown());
		click(R.id.ivProfileInfo);
		screen(CMMessageInfoFragment.class);
		// ivImageView marks a row as unread, and it must disappear once the reply has been opened.
		assertTrue(row(title).findViewById(R.id.ivImageView).isShown());
		tap(title);
		screen(CMShareFragment.class);
		waitFor(() -> find("顺便检查喷水壶") != null);
		main.onBackPressed();
		screen(CMMessageInfoFragment.class);
		waitFor(() -> !row(title).findViewById(R.id.ivImageView).isShown());
		longPress(title);
		// The delete prompt is confirmed through its btConfim button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btConfim).performClick();
		waitFor(() -> find(title) == null);
		// The deleted message is also gone on the server.
		String left = api("v2/notification/message", cookies(), "page", "1").toString();
		assertFalse(left, left.contains(title));
		click(R.id.btTongzhi);
		waitFor(() -> find("违章查询上线") != null);
	}
}
