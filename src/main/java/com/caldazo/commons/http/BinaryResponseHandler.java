/*
 * Narrows the asynchronous handler to raw byte callbacks: subclasses must implement both success
 * and failure, each getting the status code, headers and body bytes.
 */
package com.caldazo.commons.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * 用于请求响应的BinaryResponseHandler,响应处理器
 * 
 * 因为onSuccess返回的是byte[]类型数据,所以只做该返回及方法的处理
 * 
 */
public abstract class BinaryResponseHandler extends AsyncHttpResponseHandler {

	@Override
	public abstract void onSuccess(int statusCode, Header[] headers,
			byte[] binaryData);

	@Override
	public abstract void onFailure(int statusCode, Header[] headers,
			byte[] binaryData, Throwable error);

}
