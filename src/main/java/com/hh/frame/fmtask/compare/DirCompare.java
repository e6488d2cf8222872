/*
 * Compares two local directory trees on a background thread. It first collects each tree's paths
 * relative to its root, optionally filtered by a wildcard on entry names. It then splits them into
 * names only in A, only in B and in both. Files present in both are compared byte by byte into
 * same or different. Directories present in both are dropped from both of those lists. Results go
 * into DirDiffResult as absolute Files. Progress moves through 1, 2 and 3, then from 3 to 100
 * during content checks. cancel sets a flag that checkJobStatus turns into an IOException,
 * recorded like any other error; cancelTask always runs in finally.
 */
package com.hh.frame.fmtask.compare;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * <b><code>DirCompare</code></b>
 * <p>
 * 目录比较
 * <p>
 *
 */
public class DirCompare extends FmTask {
	private String dirA;
	private String dirB;
	private DirDiffResult result;
	private String filter=null;//过滤器
	private String info;
	private String errorMsg;//错误信息
	/**
	 * Written by cancel on another thread and read by the worker, so it is volatile.
	 */
	private volatile boolean isRecStop;

	private int progress;

	public DirCompare(String dirA,String dirB) {
		super(FmTaskType.DIRCOMPARE);
		this.dirA=dirA;
		this.dirB=dirB;
		this.result=new DirDiffResult();
	}

	public DirDiffResult getResult() {
		return result;
	}
	
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}
	@Override
	public String getName() {
		return "比较目录"+dirA+"和"+dirB;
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
		this.isRecStop=true;
	}

	private void updateProgress(int percentage, String info) {
		progress = percentage;
		this.info = info;
	}

	@Override
	protected void start() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					File fileA=new File(dirA);
					File fileB=new File(dirB);
					if (!fileA.exists()) {
						// A missing root aborts before any listing, with its absolute path as the
						// message.
						throw new FileNotFoundException(fileA.getAbsolutePath());
					}
					if (!fileB.exists()) {
						throw new FileNotFoundException(fileB.getAbsolutePath());
					}

					List<String> allA = new ArrayList<>();
					List<String> allB = new ArrayList<>();
					List<String> aOnly = new ArrayList<>();
					List<String> bOnly = new ArrayList<>();
					List<String> abSame = new ArrayList<>();
					List<String> abDiff = new ArrayList<>();

					updateProgress(1, "读取文件列表");
					Pattern p=getFilter(filter);
					// Passing the root's own path as parent makes each entry relative, e.g. root
					// C:\a and file C:\a\x\y.txt give "\x\y.txt". The root itself becomes "".
					listAllFiles(fileA,fileA.getAbsolutePath(),allA,p);
					listAllFiles(fileB,fileB.getAbsolutePath(),allB,p);
					updateProgress(2, "比较文件名称");
					// Only this first pass fills the common list; the reverse pass passes null
					// because the common names are already known.
					listDiffName(allA, allB, aOnly, abSame);
					for (String name : aOnly) {
						checkJobStatus();
						// The File's text plus a relative name that starts with a separator
						// rebuilds the full path.
						result.aOnly.add(new File(fileA.getAbsoluteFile() + name));
					}
					listDiffName(allB, allA, bOnly,null);
					for (String name : bOnly) {
						checkJobStatus();
						result.bOnly.add(new File(fileB.getAbsoluteFile() + name));
					}
					updateProgress(3, "比较文件内容");
					listDiffContent(abSame,fileA.getAbsolutePath(),fileB.getAbsolutePath(),abDiff);
					// listDiffContent has already removed directories from abSame, so removing
					// abDiff leaves only identical files.
					abSame.removeAll(abDiff);
					for (String name : abSame) {
						checkJobStatus();
						result.aSame.add(new File(fileA.getAbsoluteFile() + name));
						result.bSame.add(new File(fileB.getAbsoluteFile() + name));
					}
					for (String name : abDiff) {
						checkJobStatus();
						result.aDiff.add(new File(fileA.getAbsoluteFile() + name));
						result.bDiff.add(new File(fileB.getAbsoluteFile() + name));
					}
					updateProgress(100, "比较文件完毕");
				} catch (Exception e) {
					// 记下错误信息
					e.printStackTrace();
					errorMsg = e.getMessage();
				} finally {
					cancelTask();
				}
			}
		};
		t.start();
	}
	/**
	 * 比较不一致的文件名
	 * @param more:列表A
	 * @param less:列表B
	 * @param diff:A有B没有的文件列表
	 * @param same:A和B都有的文件列表
	 * @throws Exception
	 */
	private void listDiffName(List<String> more,List<String> less,List<String> diff,List<String> same) throws Exception{
		for (String item:more) {
			checkJobStatus();
			// List.contains makes this quadratic: 1000 names against 1000 can take up to a million
			// comparisons.
			if (!less.contains(item)) {
				diff.add(item);
			}else if(same!=null){
				same.add(item);
			}
		}
	}
	
	private void listDiffContent(List<String> all,String dirA,String dirB,List<String> diff) throws Exception{
		int total=all.size();
		int progress=0;
		// Progress keeps the first 3 percent for the earlier steps. With 10 entries, the 5th gives
		// 5*97/10+3 = 51, and the last gives 100.
		int passed=3;
		List<String> dirOnly=new ArrayList<>();
		for (String shortPath:all) {
			progress++;
			checkJobStatus();
			File fileA=new File(dirA+shortPath);
			File fileB=new File(dirB+shortPath);
			// If either side is a directory, including a file-versus-directory mismatch, the entry
			// is left out of both same and diff.
			if (fileA.isDirectory()||fileB.isDirectory()) {
				dirOnly.add(shortPath);
			}else {
				updateProgress(progress * (100-passed) / total+passed, "比较文件: " + fileA.getName());
				if (!FileUtils.contentEquals(fileA, fileB)) {
					diff.add(shortPath);
				}
			}
			
		}
		//移除目录
		all.removeAll(dirOnly);
	}
	
	private Pattern getFilter(String str){
		// A null or empty filter means no filtering.
		if (str==null||str.equals("")) {
			return null;
		}
		// Dots are escaped first; otherwise the dots produced from '?' would be escaped too. For
		// example "*.txt" becomes ^.*?\.txt$.
		String noDot=str.replace(".", "\\.");
		String s=noDot.replace('?', '.').replace("*", ".*?");
		System.out.println(s);
		return Pattern.compile("^"+s+"$");
	}

	private void listAllFiles(File file,String parent,List<String> out,Pattern p) throws Exception {
		// The filter tests names only, and a directory that fails it is still walked, so its
		// matching children are listed.
		if (p==null||p.matcher(file.getName()).find()) {
			out.add(file.getAbsolutePath().substring(parent.length()));
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// listFiles returns null on an I/O error, which is skipped like an empty directory.
			if (files != null && files.length > 0) {
				for (File f : files) {
					checkJobStatus();
					listAllFiles(f,parent,out,p);
				}
			}
		}
	}
	
	/**
	 * Called between items so a cancel takes effect mid-walk rather than only at the end.
	 */
	private void checkJobStatus() throws IOException {
		if (isRecStop) {
			throw new IOException("任务被取消");
		}
	}
	/**
	 * Manual demo that polls every 10 ms until the status is DONE, then prints all six result
	 * lists.
	 */
	public static void main(String[] args) {
		String dirA="C:\\Users\\demo\\Desktop\\file_mgr";
		String dirB="C:\\Users\\demo\\Desktop";
		DirCompare task=new DirCompare(dirA,dirB);
		task.startTask();
		while (task.getStatus()!=JobStatus.DONE) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		DirDiffResult ret=task.getResult();
		for (File item:ret.aOnly) {
			System.out.println("aOnly:"+item.getAbsolutePath());
		}
		for (File item:ret.bOnly) {
			System.out.println("bOnly:"+item.getAbsolutePath());
		}
		for (File item:ret.aSame) {
			System.out.println("aSame:"+item.getAbsolutePath());
		}
		for (File item:ret.bSame) {
			System.out.println("bSame:"+item.getAbsolutePath());
		}
		for (File item:ret.aDiff) {
			System.out.println("aDiff:"+item.getAbsolutePath());
		}
		for (File item:ret.bDiff) {
			System.out.println("bDiff:"+item.getAbsolutePath());
		}
		
	}


}
