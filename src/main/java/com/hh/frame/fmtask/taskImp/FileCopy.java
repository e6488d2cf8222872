/*
 * Copies a list of files and directories into one target directory on a background thread, with
 * progress, cancellation and optional same-name confirmation. A CountLocalFile counter sizes the
 * job, while the worker first recreates each source directory tree with copyDirectory and fills it
 * with processFile, then copies the plain-file sources. A file whose destination already exists is
 * only recorded in existedPaths and is resolved at the end through SameNameConfirm, whose result
 * may be cancel, skip or replace. The copy methods advance doneFDCount and doneFileSize, and
 * getProgress sets them against the counter's totals.
 */
package com.hh.frame.fmtask.taskImp;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;
import com.hh.frame.fmtask.common.FmTaskUtil;
import com.hh.frame.fmtask.common.confirm.ConfirmResult;
import com.hh.frame.fmtask.common.confirm.SameNameConfirm;
import com.hh.frame.fmtask.common.countFile.CountLocalFile;
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.ui.HHSwingUi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc:  拷贝任务
 */
public class FileCopy extends FmTask{

    //源文件或目录
    private List<File> srcs;
    /**
     * Target directory; each source goes into it under its own name or a generated one.
     */
    private File dir;

    //复制过程中的进度
    private String info;

    /**
     * Message of the exception that ended the run, or null if none was thrown.
     */
    private String errorMsg;
    //任务是否被停止标志
    private volatile boolean isRecStop;

    //拷贝过程中的文件个数和文件总大小
    private long doneFileSize;
    /**
     * Directories and files handled so far; copyDirectory counts each directory and copyFile each
     * file before doing its work.
     */
    private int doneFDCount;
    //文件统计线程
    private CountLocalFile countFile;
    //源文件是否全是文件
    private boolean isAllFile;

    //新的文件名，如果是相同目录的拷贝，需要有这个字段存储
    private String newName;
    //拷贝过程中需要确认情况标准
    private SameNameConfirm confirm;
    //需要跳过的路径
    private List<String> skipDirs = new ArrayList<>();

    //已经存在的文件的记录
    private HashMap<String, String> existedPaths = new HashMap<String, String>();

    /**
     * confirm may be null; then existing destination files are recorded but never overwritten, and
     * existing directories are reused as they are.
     */
    public FileCopy(List<File> srcs, File dir, SameNameConfirm confirm) {
        super(FmTaskType.FILECOPY);
        this.srcs = srcs;
        this.dir = dir;
        this.confirm = confirm;
        this.newName = "";

        countFile = new CountLocalFile(srcs);
        // True when no source is a directory or other non-file entry; an empty source list also
        // gives true.
        isAllFile = this.srcs.stream().filter(file -> !file.isFile()).collect(Collectors.toList()).isEmpty();
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public int getProgress() {
        //文件计算完成以后才能正式开始计算文件进度
        if (countFile.getStatus() == JobStatus.DONE) {
            // Returns 0 until the counter reports DONE, since the totals are not known before
            // that.
            long size = countFile.getSize();
            //源文件都是文件时，进度计算只考虑文件总大小和目前拷贝的文件的大小
            if (isAllFile) {
                return size == 0 ? 0 : (int) (doneFileSize * 100 / size);
            } else {
                // Example: 10 counted items with 4 done, and 1000 bytes total with 250 copied,
                // gives countPro 40, sizePro 25 and a result of (40+25)/2 = 32. The 100L keeps the
                // product in long.
                int countPro = (int) (doneFDCount * 100L / countFile.getCount());
                int sizePro = size == 0 ? 0 : (int) (doneFileSize * 100 / size);
                //如果文件总大小为0，只考虑数量
                if(size == 0){
                    return countPro;
                }
                return (countPro + sizePro) / 2;
            }
        }else{
            return 0;
        }
    }

    @Override
    public String getName() {
        // Expects at least one source; the name describes the first one and the folder it comes
        // from.
        if(srcs.size() == 1){
            File file = srcs.get(0);
            return "复制 " + srcs.get(0).getName() + "从 " + FmTaskUtil.getFileName(file.getParentFile()) + " 到 " + FmTaskUtil.getFileName(dir);
        }

        File file = srcs.get(0);
        return "复制 " + srcs.get(0).getName() + "等" + srcs.size() + "个文件，从 " + FmTaskUtil.getFileName(file.getParentFile()) + " 到 " + FmTaskUtil.getFileName(dir);
    }


    @Override
    public void cancel() {
        isRecStop = true;
    }


    @Override
    public String getErrMsg() {
        return errorMsg;
    }

    @Override
    protected void start() {

        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    // Unlike FileDelete, the copy does not wait for the count to reach DONE;
                    // getProgress returns 0 until it does.
                    countFile.startCount();

                    //先处理目录的拷贝，源必须存在
                    for(File src : srcs){
                        // Sources are checked inside the directory pass, so a missing source found
                        // later stops the task after earlier directories were already copied.
                        if (!src.exists()) {
                            throw new Exception("File not exist:" + src.getAbsolutePath());
                        }

                        //不允许拷贝到自身的子目录下面
                        if(isParentPathContain(dir.getAbsolutePath(), src.getAbsolutePath())){
                            // isParentPathContain(dir, src) is true when src is dir itself or one
                            // of its ancestors, so copying a folder into itself or its own subtree
                            // is refused.
                            throw new Exception("Cannot copy to a subdirectory:" + src.getAbsolutePath());
                        }

                        //相同目录下的拷贝需要生成新的文件名
                        if(src.getParent().equals(dir.getAbsolutePath())){
                            // A copy into the source's own parent would collide with the source,
                            // so genFileName supplies the destination name, kept in the newName
                            // field.
                            newName = FmTaskUtil.genFileName(src.getName(), src.isDirectory(), dir);
                        }

                        if(src.isDirectory()){
                            // Directory trees are copied in two passes: copyDirectory creates the
                            // folders, then processFile copies the files into them. Both get the
                            // same newName so they resolve the same destination folder.
                            copyDirectory(src, dir, newName);
                            processFile(src, dir, newName);
                        }
                    }

                    //所有文件的拷贝
                    for(File src : srcs){
                        // Plain files are copied only after all directory sources, in a second
                        // loop over srcs.
                        if(src.isFile()){
                            if(src.getParent().equals(dir.getAbsolutePath())){
                                newName = FmTaskUtil.genFileName(src.getName(), src.isDirectory(), dir);
                            }
                            copyFileConfirm(src, dir, newName);
                        }
                    }

                    // Conflicts are handled last, so every non-conflicting item is already copied
                    // before the first confirmation. Without a confirm object the recorded
                    // conflicts stay untouched.
                    if(confirm != null){
                        //已经存在的文件，需要confirm一下
                        //支持取消、跳过、替换
                        for(Map.Entry<String, String> path : existedPaths.entrySet()){
                            confirm.resolveFile(path.getKey());

                            // CANCEL ends the whole task at once and the remaining entries are not
                            // processed. HashMap iteration order is unspecified, so conflicts are
                            // not taken in copy order.
                            if(confirm.getLastFileResult().getOption() == ConfirmResult.Options.CANCEL){
                                cancelTask();
                                return;
                            }else if(confirm.getLastFileResult().getOption() == ConfirmResult.Options.SKIP){
                                //跳过不做处理
                            }else if(confirm.getLastFileResult().getOption() == ConfirmResult.Options.REPLACE){
                                // REPLACE overwrites the existing destination; copyFile opens it
                                // with FileOutputStream, which truncates it.
                                copyFile(new File(path.getKey()), new File(path.getValue()));
                            }
                        }
                    }
                    //所有任务都已经完成
                    doneFDCount = countFile.getCount();
                    // Setting the counters to the totals brings getProgress to its full value once
                    // the count has finished, skipped items included.
                    doneFileSize = countFile.getSize();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                } finally {
                    // The counter is stopped whether or not it finished, before cancelTask runs on
                    // every exit path.
                    countFile.cancelCount();
                    cancelTask();
                }
            }
        };

        t.start();
    }

    /**
     * 判断指定目录是否为指定路径本身或其上级目录
     * @param path1 待判断的路径
     * @param parent 父目录路径
     * @return parent是否为path1本身或其上级目录
     */
    private boolean isParentPathContain(String path1, String parent){
        // Example: path1 /a/b/c with parent /a/b: /a/b/c does not match, its parent /a/b does, so
        // the result is true. The comparison is on plain strings, so differently written paths to
        // the same folder do not match.
        File path = new File(path1);
        if(path1.equals(parent)){
            return true;
        }

        while (path.getParent() != null){
            if(path.getAbsolutePath().equals(parent)){
                return true;
            }else{
                path = path.getParentFile();
            }
        }
        return false;
    }


    /**
     * Recreates only the directory structure of srcFile under destFile; files are left to
     * processFile. newName applies to this top folder only, and nested folders keep their names.
     */
    private void copyDirectory(File srcFile, File destFile, String newName) throws IOException {
        info = srcFile.getAbsolutePath();

        File destDir;

        if (StringUtils.isBlank(newName)) {
            destDir = new File(destFile, srcFile.getName());
        } else {
            destDir = new File(destFile, newName);
        }

        // Counted before the existence check, so a skipped or replaced directory still counts
        // once.
        doneFDCount++;

        // Without a confirm object an existing destination folder is used as it is, and the copy
        // merges into its contents.
        if (!destDir.exists()) {
            FileUtils.forceMkdir(destDir);
        } else {
            // 目录已经存在，提示需要进行确认
            if(confirm != null){
                confirm.resolveDir(srcFile.getAbsolutePath());
                // CANCEL calls cancelTask and returns without creating any subfolders.
                if(confirm.getLastDirResult() != null && confirm.getLastDirResult().getOption() == ConfirmResult.Options.CANCEL){
                    cancelTask();
                    return;
                }
                else if(confirm.getLastDirResult().getOption() == ConfirmResult.Options.REPLACE){
                    //直接替换，先删除，再重新创建即可
                    FileUtils.forceDelete(destDir);
                    // REPLACE deletes the existing folder with all its contents and recreates it
                    // empty before the subfolders are made.
                    destDir.mkdirs();
                }
                else if(confirm.getLastDirResult().getOption() == ConfirmResult.Options.SKIP){
                    // SKIP records the source path; processFile checks skipDirs and leaves out the
                    // whole subtree, files included.
                    skipDirs.add(srcFile.getAbsolutePath());
                    //记录下来需要跳过的目录地址，拷贝文件时跳过
                    return;
                }
            }
        }

        // Only subdirectories recurse here, each with an empty newName so it keeps its source
        // name.
        File[] files = srcFile.listFiles();
        for (File f : files) {
            if(isRecStop){
                break;
            }

            if (f.isDirectory()) {
                copyDirectory(f, destDir, "");
            }
        }
    }

    /**
     * Walks the same tree as copyDirectory and copies each file into the mirrored destination
     * folder, which copyDirectory must already have created. A source listed in skipDirs is left
     * out with everything below it.
     */
    private void processFile(File srcFile, File destFile, String newName) throws IOException{
        if(skipDirs.contains(srcFile.getAbsolutePath())){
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
            if(isRecStop){
                break;
            }else if(f.isDirectory()){
                processFile(f, destDir, "");
            }else if(f.isFile()){
                // Nested files never get a generated name; only a top-level source can be renamed.
                copyFileConfirm(f, destDir, "");
            }
        }
    }

    /**
     * Copies srcFile into destDir unless the destination already exists, in which case the pair
     * goes into existedPaths for the confirmation step in start. Keys are source paths, so a
     * source recorded twice keeps only its last destination.
     */
    private void copyFileConfirm(File srcFile, File destDir, String newName) throws IOException {
        File destFile;
        if (StringUtils.isBlank(newName)) {
            destFile = new File(destDir, srcFile.getName());
        } else {
            destFile = new File(destDir, newName);
        }

        if(destFile.exists()){
            existedPaths.put(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
        }else if(!isRecStop){
            destFile.createNewFile();
            copyFile(srcFile, destFile);
        }
    }

    //复制文件，主逻辑部分
    private void copyFile(File srcFile, File destFile) throws IOException {
        // Copies bytes through FileChannel in bounded chunks and adds each chunk to doneFileSize,
        // so progress moves during large files; info and doneFDCount are set before any byte is
        // copied.
        info = srcFile.getAbsolutePath();
        doneFDCount++;

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        long doneSize = 0, srcLen = 0;

        try {
            if (!isRecStop) {
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(destFile);
                input = fis.getChannel();
                output = fos.getChannel();
                srcLen = input.size();

                while (doneSize < srcLen) {
                    if(isRecStop){
                        // Cancelling mid-file returns at once, leaving a partial destination file
                        // and skipping the length check.
                        return;
                    }

                    long remain = srcLen - doneSize;
                    // Each transfer moves at most 30 MiB (31,457,280 bytes); a 70 MiB file takes
                    // three steps of 30, 30 and 10 MiB.
                    long count = Math.min(remain, 30 * 1024 * 1024);
                    // The target position is doneSize, while the source channel reads from its own
                    // position, which advances with each transfer.
                    long bytesCopied = output.transferFrom(input, doneSize, count);
                    doneSize += bytesCopied;
                    doneFileSize += bytesCopied;
                    // A zero transfer ends the loop instead of repeating it; the length check
                    // below then reports the short copy.
                    if (bytesCopied == 0) {
                        break;
                    }
                }

                // Lengths are read again from the file system, so the check compares the actual
                // files rather than the loop's counters.
                srcLen = srcFile.length();
                doneSize = destFile.length();
                if (srcLen != doneSize) {
                    throw new IOException("Failed to copy full contents from '" +
                            srcFile + "' to '" + destFile + "' Expected length: " + srcLen + " Actual: " + doneSize);
                }

                // The copy keeps the source's modification time.
                destFile.setLastModified(srcFile.lastModified());
            }
        } finally {
            // Closes channels and streams whether the copy finished, was cancelled or failed.
            IOUtils.closeQuietly(output, fos, input, fis);
        }
    }

    /**
     * Demo run: copies two folders into their own parent, which exercises the generated-name path,
     * with a SameNameConfirm bound to a frame, and prints progress every 100 ms.
     */
    public static void main(String[] args) {
        try {

            HHSwingUi.init();

            List<File> fs = new ArrayList<>();
            File f1 = new File("c:\\Users\\demo\\Desktop\\test\\hh_frame_2020");
            File f3 = new File("c:\\Users\\demo\\Desktop\\test\\hh_frame_8888");
            File f2 = new File("c:\\Users\\demo\\Desktop\\test");
            fs.add(f1);
            fs.add(f3);
            // This instance is never started; it is replaced below by one that has a confirm
            // object.
            FileCopy copy = new FileCopy(fs, f2, null);

            HFrame frame = new HFrame();
            SameNameConfirm confirm = new SameNameConfirm(frame, new ImageIcon());

            copy = new FileCopy(fs, f2, confirm);

            copy.startTask();
            while (copy.getStatus() == JobStatus.RUNNING) {
                System.out.println("progress:" + copy.getProgress() + ",info:" + copy.getInfo());
                SleepUtil.sleep100();
            }

            frame.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
