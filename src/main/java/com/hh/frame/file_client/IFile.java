/*
 * A remote file system connection with a current folder.
 */
package com.hh.frame.file_client;

import java.util.List;

/**
 * 一个远程文件系统的连接，带当前目录
 */
public interface IFile {

	void cd(String path) throws Exception;

	/**
	 * 当前目录下的文件
	 */
	List<BaseFile> ls() throws Exception;

	/**
	 * 当前目录下名为 name 的文件，没有时为 null
	 */
	default BaseFile getChildFile(String name) throws Exception {
		// Lists the whole folder on every call and returns the first entry whose name matches
		// exactly, case included.
		for (BaseFile file : ls()) {
			if (file.getName().equals(name)) {
				return file;
			}
		}
		return null;
	}

	/**
	 * 当前目录
	 */
	String getPath() throws Exception;

	void close() throws Exception;
}
