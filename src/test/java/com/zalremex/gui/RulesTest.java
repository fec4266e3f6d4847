/*
 * Checks the static helpers of Util and Md5 against fixed inputs: empty text, phone and plate
 * rules, time, distance and duration formats, and MD5 hex. These tests start no screen; only the
 * static calls run.
 */
package com.zalremex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalremex.gui.utils.Md5;
import com.zalremex.gui.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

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
		// ago builds timestamps relative to now; the extra 10 or 60 seconds keep each value clear
		// of a unit boundary, so the clock moving during the test cannot change the expected
		// bucket.
		assertEquals("刚刚", Util.getFormatString(ago(20)));
		assertEquals("5分钟前", Util.getFormatString(ago(5 * 60 + 10)));
		assertEquals("3小时前", Util.getFormatString(ago(3 * 3600 + 60)));
		assertEquals("3天前", Util.getFormatString(ago(3 * 86400 + 60)));
		assertEquals("2001-03-04", Util.getFormatString("2001-03-04 05:06:07"));
		assertEquals("2001-03-04 05:06", Util.getDetailsFormatString("2001-03-04 05:06:07"));
		assertEquals("昨天", Util.getFormatString("昨天"));
		assertEquals("850米", Util.getFormatDistance(850.4));
		assertEquals("1.2公里", Util.getFormatDistance(1234));
		// 90 seconds is expected as 2分钟, so a part minute is not dropped.
		assertEquals("2分钟", Util.getFormatTimeString(90));
		assertEquals("1小时", Util.getFormatTimeString(3600));
		assertEquals("1小时2分钟", Util.getFormatTimeString(3720));
	}

	@Test
	public void md5IsLowerHexOfUtf8() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Md5.toMD5("123456"));
		assertEquals("81b981881b7ca0576b51e8de01b0306f", Md5.toMD5("车主"));
	}

	private static String ago(int seconds) {
		// seconds * 1000L multiplies in long; in int, 30 days (2,592,000,000 ms) would overflow.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000L));
	}
}
