/*
 * The two states shared by tasks and counters: RUNNING while working, DONE once finished or
 * stopped.
 */
package com.hh.frame.common.base;

/**
 * 任务与统计线程的状态
 */
public enum JobStatus {
	RUNNING,
	DONE
}
