/*
 * Factories for remote connections; the FTP factory always passes false, so FTP connections made
 * here use active mode.
 */
package com.hh.frame.file_client;

public class HHFileUtil {

	public static IFile newFtpFile(String host, int port, String user, String password) throws Exception {
		return new FtpFile(host, port, user, password, false);
	}

	public static IFile newSFtpFile(String host, int port, String user, String password) throws Exception {
		return new SFtpFile(host, port, user, password);
	}
}
