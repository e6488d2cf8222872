/*
 * Counts files and total bytes for a list of FTP entries on a background thread, recursing into
 * directories with the FTPClient taken from the first entry. The worker updates fileCount and
 * totalSize while callers poll getCount and getSize. The walk stops when the inherited isStop flag
 * is set. Any exception is recorded as errorMsg, and cancelCount always runs at the end so the job
 * finishes.
 */
package com.hh.frame.fmtask.common.countFile;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.OtherUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.fmtask.common.PosPathUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class CountFtpFile extends CountFile {
	/**
	 * 文件总数
	 */
	private int fileCount;
	/**
	 * 总大小
	 */
	private long totalSize;

	private final List<BaseFile> files;

	private final FTPClient client;
	/**
	 * 错误信息
	 */
	private String errorMsg;
	public CountFtpFile(List<BaseFile> list){
		this.files=list;
		// The list must be non-empty and its first entry must wrap an FtpFile; all entries share
		// that client.
		this.client=((FtpFile)list.get(0).getIfile()).getFtpClient();
		
	}

	@Override
	protected void start() {
		Thread t=new Thread(){
			@Override
			public void run() {
				try {
					for (BaseFile f: files) {
						 // Plain files add one and their size; directories are walked, and
						 // countFilesInDir adds one for the directory itself.
						 if (!f.isDir()) {
							 fileCount++;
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
	public long getSize() {
		return totalSize;
	}

	@Override
	public int getCount() {
		return fileCount;
	}
	private void countFile(FTPFile f) {
		totalSize+=f.getSize();
		fileCount++;
	}

	@Override
	public String getErrMsg() {
		return errorMsg;
	}

	private void countFilesInDir(BaseFile f) throws Exception {
		if (isStop) {
			return;
		}
		// The directory itself counts as one, so a folder holding two files yields a count of 3.
		fileCount++;
		FTPFile[] files = client.listFiles(f.getAbsolutePath());
		for (FTPFile fs : files) {
			if (isStop) {
				return;
			}
			if (!fs.isDirectory()) {
				countFile(fs);
			} else {
				// Builds a child entry that reuses the parent's file client, with the joined path,
				// so the recursion can list it.
				BaseFile ff=new BaseFile(f.getIfile());
				ff.setAbsolutePath(PosPathUtil.getPath(f.getAbsolutePath(), fs.getName()));
				countFilesInDir(ff);
			}
		}
	}
	
	/**
	 * Manual demo that polls the counters every 100 ms until the status is DONE.
	 */
	public static void main(String[] args) throws Exception {
		FtpFile f=((FtpFile)HHFileUtil.newFtpFile("192.168.2.189", 21, "test", "password"));
		System.out.println(f);
		f.cd("/");
		List<BaseFile> bs=new ArrayList<>();
		bs.add(f.getChildFile("linux.x64_11gR2_database_2of2.zip"));
		bs.add(f.getChildFile("test"));
		
		CountFtpFile count=new CountFtpFile(bs);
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
