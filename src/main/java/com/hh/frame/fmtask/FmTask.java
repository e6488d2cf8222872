/*
 * Base of all tasks: startTask marks RUNNING and then calls start, and cancelTask calls cancel and
 * then marks DONE. status is volatile so a thread polling getStatus sees the worker's change.
 */
package com.hh.frame.fmtask;

import com.hh.frame.common.base.JobStatus;

/**
 * 文件管理任务的基类：startTask 启动工作线程，工作线程结束时（成功、出错、取消）调用 cancelTask
 */
public abstract class FmTask {
	private final FmTaskType type;
	private volatile JobStatus status;

	public FmTask(FmTaskType type) {
		this.type = type;
	}

	public abstract String getName();

	public abstract String getInfo();

	public abstract int getProgress();

	public abstract String getErrMsg();

	/**
	 * 通知工作线程停止
	 */
	protected abstract void cancel();

	/**
	 * 启动工作线程
	 */
	protected abstract void start();

	public void startTask() {
		// Set before start so a caller that checks right after startTask already sees RUNNING.
		status = JobStatus.RUNNING;
		start();
	}

	/**
	 * 结束任务：工作线程结束时调用，调用方也用它停止运行中的任务
	 */
	public void cancelTask() {
		cancel();
		status = JobStatus.DONE;
	}

	public JobStatus getStatus() {
		return status;
	}
}
