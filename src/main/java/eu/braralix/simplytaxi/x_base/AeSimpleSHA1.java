/*
 * Hashes a string with SHA-1 and returns the digest as lower-case hex: SHA1 encodes the text as
 * ISO-8859-1 bytes, digests them, and convertToHex turns each of the 20 digest bytes into two
 * characters, giving 40.
 */
package eu.braralix.simplytaxi.x_base;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1 {

	// lower-case hex, high nibble first
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();

		for (byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;

			// The loop body runs twice per byte, first for the high nibble and then for the low
			// one, so 0xA3 becomes "a" then "3".
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));

				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}

		return buf.toString();
	}

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");

		byte[] textBytes = text.getBytes("iso-8859-1");
		md.update(textBytes, 0, textBytes.length);

		return convertToHex(md.digest());
	}

}
