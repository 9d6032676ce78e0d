/*
 * Hex and MD5 helpers. Digests of strings, byte arrays or files come back as uppercase hex, or
 * null on failure.
 */
package com.dordador.joey.tools;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class SecurityUtil {
	public static String bytesToHex(byte[] bytes) {
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int bt = bytes[i];
			// Java bytes are signed, so negatives are shifted into 0..255, and values under 16 get
			// a leading zero: -1 becomes FF, and 10 becomes 0A.
			if (bt < 0) {
				bt += 256;
			}
			if (bt < 16) {
				strBuf.append("0");
			}
			strBuf.append(Integer.toHexString(bt));
		}

		return strBuf.toString().toUpperCase();
	}

	public static String bytesToMD5(byte[] bytes) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			result = bytesToHex(md.digest(bytes));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String strToMD5(String str) {
		// Uses the platform default charset, so non-ASCII text may hash differently elsewhere.
		return bytesToMD5(str.getBytes());
	}

	/**
	 * Null for a null, missing or non-regular file, or on any read error.
	 */
	public static String fileToMD5(File f) {
		if (f == null) {
			return null;
		}
		if (!f.exists()) {
			return null;
		}
		if (!f.isFile()) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			FileInputStream is = new FileInputStream(f);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer, 0, 1024)) != -1) {
				md.update(buffer, 0, len);
			}
			is.close();
			return bytesToHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
