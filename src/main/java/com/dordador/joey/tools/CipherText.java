/*
 * Loads the native CipherText library on first use and exposes three native byte-array getters.
 */
package com.dordador.joey.tools;

public class CipherText {
	static {
		System.loadLibrary("CipherText");
	}
	public static native byte[] getN();
	public static native byte[] getD();
	public static native byte[] getE();
}
