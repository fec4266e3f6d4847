/*
 * Drives the app's question and answer flows under Robolectric: each test starts on the home
 * screen through the base class, moves by tapping shown text or view ids, and waits for what the
 * backend answers to appear. Some tests then read the backend's JSON API directly to check what
 * the app stored. Tests that log in by SMS code use their own phone number. openAsk bundles start,
 * login and the way to the ask screen. givePhoto answers the camera or album request with a
 * generated JPEG, and shownPictures counts the visible answer images in a row.
 */
package com.zalremex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalremex.gui.sharedpreference.CMDraftPreference;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;
import com.zalremex.gui.ui.addquestion.CMAddquestionFragment;
import com.zalremex.gui.ui.addquestion.CMAddquestionTagsFragment;
import com.zalremex.gui.ui.answer.CMAnswerFragment;
import com.zalremex.gui.ui.answerquestion.CMAnswerquestionFragment;
import com.zalremex.gui.ui.input.CMInputContentFragment;
import com.zalremex.gui.ui.jishi.CMJishiFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.other.CMOtherFragment;
import com.zalremex.gui.ui.search.CMSearchFragment;
import com.zalremex.gui.ui.share.CMShareFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The question and answer jobs (home feed, search, asking, reading, answering, Q&A tab, my lists, profiles). */
public class QuestionJobsTest extends AppTest {

	/**
	 * A question tapped in the home feed opens its detail screen, and the test waits for that
	 * screen to show an answer's text.
	 */
	@Test
	public void homeFeedRecommendsQuestionsThatOpen() {
		start();
		tap("雨刮器多久换一次？");
		screen(CMShareFragment.class);
		waitFor(() -> shown().contains("雨刮胶条一般一年一换"));
	}

	@Test
	public void searchSuggestsThenListsResultsThatOpen() {
		start();
		click(R.id.tvSearch);
		screen(CMSearchFragment.class);
		// Typing alone brings up suggestions, so the first tap on the title hits a suggestion,
		// which then fills the results list.
		type(R.id.etSearch, "异响");
		tap("冷车启动发动机有异响怎么办？");
		waitFor(() -> shown().contains("仪表盘黄色发动机故障灯亮了还能开吗？"));
		// The same title is tapped again, now as a result row, to open the question.
		tap("冷车启动发动机有异响怎么办？");
		screen(CMShareFragment.class);
		waitFor(() -> shown().contains("正时链条张紧器"));
		// Going back must return to the search screen with its results still listed.
		main.onBackPressed();
		screen(CMSearchFragment.class);
		waitFor(() -> shown().contains("仪表盘黄色发动机故障灯亮了还能开吗？"));
	}

	@Test
	public void askAQuestionWithPhotoCarAndTags() throws Exception {
		// The user is logged in by SMS code, so the ask screen is reached without the login screen
		// in between.
		CMAddquestionFragment ask = openAsk("13312340015");
		click(R.id.tvChexing);
		screen(CMAddcarFragment.class);
		// Picking a model on the car screen returns to the ask screen with that car set.
		pickCar("奥迪", "A4L", "2015款 35 TFSI 自动标准型");
		screen(CMAddquestionFragment.class);
		type(R.id.etContent, "后备箱密封条漏水怎么修？");
		// The album request carries no output address, so givePhoto answers it with a temporary
		// file sent as the result's data.
		givePhoto(R.id.ivAlbum);
		// Nothing on screen tells that the upload is done: wait until the screen holds the photo's address.
		Field uploads = CMAddquestionFragment.class.getDeclaredField("picuUrlList");
		uploads.setAccessible(true);
		Map<?, ?> uploaded = (Map<?, ?>) uploads.get(ask);
		waitFor(() -> !uploaded.isEmpty());
		click(R.id.btNext);
		screen(CMAddquestionTagsFragment.class);
		// The tags screen posts the question, and the shown list offers questions that can be
		// opened; going back from one must land on the tags screen again.
		tap("维修");
		click(R.id.ivShare);
		tap("雅阁刹车有吱吱声正常吗？");
		screen(CMShareFragment.class);
		waitFor(() -> shown().contains("刹车盘浮锈"));
		main.onBackPressed();
		screen(CMAddquestionTagsFragment.class);
		// The new question is found through the search API by its text and then read through the
		// detail API. The checks: the tags hold only the tapped tag, and the description holds the
		// typed text plus an img tag pointing at an uploaded JPEG on the backend.
		JSONObject q = api("v2/question/detail", null, "qid",
				api("v2/search", null, "q", "后备箱密封条漏水").getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("qid"))
				.getJSONObject("data").getJSONObject("question");
		assertEquals("[\"维修\"]", q.getJSONArray("tags").toString());
		assertEquals(111, q.getInt("series_id"));
		assertTrue(q.getString("description"), q.getString("description").matches("(?s).*<img src=\"http[^\"]+/upload/\\d+\\.jpg\" img/>.*")
				&& q.getString("description").contains("后备箱密封条漏水怎么修？"));
	}

	@Test
	public void followUnfollowAndShareAQuestion() throws Exception {
		start();
		login("13312340016");
		String uid = loginPreference().getLoginUid();
		click(R.id.tab_home);
		tap("冬天轮胎气压要调高吗？");
		screen(CMShareFragment.class);
		waitFor(() -> shown().contains("冷胎按车门标签气压充即可"));
		// Follow is a toggle. The button text switches between the followed and follow strings,
		// and the backend's followed list goes from question 8 first to empty.
		click(R.id.btGuanzhu);
		waitFor(() -> shown().contains(main.getString(R.string.guanzhued)));
		assertEquals(8, api("v2/user/followed", null, "uid", uid).getJSONObject("data").getJSONArray("list").getJSONObject(0).getInt("qid"));
		click(R.id.btGuanzhu);
		waitFor(() -> text(R.id.btGuanzhu).equals(main.getString(R.string.guanzhu)));
		assertEquals(0, api("v2/user/followed", null, "uid", uid).getJSONObject("data").getJSONArray("list").length());
		click(R.id.ivShare);
		// The share dialog must carry the question title and its web address under the backend's
		// base URL.
		String share = dialogText();
		assertTrue(share, share.contains("冬天轮胎气压要调高吗？") && share.contains(backend.baseUrl() + "web/question/8"));
	}

	@Test
	public void answerKeepsItsDraftAndTakesAPhotoThenAReply() throws Exception {
		start();
		login("13312340017");
		click(R.id.tab_home);
		tap("冷车启动发动机有异响怎么办？");
		screen(CMShareFragment.class);
		click(R.id.btAnswer);
		screen(CMInputContentFragment.class);
		type(R.id.etContent, "先检查机油液位");
		// Leaving the editor with its back button and coming back must bring back the typed draft.
		click(R.id.ivABack);
		screen(CMShareFragment.class);
		click(R.id.btAnswer);
		screen(CMInputContentFragment.class);
		EditText input = (EditText) view(R.id.etContent);
		assertEquals("先检查机油液位", input.getText().toString());
		// The cursor is moved to the end so the photo marker is inserted after the draft text.
		input.setSelection(input.length());
		givePhoto(R.id.ivCamera);
		// The editor holds a placeholder of the form img, address, img for the photo. It is cut
		// out so the test can wait until the draft preference maps it to an uploaded address.
		String marker = input.getText().toString().replaceFirst("(?s).*(<img \\S+ img>).*", "$1");
		waitFor(() -> new CMDraftPreference(main).getImageUrl(marker) != null);
		click(R.id.btNext);
		screen(CMShareFragment.class);
		waitFor(() -> find("先检查机油液位") != null);
		// The posted answer's row must show exactly one picture, the one just taken.
		assertEquals(1, shownPictures(row("先检查机油液位")));
		tap("回复");
		screen(CMInputContentFragment.class);
		// Tapping the reply link opens the editor with a hint naming the answer's author.
		assertEquals("回复: @赵技师", ((EditText) view(R.id.etContent)).getHint().toString());
		type(R.id.etContent, "谢谢师傅");
		click(R.id.btNext);
		screen(CMShareFragment.class);
		// The newest answer is the last in question 3's answer_list. Its content is the text, a
		// line break, the img tag and an optional trailing break. The reply lands in the first
		// answer's reply_list.
		JSONArray answers = api("v2/question/detail", null, "qid", "3").getJSONObject("data").getJSONObject("question").getJSONArray("answer_list");
		JSONObject mine = answers.getJSONObject(answers.length() - 1);
		assertTrue(mine.toString(), mine.getString("content").matches("先检查机油液位<br /><img src=\"http[^\"]+/upload/\\d+\\.jpg\" img/>(<br />)?"));
		assertEquals("谢谢师傅", answers.getJSONObject(0).getJSONArray("reply_list").getJSONObject(0).getString("content"));
	}

	@Test
	public void qaTabListsRecommendedMyCarAndAllCars() {
		start();
		click(R.id.tab_answer);
		screen(CMAnswerquestionFragment.class);
		waitFor(() -> find("夏季空调保养小技巧") != null);
		assertNull(find("福克斯油耗偏高是什么原因？"));
		click(R.id.tvAsk);
		// The ask link needs a login, so a logged-out user is sent to the login screen.
		screen(CMLoginFragment.class);
		main.onBackPressed();
		screen(CMAnswerquestionFragment.class);
		click(R.id.tvMyCar);
		screen(CMAddcarFragment.class);
		// Leaving the car screen without a pick returns to the Q&A tab.
		click(R.id.ivABack);
		screen(CMAnswerquestionFragment.class);
		click(R.id.tvMyCar);
		screen(CMAddcarFragment.class);
		pickCar("本田", "雅阁", "2015款 2.0L LX 舒适版");
		screen(CMAnswerquestionFragment.class);
		waitFor(() -> find("雅阁刹车有吱吱声正常吗？") != null);
		assertNull(find("冬天轮胎气压要调高吗？"));
		click(R.id.tvAllCar);
		waitFor(() -> find("福克斯油耗偏高是什么原因？") != null);
		assertNull(find("新车磨合期需要注意什么？"));
		pull(R.id.lvAnswer, -400);
		waitFor(() -> find("新车磨合期需要注意什么？") != null);
		pull(R.id.lvAnswer, 400);
		waitFor(() -> find("新车磨合期需要注意什么？") == null && find("福克斯油耗偏高是什么原因？") != null);
	}

	@Test
	public void myQuestionsAnswersAndFollows() {
		start();
		// The seeded owner logs in by SMS code here. The owner's own questions, answers and
		// follows each open the same list screen, told apart by its title string.
		login("13800138000");
		click(R.id.btQuestionNext);
		screen(CMAnswerFragment.class);
		waitFor(() -> shown().contains(main.getString(R.string.myquestion)) && find("奥迪A4L多久做一次保养？") != null);
		click(R.id.ivABack);
		click(R.id.btAnswerNext);
		screen(CMAnswerFragment.class);
		waitFor(() -> shown().contains(main.getString(R.string.myanswer)) && find("仪表盘黄色发动机故障灯亮了还能开吗？") != null);
		assertNull(find("奥迪A4L多久做一次保养？"));
		click(R.id.ivABack);
		click(R.id.btGuanzhuNext);
		screen(CMAnswerFragment.class);
		waitFor(() -> shown().contains(main.getString(R.string.myguanzhu)) && find("仪表盘黄色发动机故障灯亮了还能开吗？") != null);
		tap("仪表盘黄色发动机故障灯亮了还能开吗？");
		screen(CMShareFragment.class);
		waitFor(() -> find("红色灯要立即停车") != null);
		main.onBackPressed();
		screen(CMAnswerFragment.class);
		waitFor(() -> shown().contains("仪表盘黄色发动机故障灯亮了还能开吗？"));
	}

	@Test
	public void profilesOfATechnicianAndAUser() {
		start();
		// The avatar in a feed row opens the technician's profile, with that technician's
		// questions listed.
		row("雨刮器多久换一次？").findViewById(R.id.avartarView).performClick();
		screen(CMJishiFragment.class);
		waitFor(() -> shown().contains("王师傅") && shown().contains("工作年限: 12年") && find("新车磨合期需要注意什么？") != null);
		main.onBackPressed();
		tap("仪表盘黄色发动机故障灯亮了还能开吗？");
		screen(CMShareFragment.class);
		// The asker's name on a question's detail screen opens that user's profile, and from there
		// their questions.
		tap("车主小王");
		screen(CMOtherFragment.class);
		waitFor(() -> shown().contains("开车五年的奥迪车主"));
		click(R.id.btQuestionNext);
		screen(CMAnswerFragment.class);
		waitFor(() -> shown().contains(main.getString(R.string.taquestion)) && find("车险快到期了，第三者责任险买多少合适？") != null);
	}

	@Test
	public void emptyQuestionOrAnswerIsRefused() {
		openAsk("13312340021");
		// A whitespace-only question is refused with a toast, and the ask screen stays.
		type(R.id.etContent, "  ");
		click(R.id.btNext);
		assertEquals(main.getString(R.string.pleasetitle), ShadowToast.getTextOfLatestToast());
		assertTrue(main.mContent instanceof CMAddquestionFragment);
		click(R.id.tab_home);
		tap("冬天轮胎气压要调高吗？");
		screen(CMShareFragment.class);
		click(R.id.btAnswer);
		screen(CMInputContentFragment.class);
		// An answer of only punctuation is refused like an empty one.
		type(R.id.etContent, "?!");
		click(R.id.btNext);
		assertEquals("请输入您的回答", ShadowToast.getTextOfLatestToast());
		assertTrue(main.mContent instanceof CMInputContentFragment);
	}

	@Test
	public void expiredSessionSendsFollowToLogin() throws Exception {
		start();
		login("13312340022");
		waitFor(() -> shown().contains("车主0022"));
		// Logging out through the API with the app's own cookies ends the server session while the
		// app still holds its login.
		api("v2/user/logout", cookies());
		click(R.id.tab_home);
		tap("冬天轮胎气压要调高吗？");
		screen(CMShareFragment.class);
		waitFor(() -> shown().contains("冷胎按车门标签气压充即可"));
		click(R.id.btGuanzhu);
		// Following then meets the server's refusal and sends the user to the login screen with a
		// toast.
		screen(CMLoginFragment.class);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aQuestionTheServerRefusesShowsAsFailed() {
		openAsk("13312340023");
		click(R.id.tvChexing);
		pickCar("奥迪", "A4L", "2015款 35 TFSI 自动标准型");
		screen(CMAddquestionFragment.class);
		type(R.id.etContent, "空调有异味怎么办？");
		click(R.id.btNext);
		screen(CMAddquestionTagsFragment.class);
		// The session is ended after the tags screen opens, so the post at ivShare is refused.
		api("v2/user/logout", cookies());
		tap("维修");
		click(R.id.ivShare);
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Six seconds of main-looper time after the refusal, the failed panel is shown and the
		// success panel is not.
		assertTrue(view(R.id.llFasongshibai).isShown());
		assertFalse(view(R.id.llCheng).isShown());
	}

	@Test
	public void searchWithoutResultSaysSo() {
		start();
		click(R.id.tvSearch);
		screen(CMSearchFragment.class);
		type(R.id.etSearch, "zzqqxx");
		// A term with no match first shows the add-question link.
		waitFor(() -> view(R.id.tvAdd).isShown());
		((EditText) view(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> view(R.id.tvNoData).isShown());
		// Asking while logged out leads to the login screen.
		click(R.id.tvAdd);
		screen(CMLoginFragment.class);
	}

	/** Starts, logs the user in and opens the ask screen from the Q&A tab. */
	private CMAddquestionFragment openAsk(String mobile) {
		start();
		login(mobile);
		click(R.id.tab_answer);
		screen(CMAnswerquestionFragment.class);
		click(R.id.tvAsk);
		return screen(CMAddquestionFragment.class);
	}

	/** How many answer pictures the view shows. */
	private static int shownPictures(View v) {
		// An image view counts only if it is on screen, so hidden picture slots in the row are
		// ignored; the sum runs over the whole subtree.
		int n = v.isShown() && (v.getId() == R.id.ivImageViewBefore || v.getId() == R.id.ivImageViewAfter) ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += shownPictures(((ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	/** Answers the camera or the album the button opened with a JPEG photo. */
	private void givePhoto(int button) throws IOException {
		click(button);
		// The button must have started an activity for a result; that request is answered here.
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A camera request names its output file through EXTRA_OUTPUT, and the photo is written
		// there. An album request has none, so a temporary file is used instead.
		File photo = out != null ? new File(out.getPath()) : File.createTempFile("photo", ".jpg");
		// The camera's output folder may not exist yet.
		photo.getParentFile().mkdirs();
		photo.deleteOnExit();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The camera result carries no data because the app reads its own output file; the album
		// result carries the photo's file Uri.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(photo)));
		idle();
	}
}
