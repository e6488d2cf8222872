/*
 * Extracts a .zip, .7z, .tar or .gz archive, the last read as a gzipped tar, into an existing
 * empty directory on a background thread. The worker validates the destination and the archive and
 * picks the format by file-name suffix. A first pass over the archive sets total; a second pass
 * writes the entries while updateProgress increments current and recomputes the percentage. Each
 * entry path goes through checkInsideDir before it is written. cancel() sets a volatile flag
 * polled once per entry; errors land in errorMsg and cancelTask() runs at the end.
 */
package com.hh.frame.fmtask.compress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;

public class UnCompress extends FmTask{

	private String zipFileName;

	private String destDirName;

	private int total;

	private int current;

	private String info;

	private String errorMsg;

	private volatile boolean isRecStop;

	private int progress;

	public UnCompress(String zipFileName,String destDirName) {
		super(FmTaskType.UNCOMPRESS);
		this.zipFileName=zipFileName;
		this.destDirName=destDirName;
	}

	@Override
	public String getName() {
		return "解压"+zipFileName;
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
					File destDir=new File(destDirName);
					if(!destDir.exists()) {
						throw new Exception(destDir.getAbsolutePath()+"解压目录不存在");
					}
					if(!destDir.isDirectory()) {
						throw new Exception(destDir.getAbsolutePath()+"不是目录");
					}
					// The destination must be empty, so extracted files never mix with files
					// already there.
					if(destDir.listFiles().length>0) {
						throw new Exception(destDir.getAbsolutePath()+":解压目录不为空");
					}
					if(!new File(zipFileName).exists()) {
						throw new Exception(new File(zipFileName).getAbsolutePath()+"压缩文件不存在");
					}
					if(zipFileName.toLowerCase().endsWith(".zip")) {
						InputStream inputStream=new FileInputStream(zipFileName);
						// The stream passed in is closed by getUnzipFileNum through its
						// try-with-resources wrappers; unZip reopens the file.
						total=getUnzipFileNum(inputStream);
						unZip();
					}else if(zipFileName.toLowerCase().endsWith(".7z")) {
						total=getUn7zFileNum();
						un7z();
					}else if(zipFileName.toLowerCase().endsWith(".gz")) {
						// Any ".gz" name is read as a gzip stream holding a tar archive.
						unTar(new File(zipFileName), new File(destDirName), true);
					}else if(zipFileName.toLowerCase().endsWith(".tar")) {
						unTar(new File(zipFileName), new File(destDirName), false);
					}else {
						throw new Exception("未知压缩格式");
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

	//获取解压文件的文件数量
	private int getUnzipFileNum(InputStream inputStream) throws IOException {
		// Counts only entries whose data the library can read, the same filter unZip applies
		// before calling updateProgress, so current ends equal to total; directory entries count
		// in both places.
		int total=0;
		try(BufferedInputStream bufferedInputStream=new BufferedInputStream(inputStream);
				ZipArchiveInputStream stream=new ZipArchiveInputStream(bufferedInputStream);){
			ArchiveEntry entry=null;
			while(Objects.nonNull(entry=stream.getNextEntry())) {
				if(stream.canReadEntryData(entry)) {
					total++;
				}
			}
		}
		return total;
	}

	public int getUn7zFileNum() throws Exception {
		int num=0;
		try (SevenZFile sevenZFile = new SevenZFile(new File(zipFileName))) {
			SevenZArchiveEntry entry = sevenZFile.getNextEntry();  
			while(entry!=null){  
				// Only file entries are counted, matching un7z, which updates progress for files
				// but not directories.
				if(!entry.isDirectory()){
					num++;
				}
				entry=sevenZFile.getNextEntry();  
			}  
		}
		// An archive holding no files still reports a total of 1.
		if(num==0) {
			num++;
		}
		return num;
	}

	public void un7z() throws Exception {
		try (SevenZFile sevenZFile = new SevenZFile(new File(zipFileName))) {
			SevenZArchiveEntry entry = sevenZFile.getNextEntry();  
			while(entry!=null){  
				if(isRecStop) {
					throw new IOException("任务被取消");
				}
				// The entry name is appended to the destination; checkInsideDir then rejects names
				// like "../x" that resolve outside it.
				String filePath=destDirName+File.separator+entry.getName();
				File f=new File(filePath);
				checkInsideDir(new File(destDirName),f,entry.getName());
				if(entry.isDirectory()){
					f.mkdirs();
				}else{
					if(!f.getParentFile().exists()) {
						f.getParentFile().mkdirs();
					}
					updateProgress(filePath);
					try (FileOutputStream out=new FileOutputStream(filePath)) {
						// read 可能只返回部分数据（如 Deflate 压缩的条目），逐块读到条目结束，大条目也不整个放进内存
						byte[] content = new byte[8192];
						int n;
						// Reads continue until read returns no more data for the current entry.
						while ((n = sevenZFile.read(content)) > 0) {
							out.write(content, 0, n);
						}
					}
				}  
				entry = sevenZFile.getNextEntry();  
			} 
		}
	}

	private void unZip() throws Exception{
		try(InputStream inputStream=new FileInputStream(zipFileName);
				BufferedInputStream bufferedInputStream=new BufferedInputStream(inputStream);
				ZipArchiveInputStream stream=new ZipArchiveInputStream(bufferedInputStream);){
			ArchiveEntry entry=null;
			while(Objects.nonNull(entry=stream.getNextEntry())) {
				if(isRecStop) {
					throw new IOException("任务被取消");
				}
				//跳过无法读取数据的条目
				if(stream.canReadEntryData(entry)) {
					// Directory entries only create the folder; file entries create missing
					// parents and then write the contents over the file.
					File file=Paths.get(destDirName,entry.getName()).toFile();
					checkInsideDir(new File(destDirName),file,entry.getName());
					updateProgress(file.getAbsolutePath());
					if(entry.isDirectory()) {
						if(!file.exists()) {
							file.mkdirs();
						}
					}else {
						if(!file.exists()) {
							FileUtils.forceMkdirParent(file);
							file.createNewFile();
						}
						try (OutputStream out = new FileOutputStream(file);) {
							// The archive stream yields only the current entry's data, so copy
							// stops at the entry's end.
							IOUtils.copy(stream, out);
						}
					}
				}
			}
		}
	}

	public void unTar(File compressFile,File tarDir,boolean doZip) throws Exception {
		TarArchiveInputStream tais=null;
		GZIPInputStream gis=null;
		BufferedInputStream bis=null;
		InputStream compressIS=null;
		try {
			compressIS =new FileInputStream(compressFile);
			if(!doZip) {
				tais=new TarArchiveInputStream(compressIS);
			}else {
				bis=new BufferedInputStream(compressIS);
				gis=new GZIPInputStream(bis);
				tais=new TarArchiveInputStream(gis);
			}
			// First pass: every tar entry, directories included, adds to total, because unPack
			// calls updateProgress once per entry.
			while (tais.getNextTarEntry() != null) {
				total++;
			}
		}finally {
			IOUtils.closeQuietly(tais);
			IOUtils.closeQuietly(gis);
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(compressIS);
		}
		// A read tar stream cannot be rewound, so the file is opened again for the extraction
		// pass.
		try {
			compressIS =new FileInputStream(compressFile);
			if(!doZip) {
				tais=new TarArchiveInputStream(compressIS);
			}else {
				bis=new BufferedInputStream(compressIS);
				gis=new GZIPInputStream(bis);
				tais=new TarArchiveInputStream(gis);
			}
			unPack(tais,tarDir);
		}finally {
			IOUtils.closeQuietly(tais);
			IOUtils.closeQuietly(gis);
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(compressIS);
		}
	}

	private void unPack(TarArchiveInputStream tais,File tarDir) throws Exception {
		TarArchiveEntry tae=null;
		while((tae=tais.getNextTarEntry())!=null) {
			if(isRecStop) {
				throw new IOException("任务被取消");
			}
			File dirFile=new File(tarDir,tae.getName());
			checkInsideDir(tarDir,dirFile,tae.getName());
			// 目录条目（如 ./）可以落在已有目录上
			if(dirFile.exists()&&!(tae.isDirectory()&&dirFile.isDirectory())) {
				throw new Exception(dirFile.getAbsolutePath()+":解压后文件与目录中已有文件名称冲突");
			}
			if(tae.isDirectory()) {
				FileUtils.forceMkdir(dirFile);
			}else {
				FileOutputStream fos=null;
				try {
					FileUtils.forceMkdirParent(dirFile);
					dirFile.createNewFile();
					fos=new FileOutputStream(dirFile);
					IOUtils.copy(tais,fos);
				}finally {
					IOUtils.closeQuietly(fos);
				}
			}
			updateProgress(dirFile.getAbsolutePath());
		}
	}

	private void checkInsideDir(File baseDir,File file,String entryName) throws IOException {
		// Canonical paths resolve "..", and Path.startsWith compares whole name elements, so
		// /out2/x is not treated as inside /out.
		File base=baseDir.getCanonicalFile();
		File target=file.getCanonicalFile();
		if(!target.toPath().startsWith(base.toPath())) {
			throw new IOException(entryName+":解压路径超出解压目录");
		}
	}

	private void updateProgress(String info) {
		current++;
		// Integer percentage, e.g. 3 entries done of 7 gives 42.
		progress=current*100/total;
		this.info=info;
	}

	/**
	 * Manual run: empties the destination first because start() demands an empty directory, then
	 * polls progress until the status is no longer RUNNING.
	 */
	public static void main(String[] args) {
		try {
			File dest=new File("C:\\tmp\\sample\\test");
			File src=new File("C:\\tmp\\sample\\C_\\tmp\\hhfm.7z");
			if(!src.exists()) {
				throw new Exception("文件不存在"+src.getAbsolutePath());
			}
			if(!dest.exists()) {
				dest.mkdirs();
			}
			FileUtils.cleanDirectory(dest);
			UnCompress compress=new UnCompress(src.getAbsolutePath(),dest.getAbsolutePath());
			compress.startTask();
			while(compress.getStatus()==JobStatus.RUNNING) {
				System.out.println("progress:"+compress.getProgress()+",info:"+compress.getInfo());
				SleepUtil.sleep100();
			}
			System.out.println(compress.getErrMsg());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
