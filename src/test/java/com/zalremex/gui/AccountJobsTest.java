/*
 * End-to-end tests of the account features. Each test starts the app through AppTest, drives its
 * screens by view id, and checks both the app's stored login preference and the backend's record
 * through direct HTTP calls. Inputs that depend on the device, such as the location fix or whether
 * WeChat is installed, are system properties set before start() and cleared in a finally block, so
 * later tests see the defaults. Most tests log in a different phone number, so one test's account
 * changes do not leak into another.
 */
package com.zalremex.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.loopj.android.http.PersistentCookieStore;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.login.CMPhoneFragment;
import com.zalremex.gui.ui.service.CMServiceFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.ui.tuiguang.CMTuiguangFragement;
import com.zalremex.gui.ui.wo.CMEditAddressFragment;
import com.zalremex.gui.ui.wo.CMEditProfileFragment;
import com.zalremex.gui.ui.wo.CMModifyPassFragment;
import com.zalremex.gui.ui.wo.CMProfileFragment;
import com.zalremex.gui.ui.wo.CMWoFragment;
import com.zalremex.gui.utils.Md5;
import com.zalremex.gui.utils.Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTest {

	@Test
	public void startStoresTheLocationFix() {
		// Each pair becomes a system property that start() is expected to pick up as the location
		// fix; they are cleared even if start() throws.
		String[][] fix = { { "city", "杭州市" }, { "province", "浙江省" }, { "lat", "30.274" }, { "lng", "120.155" } };
		for (String[] kv : fix) {
			System.setProperty("stub.location." + kv[0], kv[1]);
		}
		try {
			start();
		} finally {
			for (String[] kv : fix) {
				System.clearProperty("stub.location." + kv[0]);
			}
		}
		// The stored city is expected without its final character, while the province is kept
		// whole.
		CMLoginPreference p = loginPreference();
		assertEquals("杭州", p.getCityInfo());
		assertEquals("浙江省", p.getProvince());
		// Coordinates are stored as strings, so they are parsed and compared with a small
		// tolerance.
		assertEquals(30.274, Double.parseDouble(p.getLatitude()), 1e-9);
		assertEquals(120.155, Double.parseDouble(p.getLongtitude()), 1e-9);
	}

	@Test
	public void resumeRegistersTheDeviceToken() {
		start();
		String token = loginPreference().getTokenUid();
		// Registration is asynchronous, so the backend is polled until it holds the token with the
		// value 0.
		waitFor(() -> Integer.valueOf(0).equals(backend.device(token)));
	}

	@Test
	public void offlinePackageIsUnpackedWhenTheServerVersionChanges() throws Exception {
		start();
		File config = new File(Gloable.ZIPCACHEFILE, "2.0/json/config.json");
		// Deleting the unpacked config means its reappearance proves that a fresh unpack took
		// place.
		config.delete();
		click(R.id.tab_service);
		screen(CMServiceFragment.class);
		Intent[] started = new Intent[1];
		// The started intent is passed out through a one-element array because a lambda cannot
		// assign a local variable.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		assertEquals(CMOfflineService.class.getName(), started[0].getComponent().getClassName());
		// Robolectric only records started services, so the test builds the service from the
		// captured intent and delivers one start command itself.
		Robolectric.buildService(CMOfflineService.class, started[0]).create().startCommand(0, 1);
		waitFor(config::isFile);
		// The unpacked file must match the backend's copy byte for byte, and the stored offline
		// version must become 1.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/offline/json/config.json")), Files.readAllBytes(config.toPath()));
		assertEquals(1, loginPreference().getGloaleOffLineVersion());
	}

	@Test
	public void accountAndPasswordLogIn() {
		start();
		loginOwner();
		screen(CMWoFragment.class);
		waitFor(() -> shown().contains("车主小王"));
		assertEquals("100001", loginPreference().getLoginUid());
	}

	@Test
	public void loginScreenChecksItsFieldsAndRefusesAWrongPassword() {
		start();
		click(R.id.tab_wo);
		screen(CMLoginFragment.class);
		// Each press leaves exactly one input missing, and the latest toast is expected to name
		// it.
		click(R.id.btCountDown);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(R.id.etName, "13312340001");
		click(R.id.btLogin);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		// Without the WeChat property set, this button is expected to do nothing but show a toast.
		click(R.id.btWeiXin);
		assertEquals("微信客户端未安装", ShadowToast.getTextOfLatestToast());
		click(R.id.btPass);
		type(R.id.etName1, "13800138000");
		click(R.id.btLogin);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(R.id.etPass1, "654321");
		click(R.id.btLogin);
		// A wrong password must leave the login screen up and no uid stored.
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(main.mContent instanceof CMLoginFragment);
		assertTrue(Util.isEmpty(loginPreference().getLoginUid()));
	}

	@Test
	public void weiboLogInThenBindAPhone() {
		start();
		click(R.id.tab_wo);
		screen(CMLoginFragment.class);
		click(R.id.btWeiBo);
		screen(CMPhoneFragment.class);
		String mobile = "13312340002";
		type(R.id.etName, mobile);
		click(R.id.btCountDown);
		// The code is issued in the background, so the test waits until the backend has it before
		// typing it.
		waitFor(() -> backend.smsCode(mobile, 4) != null);
		type(R.id.etPass, backend.smsCode(mobile, 4));
		click(R.id.btLogin);
		screen(CMWoFragment.class);
		waitFor(() -> shown().contains("微博用户"));
		click(R.id.btAvartarNext);
		screen(CMProfileFragment.class);
		// The profile must show the phone that was just bound.
		waitFor(() -> shown().contains(mobile));
	}

	@Test
	public void weChatLogIn() {
		System.setProperty("stub.wechat.installed", "true");
		try {
			start();
			click(R.id.tab_wo);
			screen(CMLoginFragment.class);
			click(R.id.btWeiXin);
			// The next activity the app launched is run through AppRun and must already be
			// finishing, which returns control to main.
			assertTrue(host.AppRun.startNext(main).isFinishing());
			screen(CMPhoneFragment.class);
			assertTrue(userInfo().optString("username").startsWith("微信用户"));
			// logged out, the same WeChat user signs in to the same account
			String uid = loginPreference().getLoginUid();
			click(R.id.btBack);
			screen(CMWoFragment.class);
			click(R.id.btAvartarNext);
			screen(CMProfileFragment.class);
			click(R.id.btLogout);
			screen(CMContentFragment.class);
			click(R.id.tab_wo);
			screen(CMLoginFragment.class);
			click(R.id.btWeiXin);
			assertTrue(host.AppRun.startNext(main).isFinishing());
			screen(CMPhoneFragment.class);
			assertEquals(uid, loginPreference().getLoginUid());
		} finally {
			System.clearProperty("stub.wechat.installed");
		}
	}

	@Test
	public void changePasswordBySms() {
		String mobile = "13312340003";
		openProfile(mobile);
		click(R.id.btModifyPass);
		screen(CMModifyPassFragment.class);
		type(R.id.etMobile, mobile);
		click(R.id.btCountDown);
		waitFor(() -> backend.smsCode(mobile, 2) != null);
		type(R.id.etYanzheng, backend.smsCode(mobile, 2));
		type(R.id.etPass, "654321");
		type(R.id.etPassConfirm, "654321");
		click(R.id.ivConfirm);
		screen(CMProfileFragment.class);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// Proves the change on the server by logging in over HTTP with the MD5 of the new
		// password; -1 is the fallback when no code is present, so a missing error code fails the
		// check.
		assertEquals(0, api("v2/user/login", null, "mobile", mobile, "password", Md5.toMD5("654321"))
				.optJSONObject("error").optInt("code", -1));
	}

	@Test
	public void qqUserWithoutPhoneSetsAPasswordBySms() {
		start();
		click(R.id.tab_wo);
		screen(CMLoginFragment.class);
		click(R.id.btQQ);
		screen(CMPhoneFragment.class);
		click(R.id.btBack);
		screen(CMWoFragment.class);
		click(R.id.btAvartarNext);
		screen(CMProfileFragment.class);
		waitFor(() -> shown().contains("QQ用户"));
		click(R.id.btModifyPass);
		screen(CMModifyPassFragment.class);
		String mobile = "13312340010";
		type(R.id.etMobile, mobile);
		click(R.id.btCountDown);
		waitFor(() -> backend.smsCode(mobile, 4) != null);
		type(R.id.etYanzheng, backend.smsCode(mobile, 4));
		type(R.id.etPass, "135790");
		type(R.id.etPassConfirm, "135790");
		click(R.id.ivConfirm);
		screen(CMProfileFragment.class);
		// A QQ account that had no phone takes the verified number as its mobile.
		assertEquals(mobile, userInfo().optString("mobile"));
		assertEquals(0, api("v2/user/login", null, "mobile", mobile, "password", Md5.toMD5("135790"))
				.optJSONObject("error").optInt("code", -1));
	}

	@Test
	public void passwordScreenChecksItsFieldsAndTheSmsCode() {
		openProfile("13312340004");
		click(R.id.btModifyPass);
		screen(CMModifyPassFragment.class);
		// With every field empty, the first complaint is about the phone.
		click(R.id.ivConfirm);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(R.id.etMobile, "13312340004");
		// An arbitrary code: the local checks pass, and the test relies on the server refusing it.
		type(R.id.etYanzheng, "1234");
		type(R.id.etPass, "111111");
		click(R.id.ivConfirm);
		assertEquals("请再次输入密码", ShadowToast.getTextOfLatestToast());
		type(R.id.etPassConfirm, "222222");
		click(R.id.ivConfirm);
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(R.id.etPassConfirm, "111111");
		click(R.id.ivConfirm);
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the password screen stays open.
		assertTrue(main.mContent instanceof CMModifyPassFragment);
	}

	@Test
	public void logOut() {
		openProfile("13312340005");
		// Token and cookie header are read before logout so the server side can be checked after
		// the app has cleared its copies.
		String token = loginPreference().getTokenUid();
		String session = cookies();
		click(R.id.btLogout);
		screen(CMContentFragment.class);
		assertTrue(Util.isEmpty(loginPreference().getLoginUid()));
		assertTrue(new PersistentCookieStore(main).getCookies().isEmpty());
		// The old session must now be rejected, and the device token must no longer be registered.
		assertEquals(Gloable.SESSION_EXPIRE, api("v2/user/info", session).optJSONObject("error").optInt("code"));
		assertNull(backend.device(token));
	}

	@Test
	public void expiredSessionLeadsToLogin() {
		start();
		login("13312340006");
		waitFor(() -> shown().contains("车主0006"));
		// Ends the session on the server while the app still holds it, so the app's next
		// authenticated request is expected to meet an expired session.
		api("v2/user/logout", cookies());
		click(R.id.btAvartarNext);
		screen(CMLoginFragment.class);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(Util.isEmpty(loginPreference().getLoginUid()));
	}

	@Test
	public void editProfile() {
		openProfile("13312340007");
		edit(R.id.btRealNameNext, "王小明");
		edit(R.id.btQQNext, "12345678");
		edit(R.id.btMailNext, "xm@example.com");
		edit(R.id.btPersonalNext, "周末自驾");
		edit(R.id.btNameNext, "小明爱车");
		click(R.id.btSexNext);
		// The expected gender for this choice is 2.
		ShadowDialog.getLatestDialog().findViewById(R.id.llFeMale).performClick();
		click(R.id.btBirthNext);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 4 is the fifth month, which the expected birthday
		// string shows without padding.
		date.updateDate(1990, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(R.id.btAddressNext);
		// Jumps the city index to the letter directly, as the side letter bar would, and then
		// idles so the list redraws.
		screen(CMEditAddressFragment.class).onTouchingLetterChanged("N");
		idle();
		// shown() is also the failure message, so a failure prints what the screen held.
		assertTrue(shown(), shown().contains("|N|南京|"));
		tap("杭州");
		screen(CMProfileFragment.class);
		String[][] expected = { { "real_name", "王小明" }, { "qq", "12345678" }, { "email", "xm@example.com" },
				{ "description", "周末自驾" }, { "username", "小明爱车" }, { "gender", "2" }, { "birthday", "1990-5-20" },
				{ "city", "杭州" } };
		// Each edit is saved in the background, so the test polls until every expected field has
		// reached the server.
		waitFor(() -> {
			JSONObject info = userInfo();
			for (String[] kv : expected) {
				if (!kv[1].equals(info.optString(kv[0]))) {
					return false;
				}
			}
			return true;
		});
		// reopened, the profile shows what the server keeps
		click(R.id.ivABack);
		screen(CMWoFragment.class);
		click(R.id.btAvartarNext);
		screen(CMProfileFragment.class);
		// QQ and mail are compared together so a single poll waits for both rows to reload.
		waitFor(() -> "12345678|xm@example.com".equals(text(R.id.tvQQ) + "|" + text(R.id.tvMail)));
	}

	@Test
	public void avatarFromTheAlbumIsUploaded() throws Exception {
		openProfile("13312340008");
		click(R.id.btAvartarNext);
		ShadowDialog.getLatestDialog().findViewById(R.id.llXiangce).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File picked = new File(main.getCacheDir(), "picked.png");
		// A real 64x48 PNG in the app's cache serves as the picked photo.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picked);
		// Answers the pending GET_CONTENT request with the file's URI, as a picker would.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor(() -> userInfo().optString("avatar").contains("/upload/"));
		HttpURLConnection c = (HttpURLConnection) new URL(userInfo().optString("avatar")).openConnection();
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
		// The stored avatar must be 32 pixels wide, half the picked width, so the upload is not
		// the original image.
		assertEquals(32, stored.getWidth());
	}

	@Test
	public void enterAnInviteCode() {
		String mobile = "13312340009";
		openProfile(mobile);
		click(R.id.btYaoqing);
		screen(CMTuiguangFragement.class);
		// The user's own phone is refused first.
		type(R.id.etContent, mobile);
		click(R.id.btPost);
		waitFor(() -> "不能填写自己的手机号".equals(ShadowToast.getTextOfLatestToast()));
		type(R.id.etContent, "13800138000");
		click(R.id.btPost);
		screen(CMProfileFragment.class);
		// A successful invite hides the invite row and makes the server flag the user as invited.
		waitFor(() -> view(R.id.btYaoqing).getVisibility() == View.GONE);
		assertTrue(userInfo().optBoolean("invite_from"));
	}

	/** Starts, logs in a new user and opens 个人信息 from the Me tab, waiting for it to load. */
	private void openProfile(String mobile) {
		start();
		login(mobile);
		screen(CMWoFragment.class);
		click(R.id.btAvartarNext);
		screen(CMProfileFragment.class);
		waitFor(() -> shown().contains(mobile));
	}

	/**
	 * Opens one profile row's editor, types the value and confirms; it must start and end on the
	 * profile screen.
	 */
	private void edit(int row, String value) {
		click(row);
		screen(CMEditProfileFragment.class);
		type(R.id.etContent, value);
		click(R.id.ivConfirm);
		screen(CMProfileFragment.class);
	}

	/**
	 * Reads the current user straight from the server using the app's own session cookies.
	 */
	private JSONObject userInfo() {
		return api("v2/user/info", cookies()).optJSONObject("data").optJSONObject("user_info");
	}
}
