/*
 * Keeps one process-wide map from seed key to secret. setSeed replaces it whole and Codec reads it
 * through getSeed; both are synchronized on the class.
 */
package com.caldazo.commons.crypto;

import java.util.HashMap;
import java.util.Map;

/**
 * The secrets that the ciphers are keyed from, by seed key.
 */
public final class SecretSeed {

	private static Map<String, String> sSeeds = new HashMap<String, String>();

	private SecretSeed() {
	}

	public static synchronized void setSeed(Map<String, String> seeds) {
		// The map is stored as passed, not copied. A null map makes every lookup return null.
		sSeeds = seeds;
	}

	/** The secret for that seed key, null when there is none. */
	public static synchronized String getSeed(String key) {
		return sSeeds == null ? null : sSeeds.get(key);
	}
}
