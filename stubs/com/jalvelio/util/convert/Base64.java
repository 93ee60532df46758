// Stand-in for the host program's Base64 helper, handing on to java.util.Base64.
package com.jalvelio.util.convert;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
