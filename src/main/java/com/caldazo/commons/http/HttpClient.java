/*
 * Wraps the loopj AsyncHttpClient, or SyncHttpClient for blocking calls, to send GET, POST and
 * file upload requests. Every URL gets a query parameter built from the current time and a
 * Utils.genRandom value. It also holds the numeric error codes that the downloaders put into
 * DownloadException.
 */
package com.caldazo.commons.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.caldazo.commons.Log;
import com.caldazo.commons.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class HttpClient {

	/**
	 * Codes carried by DownloadException and by failure callbacks. HttpBlockDownloader uses the
	 * timeout, unknown host, length and block codes; HttpFileDownloader uses the file-not-found
	 * and save codes.
	 */
	public static final int EXCEPTION_UNKNOW = 7000;
	public static final int EXCEPTION_NETWORK_DISABLE = 7001;
	public static final int EXCEPTION_NETWORK_TIMEOUT = 7002;
	public static final int EXCEPTION_NETWORK_UNKNOW_HOST = 7003;
	public static final int EXCEPTION_DATA = 7005;
	public static final int EXCEPTION_FILE_NOT_FOUND = 7006;
	public static final int EXCEPTION_FILE_LENGTH_NOT_GETTED = 7007;
	public static final int EXCEPTION_FILE_LENGTH_INCORRECT = 7008;
	public static final int EXCEPTION_GET_BLOCK_EXCEPTION = 7009;
	public static final int EXCEPTION_BLOCK_SAVE_EXCEPTION = 7010;
	public static final int EXCEPTION_UPLOAD_FILE_NOT_FOUND = 7011;

	private AsyncHttpClient client;

	public HttpClient() {
		client = new AsyncHttpClient();
	}

	/**
	 * SyncHttpClient runs each request on the calling thread, while AsyncHttpClient runs it in the
	 * background.
	 */
	public HttpClient(boolean useSynchronousMode) {
		client = useSynchronousMode ? new SyncHttpClient() : new AsyncHttpClient();
	}

	public RequestHandle post(Context context, String url, Header[] headers, byte[] data, ResponseHandlerInterface responseHandler) {
		// The raw bytes are wrapped in an entity and sent as application/octet-stream by the
		// overload below.
		return this.post(context, url, headers, new ByteArrayEntity(data), responseHandler);
	}

	public RequestHandle post(Context context, String url, Header[] headers, HttpEntity entity, ResponseHandlerInterface responseHandler) {
		url = formatUrl(url);
		return client.post(context, url, headers, entity, "application/octet-stream", responseHandler);
	}

	public RequestHandle get(Context context, String url, Header[] headers, ResponseHandlerInterface responseHandler) {
		return this.get(context, url, headers, null, responseHandler);
	}

	public RequestHandle get(Context context, String url, Header[] headers, RequestParams params, ResponseHandlerInterface responseHandler) {
		url = formatUrl(url);
		return client.get(context, url, headers, params, responseHandler);
	}

	public void upload(Context context, String url, Header[] headers, File file, ResponseHandlerInterface responseHandler) {
		RequestParams params = new RequestParams();
		try {
			// The file goes as a multipart part named attachement. If it cannot be opened, put
			// throws, no request is sent, and the failure goes to the handler with
			// EXCEPTION_UPLOAD_FILE_NOT_FOUND as the status code.
			params.put("attachement", file);
			url = formatUrl(url);
			client.post(context, url, headers, params, null, responseHandler);
		} catch (FileNotFoundException e) {
			responseHandler.sendFailureMessage(EXCEPTION_UPLOAD_FILE_NOT_FOUND, headers, null, e);
		}
	}

	private String formatUrl(String url) {
		StringBuffer sb = new StringBuffer(url);
		if (url.contains("?"))
			sb.append("&");
		else
			sb.append("?");
		sb.append("rjhmlsow=").append(String.valueOf(System.currentTimeMillis())).append(Utils.genRandom(5, true));
		Log.d("HttpClient", "request url: " + sb.toString());
		return sb.toString();
	}
}
