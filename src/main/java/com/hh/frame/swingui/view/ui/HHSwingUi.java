/*
 * Switches Swing to the platform's own look and feel.
 */
package com.hh.frame.swingui.view.ui;

import javax.swing.UIManager;

/**
 * Swing 界面初始化，在创建任何窗口之前调用
 */
public class HHSwingUi {

	public static void init() throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
}
