/*
 * Encrypts and decrypts text with AES-GCM under one key, held by a singleton that is created on
 * first use. encrypt draws a new 12-byte nonce for each call, puts it before the ciphertext and
 * tag, and encodes the result as unpadded URL-safe Base64. decrypt splits that layout apart again,
 * so the two methods must stay in step. Any failure becomes a SecurityException, including a tag
 * that does not match because the text was changed or another key was used.
 */
package com.obtaren.xcli.common.util;

import com.obtaren.xcli.CredentialsUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts, such as the stored credentials, with AES under a key made from the local
 * user and host name (CredentialsUtils.getKey). The result is printable text that fits a
 * properties file and a command line. A text that can't be decrypted with this key gives a
 * SecurityException.
 */
public class CryptoUtil {
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private static CryptoUtil instance = null;

	private final SecretKeySpec key;

	private CryptoUtil() {
		try {
			// The AES key is the first 16 bytes of the SHA-256 digest of the key text, so the
			// cipher is AES-128.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(new String(CredentialsUtils.getKey()).getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(digest, 0, 16, "AES");
		} catch (Exception e) {
			throw new SecurityException(e);
		}
	}

	public static synchronized CryptoUtil getInstance() {
		if (instance == null) {
			instance = new CryptoUtil();
		}
		return instance;
	}

	public String encrypt(String plainText) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			// The encoded bytes are the 12 nonce bytes followed by the ciphertext with its 16-byte
			// tag. A 5-byte text gives 33 bytes, which encode to 44 Base64 characters.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception e) {
			throw new SecurityException(e);
		}
	}

	public String decrypt(String encrypted) {
		try {
			byte[] data = Base64.getUrlDecoder().decode(encrypted);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// A text that decodes to fewer than 12 bytes fails in init or doFinal, and that
			// failure also ends as a SecurityException.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new SecurityException(e);
		}
	}
}
