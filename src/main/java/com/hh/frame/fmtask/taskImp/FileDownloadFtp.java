/*
 * Downloads a set of remote FTP files and directory trees into a local directory as a background
 * task, asking a `SameNameConfirm` what to do with local names that already exist. The worker
 * thread started by `start()` first totals entries and bytes with `CountFiles`. For each selected
 * directory it builds the local tree with `createDirectory` and fills it with `processFile`, then
 * it fetches the selected top-level files. Files whose local target already exists are not fetched
 * at once; they are gathered in `existedPaths` and settled one by one at the end. Every local path
 * goes through `resolveLocalFile`, and byte progress arrives through a copy-stream listener on the
 * shared `FTPClient`.
 */
package com.hh.frame.fmtask.taskImp;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.IFile;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;
import com.hh.frame.fmtask.common.PosPathUtil;
import com.hh.frame.fmtask.common.confirm.ConfirmResult;
import com.hh.frame.fmtask.common.confirm.SameNameConfirm;
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.ui.HHSwingUi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FileDownloadFtp extends FmTask {
    private List<BaseFile> srcs;
    private String info;
    private String errorMsg;
    /**
     * Written by `cancel()` on another thread and polled by the worker thread between entries; an
     * FTP transfer already under way is not interrupted.
     */
    private volatile boolean isRecStop;
    private long doneFileSize;
    private int doneFDCount;
    private long srcFileSize;
    private int srcFDCount;
    private SameNameConfirm confirm;
    private boolean isAllFile;
    /**
     * Remote paths of directories the user chose to skip. `createDirectory` stops there and
     * `processFile` ignores them.
     */
    private List<String> skipDirs=new ArrayList<>();
    /**
     * Maps a remote path to the local path it collided with. Because it is a HashMap, the prompts
     * come in no fixed order, and a repeated remote path keeps one entry.
     */
    private HashMap<String,String> existedPaths=new HashMap<>();
    /**
     * Download root, and the base that `resolveLocalFile` requires every target to stay inside.
     */
    private File dir;
    private FTPClient tool;
    private CountFiles countFiles;



    /**
     * The list must be non-empty and its first entry must wrap an `FtpFile`. When `confirm` is
     * null, existing directories are merged into and files whose local target exists are left
     * undownloaded.
     */
    public FileDownloadFtp(List<BaseFile> bs,File dir,SameNameConfirm confirm) {
        super(FmTaskType.FTPFILEDOWNLOAD);
        this.srcs = bs;
        this.confirm=confirm;
        this.tool = ((FtpFile)bs.get(0).getIfile()).getFtpClient();
        this.dir=dir;
        this.countFiles = new CountFiles();
    }

    @Override
    public String getInfo() {
        return this.info;
    }

    @Override
    public int getProgress() {
        if(this.srcFDCount!=0) {
            long size = this.srcFileSize;
            if(isAllFile) {
                return size==0?0:(int)(this.doneFileSize*100/size);
            }else {
                // E.g. 3 of 12 entries gives 25 and 500 of 1000 bytes gives 50, so progress reads
                // 37; with 0 total bytes only the count is used.
                int countPro=(int)(this.doneFDCount*100L/this.srcFDCount);
                int sizePro=size==0?0:(int)(this.doneFileSize*100/size);
                if(size==0) {
                    return countPro;
                }else {
                    return (countPro+sizePro)/2;
                }
            }
        }

        return 0;
    }

    @Override
    public String getName() {
        if(this.srcs.size()==1) {
            return "下载 "+this.srcs.get(0).getName()+" 到 "+this.dir.getAbsolutePath();
        }

        return "下载 " + this.srcs.get(0).getName() + "等" + this.srcs.size() + "个文件， 到 "+this.dir.getAbsolutePath();
    }

    @Override
    public void cancel() {
        this.isRecStop = true;
    }

    @Override
    public String getErrMsg() {
        return this.errorMsg;
    }

    @Override
    protected void start() {

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    countFiles.countFiles();
                    srcFileSize = countFiles.getTotalSize();
                    srcFDCount = countFiles.getFileCount();

                    //先处理文件夹
                    for(BaseFile src:srcs) {
                        if(src.isDir()) {
                            // The whole local tree of `src` is created first, then `processFile`
                            // walks the remote tree again and downloads files into the same
                            // resolved paths.
                            createDirectory(src, dir);
                            processFile(src,dir);
                        }
                    }

                    //处理文件
                    for(BaseFile src:srcs) {
                        if(!src.isDir()) {
                            downloadFileConfirm(src,dir);
                        }
                    }

                    //处理同名文件
                    if(confirm!=null) {
                        // Each deferred collision is put to the user: CANCEL ends the task, SKIP
                        // leaves the local file, and REPLACE downloads over it.
                        for(Map.Entry<String, String> path: existedPaths.entrySet()) {
                            confirm.resolveFile(path.getKey());
                            if(confirm.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL ) {
                                cancelTask();
                                return;
                            }else if(confirm.getLastFileResult().getOption() == ConfirmResult.Options.SKIP ) {
                                continue;
                            } else if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE) {
                                downloadFile(path.getKey(),new File(path.getValue()));
                            }
                        }
                    }

                    // Forced to the totals so that progress ends at 100 after a full run.
                    doneFDCount = srcFDCount;
                    doneFileSize = srcFileSize;

                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                    return;
                } finally {
                    cancelTask();
                }
            }
        };

        t.start();
    }

    private void processFile(BaseFile srcFile, File dir) throws Exception {
        // A directory skipped in `createDirectory` has no prepared local tree, so its files are
        // not fetched.
        if(skipDirs.contains(srcFile.getAbsolutePath())) {
            return;
        }

        this.info=srcFile.getAbsolutePath();
        // Resolves to the same local directory that `createDirectory` made for this remote
        // directory.
        File destDir=resolveLocalFile(dir, srcFile.getName());

        FTPFile[] files = tool.listFiles(srcFile.getAbsolutePath());
        for (FTPFile f : files) {
            if(this.isRecStop) {
                break;
            }
            String path = PosPathUtil.getPath(srcFile.getAbsolutePath(), f.getName());
            BaseFile baseFile = toBaseFile(srcFile.getIfile(),path,f);
            if(f.isDirectory()) {
                processFile(baseFile,destDir);
            }else {
                downloadFileConfirm(baseFile,destDir);
            }
        }
    }


    private void createDirectory(BaseFile srcFile, File dir) throws Exception {
        this.info=srcFile.getAbsolutePath();
        File destDir=resolveLocalFile(dir, srcFile.getName());
        // Counted before any prompt, so a skipped or cancelled directory still adds to the done
        // count.
        this.doneFDCount++;

        if(!destDir.exists()) {
            FileUtils.forceMkdir(destDir);
        }else {
            // With no confirm, or no answer from it, the existing directory is reused as it is and
            // new content is merged in.
            if(confirm!=null) {
                confirm.resolveDir(srcFile.getAbsolutePath());
                if(confirm.getLastDirResult() != null) {
                    if (confirm.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
                        cancelTask();
                        return;
                    } else if (confirm.getLastDirResult().getOption() == ConfirmResult.Options.REPLACE) {
                        // REPLACE discards the existing local directory and everything in it, then
                        // recreates it empty.
                        FileUtils.forceDelete(destDir);
                        destDir.mkdirs();
                    }else if(confirm.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
                        // Returns before descending, so no subdirectories are created under a
                        // skipped directory.
                        skipDirs.add(srcFile.getAbsolutePath());
                        return;
                    }
                }

            }
        }


        FTPFile[] files = tool.listFiles(srcFile.getAbsolutePath());
        for(FTPFile f : files) {
            if(this.isRecStop) {
                break;
            }
            // Only subdirectories are handled here; files are fetched later by `processFile`.
            if(f.isDirectory()) {
                String path = PosPathUtil.getPath(srcFile.getAbsolutePath(), f.getName());
                createDirectory(toBaseFile(srcFile.getIfile(),path,f),destDir);
            }
        }
    }

    private void downloadFileConfirm(BaseFile baseFile,File destDir) throws Exception {
        File dest = resolveLocalFile(destDir, baseFile.getName());
        // An existing target is deferred rather than overwritten, so the user is asked only after
        // all other files are done.
        if(dest.exists()) {
            existedPaths.put(baseFile.getAbsolutePath(),dest.getAbsolutePath());
        }else {
            downloadFile(baseFile.getAbsolutePath(),dest);
        }
    }

    /***
     * 根据远程文件名生成本地路径，路径须位于下载目录之内
     */
    private File resolveLocalFile(File parent, String name) throws IOException {
        File child = new File(parent, name);
        String base = this.dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The separator is appended so that a sibling such as `/save2` cannot pass as inside
        // `/save`. A name like `../x` resolves outside the root and throws, as does `.`, which
        // resolves to the root itself.
        if(!child.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("文件名无效: " + name);
        }
        return child;
    }

    private void downloadFile(String path,File destFile) throws Exception {
        this.info=path;
        if(!isRecStop) {
            BufferedOutputStream outStream = null;
            try {
                DownloadProgressMonitor monitor = new DownloadProgressMonitor();
                // A fresh listener is set before each transfer; it adds every chunk's byte count
                // to `doneFileSize`.
                tool.setCopyStreamListener(monitor);
                // `FileOutputStream` truncates an existing file, which is how REPLACE overwrites.
                outStream = new BufferedOutputStream(new FileOutputStream(destFile));
                boolean success = tool.retrieveFile(path, outStream);
                if (!success) {
                    throw new Exception("下载文件失败");
                }
                // 写出缓冲中剩下的数据，失败时报错
                outStream.close();
            } finally {
                if(outStream != null) {
                    IOUtils.closeQuietly(outStream);
                }
            }
        }
        // Counted even when cancellation skipped the transfer.
        this.doneFDCount++;
    }

    /***
     * 转换ftp文件类型为BaseFile类型
     */
    private BaseFile toBaseFile(IFile f,String path,FTPFile ftpFile) {
        BaseFile file=new BaseFile(f);
        file.setName(ftpFile.getName());
        file.setDir(ftpFile.isDirectory());
        file.setSize(ftpFile.getSize());
        file.setAbsolutePath(path);
        // 日期无法解析的列表行没有时间
        if(ftpFile.getTimestamp() != null) {
            file.setAccessTime(ftpFile.getTimestamp().getTimeInMillis());
            file.setCreateTime(ftpFile.getTimestamp().getTimeInMillis());
        }
        String[] ss = ftpFile.toFormattedString().split("\\s+");
        if(ss.length>0) {
            file.setPermissionsString(ss[0]);
        }
        file.setType(ftpFile.isDirectory()?BaseFile.fileType.dir : BaseFile.fileType.file);
        return file;
    }


    class DownloadProgressMonitor extends CopyStreamAdapter
    {
        /**
         * Only the chunk size `bytesTransferred` is added, so the sum accumulates across all files
         * rather than restarting per file.
         */
        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize)
        {
            //this is called every time a chunk of bytes is transferred
            //this is indication that progress has been made.
            doneFileSize=doneFileSize+bytesTransferred;
        }
    }


    private class CountFiles {
        private int fileCount = 0;
        private long totalSize=0;

        private void countFiles() throws Exception {
            for(BaseFile f : srcs) {
                if(f.isDir()) {
                    countFilesInDir(f);
                }else {
                    fileCount++;
                    totalSize+=f.getSize();
                }
            }
        }

        private void countFile(FTPFile f) {
            totalSize+=f.getSize();
            fileCount++;
        }

        private void countFilesInDir(BaseFile f) throws Exception {
            // Each directory counts as one entry, and its files add both a count and their sizes;
            // recursion follows every subdirectory.
            fileCount++;
            FTPFile[] files = tool.listFiles(f.getAbsolutePath());
            for(FTPFile fs : files) {
                if(isRecStop) {
                    //如果取消任务，跳出循环不再进入文件夹
                    return;
                }
                if(!fs.isDirectory()) {
                    countFile(fs);
                } else {
                    BaseFile ff=new BaseFile(f.getIfile());
                    ff.setAbsolutePath(PosPathUtil.getPath(f.getAbsolutePath(),  fs.getName()));
                    countFilesInDir(ff);
                }
            }
        }

        public int getFileCount() {
            return fileCount;
        }

        public long getTotalSize() {
            return totalSize;
        }
    }

    /**
     * Manual harness: downloads the server root listing into a local folder with a confirm dialog,
     * polling progress every 100 ms until the task stops running.
     */
    public static void main(String[] args) {
        try {
            HHSwingUi.init();
            File f1 = new File("c:\\Users\\demo\\Desktop\\test\\copy\\save");
            FtpFile ftpFile=new FtpFile("192.168.2.189", 21, "test", "<password>", false);
            ftpFile.cd("/");

            if(!f1.exists()) {
                f1.mkdirs();
            }

            HFrame frame = new  HFrame();
            SameNameConfirm confirm=new SameNameConfirm(frame,new ImageIcon());

            FileDownloadFtp download = new FileDownloadFtp(ftpFile.ls(), f1,confirm);
            download.startTask();

            while(download.getStatus() == JobStatus.RUNNING) {
                System.out.println("progress:" + download.getProgress() + ",info:" + download.getInfo());
                SleepUtil.sleep100();
            }

            frame.dispose();

            System.out.println("progress:" + download.getProgress() + ",info:" + download.getInfo());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
