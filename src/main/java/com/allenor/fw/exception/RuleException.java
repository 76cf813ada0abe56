/*
 * Checked exception whose message is built from its error list rather than stored.
 */
package com.allenor.fw.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务规则错误(校验,过滤器等),带全部的错误信息. <BR />
 * 
 */
public class RuleException extends Exception {

	List<String> errColl = new ArrayList<String>();

	public RuleException() {
		super();
	}

	public void setErrColl(List<String> errColl) {
		this.errColl = errColl;
	}

	@Override
	public String getMessage() {
		// Errors a and b give "a; b".
		return String.join("; ", errColl);
	}
}
