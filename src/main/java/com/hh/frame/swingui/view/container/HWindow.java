/*
 * Base for window wrappers; every subclass must assign window in its constructor, or getWindow
 * returns null.
 */
package com.hh.frame.swingui.view.container;

import java.awt.Window;

/**
 * 窗口基类，包装一个 AWT 窗口
 */
public abstract class HWindow {
	protected Window window;

	public Window getWindow() {
		return window;
	}

	public void dispose() {
		window.dispose();
	}
}
