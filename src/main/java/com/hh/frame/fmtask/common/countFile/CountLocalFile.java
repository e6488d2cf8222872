/*
 * Walks the given files depth first in the calling thread, counting each file and each folder once
 * and summing the file lengths; a folder holding files of 3 and 5 bytes gives count 3 and size 8.
 * Because start always ends in cancelCount, the status is already DONE when startCount returns.
 */
package com.hh.frame.fmtask.common.countFile;

import java.io.File;
import java.util.List;

/**
 * 统计本地文件：每个文件计一次，每个目录计一次并统计其下全部内容，大小为文件字节数之和
 */
public class CountLocalFile extends CountFile {
	/**
	 * 文件总数
	 */
	private int fileCount;
	/**
	 * 总大小
	 */
	private long totalSize;

	private final List<File> files;
	/**
	 * 错误信息
	 */
	private String errorMsg;

	public CountLocalFile(List<File> list) {
		this.files = list;
	}

	/**
	 * 在调用线程（任务的工作线程）中统计，任务读取时统计已完成
	 */
	@Override
	protected void start() {
		try {
			for (File f : files) {
				countFile(f);
			}
		} catch (Exception e) {
			// The first exception ends the whole walk and its message becomes errorMsg.
			e.printStackTrace();
			errorMsg = e.getMessage();
		} finally {
			// 停止统计
			cancelCount();
		}
	}

	private void countFile(File f) {
		// Checked on every entry, so a cancelCount from another thread stops the walk at the next
		// file.
		if (isStop) {
			return;
		}
		fileCount++;
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			// listFiles returns null for a folder that cannot be read; that folder then counts as
			// one entry with no contents.
			if (children != null) {
				for (File child : children) {
					countFile(child);
				}
			}
		} else {
			totalSize += f.length();
		}
	}

	@Override
	public long getSize() {
		return totalSize;
	}

	@Override
	public int getCount() {
		return fileCount;
	}

	@Override
	public String getErrMsg() {
		return errorMsg;
	}
}
