/*
 * Counts entries and total bytes for a list of SFTP entries on a background thread. For
 * directories it runs shell commands through the JschExecTool of the first entry instead of
 * walking them. Each top-level entry adds one to the count and files add their size. Each
 * directory adds the byte total from du and the number of lines from a recursive ls listing. Any
 * error text or exception ends the run with errorMsg set, and cancelCount runs in finally.
 */
package com.hh.frame.fmtask.common.countFile;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.OtherUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.ssh.jsch.JschMessage;
import com.hh.frame.fmtask.common.PosPathUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CountSftpFile extends CountFile {
	private final JschExecTool sshTool;
	/**
	 * 文件总数
	 */
	private int fileCount;
	/**
	 * 总大小
	 */
	private long totalSize;

	private final List<BaseFile> files;

	/**
	 * 错误信息
	 */
	protected String errorMsg;
	public CountSftpFile(List<BaseFile> list){
		this.files=list;
		// The list must be non-empty and its first entry must wrap an SFtpFile.
		this.sshTool=((SFtpFile)list.get(0).getIfile()).getTool();
	}

	@Override
	protected void start() {
		Thread t=new Thread(){
			@Override
			public void run() {
				try {
					for (BaseFile f: files) {
						// Counted before the type check, so a directory counts once here plus once
						// per entry found under it.
						fileCount++;
						if (!f.isDir()) {
							 totalSize+=f.getSize();
						}else {
							countFilesInDir(f);
						}
					}
				} catch (Exception e) {
					// 记下错误信息
					e.printStackTrace();
					errorMsg=e.getMessage();
				}finally{
					// 停止统计
					cancelCount();
				}
			}
		};
		t.start();
	}
	
	@Override
	public String getErrMsg() {
		return errorMsg;
	}

	@Override
	public long getSize() {
		return totalSize;
	}

	@Override
	public int getCount() {
		return fileCount;
	}


	private void countFilesInDir(BaseFile f) throws Exception {
		// du -b prints apparent bytes followed by the path; only the first whitespace-separated
		// token is parsed.
		JschMessage message = sshTool.run(String.format("du -b --max-depth=0 %s", PosPathUtil.getFormatePath(f.getAbsolutePath())));
	
		// Any standard-error text from the remote command aborts the whole count through the
		// worker's catch block.
		if (!StringUtils.isBlank(message.getErrMsg())) {
			throw new Exception(message.getErrMsg());
		}
		String msg = message.getOutMsg();
		//按空格分割数据
		String len = msg.trim().split("\\s+")[0];
		if (!StringUtils.isBlank(len)) {
			totalSize += Long.parseLong(len);
		}
		// The newline separates two shell commands, so ls runs inside the directory. The grep
		// keeps lines starting with '-', '|' or 'd', dropping the "total" and directory header
		// lines. For a folder holding two files, wc gives 2.
		JschMessage fileCountMsg = sshTool.run(String.format("cd %s \n ls -lR|grep \"^[-|d]\"| wc -l ",PosPathUtil.getFormatePath(f.getAbsolutePath())));
		if (!StringUtils.isBlank(fileCountMsg.getErrMsg())) {
			throw new Exception(fileCountMsg.getErrMsg());
		}
		String fileCountStr = fileCountMsg.getOutMsg();
		if (!StringUtils.isBlank(fileCountStr)) {
			String size = fileCountStr.trim().split("\\s+")[0];
			// A non-numeric first token throws NumberFormatException, which also ends the count
			// with errorMsg set.
			fileCount += Integer.parseInt(size);
		}
	}
	
	public static void main(String[] args) throws Exception {
		SFtpFile f=((SFtpFile)HHFileUtil.newSFtpFile("192.168.2.189", 22, "root", "password"));
		f.cd("/");
		System.out.println(f.ls().size());
		List<BaseFile> bs=new ArrayList<>();
		bs.add(f.getChildFile("linux.x64_11gR2_database_2of2.zip"));
		bs.add(f.getChildFile("linux.x64_11gR2_database_1of2.zip"));
		
		CountSftpFile count=new CountSftpFile(bs);
		count.startCount();
		while (count.getStatus()!=JobStatus.DONE) {
			System.out.println("----------------------统计中-------------------------------------");
			System.out.println("总大小："+OtherUtil.formatFileSize(count.getSize()));
			System.out.println("总个数："+count.getCount());
			SleepUtil.sleep100();
		}
		System.out.println("--------------------------统计完成---------------------------------");
		System.out.println("总大小："+OtherUtil.formatFileSize(count.getSize()));
		System.out.println("总个数："+count.getCount());
		f.close();
	}
	
}
