/*
 * Wraps B64 encoding and decoding, where decode turns an IOException from B64 into a null return
 * instead of throwing.
 */
package com.qualevik.identityx.api.platform;

import java.io.IOException;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return B64.encodeBytesToBytes(data);
	}

	public static String encodeAsString(byte[] data) {
		return B64.encodeBytes(data);
	}

	public static byte[] decode(String base64string) {
		byte[] output;
		try {
			output = B64.decode(base64string);
		} catch (IOException e) {
			return null;
		}
		return output;
	}
}
