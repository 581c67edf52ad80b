package com.solrotix.adapter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Signs request text with the app's private key: HMAC-SHA1 of the UTF-8 text, as lowercase hex.
// The same text and key always give the same signature, so SolroTixAdapter can check a returned
// score by signing it again and comparing.
public final class RequestSigner {
	private static final String ALGORITHM = "HmacSHA1";

	private final SecretKeySpec key;

	public RequestSigner(String privateKey) {
		key = new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), ALGORITHM);
	}

	public String getSignature(String text) {
		byte[] digest;
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(key);
			digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
