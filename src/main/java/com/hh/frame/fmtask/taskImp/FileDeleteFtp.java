/*
 * Deletes a set of remote FTP files and directory trees as a background task that reports progress
 * and the path it is working on. `start()` runs a worker thread that first walks every selected
 * directory with `CountFiles` to total entries and bytes. It then deletes files depth-first while
 * recording each directory it visits, and finally removes those directories in repeated passes in
 * `deleteDirs`. All FTP traffic goes through the single `FTPClient` taken from the first selected
 * entry. `cancel()` sets a volatile flag that the walks and passes poll, and `getProgress`
 * compares the done counters against the counted totals.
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
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.ui.HHSwingUi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FileDeleteFtp  extends FmTask {
    private List<BaseFile> srcs;
    private String info;
    private String errorMsg;
    /**
     * Written by `cancel()` on the caller's thread and read by the worker thread, hence volatile.
     * It is only checked between listing entries, between top-level entries and between directory
     * passes, never inside a single FTP call.
     */
    private volatile boolean isRecStop;
    private long doneFileSize;
    /**
     * Counts deleted files and removed directories alike, matching `srcFDCount`, which
     * `CountFiles` fills with both.
     */
    private int doneFDCount;
    private long srcFileSize;
    private int srcFDCount;
    private boolean isAllFile;
    private CountFiles countFiles;
    /**
     * Directories visited by `deleteFiles`, in pre-order, so each parent sits before its children;
     * `deleteDirs` drains it.
     */
    private List<BaseFile> dirs;
    private FTPClient tool;


    /**
     * The list must be non-empty and its first entry must wrap an `FtpFile`, or the constructor
     * throws; every entry is then handled through that one client.
     */
    public FileDeleteFtp(List<BaseFile> bs) {
        super(FmTaskType.SFTPFILEDELETE);
        this.srcs = bs;
        this.tool = ((FtpFile)bs.get(0).getIfile()).getFtpClient();
        this.countFiles = new CountFiles();
        this.dirs = new ArrayList<>();
        // True only when no selected entry is a directory, in which case progress is measured by
        // bytes alone.
        this.isAllFile=bs.stream().filter(file -> file.isDir()).collect(Collectors.toList()).isEmpty();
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
                // With only files, progress is bytes done over bytes total; e.g. 250 of 1000 bytes
                // gives 25.
                return size==0?0:(int)(this.doneFileSize*100/size);
            }else {
                // `100L` makes the product a long before dividing. E.g. 4 of 10 entries gives 40,
                // and 600 of 1000 bytes gives 60, so the result is (40+60)/2 = 50.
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
        if(this.srcs.size() == 1) {
            return "删除 "+ this.srcs.get(0).getName();
        }

        return "删除 " + this.srcs.get(0).getName() + "等" + this.srcs.size() + "个文件，";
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
                    // Counting runs to completion before any deletion so that the totals stay
                    // fixed while the done counters grow.
                    countFiles.countFiles();
                    srcFileSize = countFiles.getTotalSize();
                    srcFDCount = countFiles.getFileCount();

                    for (BaseFile src : srcs) {
                        if(isRecStop) {
                            return;
                        }
                        if(src.isDir()) {
                            // Only the files of a selected tree are deleted here; its directories
                            // are queued and removed afterwards by `deleteDirs`.
                            deleteFiles(src);
                        }else {
                            deleteFile(src);
                        }
                    }

                    //调用有序删除文件夹方法，删除全部空文件夹
                    deleteDirs();
                    if(isRecStop) {
                        return;
                    }
                    // Setting the done counters to the totals makes `getProgress` report 100 after
                    // a full run, whatever the per-item sums came to.
                    doneFDCount = srcFDCount;
                    doneFileSize = srcFileSize;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                    return;
                } finally {
                    // Runs on success, on error and after cancellation alike, so the task is
                    // always ended through `cancelTask`.
                    cancelTask();
                }
            }
        };
        t.start();
    }

    /**
     * 调用有序删除文件夹方法，删除全部空文件夹
     */
    private void deleteDirs() throws Exception{
        // Repeats passes over the collected directories until all are removed. An FTP directory
        // removal succeeds only once the directory is empty, so children go in earlier passes and
        // their parents in later ones. Cancellation is checked only between passes. A pass that
        // removes nothing ends the task with an error.
        boolean flag = true;
        while (flag) {

            if(isRecStop) {
                //如果取消任务，则跳出循环
                return;
            }
            if(dirs.isEmpty()) {
                //文件夹列表为空时
                flag = false;
                break;
            }
            int before = dirs.size();
            Iterator<BaseFile> iterator = dirs.iterator();
            while(iterator.hasNext()) {
                //遍历剩余文件夹队列，删除空文件夹
                BaseFile f = iterator.next();
                // With `/a` queued before `/a/b`, the first pass fails on `/a`, which still holds
                // `b`, and removes `/a/b`; the second pass then removes `/a`.
                boolean delete=tool.removeDirectory(f.getAbsolutePath());
                if(delete) {
                    this.info=f.getAbsolutePath();
                    doneFDCount++;
                    iterator.remove();
                }
            }
            if(dirs.size() == before) {
                throw new Exception("删除失败"+dirs.get(0).getAbsolutePath());
            }
        }

    }

    private void deleteFiles(BaseFile srcDir) throws Exception {
        //每次循环都将文件夹填入列表
        this.dirs.add(srcDir);
        FTPFile[] files = tool.listFiles(srcDir.getAbsolutePath());
        for (FTPFile f : files) {
            if(this.isRecStop) {
                //如果取消任务，跳出循环不再进入文件夹
                break;
            }
            // The child's full remote path is built from the parent's path and the listed name;
            // recursion follows the tree depth-first.
            String path = PosPathUtil.getPath(srcDir.getAbsolutePath(), f.getName());
            if(f.isDirectory()) {
                deleteFiles(toBaseFile(srcDir.getIfile(),path,f));
            }else {
                deleteFile(toBaseFile(srcDir.getIfile(),path,f));
            }
        }

    }

    private void deleteFile(BaseFile bf) throws Exception {
        this.info=bf.getAbsolutePath();
        // A refused delete throws, which ends the whole task through the worker's catch and sets
        // the error message.
        boolean delete=tool.deleteFile(bf.getAbsolutePath());
        if(!delete) {
            throw new Exception("删除失败"+bf.getAbsolutePath());
        }
        this.doneFileSize+=bf.getSize();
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
        // The permission string is taken as the first whitespace-separated token of the formatted
        // listing line.
        String[] ss = ftpFile.toFormattedString().split("\\s+");
        if(ss.length>0) {
            file.setPermissionsString(ss[0]);
        }
        file.setType(ftpFile.isDirectory()?BaseFile.fileType.dir : BaseFile.fileType.file);
        return file;
    }

    /**
     * Tallies the selection before deletion. Each directory counts as one entry alongside its
     * files, so a tree `/a` holding files `x` and `y` adds 3 entries and the sum of their two
     * sizes.
     */
    private class CountFiles {
        private int fileCount = 0;
        private long totalSize=0;

        private void countFiles() throws Exception {
            for(BaseFile f : srcs) {
                if(f.isDir()) {
                    countFilesInDir(f);
                } else {
                    fileCount++;
                    totalSize += f.getSize();
                }
            }
        }

        /**
         * Only files add bytes; directories add to the count in `countFilesInDir`.
         */
        private void countFile(FTPFile f) {
            totalSize += f.getSize();
            fileCount++;
        }

        private void countFilesInDir(BaseFile f) throws Exception {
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
                    // Only the path is set on this temporary entry, which is all the recursive
                    // listing reads.
                    BaseFile ff = new BaseFile(f.getIfile());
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
     * Manual harness: deletes everything listed at the server root, then polls status, progress
     * and info every 100 ms until the task stops running.
     */
    public static void main(String[] args) {
        try {
            HHSwingUi.init();
            FtpFile ftpFile=new FtpFile("192.168.2.189", 21, "test", "<password>", false);
            ftpFile.cd("/");

            HFrame frame = new  HFrame();

            FileDeleteFtp delete = new FileDeleteFtp(ftpFile.ls());
            delete.startTask();

            while(delete.getStatus() == JobStatus.RUNNING) {
                System.out.println("progress:" + delete.getProgress() + ",info:" + delete.getInfo());
                SleepUtil.sleep100();
            }
            frame.dispose();
            if(!StringUtils.isBlank(delete.getErrMsg())) {
                System.out.println(delete.getErrMsg());
            }

            System.out.println("progress:" + delete.getProgress() + ",info:" + delete.getInfo());
            ftpFile.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
