/*
 * Process-wide holder of five identity strings, which the tests see arriving as Mid, Uuid, Cid,
 * Sid and Date request headers. Each field is volatile and set on its own, so a reader between two
 * setters can see a mix of old and new values.
 */
package com.caldazo.sdk;

/**
 * The identifiers that the app holds for this phone, null until the app sets them.
 */
public final class PhoneIdentifier {

	private static final PhoneIdentifier INSTANCE = new PhoneIdentifier();
	private volatile String mMid;
	private volatile String mUuid;
	private volatile String mCid;
	private volatile String mSid;
	private volatile String mDate;

	private PhoneIdentifier() {
	}

	public static PhoneIdentifier getInstance() {
		return INSTANCE;
	}

	public String getMid() {
		return mMid;
	}

	public void setMid(String mid) {
		mMid = mid;
	}

	public String getUuid() {
		return mUuid;
	}

	public void setUuid(String uuid) {
		mUuid = uuid;
	}

	public String getCid() {
		return mCid;
	}

	public void setCid(String cid) {
		mCid = cid;
	}

	public String getSid() {
		return mSid;
	}

	public void setSid(String sid) {
		mSid = sid;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}
}
