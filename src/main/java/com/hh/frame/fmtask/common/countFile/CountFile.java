/*
 * Base of the counters: startCount clears the stop flag, marks RUNNING and calls start;
 * cancelCount raises the flag and marks DONE. Both fields are volatile so a counting thread and a
 * polling thread see each other's writes.
 */
package com.hh.frame.fmtask.common.countFile;

import com.hh.frame.common.base.JobStatus;

/**
 * 文件统计的基类：startCount 开始统计（远程统计另起线程，本地统计在调用线程中），统计结束或被停止时调用 cancelCount
 */
public abstract class CountFile {
	/**
	 * 停止标志，统计线程据此退出
	 */
	protected volatile boolean isStop;

	private volatile JobStatus status;

	public void startCount() {
		isStop = false;
		status = JobStatus.RUNNING;
		start();
	}

	public void cancelCount() {
		isStop = true;
		status = JobStatus.DONE;
	}

	public JobStatus getStatus() {
		return status;
	}

	protected abstract void start();

	public abstract long getSize();

	public abstract int getCount();

	public abstract String getErrMsg();
}
