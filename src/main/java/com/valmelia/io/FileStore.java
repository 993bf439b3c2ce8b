/*
 * Reads, writes, sizes and gzips files in the app's private files directory, reached through the
 * Context given to the constructor. Each method that writes or measures a file opens it through
 * openOutputStream in append mode, so existing bytes are kept and new ones go after them, and the
 * size checks read that same stream's channel. Failures never throw to the caller; they come back
 * as false, 0, an empty string or null. compressFile ties the pieces together: it reads the file,
 * gzips it with ZipUtils, writes the result as name.gz through writeFile and then deletes the
 * source.
 */
package com.valmelia.io;

import android.content.Context;

import com.valmelia.appstorage.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStore {
    private static final String TAG = FileStore.class.getSimpleName();

    private final Context context;

    public FileStore(Context context) {
        this.context = context;
    }

    /**
     * Returns null instead of throwing when the file can't be opened. MODE_APPEND creates a
     * missing file but never truncates an existing one, so callers that only probe the size leave
     * the contents untouched.
     */
    private FileOutputStream openOutputStream(String fileName) {
        FileOutputStream outputStream = null;

        try {
            outputStream = context.openFileOutput(fileName, Context.MODE_APPEND);
        } catch (FileNotFoundException e) {
        }

        return outputStream;
    }

    /**
     * Also succeeds for a file that already exists, and leaves its contents as they are. Returns
     * false for a null or empty name, or when the open or close fails.
     */
    public final boolean createFile(String fileName) {
        boolean success = false;

        if ((null != fileName) && (!fileName.isEmpty())) {
            FileOutputStream outputStream = openOutputStream(fileName);

            if (null != outputStream) {
                try {
                    outputStream.close();
                    success = true;
                } catch (IOException e) {
                }
            }
        }

        return success;
    }

    /**
     * Compares names case-insensitively against context.fileList(), so "Log.txt" matches a stored
     * "log.txt".
     */
    private boolean fileExists(String fileName) {
        boolean exists = false;

        String[] files = context.fileList();

        for (String file : files) {
            if (file.equalsIgnoreCase(fileName)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Checks that the file exists first, so probing a missing name doesn't create it through the
     * append-mode open. A missing file, a bad name and an I/O error all count as empty.
     */
    public final boolean isFileEmpty(String fileName) {
        boolean empty = true;

        if ((null != fileName) && (!fileName.isEmpty())) {
            if (fileExists(fileName)) {
                FileOutputStream outputStream = openOutputStream(fileName);

                if (null != outputStream) {
                    try {
                        empty = (outputStream.getChannel().size() == 0);
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return empty;
    }

    /**
     * Takes the size from the open channel. It returns 0 both for a missing file and for every
     * failure, so 0 alone does not tell an empty file from an error.
     */
    public final long getFileSize(String fileName) {
        long size = 0;

        if ((null != fileName) && (!fileName.isEmpty())) {
            if (fileExists(fileName)) {
                FileOutputStream outputStream = openOutputStream(fileName);

                if (null != outputStream) {
                    try {
                        size = outputStream.getChannel().size();
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return size;
    }

    /**
     * Appends fileBytes after any existing content instead of replacing it. A null array is
     * refused, and an empty array succeeds while adding nothing.
     */
    public final boolean writeFile(String fileName, byte[] fileBytes) {
        boolean success = false;

        if ((null != fileName) && !(fileName.isEmpty()) && (null != fileBytes)) {
            FileOutputStream outputStream = openOutputStream(fileName);

            if (null != outputStream) {
                try {
                    outputStream.write(fileBytes);
                    outputStream.close();
                    success = true;
                } catch (IOException e) {
                }
            }
        }

        return success;
    }

    /**
     * Returns the new name, for example "trace.log" gives "trace.log.gz". Returns "" when the
     * source can't be opened or the compressed write fails.
     */
    public final String compressFile(String fileName) {
        String compressedFileName = "";
        try {
            File currFile = new File(context.getFilesDir() + "/" + fileName);
            FileInputStream inputStream = new FileInputStream(currFile);
            byte[] fileBytes = readStreamBytes(inputStream);
            inputStream.close();
            byte[] compressed = ZipUtils.gzip(fileBytes);
            compressedFileName = fileName.concat(".gz");
            // The original is deleted only once its compressed copy is written
            if (!writeFile(compressedFileName ,compressed)) {
                return "";
            }

            if ((null != fileName) && (!fileName.isEmpty())) {
                context.deleteFile(fileName);
            }
        } catch (IOException e) {
        }

        return compressedFileName;
    }

    /**
     * Sizes the buffer from the channel, so a plain file is normally read in one pass, then keeps
     * reading until -1. An empty file gives a zero-length array and an I/O error gives null. The
     * stream is left open, and the caller must close it.
     */
    public static byte[] readStreamBytes(FileInputStream inputStream) {
        byte[] bytes = null;

        try
        {
            int size = (int) inputStream.getChannel().size();
            // A zero-length buffer would make read() return 0 forever
            byte[] buffer = new byte[Math.max(size, 1)];

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int count = 0;
            while ((-1) != (count = inputStream.read(buffer, 0, buffer.length)))
            {
                outputStream.write(buffer, 0, count);
            }
            bytes = outputStream.toByteArray();
            outputStream.close();
        }
        catch (IOException e)
        {
        }

        return bytes;
    }
}
