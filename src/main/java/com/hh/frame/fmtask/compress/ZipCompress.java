/*
 * Builds a zip archive of a file or a directory tree on a background thread and exposes its
 * progress for polling. start() checks the paths, counts every node under the source with
 * getTotalFileNum, then walks the tree with Files.walkFileTree. The walk writes one entry per
 * subdirectory and per file through a ZipArchiveOutputStream. Each written entry calls
 * updateProgress, which moves current against total and records the path as info. cancel() only
 * sets a volatile flag; the counting and the visitors check it and abort by throwing, and any
 * failure ends up in errorMsg before cancelTask runs.
 */
package com.hh.frame.fmtask.compress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc:  进行zip压缩的任务
 */
public class ZipCompress extends FmTask{

    //原始文件夹
    private File sourceDir;
    //目标文件
    private File tarFile;
    //任务进度
    private int current;
    /**
     * Number of nodes found by getTotalFileNum, the source itself included, so it is at least 1 by
     * the time updateProgress divides by it.
     */
    private int total;
    /**
     * Percentage derived in updateProgress with integer division, returned by getProgress.
     */
    private int progress;
    /**
     * Absolute path of the last entry written, returned by getInfo.
     */
    private String info;

    /**
     * Message of the exception that ended the run, or null if none was thrown.
     */
    private String errorMsg;
    //任务是否被停止标志
    private volatile boolean isRecStop;

    public ZipCompress(File sourceDir, File tarFile) {
        super(FmTaskType.ZIP_COMPRESS);
        this.sourceDir = sourceDir;
        this.tarFile = tarFile;
    }

    @Override
    public String getName() {
        // Without a source there is no name to show, so an empty string is returned instead of
        // failing.
        if(sourceDir == null){
            return "";
        }

        return "对文件"+sourceDir.getName()+"进行zip压缩";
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
        // Only raises the flag; the worker thread sees it at its next check in the counting loop
        // or a visitor and stops by throwing.
        isRecStop = true;
    }

    @Override
    protected void start() {
        // The work runs on its own thread so start returns at once; callers follow it through
        // getStatus, getProgress and getInfo.
        Thread t = new Thread(){
            @Override
            public void run() {
                try {
                    // These checks run in order and the first failure throws, so an existing
                    // archive is not overwritten and nothing is created when the source or the
                    // target folder is absent.
                    if (!sourceDir.exists()) {
                        throw new Exception(sourceDir.getAbsolutePath() + "不存在");
                    }
                    if (!tarFile.getParentFile().exists()) {
                        throw new Exception(tarFile.getParent() + "不存在");
                    }
                    if (tarFile.exists()) {
                        throw new Exception(tarFile.getAbsolutePath() + "已经存在");
                    }

                    //递归获取所有文件总数
                    total = getTotalFileNum(sourceDir, 0);
                    // the source folder has no entry of its own, but getTotalFileNum counts it
                    current = sourceDir.isDirectory() ? 1 : 0;

                    //使用try-with-resource 自动关闭输出流
                    try ( OutputStream outputStream = new FileOutputStream(tarFile);
                          BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                          ArchiveOutputStream out = new ZipArchiveOutputStream(bufferedOutputStream)) {
                        // Entry names are made relative to this path, so the archive holds the
                        // contents of the source folder without the folder name itself.
                        Path start = Paths.get(sourceDir.getAbsolutePath());
                        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                                    @Override
                                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {

                                        // Throwing from the visitor is what stops walkFileTree;
                                        // the IOException reaches the inner catch and its message
                                        // becomes errorMsg.
                                        if(isRecStop){
                                            throw new IOException("任务被取消");
                                        }

                                        // The root directory gets no entry of its own, which is
                                        // why current starts at 1 for a directory source.
                                        if (start.equals(dir)) {
                                            return FileVisitResult.CONTINUE;
                                        }

                                        // A directory entry carries no data, so it is opened and
                                        // closed at once; this keeps empty folders in the archive.
                                        ArchiveEntry entry = new ZipArchiveEntry(dir.toFile(), start.relativize(dir).toString());
                                        out.putArchiveEntry(entry);
                                        out.closeArchiveEntry();
                                        updateProgress(dir.toFile().getAbsolutePath());
                                        return super.preVisitDirectory(dir, attrs);
                                    }

                                    @Override
                                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

                                        //任务被停止
                                        if(isRecStop){
                                            throw new IOException("任务被取消");
                                        }

                                        try (InputStream input = new FileInputStream(file.toFile())) {
                                            //源为单个文件时相对路径为“”
                                            String realPath = start.relativize(file).toString();
                                            // When the source is a single file, start equals file
                                            // and relativize yields an empty string, so the file's
                                            // own name becomes the entry name.
                                            if(StringUtils.isBlank(realPath)){
                                                realPath = file.toFile().getName();
                                            }

                                            ArchiveEntry entry = new ZipArchiveEntry(file.toFile(), realPath);
                                            out.putArchiveEntry(entry);
                                            // Streams the whole file into the current entry, which
                                            // must be closed before the next putArchiveEntry.
                                            IOUtils.copy(input, out);
                                            out.closeArchiveEntry();
                                        }
                                        updateProgress(file.toFile().getAbsolutePath());
                                        return super.visitFile(file, attrs);
                                    }
                                }
                        );
                    }catch (Exception e){
                        // Write failures and cancellation are recorded here; the partly written
                        // archive file stays on disk.
                        e.printStackTrace();
                        errorMsg = e.getMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                }finally {
                   // cancelTask is called on every exit path: success, failed check, write error
                   // or cancellation.
                   cancelTask();
                }
            }
        };
        t.start();
    }

    private void updateProgress(String info){
        current++;
        // Example: a directory holding two files gives total 3 and current 1; after the first file
        // progress is 2*100/3 = 66, after the second 3*100/3 = 100. A single-file source gives
        // total 1 and current 0, then 100.
        progress = current*100/total;
        this.info = info;
    }

    /**
     * Returns num plus the number of nodes in the subtree at file, counting file itself and every
     * file and directory below it; num carries the running total through the recursion. Example: a
     * folder with one file and one empty subfolder, called with 0, returns 3. A directory that
     * cannot be listed counts as one node. The stop flag is checked after each child and aborts
     * the count by throwing.
     */
    private int getTotalFileNum(File file, int num) throws Exception{
        int total = num + 1;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    total = getTotalFileNum(f, total);
                    if(isRecStop){
                        throw new IOException("任务被取消");
                    }
                }
            }
        }
        return total;
    }

    /**
     * Demo run: starts the task, prints progress and info every 100 ms while the status is
     * RUNNING, then prints the error message.
     */
    public static void main(String[] args) {
        ZipCompress compress = new ZipCompress(new File("c:\\Users\\demo\\Desktop\\test\\hh_frame_2020"), new File("c:\\Users\\demo\\Desktop\\test\\hh_framezip.zip"));
        compress.startTask();
        while (compress.getStatus() == JobStatus.RUNNING) {
            System.out.println("progress:" + compress.getProgress() + ",info:" + compress.getInfo());
            SleepUtil.sleep100();
        }

        System.out.println(compress.getErrMsg());
    }
}
