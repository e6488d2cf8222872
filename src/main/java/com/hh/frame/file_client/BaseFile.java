/*
 * Holds the metadata of one listing entry, filled in through setters by an IFile's ls and bound to
 * the connection that listed it.
 */
package com.hh.frame.file_client;

/**
 * 远程文件的描述，属于某个 IFile 连接
 */
public class BaseFile {
	public enum fileType {
		dir,
		file
	}

	/**
	 * Fixed at construction, so every entry keeps the connection it came from for later
	 * operations.
	 */
	private final IFile ifile;
	private String name;
	private boolean dir;
	private long size;
	private String absolutePath;
	private long accessTime;
	private long createTime;
	private String permissionsString;
	/**
	 * Both listings set this together with dir; FtpFile.ls leaves the times and permissions unset,
	 * so on its entries they stay 0 and null.
	 */
	private fileType type;

	public BaseFile(IFile ifile) {
		this.ifile = ifile;
	}

	public IFile getIfile() {
		return ifile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDir() {
		return dir;
	}

	public void setDir(boolean dir) {
		this.dir = dir;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setPermissionsString(String permissionsString) {
		this.permissionsString = permissionsString;
	}

	public void setType(fileType type) {
		this.type = type;
	}
}
