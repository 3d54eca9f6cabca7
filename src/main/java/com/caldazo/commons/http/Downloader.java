/*
 * Describes one file download: start runs it, startAsync runs it in the background, cancel and
 * isCancelled stop it and check whether it was stopped, and getState reports one of the State
 * values. Progress goes to a Handler: onPrepared receives the file size, onStarted, onSuccess and
 * onCancelled receive a start and end position, and onFailure receives a DownloadException. The
 * 7000-range constants are the error codes for those exceptions, covering unknown errors, network
 * loss, timeouts, unknown hosts, missing files, file length problems and block retrieval errors.
 */
package com.caldazo.commons.http;

/**
 * 定义一个下载(文件http请求)
 * 
 */
public interface Downloader {
	// 抛出异常时的错误码
	public static final int EXCEPTION_UNKNOW = 7000;
	public static final int EXCEPTION_NETWORK_DISABLE = 7001;
	public static final int EXCEPTION_NETWORK_TIMEOUT = 7002;
	public static final int EXCEPTION_NETWORK_UNKNOW_HOST = 7003;
	public static final int EXCEPTION_FILE_NOT_FOUND = 7006;
	public static final int EXCEPTION_FILE_LENGTH_NOT_GETTED = 7007;
	public static final int EXCEPTION_FILE_LENGTH_INCORRECT = 7008;
	public static final int EXCEPTION_GET_BLOCK_EXCEPTION = 7009;

	void start();

	void cancel();

	boolean isCancelled();

	/**
	 * 下载文件-异步方式
	 */
	void startAsync();

	State getState();

	enum State {
		Idle, Prepared, Started, Stopped, Completed, Failure
	}

	/**
	 * 定义一个下载文件状态的消息处理机制
	 * 
	 */
	interface Handler {

		/**
		 * 一个block的开始
		 * 
		 */
		void onPrepared(long fileSize);

		/**
		 * 文件下载开始
		 * 
		 * @param startPos
		 *            the start position of this file
		 * @param endPos
		 *            the end of the position of this file
		 */
		void onStarted(long startPos, long endPos);

		/**
		 * a download success.file is completed.
		 * 
		 * @param startPos
		 *            the start position of this file
		 * @param endPos
		 *            the end of the position of this file
		 */
		void onSuccess(long startPos, long endPos);

		/**
		 * a exception happen when download this file
		 * 
		 * @param exception
		 */
		void onFailure(DownloadException exception);

		/**
		 * download a file is canceled
		 * 
		 * @param startPos
		 *            the start position of this file
		 * @param endPos
		 *            the end of the position of this file
		 */
		void onCancelled(long startPos, long endPos);

	}
}
