/*
 * Stand-in for org.kobjects.base64.Base64 (kobjects, shipped with ksoap2-android): not the
 * vendor's code. Only encode(byte[]) is provided, over android.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {
	private Base64() {
	}

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
