/*
 * Computes the MD5 digest of a byte array and writes it as lowercase hex, two characters per byte.
 */
package com.synevex.sdk.cloudfs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * @return 内容的MD5摘要，32位小写十六进制
	 */
	public static String md5DigestAsHex(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			char[] chars = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The mask drops the sign extension of a negative byte: 0xAB gives 'a' then 'b'.
				chars[i * 2] = HEX[(digest[i] >> 4) & 0xf];
				chars[i * 2 + 1] = HEX[digest[i] & 0xf];
			}
			return new String(chars);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
