/*
 * Settles name clashes for directories and files by showing a DirConfirm or FileConfirm in an
 * HDialog built from the parent window and icon. Directory and file results are remembered
 * separately. Once a stored result reports isAllTheSame, later calls reuse it without a dialog. A
 * PropertyChangeSupport event is fired before and after each dialog. The constructor's listener
 * turns those events into calls to the onDialogShow and onDialogHide hooks, which subclasses can
 * override.
 */
package com.hh.frame.fmtask.common.confirm;

import com.hh.frame.swingui.view.container.HDialog;
import com.hh.frame.swingui.view.container.HWindow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;

public class SameNameConfirm {
	/**
	 * 上次目录确认结果
	 */
	private ConfirmResult lastDirResult;
	/**
	 * 上次文件确认结果
	 */
	private ConfirmResult lastFileResult;
	/**
	 * 父窗口
	 */
	private HWindow window;
	private ImageIcon icon;
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	public static String PROPERTY_DIALOG_IS_SHOW = "dialogIsShow";

	public SameNameConfirm(HWindow parentWin,ImageIcon icon) {
		this.window=parentWin;
		this.icon=icon;
		changes.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals(PROPERTY_DIALOG_IS_SHOW)) {
					// The new value is Boolean true when a dialog opens and false when it closes,
					// so parseBoolean of its text picks the hook.
					if (Boolean.parseBoolean(evt.getNewValue().toString())) {
						onDialogShow();
					} else {
						onDialogHide();
					}
				}
			}
		});
	}

	protected void onDialogShow() {
	}

	protected void onDialogHide() {
	}

	public void resolveDir(String path) throws IOException {
		
		ConfirmResult result;
		// After a result flagged as all-the-same, this instance never asks again for directories;
		// a fresh instance is needed to ask again.
		if (lastDirResult != null && lastDirResult.isAllTheSame()) {
			result = lastDirResult;
		} else {
			// Only the last path component is offered, e.g. "/data/logs" shows "logs"; the count
			// passed is always 1.
			result = handlerDir(FilenameUtils.getName(path), 1);
		}
		// Stored even when reused, so getLastDirResult always reflects the latest call.
		this.lastDirResult = result;
		return;

	}

	public void resolveFile(String path) throws IOException {
			ConfirmResult result;
			if (lastFileResult != null && lastFileResult.isAllTheSame()) {
				result = lastFileResult;
			} else {
				result = handlerFile(FilenameUtils.getName(path), 1);
			}

			this.lastFileResult = result;
			
			return;
	}
	public ConfirmResult getLastDirResult(){
		return this.lastDirResult;
	}
	public ConfirmResult getLastFileResult(){
		return this.lastFileResult;
	}

	private   ConfirmResult handlerFile(String sourceName, int count) {
		FileConfirm confirm = new FileConfirm(sourceName,count);
		HDialog dialog = new HDialog(window, 800, 500, true);
		dialog.setIconImage(icon);
		// PropertyChangeSupport fires only when old and new values differ, so false-to-true and
		// true-to-false each reach the listener.
		changes.firePropertyChange(PROPERTY_DIALOG_IS_SHOW, false, true);
		confirm.showDialog(dialog);
		changes.firePropertyChange(PROPERTY_DIALOG_IS_SHOW, true, false);
		return confirm.getResult();
	}

	private   ConfirmResult handlerDir(String sourceName, int count) {
		DirConfirm confirm = new DirConfirm(sourceName, count);
		// Here the show event comes before the dialog is built, unlike handlerFile; both fire the
		// hide event only after showDialog returns.
		changes.firePropertyChange(PROPERTY_DIALOG_IS_SHOW, false, true);
		HDialog dialog=new HDialog(window, 800, 500, true);
		dialog.setIconImage(icon);
		confirm.showDialog(dialog);
		changes.firePropertyChange(PROPERTY_DIALOG_IS_SHOW, true, false);
		return confirm.getResult();
	}


}
