/*
 * The folder form of FileConfirm; only the word in the title and text changes.
 */
package com.hh.frame.fmtask.common.confirm;

/**
 * 目录同名确认，与文件确认相同，提示文字为目录
 */
public class DirConfirm extends FileConfirm {

	public DirConfirm(String name, int count) {
		super(name, count, "目录");
	}
}
