/*
 * Runs the move on a worker thread, so callers poll getProgress, getInfo, getStatus and getErrMsg
 * while it runs, and CountLocalFile supplies the totals that progress divides by. The worker
 * checks each source as it reaches it, builds that folder's tree with copyDirectory before
 * processFile moves its files, then moves the top-level files. The SKIP answers recorded in
 * skipDirs keep processFile and deleteEmptyDirs out of those subtrees. Files whose targets exist
 * collect in existedPaths for one pass of SameNameConfirm questions, and cancel only sets a flag
 * that the loops and the final cleanup check.
 */
package com.hh.frame.fmtask.taskImp;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;
import com.hh.frame.fmtask.common.confirm.ConfirmResult;
import com.hh.frame.fmtask.common.confirm.SameNameConfirm;
import com.hh.frame.fmtask.common.countFile.CountLocalFile;
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.ui.HHSwingUi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Moves local files and directories into dir by renaming. Destination trees are created first,
 * then files are moved one by one, copied where they cannot be renamed. Conflicts are settled
 * afterwards, and the source folders that the move emptied are deleted last.
 */
public class FileMove extends FmTask {
    private List<File> srcs;
    private File dir;
    private String info;
    private String errorMsg;
    /**
     * Written by cancel on the caller's thread and read by the worker, hence volatile.
     */
    private volatile boolean isRecStop;
    private long doneFileSize;
    private int doneFDCount;
    /**
     * getProgress reports 0 until this counter reaches DONE, and its totals replace the done
     * counters after a full run.
     */
    private CountLocalFile countThread;
    /**
     * Always the empty string here, so every target keeps its source's name.
     */
    private String newName;
    private SameNameConfirm confirm;
    private boolean isAllFile;
    private List<String> skipDirs = new ArrayList<>();//跳过的文件夹
    private HashMap<String, String> existedPaths = new HashMap<>();//目标已存在的文件：源路径 -> 目标路径

    public FileMove(List<File> srcs, File dir, SameNameConfirm confirm) {
        super(FmTaskType.FILEMOVE);
        this.srcs = srcs;
        this.dir = dir;
        this.confirm = confirm;
        this.newName = "";
        this.countThread = new CountLocalFile(srcs);
        // True only when every source is a regular file; two files give true, one file plus one
        // folder gives false.
        this.isAllFile = this.srcs.stream().filter(a -> !a.isFile()).collect(Collectors.toList()).isEmpty();
    }

    @Override
    public String getInfo() {
        return info;
    }

    /**
     * With only files, progress is bytes moved over total bytes. Otherwise it is the average of
     * the count and byte percentages, e.g. 4 of 8 entries (50) and 300 of 1000 bytes (30) gives
     * 40, and with zero total bytes only the count percentage is used.
     */
    @Override
    public int getProgress() {
        if (countThread.getStatus() == JobStatus.DONE) {
            long size = countThread.getSize();
            if (isAllFile) {
                return size == 0 ? 0 : (int) ((doneFileSize * 100L) / size);
            }
            int countPro = (int) ((doneFDCount * 100L) / countThread.getCount());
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
            File file = srcs.get(0);
            // Names only the parent folder of the first source and the target folder's last path
            // element.
            return "移动" + srcs.get(0).getName() + "从 " + file.getParentFile().getName() + " 到 " + dir.getName();
        }
        File file = srcs.get(0);
        return "移动 " + srcs.get(0).getName() + "等" + srcs.size() + "个文件，从 " + file.getParentFile().getName() + " 到 " + dir.getName();
    }

    @Override
    public String getErrMsg() {
        return errorMsg;
    }

    @Override
    protected void start() {
        // The whole move is on a new thread; the finally block stops the counting and ends the
        // task on success, failure or stop.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    countThread.startCount();
                    for (File src : srcs) {
                        if (!src.exists()) {
                            // A missing source fails the task, but sources handled earlier in the
                            // list have already been moved.
                            throw new Exception("File not exist:" + src.getAbsolutePath());
                        }
                        // Refuses a target that is the source itself or lies inside it; for source
                        // C:\a and target C:\a\b, walking up from b reaches C:\a and the exception
                        // is thrown.
                        if (isParentPathContain(dir.getAbsolutePath(), src.getAbsolutePath())) {
                            throw new Exception("Cannot copy to a subdirectory:" + src.getAbsolutePath());
                        }
                        if (src.isDirectory()) {
                            copyDirectory(src, dir, newName);
                            processFile(src, dir, newName);
                        }
                    }
                    for (File src : srcs) {
                        if (src.isFile()) {
                            moveFileConfirm(src, dir, newName);
                        }
                    }
                    // CANCEL ends the task at once, SKIP leaves both files as they are, and
                    // REPLACE deletes the existing target and then moves the source onto it.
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
                                File f = new File(path.getKey());
                                File dest = new File(path.getValue());
                                info = f.getAbsolutePath();
                                // The counters are updated before the existing destination is
                                // deleted and the source moved onto it.
                                doneFDCount++;
                                doneFileSize += f.length();
                                FileUtils.forceDelete(dest);
                                FileUtils.moveFile(f, dest);
                            }
                        }
                    }
                    // 已取消时保留尚未移动的源文件
                    if (isRecStop) {
                        return;
                    }
                    // Only the folders that the move emptied are deleted, deepest first. Files
                    // answered with SKIP, skipped subtrees, and conflicting files left unresolved
                    // because there is no confirm stay where they were, with their folders.
                    for (File src : srcs) {
                        if (src.isDirectory()) {
                            deleteEmptyDirs(src);
                        }
                    }
                    // After a full run the counters are set to the totals so progress ends at 100.
                    doneFDCount = countThread.getCount();
                    doneFileSize = countThread.getSize();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Kept for getErrMsg; the finally block still ends the task.
                    errorMsg = e.getMessage();
                } finally {
                    countThread.cancelCount();
                    cancelTask();
                }
            }
        };
        t.start();
    }

    @Override
    public void cancel() {
        isRecStop = true;
    }

    /**
     * Walks up from path1 and compares each ancestor's absolute path with parent as an exact
     * string, so a match requires the same spelling and separators.
     */
    private boolean isParentPathContain(String path1, String parent) {
        File path = new File(path1);
        if (path1.equals(parent)) {
            return true;
        }
        while (path.getParent() != null) {
            if (path.getAbsolutePath().equals(parent)) {
                return true;
            }
            path = path.getParentFile();
        }
        return false;
    }

    /**
     * Despite its name it creates only folders: it counts this folder, creates its target and
     * recurses into subfolders. When the target exists, confirm decides: CANCEL ends the task,
     * REPLACE deletes and recreates it empty, SKIP records the source path; any other answer, or
     * no confirm, merges into it.
     */
    private void copyDirectory(File srcFile, File destFile, String newName) throws IOException {
        info = srcFile.getAbsolutePath();
        File destDir;
        if (StringUtils.isBlank(newName)) {
            destDir = new File(destFile, srcFile.getName());
        } else {
            destDir = new File(destFile, newName);
        }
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
        File[] files = srcFile.listFiles();
        for (File f : files) {
            if (isRecStop) {
                break;
            }
            if (f.isDirectory()) {
                // Subfolders always keep their own names; only a top-level folder could take
                // newName.
                copyDirectory(f, destDir, "");
            }
        }
    }

    /**
     * Moves the files of one source tree into the matching target folders that copyDirectory
     * created, and does not enter a folder recorded as skipped, so its files stay in place.
     */
    private void processFile(File srcFile, File destFile, String newName) throws IOException {
        if (skipDirs.contains(srcFile.getAbsolutePath())) {
            return;
        }
        info = srcFile.getAbsolutePath();
        File destDir;
        if (StringUtils.isBlank(newName)) {
            destDir = new File(destFile, srcFile.getName());
        } else {
            destDir = new File(destFile, newName);
        }
        File[] files = srcFile.listFiles();
        for (File f : files) {
            if (isRecStop) {
                break;
            }
            if (f.isDirectory()) {
                processFile(f, destDir, "");
            } else if (f.isFile()) {
                moveFileConfirm(f, destDir, "");
            }
        }
    }

    /**
     * Works depth first so child folders are removed before their parent is tried; a skipped
     * folder and everything under it is left alone.
     */
    private void deleteEmptyDirs(File srcDir) {
        if (skipDirs.contains(srcDir.getAbsolutePath())) {
            return;
        }
        for (File f : srcDir.listFiles()) {
            if (f.isDirectory()) {
                deleteEmptyDirs(f);
            }
        }
        // delete() removes a folder only when it is empty.
        srcDir.delete();
    }

    /**
     * An existing target is only recorded, source path to target path, for the final confirm pass
     * and is neither moved nor counted here.
     */
    private void moveFileConfirm(File srcFile, File destDir, String newName) throws IOException {
        File destFile;
        if (StringUtils.isBlank(newName)) {
            destFile = new File(destDir, srcFile.getName());
        } else {
            destFile = new File(destDir, newName);
        }
        if (destFile.exists()) {
            existedPaths.put(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
            return;
        }
        info = srcFile.getAbsolutePath();
        // The counters are updated before the move is attempted.
        doneFDCount++;
        doneFileSize += srcFile.length();
        // moveFile copies and deletes where a rename fails (another volume) and throws on failure
        FileUtils.moveFile(srcFile, destFile);
    }

    /**
     * Manual test: moves two folders into a copy folder, then moves them back, printing progress
     * every second while each task is RUNNING.
     */
    public static void main(String[] args) {
        try {
            HHSwingUi.init();
            List<File> fs = new ArrayList<>();
            File f1 = new File("c:\\Users\\user\\Desktop\\test\\hh_frame_2020");
            File f3 = new File("c:\\Users\\user\\Desktop\\test\\hh_frame_8888");
            File f2 = new File("c:\\Users\\user\\Desktop\\test\\copy");
            fs.add(f1);
            fs.add(f3);
            HFrame frame = new HFrame();
            SameNameConfirm confirm = new SameNameConfirm(frame, new ImageIcon());
            FileMove move = new FileMove(fs, f2, confirm);
            move.startTask();
            System.out.println("name:" + move.getName());
            while (move.getStatus() == JobStatus.RUNNING) {
                System.out.println("progress:" + move.getProgress() + ",info:" + move.getInfo());
                SleepUtil.sleep1000();
            }
            System.out.println("progress:" + move.getProgress() + ",info:" + move.getInfo());
            System.out.println("===================================================");
            List<File> fs2 = new ArrayList<>();
            File f4 = new File("c:\\Users\\user\\Desktop\\test\\copy\\hh_frame_2020");
            File f5 = new File("c:\\Users\\user\\Desktop\\test\\copy\\hh_frame_8888");
            File f6 = new File("c:\\Users\\user\\Desktop\\test");
            fs2.add(f4);
            fs2.add(f5);
            SameNameConfirm confirm2 = new SameNameConfirm(frame, new ImageIcon());
            FileMove move2 = new FileMove(fs2, f6, confirm2);
            move2.startTask();
            System.out.println("name:" + move2.getName());
            while (move2.getStatus() == JobStatus.RUNNING) {
                System.out.println("progress:" + move2.getProgress() + ",info:" + move2.getInfo());
                SleepUtil.sleep1000();
            }
            System.out.println("progress:" + move2.getProgress() + ",info:" + move2.getInfo());
            frame.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
