/*
 * Computes the MD5 sum of a file's bytes by feeding them to the digest in 10000-byte chunks and
 * returns it as text; the tests compare it with the sum a helper launch is given.
 */
package com.belnovio.system.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ClasspathServletUtils {

	/**
	 * The MD5 sum of a file as 32 lowercase hex digits, the form md5sum writes.
	 */
	public static String md5(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides MD5, so this only folds the checked exception into the
			// IOException the method already declares.
			throw new IOException(e.getMessage());
		}
		byte[] data = new byte[10000];
		InputStream in = new FileInputStream(file);
		try {
			int count;
			while ((count = in.read(data)) >= 0) {
				digest.update(data, 0, count);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Masking gives the byte's unsigned value, e.g. -1 becomes 255, written "ff", and %02x
			// pads 10 to "0a", so the result is always 32 digits, even for an empty file.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

}
