package com.zalremex.gui;

import static com.zalremex.gui.QuestionJobsTest.api;
import static com.zalremex.gui.QuestionJobsTest.find;
import static com.zalremex.gui.QuestionJobsTest.row;
import static com.zalremex.gui.QuestionJobsTest.session;
import static com.zalremex.gui.QuestionJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.zalremex.gui.ui.faxian.CMFaxianFragment;
import com.zalremex.gui.ui.faxian.CMZhuantiDeatailsFragment;
import com.zalremex.gui.ui.hot.CMHotContentFragment;
import com.zalremex.gui.ui.message.CMMessageInfoFragment;
import com.zalremex.gui.ui.share.CMShareFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ContentJobsTest extends AppTest {

	@Test
	public void discoveryShowsInformationHeadlinesAndATopicsArticles() {
		start();
		tap(main, "热门资讯");
		screen(CMFaxianFragment.class);
		waitFor(() -> find(main, "雨天行车安全指南") != null);
		click(R.id.btYongchetoutiao);
		waitFor(() -> find(main, "多地发布新能源汽车新政策") != null);
		click(R.id.btChemizhuanti);
		tap(main, "保养全攻略");
		screen(CMZhuantiDeatailsFragment.class);
		waitFor(() -> find(main, "大保养做什么") != null);
		main.onBackPressed();
		screen(CMFaxianFragment.class);
		waitFor(() -> shown().contains("自驾游必备"));
	}

	@Test
	public void articleRowOpensTheArticlePage() throws Exception {
		start();
		tap(main, "雨天行车安全指南");
		screen(CMHotContentFragment.class);
		String url = backend.baseUrl() + "web/info/2";
		waitFor(() -> url.equals(shadowOf((WebView) view(R.id.shareWebView)).getLastLoadedUrl()));
		assertEquals("雨天行车安全指南", ((TextView) view(R.id.tvTitle)).getText().toString());
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("雨天"));
		}
	}

	@Test
	public void aReplyToMyQuestionIsAMessageToReadAndDelete() throws Exception {
		String title = "王师傅回答了您的问题：雨刮器多久换一次？";
		api("v2/question/reply", session("13900139000", "123456"), "qid", "11", "aid", "", "content", "<p>顺便检查喷水壶</p>");
		start();
		login("13800138000");
		click(R.id.tab_home);
		waitFor(() -> "2".equals(((TextView) view(R.id.tvCountUnRead)).getText().toString()) && view(R.id.tvCountUnRead).isShown());
		click(R.id.ivProfileInfo);
		screen(CMMessageInfoFragment.class);
		assertTrue(row(main, title).findViewById(R.id.ivImageView).isShown());
		tap(main, title);
		screen(CMShareFragment.class);
		waitFor(() -> find(main, "顺便检查喷水壶") != null);
		main.onBackPressed();
		screen(CMMessageInfoFragment.class);
		waitFor(() -> !row(main, title).findViewById(R.id.ivImageView).isShown());
		row(main, title).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btConfim).performClick();
		waitFor(() -> find(main, title) == null);
		String left = api("v2/notification/message", session(main), "page", "1").toString();
		assertFalse(left, left.contains(title));
		click(R.id.btTongzhi);
		waitFor(() -> find(main, "违章查询上线") != null);
	}
}
