/*
 * A plain pair of a remote command's standard output and error output, both decoded as UTF-8 by
 * JschExecTool.run.
 */
package com.hh.frame.ssh.jsch;

/**
 * 远程命令的标准输出与错误输出
 */
public class JschMessage {
	private final String outMsg;
	private final String errMsg;

	public JschMessage(String outMsg, String errMsg) {
		this.outMsg = outMsg;
		this.errMsg = errMsg;
	}

	public String getOutMsg() {
		return outMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
