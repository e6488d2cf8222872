/*
 * Downloads the selected remote SFTP files and folders into a local folder on a background thread,
 * while a caller polls progress counters. CountFiles first asks the remote shell for byte totals
 * and entry counts, which become the progress denominators. The worker then builds every selected
 * folder tree locally with createDirectory, downloads the files inside it with processFile, and
 * finally downloads the top-level files. A file whose local target already exists is recorded in
 * existedPaths and settled through SameNameConfirm only at the end. Every listing, shell command
 * and stream goes through the one JschExecTool taken from the first source, and cancel sets a
 * volatile flag that the loops check between entries and buffer reads.
 */
package com.hh.frame.fmtask.taskImp;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.IFile;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;
import com.hh.frame.fmtask.common.PosPathUtil;
import com.hh.frame.fmtask.common.confirm.ConfirmResult;
import com.hh.frame.fmtask.common.confirm.SameNameConfirm;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.ssh.jsch.JschMessage;
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.ui.HHSwingUi;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FileDownloadSftp extends FmTask {
    /**
     * Must hold at least one entry: the constructor and getName read the first element.
     */
    private List<BaseFile> srcs;
    private String info;
    private String errorMsg;
    /**
     * Set by cancel on the caller's thread and read by the worker, so volatile makes the change
     * visible there.
     */
    private volatile boolean isRecStop;
    /**
     * The done counters grow as entries finish; srcFileSize and srcFDCount are set once, after
     * counting, and are the divisors in getProgress.
     */
    private long doneFileSize;
    private int doneFDCount;
    private long srcFileSize;
    private int srcFDCount;
    /**
     * May be null; then existing folders are merged into and existing files are never overwritten.
     */
    private SameNameConfirm confirm;
    private boolean isAllFile;
    private List<String> skipDirs = new ArrayList<>();//跳过的文件夹
    private HashMap<String, String> existedPaths = new HashMap<>();//目标已存在的文件：源路径 -> 目标路径
    private File dir;
    /**
     * Taken from the first source's SFtpFile, so every source is reached through this one
     * connection.
     */
    private JschExecTool tool;
    private CountFiles countFiles;

    public FileDownloadSftp(List<BaseFile> bs, File dir, SameNameConfirm confirm) {
        super(FmTaskType.SFTPFILEDOWNLOAD);
        this.srcs = bs;
        this.confirm = confirm;
        // The cast requires the first source's IFile to be an SFtpFile; an empty list fails here
        // on get(0).
        this.tool = ((SFtpFile) bs.get(0).getIfile()).getTool();
        this.dir = dir;
        this.countFiles = new CountFiles();
    }

    @Override
    public String getInfo() {
        return info;
    }

    /**
     * Reports 0 until counting has set srcFDCount, then averages the count and byte percentages;
     * for example 3 of 10 entries (30) and 500 of 1000 bytes (50) gives 40, and with a zero byte
     * total only the count percentage is used.
     */
    @Override
    public int getProgress() {
        if (srcFDCount != 0) {
            long size = srcFileSize;
            if (isAllFile) {
                return size == 0 ? 0 : (int) ((doneFileSize * 100L) / size);
            }
            int countPro = (int) ((doneFDCount * 100L) / srcFDCount);
            int sizePro = size == 0 ? 0 : (int) ((doneFileSize * 100L) / size);
            if (size == 0) {
                return countPro;
            }
            return (countPro + sizePro) / 2;
        }
        return 0;
    }

    @Override
    public String getName() {
        if (srcs.size() == 1) {
            return "下载 " + srcs.get(0).getName() + " 到 " + dir.getAbsolutePath();
        }
        return "下载 " + srcs.get(0).getName() + "等" + srcs.size() + "个文件， 到 " + dir.getAbsolutePath();
    }

    @Override
    public void cancel() {
        // Only raises the flag; the worker stops at its next check and the task ends through the
        // finally block in start.
        isRecStop = true;
    }

    @Override
    public String getErrMsg() {
        return errorMsg;
    }

    @Override
    protected void start() {
        // The whole run is on a new thread, so start returns at once; the finally block ends the
        // task on success, failure or stop.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Totals are gathered before any transfer, and a failing shell command here
                    // aborts the task before anything is downloaded.
                    countFiles.countFiles();
                    srcFileSize = countFiles.getTotalSize();
                    srcFDCount = countFiles.getFileCount();
                    // Folders go first so that each local folder exists before processFile writes
                    // files into it, and so that folders answered with SKIP are already in
                    // skipDirs.
                    for (BaseFile src : srcs) {
                        if (isRecStop) {
                            return;
                        }
                        if (src.isDir()) {
                            createDirectory(src, dir);
                            processFile(src, dir);
                        }
                    }
                    for (BaseFile src : srcs) {
                        if (isRecStop) {
                            return;
                        }
                        if (!src.isDir()) {
                            downloadFileConfirm(src, dir);
                        }
                    }
                    // Conflicts are asked about only after every non-conflicting download; CANCEL
                    // ends the task, SKIP keeps the local file, and REPLACE downloads over it,
                    // since FileOutputStream truncates the existing file.
                    if (confirm != null) {
                        Iterator<Map.Entry<String, String>> it = existedPaths.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> path = it.next();
                            confirm.resolveFile(path.getKey());
                            if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL) {
                                cancelTask();
                                return;
                            } else if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.SKIP) {
                                continue;
                            } else if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE) {
                                downloadFile(path.getKey(), new File(path.getValue()));
                            }
                        }
                    }
                    // After a full run the counters are set to the totals so progress ends at 100,
                    // whatever was skipped or counted differently.
                    doneFDCount = srcFDCount;
                    doneFileSize = srcFileSize;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Kept for getErrMsg; the finally block still ends the task.
                    errorMsg = e.getMessage();
                } finally {
                    cancelTask();
                }
            }
        };
        t.start();
    }

    /**
     * Walks one remote folder, recursing into subfolders and handing files to downloadFileConfirm
     * under the matching local path; it creates no folders and relies on createDirectory having
     * made them.
     */
    private void processFile(BaseFile srcFile, File dir) throws Exception {
        // A folder answered with SKIP is not entered, so nothing below it is downloaded.
        if (skipDirs.contains(srcFile.getAbsolutePath())) {
            return;
        }
        info = srcFile.getAbsolutePath();
        File destDir = new File(dir, srcFile.getName());
        Vector<?> v = tool.ls(srcFile.getAbsolutePath());
        for (Object obj : v) {
            if (isRecStop) {
                return;
            }
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) obj;
            // Any name beginning with "." is left out, which also covers "." and ".."; hidden
            // remote entries are therefore never downloaded.
            if (!(entry.getFilename().startsWith(".") || entry.getFilename().equals("..") || entry.getFilename().equals("."))) {
                String path = PosPathUtil.getPath(srcFile.getAbsolutePath(), entry.getFilename());
                BaseFile bf = toBaseFile(srcFile.getIfile(), path, entry.getAttrs());
                // Links, sockets, FIFOs and device files come back as null and are passed over.
                if (bf == null) {
                    continue;
                }
                if (bf.isDir()) {
                    processFile(bf, destDir);
                } else {
                    downloadFileConfirm(bf, destDir);
                }
            }
        }
    }

    /**
     * Counts the folder, creates it locally and recurses into remote subfolders only. When the
     * local folder exists, confirm decides: CANCEL ends the task, REPLACE deletes and recreates it
     * empty, SKIP records the remote path for processFile; any other answer, or no confirm, merges
     * into it.
     */
    private void createDirectory(BaseFile srcFile, File dir) throws Exception {
        info = srcFile.getAbsolutePath();
        File destDir = new File(dir, srcFile.getName());
        doneFDCount++;
        if (!destDir.exists()) {
            FileUtils.forceMkdir(destDir);
        } else {
            if (confirm != null) {
                confirm.resolveDir(srcFile.getAbsolutePath());
                if (confirm.getLastDirResult() != null
                        && confirm.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
                    cancelTask();
                    return;
                }
                if (confirm.getLastDirResult().getOption() == ConfirmResult.Options.REPLACE) {
                    FileUtils.forceDelete(destDir);
                    destDir.mkdirs();
                } else if (confirm.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
                    skipDirs.add(srcFile.getAbsolutePath());
                    return;
                }
            }
        }
        Vector<?> v = tool.ls(srcFile.getAbsolutePath());
        for (Object obj : v) {
            if (isRecStop) {
                return;
            }
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) obj;
            if (!(entry.getFilename().startsWith(".") || entry.getFilename().equals("..") || entry.getFilename().equals("."))) {
                String path = PosPathUtil.getPath(srcFile.getAbsolutePath(), entry.getFilename());
                BaseFile bf = toBaseFile(srcFile.getIfile(), path, entry.getAttrs());
                if (bf == null) {
                    continue;
                }
                if (bf.isDir()) {
                    createDirectory(bf, destDir);
                }
            }
        }
    }

    /**
     * Returns null for a missing attribute set or a non-regular entry; otherwise builds a BaseFile
     * whose times, given in seconds by the listing, are multiplied by 1000 to get milliseconds.
     */
    private BaseFile toBaseFile(IFile f, String path, final SftpATTRS attr) {
        if (attr == null) {
            return null;
        } else if (attr.isLink()) {
            return null;
        } else if (attr.isSock()) {
            return null;
        } else if (attr.isFifo()) {
            return null;
        } else if (attr.isBlk()) {
            return null;
        } else if (attr.isChr()) {
            return null;
        }
        BaseFile file = new BaseFile(f);
        file.setName(FilenameUtils.getName(path));
        file.setDir(attr.isDir());
        file.setAbsolutePath(path);
        file.setSize(attr.getSize());
        file.setType(attr.isDir() ? BaseFile.fileType.dir : BaseFile.fileType.file);
        file.setAccessTime(attr.getATime() * 1000L);
        file.setCreateTime(attr.getMTime() * 1000L);
        file.setPermissionsString(attr.getPermissionsString());
        return file;
    }

    /**
     * An existing target is only recorded, remote path to local path, and is neither downloaded
     * nor counted until the final confirm pass.
     */
    private void downloadFileConfirm(BaseFile baseFile, File destDir) throws Exception {
        File dest = new File(destDir, baseFile.getName());
        if (dest.exists()) {
            existedPaths.put(baseFile.getAbsolutePath(), dest.getAbsolutePath());
            return;
        }
        downloadFile(baseFile.getAbsolutePath(), dest);
    }

    /**
     * Opens a separate SFTP channel for each file and copies it in 4096-byte reads, adding each
     * read's length to doneFileSize; the finally block disconnects the channel and closes both
     * streams on success, error or stop.
     */
    private void downloadFile(String path, File destFile) throws Exception {
        info = path;
        if (!isRecStop) {
            InputStream input = null;
            FileOutputStream output = null;
            ChannelSftp channelSftp = null;
            try {
                channelSftp = tool.getChannelSftp();
                input = tool.getDownStream(path, channelSftp);
                output = new FileOutputStream(destFile);
                byte[] buffer = new byte[4096];
                int n = 0;
                while ((n = input.read(buffer)) != -1) {
                    if (isRecStop) {
                        // Returning here leaves the partly written local file and skips the count
                        // increment below.
                        return;
                    }
                    output.write(buffer, 0, n);
                    doneFileSize += n;
                }
            } finally {
                if (channelSftp != null) {
                    channelSftp.disconnect();
                }
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
            }
        }
        doneFDCount++;
    }

    /**
     * Computes totals with remote shell commands run through tool instead of walking the tree over
     * SFTP.
     */
    private class CountFiles {
        private int fileCount = 0;
        private long totalSize = 0;

        private void countFiles() throws Exception {
            for (BaseFile f : srcs) {
                if (!f.isDir()) {
                    fileCount++;
                    totalSize += f.getSize();
                } else {
                    countFilesInDir(f);
                }
            }
        }

        private void countFilesInDir(BaseFile f) throws Exception {
            // ls -lR 只列出其下内容，文件夹本身计一次（createDirectory 也为它计一次）
            fileCount++;
            //获取文件夹总size命令
            JschMessage message = tool.run(String.format("du -b --max-depth=0 %s",
                    PosPathUtil.getFormatePath(f.getAbsolutePath())));
            // Any text on the error stream counts as failure and aborts the whole task.
            if (!StringUtils.isBlank(message.getErrMsg())) {
                throw new Exception(message.getErrMsg());
            }
            String msg = message.getOutMsg();
            // du prints the byte total followed by the path, so the first whitespace-separated
            // token is the size, e.g. "4096  /data" gives 4096.
            String len = msg.trim().split("\\s+")[0];
            if (!StringUtils.isBlank(len)) {
                totalSize += Long.parseLong(len);
            }
            //获取文件夹下文件数量命令
            JschMessage fileCountMsg = tool.run(String.format("cd %s \n ls -lR|grep \"^[-|d]\"| wc -l ",
                    PosPathUtil.getFormatePath(f.getAbsolutePath())));
            if (!StringUtils.isBlank(fileCountMsg.getErrMsg())) {
                throw new Exception(fileCountMsg.getErrMsg());
            }
            String fileCountStr = fileCountMsg.getOutMsg();
            if (!StringUtils.isBlank(fileCountStr)) {
                // wc -l prints the number of listing lines that begin with '-' or 'd', e.g. " 17"
                // adds 17 to the count.
                String size = fileCountStr.trim().split("\\s+")[0];
                fileCount += Integer.parseInt(size);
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
     * Manual test: connects, empties the local target folder, starts the download and prints
     * progress every 100 ms until the task leaves RUNNING.
     */
    public static void main(String[] args) {
        try {
            HHSwingUi.init();
            File f1 = new File("c:\\Users\\user\\Desktop\\test\\copy\\save");
            SFtpFile ftpFile = new SFtpFile("192.168.2.189", 22, "root", "<PASSWORD>");
            ftpFile.cd("/home/user/Desktop/test4");
            if (!f1.exists()) {
                f1.mkdirs();
            } else {
                FileUtils.cleanDirectory(f1);
            }
            HFrame frame = new HFrame();
            SameNameConfirm confirm = new SameNameConfirm(frame, new ImageIcon());
            FileDownloadSftp download = new FileDownloadSftp(ftpFile.ls(), f1, confirm);
            download.startTask();
            while (download.getStatus() == JobStatus.RUNNING) {
                System.out.println("progress:" + download.getProgress() + ",info:" + download.getInfo());
                SleepUtil.sleep100();
            }
            frame.dispose();
            if (!StringUtils.isBlank(download.getErrMsg())) {
                System.out.println(download.getErrMsg());
            }
            System.out.println("progress:" + download.getProgress() + ",info:" + download.getInfo());
            ftpFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
