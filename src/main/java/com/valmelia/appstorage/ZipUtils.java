/*
 * Extracts a zip file into a directory and gzips byte arrays in memory. unzip walks the entries in
 * order, creating directories and copying each file entry through one reused stream field.
 * Failures are printed rather than thrown, so the method returns normally either way. gzip returns
 * the compressed bytes, or null on failure.
 */
package com.valmelia.appstorage;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
	private static final String tag = ZipUtils.class.getSimpleName();

	public static void unzip(File source, File dest)
	{
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		try
		{
			if (!dest.exists()) dest.mkdir();

			zis = new ZipInputStream(new FileInputStream(source));

			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				String fileName = entry.getName();

				File unzippedFile = new File(dest, fileName);
				// skip entries that would end up outside the destination directory
				if (!unzippedFile.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator))
				{
					continue;
				}
				// Directory entries carry no data, so they are only created here.
				if (entry.isDirectory())
				{
					unzippedFile.mkdirs();
					continue;
				}

				File parent = unzippedFile.getParentFile();
				// An entry can come before its directory entry or have none, so its parents are
				// made here.
				if (!parent.exists()) parent.mkdirs();

				unzippedFile.createNewFile();

				fos = new FileOutputStream(unzippedFile);

				// write
				byte[] buffer = new byte[1024];
				int len;
				// read returns -1 at the end of the current entry, not at the end of the archive,
				// so each file gets just its own entry's bytes.
				while ((len = zis.read(buffer)) != -1)
				{
					fos.write(buffer, 0, len);
				}

				fos.flush();
				fos.close();
			}

			zis.closeEntry();
			zis.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closes what an error left open; closing again after a normal close does nothing
			try
			{
				if (fos != null) fos.close();
				if (zis != null) zis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static byte[] gzip(byte[] content)
	{
		byte[] zipped;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(content, 0, content.length);
			// Closing finishes the gzip stream and writes its trailer, so the bytes must be taken
			// after it.
			gzip.close();
			zipped = out.toByteArray();
		}
		catch (Exception e)
		{
			Log.e(tag, "Error gzipping bytes: " + e.getMessage());
			zipped = null;
		}
		return zipped;
	}
}
