/*
 * Packs a directory tree into a tar archive on a background thread, gzip-compressing it when the
 * target name ends in ".gz". The worker checks that the source exists, that the target's parent
 * exists and that the target does not, then tar() wraps the file stream. It counts entries with
 * getTotalFileNum, then walks the tree depth-first in pack(), with packFile writing one entry per
 * file or directory. progress and info change after each entry. cancel() sets a volatile flag that
 * both recursive walks poll between children, throwing to abort; failures go to errorMsg and
 * cancelTask() runs afterwards either way.
 */
package com.hh.frame.fmtask.compress;

import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class TarCompress extends FmTask {

	private File sourceDir;

	private File tarFile;

	private boolean doZip;

	private String info;

	private String errorMsg;

	private volatile boolean isRecStop;

	private int progress;

	public TarCompress(File sourceDir,File tarFile) {
		super(FmTaskType.TAR_COMPRESS);
		this.sourceDir=sourceDir;
		this.tarFile=tarFile;
		// Only a ".gz" suffix, in any letter case, selects gzip; any other name, ".tgz" included,
		// gives a plain tar.
		if(tarFile.getName().toLowerCase().endsWith(".gz")) {
			doZip=true;
		}else{
			doZip=false;
		}
	}

	@Override
	public String getName() {
		return "压缩"+sourceDir.getAbsolutePath();
	}

	@Override

	public String getInfo() {
		return info;
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public String getErrMsg() {
		return errorMsg;
	}

	@Override
	protected void cancel() {
		isRecStop=true;
	}

	@Override
	protected void start() {
		Thread t=new Thread() {
			public void run() {
				try {
					if(!sourceDir.exists()) {
						throw new Exception(sourceDir.getAbsolutePath()+"不存在");
					}
					if(!tarFile.getParentFile().exists()) {
						throw new Exception(tarFile.getParent()+"不存在");
					}
					// An existing target is refused rather than overwritten.
					if(tarFile.exists()) {
						throw new Exception(tarFile.getAbsolutePath()+"已经存在");
					}
					FileOutputStream fos=null;
					try {
						fos=new FileOutputStream(tarFile);
						tar(fos);
					}finally {
						IOUtils.closeQuietly(fos);
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorMsg=e.getMessage();
				}finally {
					cancelTask();
				}
			}
		};
		t.start();
	}

	private void tar(OutputStream tarOS) throws Exception {
		TarArchiveOutputStream tos=null;
		BufferedOutputStream bos=null;
		GZIPOutputStream gos=null;
		try {
			if(!doZip) {
				tos=new TarArchiveOutputStream(tarOS);
			}else {
				bos=new BufferedOutputStream(tarOS);
				gos=new GZIPOutputStream(bos);
				tos=new TarArchiveOutputStream(gos);
			}
			// GNU long-name mode stores entry names longer than the classic 100-character tar name
			// field instead of throwing.
			tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

			String rootPath=sourceDir.getAbsolutePath();
			// total counts the root plus every descendant, the same numbering pack uses, so the
			// last entry reaches 100: a folder holding two files gives total 3 and progress 33,
			// 66, 100.
			int total=getTotalFileNum(sourceDir,0);
			pack(tos,sourceDir,rootPath,total,0);
			// close 写出结尾并报告写入错误，finally 中再关闭不再出错
			tos.close();
		}finally {
			IOUtils.closeQuietly(tos);
			IOUtils.closeQuietly(bos);
			IOUtils.closeQuietly(gos);
		}
	}

	private void updateProgress(int total,int current,String info) {
		// Integer percentage; total is at least 1 because the root is always counted, so there is
		// no division by zero.
		progress=current*100/total;
		this.info=info;
	}

	/**
	 * num is the running count threaded through the recursion; the result is num plus this file
	 * plus all its descendants.
	 */
	private int getTotalFileNum(File file,int num) throws Exception {
		int total=num+1;
		if(file.isDirectory()) {
			File[] files=file.listFiles();
			if(files!=null&&files.length>0) {
				for(File f:files) {
					total=getTotalFileNum(f,total);
					if(isRecStop) {
						throw new IOException("任务被取消");
					}
				}
			}
		}
		return total;
	}

	/**
	 * current is the number of entries already written; the return value is that count after this
	 * whole subtree, fed to the next sibling.
	 */
	private int pack(TarArchiveOutputStream tos,File file,String rootPath,int total,int current) throws Exception {
		int num=current+1;
		//当前文件夹入压缩
		packFile(tos,file,rootPath);
		updateProgress(total,num,file.getAbsolutePath());
		if(file.isDirectory()) {
			File[] files=file.listFiles();
			if(files!=null&&files.length>0) {
				for(File f:files) {
					if(isRecStop) {
						throw new IOException("任务被取消");
					}
					num=pack(tos,f,rootPath,total,num);
				}
			}
		}
		return num;
	}

	private void packFile(TarArchiveOutputStream tos,File file,String rootPath) throws IOException {
		InputStream is=null;
		FileInputStream fis=null;
		try {
			TarArchiveEntry entry=new TarArchiveEntry(file);
			// The root entry gets its bare name; every other entry becomes "<root name>/<path
			// relative to root>", e.g. root /data/src and file /data/src/a/b.txt give
			// "src/a/b.txt".
			if(file.getAbsolutePath().equals(rootPath)) {
				entry.setName(file.getName());
			}else {
				rootPath=rootPath+File.separator;
				// 根目录下的条目放在根目录名之下
				entry.setName(sourceDir.getName()+"/"+file.getAbsolutePath().substring(rootPath.length()));
			}
			tos.putArchiveEntry(entry);
			if(!file.isDirectory()) {
				fis=new FileInputStream(file);
				is=new BufferedInputStream(fis);
				IOUtils.copy(is, tos);
			}
			tos.flush();
			tos.closeArchiveEntry();
		}finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fis);
		}
	}
}
