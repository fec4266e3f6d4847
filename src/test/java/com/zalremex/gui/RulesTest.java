package com.zalremex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.common.CMOffLineShareFragment;
import com.zalremex.gui.ui.push.CMPushAction;
import com.zalremex.gui.ui.push.CMUrlFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.ui.wo.CMYouhuishareFragment;
import com.zalremex.gui.utils.Md5;
import com.zalremex.gui.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTest {

	@Test
	public void utilChecksEmptyPhoneAndPlate() {
		assertTrue(Util.isEmpty(null) && Util.isEmpty(" ") && !Util.isEmpty("a"));
		assertTrue(Util.isPhone("13812345678") && Util.isPhone(" 19912345678 "));
		assertFalse(Util.isPhone("12812345678") || Util.isPhone("1381234567") || Util.isPhone("1381234567a"));
		assertTrue(Util.isChePai("京A12345") && Util.isChePai("沪bD1234"));
		assertFalse(Util.isChePai("京A1234") || Util.isChePai("AA12345") || Util.isChePai("京112345"));
	}

	@Test
	public void timeDistanceAndDurationFormats() {
		assertEquals("刚刚", Util.getFormatString(ago(20)));
		assertEquals("5分钟前", Util.getFormatString(ago(5 * 60 + 10)));
		assertEquals("3小时前", Util.getFormatString(ago(3 * 3600 + 60)));
		assertEquals("3天前", Util.getFormatString(ago(3 * 86400 + 60)));
		assertEquals("2001-03-04", Util.getFormatString("2001-03-04 05:06:07"));
		assertEquals("2001-03-04 05:06", Util.getDetailsFormatString("2001-03-04 05:06:07"));
		assertEquals("昨天", Util.getFormatString("昨天"));
		assertEquals("850米", Util.getFormatDistance(850.4));
		assertEquals("1.2公里", Util.getFormatDistance(1234));
		assertEquals("2分钟", Util.getFormatTimeString(90));
		assertEquals("1小时", Util.getFormatTimeString(3600));
		assertEquals("1小时2分钟", Util.getFormatTimeString(3720));
	}

	@Test
	public void md5IsLowerHexOfUtf8() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Md5.toMD5("123456"));
		assertEquals("81b981881b7ca0576b51e8de01b0306f", Md5.toMD5("车主"));
	}

	@Test
	public void saveFileUnzipsIntoTheCacheAndReplacesTheOldPackage() throws Exception {
		CMLoginPreference preference = new CMLoginPreference(RuntimeEnvironment.getApplication());
		preference.setCacheName("2.0");
		String dir = Gloable.ZIPCACHEFILE.getAbsolutePath() + File.separator + "2.0" + File.separator;
		Util.saveFile(zip("json/config.json", "{\"data\":\"救援\"}", "json/old.json", "{}"), preference, 1);
		assertEquals("{\"data\":\"救援\"}", Util.file2String(dir + "json/config.json"));
		Util.saveFile(zip("json/config.json", "{\"data\":2}"), preference, 2);
		assertEquals("{\"data\":2}", Util.file2String(dir + "json/config.json"));
		assertFalse(new File(dir + "json/old.json").exists());
	}

	@Test
	public void pushActionRoutesEachUrlFormToItsScreen() {
		start();
		new CMLoginPreference(main).setCacheName("2.0");
		route("http://m.motorqa.example/go_refreshview");
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://m.motorqa.example/go_refreshview", browser.getDataString());
		assertEquals(Uri.fromFile(new File(Gloable.ZIPCACHEFILE, "2.0/json/page.html")).toString(),
				route("json/page.html", CMOffLineShareFragment.class));
		assertEquals("file:///android_asset/a.html", route("file:///android_asset/a.html", CMOffLineShareFragment.class));
		assertEquals("4", route("http://m.motorqa.example/question/4?from=push", CMShareFragment.class));
		route("https://motorqa-cn.example/coupon/3", CMYouhuishareFragment.class);
		route("http://www.other.example/youhui/1", CMUrlFragment.class);
	}

	private void route(String url) {
		CMPushAction.getInstance().handleThirdAction(url, main);
		idle();
	}

	private String route(String url, Class<? extends Fragment> screen) {
		route(url);
		return screen(screen).getArguments().getString("url");
	}

	private static String ago(int seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000L));
	}

	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
