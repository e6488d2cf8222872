/*
 * Holds the outcome of a folder comparison as six public lists, split by side.
 */
package com.hh.frame.fmtask.compare;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 目录比较结果
 */
public class DirDiffResult {
	// 只在A中的文件
	public List<File> aOnly = new ArrayList<>();
	// 只在B中的文件
	public List<File> bOnly = new ArrayList<>();
	// 内容相同的文件
	public List<File> aSame = new ArrayList<>();
	/**
	 * bSame holds B's side of the equal files; aDiff and bDiff split the differing files the same
	 * way.
	 */
	public List<File> bSame = new ArrayList<>();
	// 内容不同的文件
	public List<File> aDiff = new ArrayList<>();
	public List<File> bDiff = new ArrayList<>();
}
