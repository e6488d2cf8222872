/*
 * Sleeps for 100 ms or 1 s; an interrupt ends the sleep early and sets the thread's interrupt flag
 * again.
 */
package com.hh.frame.common.util;

/**
 * 线程休眠工具
 */
public class SleepUtil {

	public static void sleep100() {
		sleep(100);
	}

	public static void sleep1000() {
		sleep(1000);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
