package com.zalremex.gui.utils;

/**
 * 自定义的Log
 */
public class CMLog {

	/**
	 * Info级别日志（当前不输出）
	 */
	public static void i(String tag, String msg) {
	}

}
