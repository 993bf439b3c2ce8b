package com.valmelia.appstorage;

import android.content.Context;
import android.util.Base64;

import com.valmelia.hap.A;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class FileStorage
{
	/**
	 * Each directory getter creates its folder under the app files directory on first use; a
	 * failed mkdir is ignored, and the File is returned anyway.
	 */
	public static File downloadDir(Context context)
	{
		File dlDir = new File(context.getFilesDir(), "download");

		if (!dlDir.exists()) dlDir.mkdir();

		return dlDir;
	}

	public static File appsDir(Context context)
	{
		File appsDir = new File(context.getFilesDir(), "apps");

		if (!appsDir.exists()) appsDir.mkdir();

		return appsDir;
	}

	public static File otaDir(Context context)
	{
		File otaDir = new File(context.getFilesDir(), "ota");

		if (!otaDir.exists()) otaDir.mkdir();

		return otaDir;
	}

	public static File wwwDir(Context context)
	{
		File wwwDir = new File(context.getFilesDir(), "www");

		if (!wwwDir.exists()) wwwDir.mkdir();

		return wwwDir;
	}

	/**
	 * The whole file is read into memory, so a file larger than Integer.MAX_VALUE bytes overflows
	 * the int size.
	 */
	public static byte[] md5(File file) throws NoSuchAlgorithmException, IOException
	{
		int size = (int) file.length();
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		//create a byte array to hold the content of the file
		byte[] bytes = new byte[size];

		//Input stream is used to read the contents of the file
		BufferedInputStream inStream;
		//Reads things as bytes
		inStream = new BufferedInputStream(new FileInputStream(file));
		//reads the content of the file to the byte array
		inStream.read(bytes, 0, size);
		inStream.close();
		//provide the bytes for the hashing algorithm
		md5.update(bytes, 0, size);
		// Returns the raw 16-byte digest, not a hex or Base64 string.
		return md5.digest();
	}

	/**
	 * The digest argument is Base64 of the raw MD5 bytes; every file in the ota directory is
	 * hashed until one matches.
	 */
	public static File findByDigest(String digest)
	{
		byte[] sum = Base64.decode(digest, Base64.DEFAULT);
		File otaDir = FileStorage.otaDir(A.getContext());
		File[] files= otaDir.listFiles();
		if (files != null)
		{
			for (File file: files)
			{
				try
				{
					byte[] chksum = md5(file);
					// Files that fail to read are skipped; null means no match.
					if (Arrays.equals(sum, chksum)) return file;
				} catch (Exception e){}
			}
		}
		return null;
	}
}
