/*
 * Wraps a JDialog owned by the parent's window; modal means application-modal, so setVisible(true)
 * blocks until the dialog closes.
 */
package com.hh.frame.swingui.view.container;

import java.awt.Dialog.ModalityType;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

/**
 * 对话框，居于父窗口之上
 */
public class HDialog extends HWindow {
	private final JDialog dialog;

	public HDialog(HWindow parent, int width, int height, boolean modal) {
		dialog = new JDialog(parent.getWindow(), modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		dialog.setSize(width, height);
		dialog.setLocationRelativeTo(parent.getWindow());
		// Assigning the base field makes getWindow and dispose act on this dialog; the size was
		// set before centring so the centring uses it.
		window = dialog;
	}

	public void setIconImage(ImageIcon icon) {
		dialog.setIconImage(icon.getImage());
	}

	public JDialog getDialog() {
		return dialog;
	}
}
