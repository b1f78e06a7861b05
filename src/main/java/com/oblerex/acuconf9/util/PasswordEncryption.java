package com.oblerex.acuconf9.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the body of a portal link. The body is URL-safe Base64 of a 16-byte IV followed by the
 * AES/CBC/PKCS5Padding ciphertext of the UTF-8 text, under the key below.
 */
public class PasswordEncryption {
	private static final byte[] KEY = "acuconf9-portal!".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Returns the plain text, or an empty string when the body does not decrypt.
	 */
	public static String PasswordDecrypt(String data) {
		try {
			byte[] raw = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(raw, 0, 16));
			return new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
