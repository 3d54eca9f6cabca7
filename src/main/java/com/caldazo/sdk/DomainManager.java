/*
 * Process-wide holder of the API domain, kept volatile so a value set on one thread is seen by
 * request threads. getDomain ignores its Context and returns null until setDomain runs.
 */
package com.caldazo.sdk;

import android.content.Context;

/**
 * The API domain that relative URLs are built on: a host name, or "ip:HOST:PORT".
 */
public final class DomainManager {

	private static final DomainManager INSTANCE = new DomainManager();
	private volatile String mDomain;

	private DomainManager() {
	}

	public static DomainManager getInstance() {
		return INSTANCE;
	}

	public String getDomain(Context context) {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}
}
