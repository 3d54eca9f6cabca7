/*
 * Reads phone identity, screen size and the active network from Android system services. getAll
 * bundles them into a string map under fixed keys. Telephony reads fall back to an empty string
 * when Android throws SecurityException, and getAll turns every absent value into an empty string,
 * so its map never holds null.
 */
package com.caldazo.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Device facts that go out with each request, read from the Context.
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	/** The active network's type and subtype names. */
	public static class NetworkType {
		private final String typeName;
		private final String subTypeName;

		NetworkType(String typeName, String subTypeName) {
			this.typeName = typeName;
			this.subTypeName = subTypeName;
		}

		public String getConnectivityTypeName() {
			return typeName;
		}

		public String getConnectivitySubTypeName() {
			return subTypeName;
		}
	}

	/** The device id, "" when Android refuses it. */
	public static String getIMEI(Context context) {
		try {
			// Utils.blank also turns a null id into an empty string, so callers see the same empty
			// value for refusal and absence.
			return Utils.blank(telephony(context).getDeviceId());
		} catch (SecurityException e) {
			return "";
		}
	}

	/** The subscriber id, "" when Android refuses it. */
	public static String getIMSI(Context context) {
		try {
			return Utils.blank(telephony(context).getSubscriberId());
		} catch (SecurityException e) {
			return "";
		}
	}

	/** "WIDTHxHEIGHT" in pixels. */
	public static String getScreen(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// On a 1080 by 1920 display this gives "1080x1920".
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/** The active network, null when there is none. */
	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null rather than a NetworkType with empty names, so callers must
		// check for it, as getAll does.
		if (info == null) {
			return null;
		}
		return new NetworkType(info.getTypeName(), info.getSubtypeName());
	}

	/** A new modifiable map of imei, imsi, screen and network. */
	public static Map<String, String> getAll(Context context) {
		Map<String, String> all = new HashMap<String, String>();
		all.put("imei", getIMEI(context));
		all.put("imsi", getIMSI(context));
		all.put("screen", getScreen(context));
		NetworkType type = getNetworkType(context);
		// Only the type name goes into the map; the subtype name is dropped here.
		all.put("network", type == null ? "" : Utils.blank(type.getConnectivityTypeName()));
		return all;
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
