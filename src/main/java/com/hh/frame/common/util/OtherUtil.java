/*
 * Formats a byte count by dividing by 1024 until it drops below 1024 or reaches PB, so 1536 gives
 * 1.5 KB and 5 gives 5 B.
 */
package com.hh.frame.common.util;

import java.text.DecimalFormat;

public class OtherUtil {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	/**
	 * 文件大小转为易读形式，如 1536 得到 1.5 KB
	 */
	public static String formatFileSize(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("#.##").format(value) + " " + UNITS[unit];
	}
}
