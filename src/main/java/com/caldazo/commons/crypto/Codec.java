/*
 * Encrypts and decrypts byte arrays with AES in CBC mode. The key is the SHA-256 of whatever
 * secret SecretSeed maps the seed key to. encrypt draws a fresh IV on every call and puts it in
 * front of the cipher text, and decrypt reads it back from the first 16 bytes, so the output of
 * one is the input of the other under the same seed key. The secret is looked up on every call, so
 * a later SecretSeed.setSeed takes effect at once.
 */
package com.caldazo.commons.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC keyed from the SHA-256 of the secret that SecretSeed holds for a seed key. The random IV
 * goes in front of the cipher text.
 */
public final class Codec {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final Codec INSTANCE = new Codec();
	private final SecureRandom random = new SecureRandom();

	private Codec() {
	}

	public static Codec getInstance() {
		return INSTANCE;
	}

	public byte[] encrypt(String seedKey, byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(seedKey), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(data);
		// Copying the IV into a longer array leaves room for the cipher text after it. For
		// example, 5 bytes of data pad to one 16-byte block, giving 16 + 16 = 32 bytes.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
		System.arraycopy(body, 0, out, IV_LENGTH, body.length);
		return out;
	}

	public byte[] decrypt(String seedKey, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(seedKey), new IvParameterSpec(data, 0, IV_LENGTH));
		// The data must hold at least the 16-byte IV, or IvParameterSpec rejects it before any
		// decryption runs.
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static SecretKeySpec key(String seedKey) throws GeneralSecurityException {
		String secret = SecretSeed.getSeed(seedKey);
		if (secret == null) {
			throw new InvalidKeyException("unknown seed key: " + seedKey);
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
