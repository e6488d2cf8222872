/*
 * Wraps a new JFrame, which is created but not shown.
 */
package com.hh.frame.swingui.view.container;

import javax.swing.JFrame;

/**
 * 主窗口
 */
public class HFrame extends HWindow {

	public HFrame() {
		window = new JFrame();
	}
}
