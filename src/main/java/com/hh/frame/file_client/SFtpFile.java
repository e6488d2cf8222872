/*
 * Opens an SSH session through JschExecTool and keeps one SFTP channel for the object's lifetime.
 * cd, pwd and listings all run on that channel, so the current folder is held by the channel. ls
 * skips the . and .. entries and maps each entry's attributes to a BaseFile. close disconnects the
 * channel first and then the session.
 */
package com.hh.frame.file_client;

import com.hh.frame.fmtask.common.PosPathUtil;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.ArrayList;
import java.util.List;

/**
 * SFTP 连接，当前目录保存在一个 SFTP 通道上
 */
public class SFtpFile implements IFile {
	private final JschExecTool tool;
	private final ChannelSftp channel;

	public SFtpFile(String host, int port, String user, String password) throws Exception {
		tool = new JschExecTool(host, user, password, port);
		tool.connect();
		channel = tool.getChannelSftp();
	}

	public JschExecTool getTool() {
		return tool;
	}

	@Override
	public void cd(String path) throws Exception {
		channel.cd(path);
	}

	@Override
	public List<BaseFile> ls() throws Exception {
		String dir = getPath();
		List<BaseFile> list = new ArrayList<>();
		for (ChannelSftp.LsEntry entry : channel.ls(dir)) {
			// Dropping . and .. keeps callers from recursing into the folder itself or its parent.
			if (entry.getFilename().equals(".") || entry.getFilename().equals("..")) {
				continue;
			}
			SftpATTRS attr = entry.getAttrs();
			BaseFile file = new BaseFile(this);
			file.setName(entry.getFilename());
			file.setDir(attr.isDir());
			file.setSize(attr.getSize());
			file.setAbsolutePath(PosPathUtil.getPath(dir, entry.getFilename()));
			// SFTP times are seconds since the epoch; multiplying by 1000L gives milliseconds as a
			// long, so the int value cannot overflow.
			file.setAccessTime(attr.getATime() * 1000L);
			file.setCreateTime(attr.getMTime() * 1000L);
			file.setPermissionsString(attr.getPermissionsString());
			file.setType(attr.isDir() ? BaseFile.fileType.dir : BaseFile.fileType.file);
			list.add(file);
		}
		return list;
	}

	@Override
	public String getPath() throws Exception {
		return channel.pwd();
	}

	@Override
	public void close() {
		channel.disconnect();
		tool.close();
	}
}
