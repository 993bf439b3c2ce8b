package com.valmelia.hap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileCompare {
	private static String MD5 = "MD5";
	/**
	 * Returns the MD5 hash of the given file.
	 * @param file - file to hash
	 * @return MD5 hash of file in string form, or null if it is not a regular file
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String getFileMD5(File file) throws IOException, NoSuchAlgorithmException {
		String returnVal = null;
		if (file.isFile()) {
			byte[] buffer = new byte[1024];
			// Throws NoSuchAlgorithmException if the platform has no MD5 provider.
			MessageDigest digest = MessageDigest.getInstance(MD5);
			FileInputStream in = new FileInputStream(file);
			int numRead = 0;
			// Reads in 1024-byte chunks; numRead can be less than the buffer length on the last
			// chunk.
			while ((numRead = in.read(buffer, 0, buffer.length)) != -1) {
				digest.update(buffer, 0, numRead);
			}
			in.close();
			byte[] bytes = digest.digest();
			// Signum 1 makes the value non-negative, so the hex string never starts with '-'.
			BigInteger bigInt = new BigInteger(1, bytes);
			returnVal = bigInt.toString(16);
		}
		return returnVal;
	}

	/**
	 * Hashes the stream to its end and closes it, so the caller cannot reuse the stream
	 * afterwards.
	 */
	public static String getFileMD5(InputStream inputStream) throws NoSuchAlgorithmException, IOException {
		String returnVal = "";
		byte[] buffer = new byte[1024];
		MessageDigest digest = MessageDigest.getInstance(MD5);
		int numRead = 0;
		while ((numRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
			digest.update(buffer, 0, numRead);
		}
		inputStream.close();
		byte[] bytes = digest.digest();
		BigInteger bigInt = new BigInteger(1, bytes);
		returnVal = bigInt.toString(16);
		return returnVal;
	}
}
