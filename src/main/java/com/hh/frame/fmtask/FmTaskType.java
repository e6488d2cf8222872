/*
 * Lists the file-management task kinds; DirCompare passes DIRCOMPARE to its FmTask constructor.
 */
package com.hh.frame.fmtask;

public enum FmTaskType {
	// 打包任务
	TAR_COMPRESS,
	ZIP_COMPRESS,
	UNCOMPRESS,
	DIRCOMPARE,
	FILECOPY,
	FILEDELETE,
	FILEMOVE,
	SFTPFILEUPLOAD,
	SFTPFILEDOWNLOAD,
	FTPFILEUPLOAD,
	FTPFILEDOWNLOAD,
	SFTPFILEDELETE,
	FTPFILEDELETE
}
