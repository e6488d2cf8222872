/*
 * An immutable answer to a same-name question: the chosen option and whether it should apply to
 * later clashes.
 */
package com.hh.frame.fmtask.common.confirm;

/**
 * 同名确认的结果：处理方式，以及是否对以后的冲突都这样处理
 */
public class ConfirmResult {
	public enum Options {
		REPLACE,
		SKIP,
		CANCEL
	}

	private final Options option;
	private final boolean allTheSame;

	public ConfirmResult(Options option, boolean allTheSame) {
		this.option = option;
		this.allTheSame = allTheSame;
	}

	public Options getOption() {
		return option;
	}

	public boolean isAllTheSame() {
		return allTheSame;
	}
}
