/*
 * A checked exception carrying a message, a cause, or both.
 */
package com.synevex.sdk.cloudindexdb.exception;

/**
 * 初始化（连接、建索引、配置）失败
 */
public class InitException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitException(String message) {
		super(message);
	}

	public InitException(String message, Throwable cause) {
		super(message, cause);
	}

	public InitException(Throwable cause) {
		super(cause);
	}
}
