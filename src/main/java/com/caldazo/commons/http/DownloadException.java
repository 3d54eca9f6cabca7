/*
 * A download error that carries a numeric code alongside a message; getMessage returns the stored
 * message in place of the one Throwable keeps.
 */
package com.caldazo.commons.http;

/**
 * 表示下载文件时的异常
 * 
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 8656891095309468499L;
	private int code;
	private String message;

	/**
	 * @param code
	 * @param detailMessage
	 */
	public DownloadException(int code, String detailMessage) {
		super(detailMessage);
		this.code = code;
		this.message = detailMessage;
	}

	/**
	 * @param code
	 * @param ex
	 */
	public DownloadException(int code, Throwable ex) {
		super(ex);
		this.code = code;
		// The cause's message is used when present, then its toString, and an empty string for a
		// null cause, so this constructor never stores null.
		this.message = (ex == null) ? "" : (ex.getMessage() == null ? ex
				.toString() : ex.getMessage());
	}

	/**
	 * the code of exception
	 * 
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * a specific message about this exception
	 */
	@Override
	public String getMessage() {
		return message;
	}

}
