/*
 * Uploads local files and folders to a remote directory over SFTP on a background thread, using a
 * JschExecTool that the caller has already connected. The run follows a fixed order. Each source
 * folder first has its remote tree made by createDirectory, and processFile then uploads its
 * files. Top-level files come next. Files that already exist remotely wait in existedPaths until
 * SameNameConfirm settles them at the end. Unlike the FTP variant, existence checks and mkDir go
 * through PosPathUtil.getFormatePath, and uploadFile takes the full remote file path.
 */
package com.hh.frame.fmtask.taskImp;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;
import com.hh.frame.fmtask.common.PosPathUtil;
import com.hh.frame.fmtask.common.confirm.ConfirmResult;
import com.hh.frame.fmtask.common.confirm.SameNameConfirm;
import com.hh.frame.fmtask.common.countFile.CountLocalFile;
import com.hh.frame.ssh.jsch.JschExecTool;
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.ui.HHSwingUi;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

public class FileUploadSftp extends FmTask {
    private List<File> srcs;
    private String info;
    private String errorMsg;
    private volatile boolean isRecStop;
    /**
     * Bytes sent so far, added to by UploadProgressMonitor.count across every file; set to the
     * counted total on success.
     */
    private long doneFileSize;
    /**
     * Folders from createDirectory plus files from uploadFile; compared with CountLocalFile's
     * entry count.
     */
    private int doneFDCount;
    private CountLocalFile countThread;

    private SameNameConfirm confirm;
    private boolean isAllFile;
    private List<String> skipDirs = new ArrayList<>();
    /**
     * Local absolute path mapped to the full remote file path; the value can be passed straight to
     * uploadFile.
     */
    private HashMap<String, String> existedPaths = new HashMap<>();
    private String remoteDir;
    private JschExecTool tool;


    public FileUploadSftp(List<File> srcs, JschExecTool tool, String remoteDir, SameNameConfirm confirm) {
        super(FmTaskType.SFTPFILEUPLOAD);
        this.srcs = srcs;
        this.confirm = confirm;
        this.remoteDir = remoteDir;
        countThread = new CountLocalFile(srcs);
        isAllFile = this.srcs.stream().filter(a -> !a.isFile()).collect(Collectors.toList()).isEmpty();
        this.tool = tool;
    }


    @Override
    public String getInfo() {
        return info;
    }


    @Override
    public int getProgress() {
        // Stays 0 until counting is DONE; e.g. 3 of 6 entries (50) and 100 of 400 bytes (25) gives
        // 37.
        if (countThread.getStatus() == JobStatus.DONE) {
            //使用文件数和文件大小折中的方式计算进度
            //这个只能大概准确，并且不能保证递增
            long size = countThread.getSize();
            if (isAllFile) {
                return size == 0 ? 0 : (int) (doneFileSize * 100 / size);
            } else {
                // Multiplying by 100L keeps the intermediate value in long.
                int countPro = (int) (doneFDCount * 100L / countThread.getCount());
                int sizePro = size == 0 ? 0 : (int) (doneFileSize * 100 / size);
                if (size == 0) {
                    return countPro;
                } else {
                    return (countPro + sizePro) / 2;
                }
            }
        }
        return 0;
    }

    @Override
    public String getName() {
        if (srcs.size() == 1) {
            return "上传 " + srcs.get(0).getName() + " 到 " + remoteDir;
        } else {
            return "上传 " + srcs.get(0).getName() + "等" + srcs.size() + "个文件， 到 " + remoteDir;
        }
    }

    @Override
    public void cancel() {
        // Sets a flag that the walk loops and uploadFile check between entries; a running transfer
        // goes on.
        isRecStop = true;
    }

    @Override
    public String getErrMsg() {
        return errorMsg;
    }


    @Override
    protected void start() {
        // Runs off the caller's thread. The finally block stops counting and ends the task on
        // every path, including after an error.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    countThread.startCount();
                    for (File src : srcs) {
                        if (!src.exists()) {
                            // A missing source ends the whole task through the catch block and
                            // sets errorMsg.
                            throw new Exception("File not exist:" + src.getAbsolutePath());
                        }
                        if (src.isDirectory()) {
                            // The remote folders are made before processFile uploads into them.
                            createDirectory(src, remoteDir);
                            processFile(src, remoteDir);
                        }
                    }

                    for (File src : srcs) {
                        if (src.isFile()) {
                            uploadFileConfirm(src, remoteDir);
                        }
                    }

                    // Conflicts are asked about last, one file at a time; CANCEL drops the ones
                    // still left. If confirm is null, existing remote files are never overwritten.
                    if (confirm != null) {
                        for (Map.Entry<String, String> path : existedPaths.entrySet()) {
                            confirm.resolveFile(path.getKey());
                            if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL) {
                                cancelTask();
                                return;
                            } else if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.SKIP) {
                                continue;
                            } else if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE) {
                                uploadFile(new File(path.getKey()), path.getValue());
                            }
                        }
                    }
                    // Forces the totals so a successful run reports 100.
                    doneFDCount = countThread.getCount();
                    doneFileSize = countThread.getSize();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                    return;
                } finally {
                    countThread.cancelCount();
                    cancelTask();
                }
            }
        };
        t.start();
    }


    /**
     * @param remoteDir 后面不带文件分隔符“/”
     */
    private void processFile(File srcFile, String remoteDir) throws Exception {
        // Skipped folders, and therefore everything under them, get no file uploads.
        if (skipDirs.contains(srcFile.getAbsolutePath())) {
            return;
        }
        String path = PosPathUtil.getPath(remoteDir, srcFile.getName());
        // A null from listFiles, such as for an unreadable folder, is treated as empty.
        File[] files = srcFile.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        for (File fd : files) {
            if (isRecStop) {
                break;
            }
            if (fd.isFile()) {
                uploadFileConfirm(fd, path);
            } else if (fd.isDirectory()) {
                processFile(fd, path);
            }
        }
    }

    /**
     * Counts one entry per folder. An existing remote folder triggers a confirm: CANCEL ends the
     * task, SKIP stops descending and marks the folder for processFile, and REPLACE keeps going
     * into the existing folder without deleting anything.
     */
    private void createDirectory(File srcFile, String remoteDir) throws Exception {
        String path = PosPathUtil.getPath(remoteDir, srcFile.getName());
        info = srcFile.getAbsolutePath();
        doneFDCount++;

        // The same formatted path is used for both the check and mkDir, so both see one form of
        // the name.
        if (!tool.fileExist(PosPathUtil.getFormatePath(path))) {
            tool.mkDir(PosPathUtil.getFormatePath(path));
        } else {
            if (confirm != null) {
                confirm.resolveDir(srcFile.getAbsolutePath());
                if (confirm.getLastDirResult() != null && confirm.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL) {
                    cancelTask();
                    return;
                } else if (confirm.getLastDirResult().getOption() == ConfirmResult.Options.REPLACE) {
                } else if (confirm.getLastDirResult().getOption() == ConfirmResult.Options.SKIP) {
                    skipDirs.add(srcFile.getAbsolutePath());
                    return;
                }
            }
        }

        File[] files = srcFile.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File fd : files) {
            if (isRecStop) {
                break;
            }
            if (fd.isDirectory()) {
                createDirectory(fd, path);
            }
        }
    }

    /**
     * path is the full remote file name; an existing one is deferred, otherwise it is uploaded
     * now.
     */
    private void uploadFileConfirm(File srcFile, String remotePath) throws Exception {
        String path = PosPathUtil.getPath(remotePath, srcFile.getName());
        if (tool.fileExist(PosPathUtil.getFormatePath(path))) {
            existedPaths.put(srcFile.getAbsolutePath(), path);
        } else {
            uploadFile(srcFile, path);
        }
    }

    /**
     * remotePath is the target file path including its name. The local file is opened before the
     * stop flag is checked, and try-with-resources closes it either way.
     */
    private void uploadFile(File srcFile, String remotePath) throws Exception {
        info = srcFile.getAbsolutePath();
        try (FileInputStream input = new FileInputStream(srcFile)) {
            if (!isRecStop) {
                tool.uploadStream(input, remotePath, new UploadProgressMonitor());
            }
        }
        // Counted even when the stop flag skipped the transfer.
        doneFDCount++;
    }


    /**
     * Inner class feeding the task's doneFileSize; init and end need no work.
     */
    class UploadProgressMonitor implements SftpProgressMonitor {

        @Override
        public void init(int op, String src, String dest, long max) {
        }

        @Override
        public boolean count(long count) {
            doneFileSize = doneFileSize + count;
            // Returning true lets JSch continue the transfer; false would abort it.
            return true;
        }

        @Override
        public void end() {
        }

    }


    /**
     * Manual run: connects, uploads one folder, and prints progress every 100 ms until the status
     * leaves RUNNING.
     */
    public static void main(String[] args) {
        try {
            HHSwingUi.init();
            List<File> fs = new ArrayList<File>();
            File f1 = new File("c:\\Users\\demo\\Desktop\\test\\copy\\temp\\resources");
            fs.add(f1);


            JschExecTool tool = new JschExecTool("192.168.2.189", "root", "<PASSWORD>", 22);
            tool.connect();
            HFrame frame = new HFrame();
            SameNameConfirm confirm = new SameNameConfirm(frame, new ImageIcon());
            FileUploadSftp upload = new FileUploadSftp(fs, tool, "/home/demo/Desktop", confirm);
            upload.startTask();
            while (upload.getStatus() == JobStatus.RUNNING) {
                System.out.println("progress:" + upload.getProgress() + ",info:" + upload.getInfo());
                SleepUtil.sleep100();
            }
            frame.dispose();
            System.out.println("progress:" + upload.getProgress() + ",info:" + upload.getInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
