/*
 * Wraps one JSch session opened with a password. Commands run on short-lived exec channels, and ls
 * and uploadStream each open their own SFTP channel and disconnect it afterwards. connect must be
 * called before any other method, because only connect sets the session.
 */
package com.hh.frame.ssh.jsch;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 一个 SSH 会话：执行命令，以及通过 SFTP 列目录、下载、上传。路径参数为 PosPathUtil.getFormatePath 形式的方法在远程 shell 中执行
 */
public class JschExecTool {
	private final String host;
	private final String user;
	private final String password;
	private final int port;
	/**
	 * Null until connect.
	 */
	private Session session;

	public JschExecTool(String host, String user, String password, int port) {
		this.host = host;
		this.user = user;
		this.password = password;
		this.port = port;
	}

	/**
	 * 用密码登录，接受未见过的主机
	 */
	public void connect() throws JSchException {
		session = new JSch().getSession(user, host, port);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect();
	}

	/**
	 * 执行命令，返回其标准输出和错误输出
	 */
	public JschMessage run(String command) throws Exception {
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		try {
			channel.setCommand(command);
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			channel.setErrStream(err);
			// The stream is taken before connect so it is in place before the command starts
			// writing.
			InputStream in = channel.getInputStream();
			channel.connect();
			// Reads until the remote side closes standard output, so run blocks until the
			// command's output ends.
			String out = IOUtils.toString(in, StandardCharsets.UTF_8);
			return new JschMessage(out, err.toString(StandardCharsets.UTF_8));
		} finally {
			// Runs on success and failure alike, so every call releases its channel.
			channel.disconnect();
		}
	}

	public Vector<ChannelSftp.LsEntry> ls(String path) throws JSchException, SftpException {
		ChannelSftp channel = getChannelSftp();
		try {
			return channel.ls(path);
		} finally {
			// The returned Vector is already filled, so the channel can close before the caller
			// reads it.
			channel.disconnect();
		}
	}

	/**
	 * 新建并连接一个 SFTP 通道，由调用方断开
	 */
	public ChannelSftp getChannelSftp() throws JSchException {
		ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
		channel.connect();
		return channel;
	}

	public InputStream getDownStream(String path, ChannelSftp channel) throws SftpException {
		// The stream reads through the given channel, so that channel must stay connected until
		// the stream has been read.
		return channel.get(path);
	}

	/**
	 * @param path PosPathUtil.getFormatePath 形式的路径
	 */
	public boolean fileExist(String path) throws Exception {
		// echo runs only when test -e succeeds, so an existing path gives 1 plus a newline and a
		// missing one gives nothing; trim removes the newline.
		return run("test -e " + path + " && echo 1").getOutMsg().trim().equals("1");
	}

	/**
	 * 创建目录及其上级目录
	 * @param path PosPathUtil.getFormatePath 形式的路径
	 */
	public void mkDir(String path) throws Exception {
		// With -p an existing folder also succeeds without output, so any text on standard error
		// is taken as failure.
		JschMessage message = run("mkdir -p " + path);
		if (!StringUtils.isBlank(message.getErrMsg())) {
			throw new Exception(message.getErrMsg());
		}
	}

	/**
	 * 上传输入流到远程文件，完成后关闭输入流
	 */
	public void uploadStream(InputStream input, String remoteFile, SftpProgressMonitor monitor) throws Exception {
		ChannelSftp channel = getChannelSftp();
		try {
			channel.put(input, remoteFile, monitor);
		} finally {
			channel.disconnect();
			// The input stream is closed even when put fails.
			input.close();
		}
	}

	public void close() {
		session.disconnect();
	}
}
