/*
 * Wraps a commons-net FTP client that is connected, logged in and set to binary transfers, and
 * keeps its own record of the current folder. cd moves the server's working folder and then stores
 * the server's pwd. ls lists that stored folder and turns each entry into a BaseFile with a
 * slash-joined absolute path. close logs out and then disconnects.
 */
package com.hh.frame.file_client;

import com.hh.frame.fmtask.common.PosPathUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FTP 连接：已登录，二进制传输，文件名用 UTF-8
 */
public class FtpFile implements IFile {
	private final FTPClient client;
	/**
	 * 当前目录；任务会改变 client 的工作目录，所以单独记录
	 */
	private String path;

	/**
	 * @param passive 是否使用被动模式
	 */
	public FtpFile(String host, int port, String user, String password, boolean passive) throws IOException {
		client = new FTPClient();
		// Set before connect so that folder and file names in control commands are sent as UTF-8.
		client.setControlEncoding("UTF-8");
		client.connect(host, port);
		if (!client.login(user, password)) {
			// The reply is read before disconnecting, so the exception carries the server's text,
			// such as a 530 code for a wrong password.
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP登录失败:" + reply);
		}
		if (passive) {
			client.enterLocalPassiveMode();
		}
		client.setFileType(FTP.BINARY_FILE_TYPE);
		path = client.printWorkingDirectory();
	}

	public FTPClient getFtpClient() {
		return client;
	}

	@Override
	public void cd(String path) throws IOException {
		if (!client.changeWorkingDirectory(path)) {
			throw new IOException(path + "不存在");
		}
		// Stores the server's pwd rather than the argument, so a relative path is kept in its
		// absolute form.
		this.path = client.printWorkingDirectory();
	}

	@Override
	public List<BaseFile> ls() throws IOException {
		List<BaseFile> list = new ArrayList<>();
		for (FTPFile f : client.listFiles(path)) {
			BaseFile file = new BaseFile(this);
			file.setName(f.getName());
			file.setDir(f.isDirectory());
			file.setSize(f.getSize());
			file.setAbsolutePath(PosPathUtil.getPath(path, f.getName()));
			file.setType(f.isDirectory() ? BaseFile.fileType.dir : BaseFile.fileType.file);
			list.add(file);
		}
		return list;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public void close() throws IOException {
		client.logout();
		client.disconnect();
	}
}
