/*
 * Abstract alias for loopj's TextHttpResponseHandler that adds nothing.
 */
package com.caldazo.commons.http;

import com.loopj.android.http.TextHttpResponseHandler;

public abstract class StringResponseHandler extends TextHttpResponseHandler {
}
