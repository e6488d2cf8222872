/*
 * String helpers for slash-separated remote paths.
 */
package com.hh.frame.fmtask.common;

/**
 * 远程（posix）路径工具，分隔符总是 /
 */
public class PosPathUtil {

	/**
	 * 目录与名称用一个 / 连接
	 */
	public static String getPath(String dir, String name) {
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	/**
	 * 上级目录，/a/b 得到 /a，/a 得到 /
	 */
	public static String getParentPath(String path) {
		// Searching back from length - 2 ignores a trailing slash: /a/b/ finds index 2 and gives
		// /a, while a match at index 0 or none gives /.
		int index = path.lastIndexOf('/', path.length() - 2);
		return index <= 0 ? "/" : path.substring(0, index);
	}

	/**
	 * 可放入 shell 命令的形式：单引号括起，路径中的单引号转义，空格等字符原样保留
	 */
	public static String getFormatePath(String path) {
		// it's becomes 'it'\''s': the quote is closed, an escaped quote follows, and the quote is
		// reopened.
		return "'" + path.replace("'", "'\\''") + "'";
	}
}
