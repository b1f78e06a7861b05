/*
 * Exposes static native encrypt and decrypt calls, loading util_jni when the class initializes.
 */
package com.oblerex.acuconf9.util;

public class LoginEncryption {
	static {
		System.loadLibrary("util_jni");
	}
	
	public static native String LoginEncrypt(String data);
	
	public static native String LoginDecrypt(String data);
}
