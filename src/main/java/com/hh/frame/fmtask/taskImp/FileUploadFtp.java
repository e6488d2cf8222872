/*
 * Uploads a list of local files and folders into a remote FTP directory on a background thread,
 * using the FTPClient held by the given FtpFile. The upload runs in a fixed order. For each source
 * folder, createDirectory first builds the whole remote folder tree, and then processFile walks
 * the folder again to upload its files. Top-level files come after all folders. Any file whose
 * remote name already exists is held in existedPaths and settled through SameNameConfirm at the
 * end. Progress compares bytes and entries done against the totals that CountLocalFile works out
 * for the same sources.
 */
package com.hh.frame.fmtask.taskImp;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;
import com.hh.frame.fmtask.common.PosPathUtil;
import com.hh.frame.fmtask.common.confirm.ConfirmResult;
import com.hh.frame.fmtask.common.confirm.SameNameConfirm;
import com.hh.frame.fmtask.common.countFile.CountLocalFile;
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.ui.HHSwingUi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FileUploadFtp extends FmTask {
    private List<File> srcs;
    private String info;
    private String errorMsg;
    private volatile boolean isRecStop;
    /**
     * Bytes sent so far, summed over all files by UploadProgressMonitor; set to the counted total
     * when the run succeeds.
     */
    private long doneFileSize;
    /**
     * Folders handled by createDirectory plus files passed to uploadFile; both methods add one per
     * entry.
     */
    private int doneFDCount;
    private CountLocalFile countThread;

    private SameNameConfirm confirm;
    /**
     * True when every source is a plain file, so progress can use bytes alone; an empty source
     * list also gives true.
     */
    private boolean isAllFile;
    /**
     * Absolute local paths of folders the user chose to skip; processFile returns at once for
     * these, which drops their whole subtree.
     */
    private List<String> skipDirs = new ArrayList<>();
    /**
     * Local absolute path mapped to the remote file path that already exists; it is a HashMap, so
     * the prompts come in no fixed order.
     */
    private HashMap<String, String> existedPaths = new HashMap<>();
    private String remoteDir;
    private FTPClient tool;


    public FileUploadFtp(List<File> srcs, FtpFile f, SameNameConfirm confirm) {
        super(FmTaskType.FTPFILEUPLOAD);
        this.srcs = srcs;
        this.confirm = confirm;
        this.remoteDir = f.getPath();
        countThread = new CountLocalFile(srcs);
        isAllFile = this.srcs.stream().filter(a -> !a.isFile()).collect(Collectors.toList()).isEmpty();
        this.tool = f.getFtpClient();
    }


    @Override
    public String getInfo() {
        return info;
    }


    @Override
    public int getProgress() {
        // Gives 0 until counting is DONE. With mixed sources it averages both measures, e.g. 4 of
        // 10 entries gives 40, 250 of 1000 bytes gives 25, and the result is (40+25)/2 = 32.
        if (countThread.getStatus() == JobStatus.DONE) {
            //使用文件数和文件大小折中的方式计算进度
            //这个只能大概准确，并且不能保证递增
            long size = countThread.getSize();
            if (isAllFile) {
                return size == 0 ? 0 : (int) (doneFileSize * 100 / size);
            } else {
                // The 100L makes the multiplication happen in long arithmetic before the division.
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
        // Only raises a flag: a storeFile already running is not interrupted, and the loops notice
        // the flag between entries.
        isRecStop = true;
    }

    @Override
    public String getErrMsg() {
        return errorMsg;
    }

    private FTPFile[] listDir(String remoteDir) throws IOException {
        return tool.listFiles(remoteDir);
    }

    @Override
    protected void start() {
        // The work runs on its own thread so start returns at once. The finally block stops
        // counting and calls cancelTask whether the run succeeded, failed or was cancelled.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Counting is started first so that getProgress can leave 0 once
                    // CountLocalFile reports DONE.
                    countThread.startCount();
                    for (File src : srcs) {
                        // A missing source throws and ends the whole task with errorMsg set, even
                        // if earlier sources were already uploaded.
                        if (!src.exists()) {
                            throw new Exception("File not exist:" + src.getAbsolutePath());
                        }
                        if (src.isDirectory()) {
                            // The remote tree must exist before processFile, because uploadFile
                            // changes into the target folder and fails if it is absent.
                            createDirectory(src, remoteDir);
                            processFile(src, remoteDir);
                        }
                    }

                    for (File src : srcs) {
                        if (src.isFile()) {
                            uploadFileConfirm(src, remoteDir);
                        }
                    }

                    // Conflicts are asked about one file at a time, only after everything else is
                    // sent. With no confirm, existing remote files are left as they are and never
                    // uploaded.
                    if (confirm != null) {
                        for (Map.Entry<String, String> path : existedPaths.entrySet()) {
                            confirm.resolveFile(path.getKey());
                            if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL) {
                                cancelTask();
                                return;
                            } else if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.SKIP) {
                                continue;
                            } else if (confirm.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE) {
                                // uploadFile takes the folder; the map holds the remote file path
                                uploadFile(new File(path.getKey()), PosPathUtil.getParentPath(path.getValue()));
                            }
                        }
                    }
                    // On success the counters are set to the totals so progress reaches 100.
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
        // A folder marked SKIP by createDirectory is never walked, so none of its files are
        // uploaded.
        if (skipDirs.contains(srcFile.getAbsolutePath())) {
            return;
        }
        // Remote folder that mirrors srcFile; its files are uploaded into it and its subfolders
        // nest under it.
        String path = PosPathUtil.getPath(remoteDir, srcFile.getName());
        System.out.println(path);
        File[] files = srcFile.listFiles();
        // listFiles returns null for an unreadable folder, which is treated the same as an empty
        // one.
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
     * Counts each folder once. If the remote folder exists and a confirm is set, CANCEL ends the
     * task, SKIP records the folder and stops descending, and REPLACE goes on and merges into the
     * existing folder. No remote content is deleted here.
     */
    private void createDirectory(File srcFile, String remoteDir) throws Exception {
        String path = PosPathUtil.getPath(remoteDir, srcFile.getName());
        info = srcFile.getAbsolutePath();
        doneFDCount++;

        if (!isFileExist(path)) {
            tool.makeDirectory(path);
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
        // Only subfolders recurse here; files are left for processFile.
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
     * path is the full remote file name. An existing name defers the file to the final conflict
     * pass; otherwise it is sent now into the folder remotePath.
     */
    private void uploadFileConfirm(File srcFile, String remotePath) throws Exception {
        String path = PosPathUtil.getPath(remotePath, srcFile.getName());
        if (isFileExist(path)) {
            existedPaths.put(srcFile.getAbsolutePath(), path);
        } else {
            uploadFile(srcFile, remotePath);
        }
    }

    /**
     * A fresh listener is set before each transfer. doneFDCount is increased even when the stop
     * flag skipped the transfer.
     */
    private void uploadFile(File srcFile, String remotePath) throws Exception {
        info = srcFile.getAbsolutePath();
        if (!isRecStop) {
            BufferedInputStream inStream = null;
            try {
                UploadProgressMonitor monitor = new UploadProgressMonitor();
                tool.setCopyStreamListener(monitor);

                // remotePath is taken as a directory; the file is stored under its own name inside
                // it.
                // A false result, such as a refusal for want of rights, ends the whole task.
                if (!tool.changeWorkingDirectory(remotePath)) {
                    throw new Exception("上传文件失败:" + remotePath);
                }
                inStream = new BufferedInputStream(new FileInputStream(srcFile));
                // The name is relative to the working directory just changed into, so the order of
                // these two calls matters.
                if (!tool.storeFile(srcFile.getName(), inStream)) {
                    throw new Exception("上传文件失败:" + srcFile.getAbsolutePath());
                }
            } finally {
                // The local stream is closed even when storeFile or the directory change throws.
                if (inStream != null) {
                    IOUtils.closeQuietly(inStream);
                }
            }

        }
        doneFDCount++;
    }

    /**
     * Lists the parent and compares plain names exactly; e.g. "/a/b/c.txt" lists "/a/b" and looks
     * for "c.txt".
     */
    private boolean isFileExist(String path) throws IOException {
        FTPFile[] file = listDir(PosPathUtil.getParentPath(path));
        for (FTPFile f : file) {
            if (f.getName().equals(FilenameUtils.getName(path))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner class, so each chunk size is added straight into the task's doneFileSize and totals
     * build up across files.
     */
    class UploadProgressMonitor extends CopyStreamAdapter {

        @Override
        public void bytesTransferred(long totalBytesTransferred,
                                     int bytesTransferred, long streamSize) {
            doneFileSize = doneFileSize + bytesTransferred;
        }

    }

    /**
     * Manual run: uploads one local folder and polls every 100 ms, printing progress until the
     * status is no longer RUNNING.
     */
    public static void main(String[] args) {
        try {
            HHSwingUi.init();
            List<File> fs = new ArrayList<File>();
            File f1 = new File("c:\\Users\\demo\\Desktop\\test\\copy\\temp\\resources - 副本");
            fs.add(f1);
            FtpFile ftpFile = new FtpFile("192.168.2.189", 21, "test", "<PASSWORD>", false);
            ftpFile.cd("/");
            HFrame frame = new HFrame();
            SameNameConfirm confirm = new SameNameConfirm(frame, new ImageIcon());
            FileUploadFtp upload = new FileUploadFtp(fs, ftpFile, confirm);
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
