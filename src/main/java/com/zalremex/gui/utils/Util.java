/*
 * Static helpers shared across the app: input checks, app version lookup, foreground and network
 * state, offline package extraction, file reading, and text formatting for times, distances and
 * durations. The version and network helpers use the application instance from CMApplication
 * instead of taking a context.
 */
package com.zalremex.gui.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import com.zalremex.gui.CMApplication;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.sharedpreference.CMLoginPreference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 通用工具方法
 */
public class Util {

	/**
	 * Eleven digits, starting with 1 and then a digit from 3 to 9. isPhone trims its input first;
	 * isChePai does not.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * Exactly seven characters: one CJK character, one letter, then five letters or digits.
	 */
	private static final Pattern CHEPAI = Pattern.compile("^[\\u4e00-\\u9fa5][A-Za-z][A-Za-z0-9]{5}$");

	// null 或只有空白都算空: 偏好里用 " " 表示未登录/未选择
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isPhone(String phone) {
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}

	/**
	 * 车牌: 省份简称 + 字母 + 5位字母或数字, 如 京A12345
	 */
	public static boolean isChePai(String chepai) {
		return chepai != null && CHEPAI.matcher(chepai).matches();
	}

	private static PackageInfo getPackageInfo() {
		Context context = CMApplication.getInstance();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Returning null makes both version methods fall back to an empty string.
			return null;
		}
	}

	public static String getVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	// nameOnly 为 true 时返回 versionName(如 2.0.2), false 时带上 versionCode(如 2.0.2(202))
	public static String getVersionName(boolean nameOnly) {
		PackageInfo info = getPackageInfo();
		if (info == null) {
			return "";
		}
		return nameOnly ? info.versionName : info.versionName + "(" + info.versionCode + ")";
	}

	/**
	 * 应用是否不在前台
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The list may be null; with no matching process the app counts as background.
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					// Only IMPORTANCE_FOREGROUND counts as foreground; a visible or service
					// importance returns true.
					return process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	/**
	 * 是否联网
	 */
	public static boolean getNetworkType() {
		// Returns whether the device is connected, not a network type, using the application
		// instance as context.
		return AppTools.isNetConnected(CMApplication.getInstance());
	}

	/**
	 * 把离线包解压到 ZIPCACHEFILE/缓存名/ (json/..., icon/...)
	 */
	public static void saveFile(byte[] zip, CMLoginPreference preference, int version) {
		try {
			// Extracts into the directory named by the cache name. Errors are only logged, so a
			// bad archive can leave a partial extraction.
			unzip(zip, new File(Gloable.ZIPCACHEFILE, preference.getCacheName()));
		} catch (IOException e) {
			CMLog.i("TAG", "=====saveFile=====" + e.getMessage());
		}
	}

	private static void unzip(byte[] zip, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			// The trailing separator stops a sibling directory such as "c1x" from passing as
			// inside "c1".
			String base = dir.getCanonicalPath() + File.separator;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				// An entry like "../a" resolves outside dir and stops extraction with an
				// IOException; files already written stay.
				if (!file.getCanonicalPath().startsWith(base)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Archives may list files without their directory entries, so parent directories
				// are created here.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int len;
					// read returns -1 at the end of the current entry, not at the end of the whole
					// archive.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 读取整个文件(UTF-8), 失败返回 ""
	 */
	public static String file2String(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				// The buffer is sized from the file length. The loop repeats because read may
				// return fewer bytes than asked for.
				byte[] data = new byte[(int) new File(path).length()];
				int off = 0;
				int len;
				while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
					off += len;
				}
				// Only the bytes actually read are decoded, in case the file shrank.
				return new String(data, 0, off, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * 列表时间: 刚刚 / N分钟前 / N小时前 / N天前, 一周以前为 MM-dd (往年 yyyy-MM-dd)
	 */
	public static String getFormatString(String time) {
		return formatTime(time, 7, "MM-dd", "yyyy-MM-dd");
	}

	/**
	 * 详情时间: 刚刚 / N分钟前 / N小时前, 一天以前为 MM-dd HH:mm (往年 yyyy-MM-dd HH:mm)
	 */
	public static String getDetailsFormatString(String time) {
		return formatTime(time, 1, "MM-dd HH:mm", "yyyy-MM-dd HH:mm");
	}

	// 服务器时间格式为 yyyy-MM-dd HH:mm:ss, 解析不了的原样返回
	private static String formatTime(String time, int relativeDays, String thisYear, String otherYear) {
		if (isEmpty(time)) {
			return "";
		}
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time.trim());
		} catch (ParseException e) {
			return time;
		}
		// Counts whole minutes elapsed. A time in the future gives a negative count and shows 刚刚.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			// Integer division: 90 minutes gives 1小时前.
			return minutes / 60 + "小时前";
		} else if (minutes < relativeDays * 24 * 60) {
			return minutes / (24 * 60) + "天前";
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// Compares with the current calendar year, not with the elapsed time.
		boolean sameYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
		return new SimpleDateFormat(sameYear ? thisYear : otherYear, Locale.CHINA).format(date);
	}

	/**
	 * An image piece wrapped in <strong> has its URL cut from the first "http" through the first
	 * "jpg" after it; any other piece, or one without both, is the URL as it stands.
	 */
	public static String getStrongImageUrl(String content) {
		int index = content.indexOf("http");
		// Looks for jpg only from the http position on; when http is absent, the index check below
		// rejects the match. For "<strong>see http-x.jpg</strong>" the result is "http-x.jpg".
		int indexLast = content.indexOf("jpg", index);
		if (content.contains("<strong>") && index >= 0 && indexLast >= 0) {
			return content.substring(index, indexLast + "jpg".length());
		}
		return content;
	}

	/**
	 * 距离(米): 不足1公里显示 N米, 否则 N.N公里
	 */
	public static String getFormatDistance(double distance) {
		if (distance < 1000) {
			// Rounds, so 999.6 becomes 1000米, while 1000.0 goes to kilometres.
			return Math.round(distance) + "米";
		}
		// Truncates to whole metres first: 2300.9 becomes 2300 and shows as 2.3公里.
		return getFormatDistanceKm((int) distance);
	}

	public static String getFormatDistanceKm(int distance) {
		return String.format(Locale.CHINA, "%.1f公里", distance / 1000f);
	}

	/**
	 * 时长(秒): N小时N分钟 / N分钟
	 */
	public static String getFormatTimeString(int seconds) {
		// Rounds up to whole minutes, with a minimum of one. 0 seconds gives 1分钟; 3601 seconds
		// gives 61 minutes, shown as 1小时1分钟.
		int minutes = Math.max(1, (seconds + 59) / 60);
		int hours = minutes / 60;
		minutes %= 60;
		if (hours == 0) {
			return minutes + "分钟";
		}
		// Whole hours drop the minutes, so 3600 seconds gives 1小时.
		return minutes == 0 ? hours + "小时" : hours + "小时" + minutes + "分钟";
	}

	/**
	 * 左右抖动提示
	 */
	public static void shake(View view) {
		// Moves the view up to 10 pixels sideways; CycleInterpolator(5) swings it back and forth
		// five times over the 500 ms.
		TranslateAnimation animation = new TranslateAnimation(0, 10, 0, 0);
		animation.setInterpolator(new CycleInterpolator(5));
		animation.setDuration(500);
		view.startAnimation(animation);
	}

}
