/*
 * Builds and shows the same-name question inside the JDialog of a given HDialog, then holds the
 * answer for the calling thread. Each button stores a ConfirmResult with the checkbox state and
 * disposes the dialog; if the window is closed instead, the preset CANCEL result stays. When the
 * HDialog is modal, showDialog returns only after the dialog goes away.
 */
package com.hh.frame.fmtask.common.confirm;

import com.hh.frame.swingui.view.container.HDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * 文件同名确认：替换、跳过或取消，可勾选对以后的冲突都执行此操作；关闭对话框视为取消
 */
public class FileConfirm {
	private final String name;
	private final int count;
	private final String kind;
	/**
	 * volatile because a button handler on the Swing event thread writes it and the calling thread
	 * reads it afterwards.
	 */
	private volatile ConfirmResult result = new ConfirmResult(ConfirmResult.Options.CANCEL, false);

	public FileConfirm(String name, int count) {
		this(name, count, "文件");
	}

	protected FileConfirm(String name, int count, String kind) {
		this.name = name;
		this.count = count;
		this.kind = kind;
	}

	/**
	 * 在模态对话框中提问，回答后返回
	 */
	public void showDialog(HDialog hDialog) {
		JDialog dialog = hDialog.getDialog();
		dialog.setTitle(kind + "已存在");
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// The count suffix appears only when count is above one: name a.txt with count 3 gives
		// 目标位置已存在同名文件：a.txt，共3个.
		String text = "目标位置已存在同名" + kind + "：" + name + (count > 1 ? "，共" + count + "个" : "");
		JCheckBox allTheSame = new JCheckBox("以后的冲突都执行此操作");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(allTheSame);
		addButton(buttons, dialog, allTheSame, "替换", ConfirmResult.Options.REPLACE);
		addButton(buttons, dialog, allTheSame, "跳过", ConfirmResult.Options.SKIP);
		addButton(buttons, dialog, allTheSame, "取消", ConfirmResult.Options.CANCEL);
		// A JDialog content pane uses BorderLayout by default, so the text fills the centre and
		// the buttons sit along the bottom.
		dialog.getContentPane().add(new JLabel(text, JLabel.CENTER), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setVisible(true);
	}

	private void addButton(JPanel panel, JDialog dialog, JCheckBox allTheSame, String text, ConfirmResult.Options option) {
		JButton button = new JButton(text);
		// Disposing hides the dialog, which releases a modal setVisible call in showDialog.
		button.addActionListener(e -> {
			result = new ConfirmResult(option, allTheSame.isSelected());
			dialog.dispose();
		});
		panel.add(button);
	}

	public ConfirmResult getResult() {
		return result;
	}
}
