package nz.co.meldavia.android.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Utility class for hash related utilities
 * 
 */
public class JSAHashUtil {
	
	public static final String HASH_ALGORITHM_SHA1 = "SHA-1";
	public static final String HASH_ALGORITHM_SHA256 = "SHA-256";
	public static final String HASH_ALGORITHM_MD5 = "MD5";
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	
	public static int hashCode(boolean b) {
		// The same constants Boolean.hashCode uses, so results match boxed Booleans.
		return (b ? 1231 : 1237);
	}
	
	public static int hashCode(double d) {
		// Same as Double.hashCode. 0.0 and -0.0 hash differently, and all NaNs share one hash
		// because doubleToLongBits makes them canonical.
		long l = Double.doubleToLongBits(d);
		return hashCode(l);
	}
	
	public static int hashCode(float f) {
		return Float.floatToIntBits(f);
	}
	
	public static int hashCode(long l) {
		// Folds the high 32 bits into the low 32. Example: l = 0x0000000100000002 gives l >>> 32 =
		// 1, and l ^ 1 = 0x0000000100000003, which truncates to 3.
		return (int) ((l ^ (l >>> 32)));
	}
	
	/**
	 * @param obj an object to get the hash code of
	 * @return the hash code of <code>obj</code>, or zero if <code>obj</code> is
	 *         null
	 */
	public static int safeHashCode(Object obj) {
		return obj != null ? obj.hashCode() : 0;
	}
	
	/**
	 * Like {@link #MD5Hex(String)}, but if the algorithm is unavailable the
	 * error is logged and <code>null</code> is returned instead.
	 * 
	 * @see #MD5Hex(String)
	 */
	public static String MD5HexNoException(String string) {
		if (string == null) {
			throw new IllegalArgumentException();
		}
		
		// Stays null only when the algorithm is unavailable. A null input still throws.
		String hexString = null;
		
		try {
			hexString = MD5Hex(string);
		} catch (NoSuchAlgorithmException e) {
			JSALogUtil.e("error creating md5 hash", e, JSAHashUtil.class);
		}
		
		return hexString;
	}
	
	/**
	 * Generates an MD5 hash of <code>string</code>.
	 * 
	 * @param string the String to generate a hash of.
	 * @return an MD5 hash of <code>string</code>
	 * @throws NoSuchAlgorithmException as per {@link #hashHex(String, String)}
	 * 
	 * @see #hashHex(String, String)
	 */
	public static String MD5Hex(String string) throws NoSuchAlgorithmException {
		return hashHex(string, HASH_ALGORITHM_MD5);
	}
	
	/**
	 * Generates an MD5 hash of <code>file</code>.
	 * 
	 * @param file the File to generate a hash of.
	 * @return an MD5 hash of <code>file</code>
	 * @throws NoSuchAlgorithmException as per {@link #hashHex(File, String)}
	 * @throws IOException as per {@link #hashHex(File, String)}
	 * 
	 * @see #hashHex(File, String)
	 */
	public static String MD5Hex(File file) throws NoSuchAlgorithmException,
			IOException {
		return hashHex(file, HASH_ALGORITHM_MD5);
	}
	
	/**
	 * Generates an MD5 hash of <code>data</code>.
	 * 
	 * @param data the ByteArray to generate a hash of.
	 * @return an MD5 hash of <code>data</code>
	 * @throws NoSuchAlgorithmException as per
	 *         {@link #hashHex(byte[], String)}
	 * @throws IOException as per {@link #hashHex(byte[], String)}
	 * 
	 * @see #hashHex(byte[], String)
	 */
	public static String MD5Hex(byte[] data) throws NoSuchAlgorithmException,
			IOException {
		return hashHex(data, HASH_ALGORITHM_MD5);
	}
	
	/**
	 * Generates an MD5 hash of <code>data</code>, starting at the given
	 * <code>offset</code> and continuing for <code>length</code> bytes.
	 * 
	 * @param data the ByteArray to generate a hash of.
	 * @return an MD5 hash of <code>data</code>
	 * @throws NoSuchAlgorithmException as per
	 *         {@link #hashHex(byte[], int, int, String)}
	 * @throws IOException as per {@link #hashHex(byte[], int, int, String)}
	 * 
	 * @see #hashHex(byte[], int, int, String)
	 */
	public static String MD5Hex(byte[] data, int offset, int length)
			throws NoSuchAlgorithmException, IOException {
		return hashHex(data, offset, length, HASH_ALGORITHM_MD5);
	}
	
	/**
	 * Generates a hash of <em>string</em> using <em>algorithm</em>.
	 * 
	 * @param string the String to generate a hash of.
	 * @param algorithm the algorithm to use to hash the data.
	 * @return a hash of <code>string</code>
	 * @throws IllegalArgumentException if string or algorithm is null.
	 * @throws NoSuchAlgorithmException if the given algorithm does not exist or
	 *         is not supported on this platform.
	 */
	public static String hashHex(String string, String algorithm)
			throws NoSuchAlgorithmException {
		if (string == null || algorithm == null) {
			throw new IllegalArgumentException();
		}
		
		MessageDigest md = MessageDigest.getInstance(algorithm);
		// Uses the platform default charset, so the hash of non-ASCII text depends on that
		// charset.
		byte[] bytes = string.getBytes();
		md.update(bytes, 0, bytes.length);
		
		return toHex(md.digest());
	}
	
	/**
	 * Generates a hash of <em>file</em> using <em>algorithm</em>.
	 * 
	 * @param file the File to generate a hash of.
	 * @param algorithm the algorithm to use to hash the data.
	 * @return a hash of <code>file</code>
	 * @throws IllegalArgumentException if file or algorithm is null.
	 * @throws NoSuchAlgorithmException if the given algorithm does not exist or
	 *         is not supported on this platform.
	 * @throws IOException if there is an error reading any of the data in
	 *         <code>file</code>
	 */
	public static String hashHex(File file, String algorithm)
			throws NoSuchAlgorithmException, IOException {
		if (file == null || algorithm == null) {
			throw new IllegalArgumentException();
		}
		
		MessageDigest md = MessageDigest.getInstance(algorithm);
		// Opened before the try, so a file that cannot be opened throws before anything needs
		// closing. Closing the DigestInputStream also closes this stream.
		InputStream is = new FileInputStream(file);
		try {
			is = new DigestInputStream(is, md);
			
			// read stream to EOF as normal...
			byte[] buffer = new byte[1024];
			// The digest is updated as a side effect of each read. The buffer contents are
			// discarded.
			while ((is.read(buffer)) != -1)
				;
		} finally {
			is.close();
		}
		
		return toHex(md.digest());
	}
	
	/**
	 * Generates a hash of <em>data</em> using <em>algorithm</em>.
	 * 
	 * @param data the byte array to generate a hash of.
	 * @param algorithm the algorithm to use to hash the data.
	 * @return a hash of <code>data</code>
	 * @throws IllegalArgumentException if data or algorithm is null.
	 * @throws NoSuchAlgorithmException if the given algorithm does not exist or
	 *         is not supported on this platform.
	 * @throws IOException if there is an error reading any of the data in
	 *         <code>data</code>
	 */
	public static String hashHex(byte[] data, String algorithm)
			throws NoSuchAlgorithmException, IOException {
		if (data == null || algorithm == null) {
			throw new IllegalArgumentException();
		}
		
		return hashHex(data, 0, data.length, algorithm);
	}
	
	/**
	 * Generates a hash of the data in <em>data</em>, starting at the given
	 * <code>offset</code> and continuing for <code>length</code> bytes, using
	 * <em>algorithm</em>.
	 * 
	 * @param data the byte array to generate a hash of.
	 * @param algorithm the algorithm to use to hash the data.
	 * @return a hash of <code>data</code>
	 * @throws IllegalArgumentException if data or algorithm is null.
	 * @throws NoSuchAlgorithmException if the given algorithm does not exist or
	 *         is not supported on this platform.
	 * @throws IOException if there is an error reading any of the data in
	 *         <code>data</code>
	 */
	public static String hashHex(byte[] data, int offset, int length,
			String algorithm) throws NoSuchAlgorithmException, IOException {
		if (data == null || algorithm == null) {
			throw new IllegalArgumentException();
		}
		
		MessageDigest md = MessageDigest.getInstance(algorithm);
		// ByteArrayInputStream stops at the end of the array, so an offset plus length past the
		// end hashes only the bytes that exist.
		InputStream is = new ByteArrayInputStream(data, offset, length);
		try {
			is = new DigestInputStream(is, md);
			
			// read stream to EOF as normal...
			byte[] buffer = new byte[1024];
			// The digest is updated as a side effect of each read. The buffer contents are
			// discarded.
			while ((is.read(buffer)) != -1)
				;
		} finally {
			is.close();
		}
		
		return toHex(md.digest());
	}
	
	/**
	 * Converts <em>data</em> to a lowercase hexadecimal string.
	 * 
	 * @param data the byte array to convert.
	 * @return <em>data</em> as lowercase hexadecimal string.
	 */
	public static String toHex(byte[] data) {
		return toHex(data, false);
	}
	
	/**
	 * Converts <em>data</em> to either a lowercase or uppercase hexadecimal
	 * string.
	 * 
	 * @param data the byte array to convert.
	 * @param uppercase if an uppercase hexadecimal string is to be returned,
	 *            otherwise a lowercase hexadecimal string is returned.
	 * @return <em>data</em> as hexadecimal string in the case specified by
	 *         <em>uppercase</em>.
	 */
	public static String toHex(byte[] data, boolean uppercase) {
		// Two characters per byte. An empty array gives "".
		char[] out = new char[data.length * 2];
		
		for (int i = 0; i < data.length; i++) {
			// >> sign-extends the byte, and & 0x0f keeps one nibble. Example: byte 0xAB (-85) >> 4
			// is -6, and -6 & 0x0f = 10, giving 'a'. The low nibble 0x0B gives 'b', so the pair is
			// "ab".
			out[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0f];
		}
		
		// A fixed locale keeps the result the same whatever the device locale is.
		return uppercase ? new String(out).toUpperCase(Locale.ENGLISH)
				: new String(out);
	}
	
}
