/*
 * Naming helpers for local files.
 */
package com.hh.frame.fmtask.common;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FmTaskUtil {

	/**
	 * 文件名；根目录的名称为空，返回其路径
	 */
	public static String getFileName(File file) {
		// A root such as new File("/") has an empty name, so its path "/" is returned instead.
		return StringUtils.isEmpty(file.getName()) ? file.getPath() : file.getName();
	}

	/**
	 * 在 dir 中生成一个尚未使用的名称，如 a.txt 得到 a - 副本.txt、a - 副本(2).txt；文件保留扩展名
	 */
	public static String genFileName(String name, boolean isDir, File dir) {
		// For a.tar.gz the base is a.tar and the extension .gz, giving a.tar - 副本.gz; folders keep
		// their whole name and get no extension.
		String base = isDir ? name : FilenameUtils.getBaseName(name);
		String ext = isDir || FilenameUtils.getExtension(name).isEmpty() ? "" : "." + FilenameUtils.getExtension(name);
		String newName = base + " - 副本" + ext;
		// Numbering starts at 2 and goes up until the name is free in dir.
		for (int i = 2; new File(dir, newName).exists(); i++) {
			newName = base + " - 副本(" + i + ")" + ext;
		}
		return newName;
	}
}
