/*
 * Deletes a list of files and directories on a background thread, reporting progress against
 * totals from a CountLocalFile counter. Unlike the copy task, the worker waits for the count to
 * finish before deleting anything. Directories are emptied file by file through deleteFiles so the
 * counters advance steadily, then removed whole with FileUtils.forceDelete. cancel() sets a
 * volatile flag checked between files and between sources, so a cancelled run leaves what was not
 * yet deleted.
 */
package com.hh.frame.fmtask.taskImp;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.fmtask.FmTask;
import com.hh.frame.fmtask.FmTaskType;
import com.hh.frame.fmtask.common.countFile.CountLocalFile;
import com.hh.frame.swingui.view.ui.HHSwingUi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * @desc:  根据输入的文件列表删除文件
 */
public class FileDelete extends FmTask{


    //传入的删除目录或者文件
    private List<File> srcs;
    //任务进度
    private String info;
    //任务错误信息
    private String errorMsg;
    //任务是否被停止标志
    private volatile boolean isRecStop;
    //进度统计相关字段
    private volatile long doneFileSize;
    /**
     * The worker thread writes these counters while getProgress reads them from the polling
     * thread; only the worker writes them.
     */
    private volatile int doneFDCount;

    private CountLocalFile countThread;

    /**
     * True when every source is a regular file, so progress is measured by size alone; an empty
     * list also gives true.
     */
    private boolean isAllFile;

    public FileDelete(List<File> srcs) {
        super(FmTaskType.FILEDELETE);
        this.srcs = srcs;

        countThread = new CountLocalFile(srcs);
        isAllFile = this.srcs.stream().filter(file -> !file.isFile()).collect(Collectors.toList()).isEmpty();
    }

    @Override
    public String getInfo() {
        return info;
    }

    /**
     * 0 until the count is DONE, size-based for file-only sources, otherwise the mean of the count
     * and size percentages. Example: 3 of 6 items and a total size of 0 gives countPro 50, and
     * since size is 0 the result is 50.
     */
    @Override
    public int getProgress() {
        //文件计算完成以后才能正式开始计算文件进度
        if(countThread.getStatus() == JobStatus.DONE){
            long size = countThread.getSize();
            //源文件都是文件时，进度计算只考虑文件总大小和目前删除的文件的大小
            if(isAllFile){
                return size == 0 ? 0 : (int)(doneFileSize * 100 / size);
            }else{
                int countPro = (int)(doneFDCount * 100L / countThread.getCount());
                int sizePro = size == 0 ? 0 : (int)(doneFileSize * 100 / size);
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
        // Expects at least one source; several are named by the first entry and the count.
        if(srcs.size() == 1){
            File file = srcs.get(0);
            return "删除 " + file.getName();
        }

        File file = srcs.get(0);
        return "删除 " + file.getName() + "等" + srcs.size() + "个文件";
    }

    @Override
    public String getErrMsg() {
        return errorMsg;
    }

    @Override
    protected void start() {
        Thread t = new Thread(){
            @Override
            public void run() {
                try {
                    countThread.startCount();

                    // Waits in 100 ms steps until the counter is DONE, so getProgress has totals
                    // before the first deletion.
                    while(countThread.getStatus() != JobStatus.DONE){
                        SleepUtil.sleep100();
                    }

                    for(File src : srcs){
                        // 已取消时保留尚未删除的源
                        if(isRecStop){
                            return;
                        }
                        // A missing source ends the task with an error; sources handled before it
                        // are already deleted.
                        if(!src.exists()){
                            throw new Exception("File not exist:" + src.getAbsolutePath());
                        }

                        if(src.isDirectory()){
                            // deleteFiles removes only files and leaves the directories;
                            // forceDelete then removes the remaining tree, unless cancelled.
                            deleteFiles(src);
                            if(isRecStop){
                                return;
                            }
                            FileUtils.forceDelete(src);
                        }else if(src.isFile()){
                            // The size is read before deleting, since length() returns 0 once the
                            // file is gone.
                            doneFileSize += src.length();
                            FileUtils.forceDelete(src);
                            doneFDCount ++;
                        }
                    }

                    // The counters are set to the totals so progress reaches its full value, since
                    // directories themselves are never added to doneFDCount.
                    doneFDCount = countThread.getCount();
                    doneFileSize = countThread.getSize();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                }finally {
                    // The counter is stopped and cancelTask is called on every exit path, errors
                    // and cancellation included.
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
     * Recursively deletes every file below srcFile and leaves the directories in place; each file
     * adds its size and one to the counters. info shows the directory being emptied.
     */
    private void deleteFiles(File srcFile) throws IOException {
        info = srcFile.getAbsolutePath();

        File[] files = srcFile.listFiles();
        for(File f : files){
            // Stops this level on cancel; each caller up the recursion checks the flag again
            // before going on.
            if(isRecStop){
                break;
            }

            if(f.isFile()){
                doneFileSize += f.length();
                FileUtils.forceDelete(f);
                doneFDCount ++;
            }else if(f.isDirectory()){
                deleteFiles(f);
            }
        }
    }


    /**
     * Demo run: deletes two folders and prints progress every 100 ms while the task is RUNNING.
     */
    public static void main(String[] args) {
        try {

            HHSwingUi.init();

            List<File> fs = new ArrayList<>();
            File f1 = new File("c:\\Users\\demo\\Desktop\\test\\copy\\hh_frame_2020");
            File f3 = new File("c:\\Users\\demo\\Desktop\\test\\copy\\hh_frame_8888");
            fs.add(f1);
            fs.add(f3);

            FileDelete delete = new FileDelete(fs);
            delete.startTask();
            while(delete.getStatus() == JobStatus.RUNNING){
                System.out.println("progress:"+delete.getProgress()+",info:"+delete.getInfo());
                SleepUtil.sleep100();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
