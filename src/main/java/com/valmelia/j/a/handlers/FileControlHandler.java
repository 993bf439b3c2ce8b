package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.io.FileStore;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.net.UrlBuilder;
import com.valmelia.upload.UploadManager;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpStatus;

/**
 * Handles file control requests: stores the request content under the given file name, queues the response and
 * then uploads the file to the server.
 */
public class FileControlHandler extends Handler
{
	private static final String TAG = FileControlHandler.class.getSimpleName();

	@Override public void handleMessage(Message msg)
	{
		PendingRequest pending = (PendingRequest) msg.obj;
		// The file is written only with a non-empty relative name, a non-empty target and
		// non-empty content.
		String filename = pending.request.queryParams.get("filename");
		String partition = pending.request.queryParams.get("target");
		byte[] fileData = pending.request.content;

		boolean success = false;
		// handle the file control request
		if (null != filename && !filename.isEmpty() && isRelativeName(filename))
		{
			if (null != partition && !partition.isEmpty())
			{
				if (0 < fileData.length)
				{
					// The handler writes the file raw to the HAP
					FileStore fileStore = new FileStore(A.getContext());
					success = fileStore.createFile(filename) && fileStore.writeFile(filename, fileData);
				}
			}
		}

		// The body always carries 150000, even when the HTTP status is 503.
		MipResponse response = new MipResponse(pending.request.requestNumber,
			success ? HttpStatus.SC_OK : HttpStatus.SC_SERVICE_UNAVAILABLE,
			success ? ResponseCodes.OK_REASON : ResponseCodes.SERVICE_UNAVAILABLE_REASON,
			MessageUtils.jsonContentTypeHeaders(), null, MessageUtils.errorBody(150000));
		// The response goes to the queue registered under the sequence number; with no queue it is
		// dropped.
		LinkedBlockingQueue<MipResponse> queue = A.getInstance().respQ.get(pending.request.sequenceNumber);
		if (queue != null)
		{
			try
			{
				Log.d(TAG, "HAP->Queue " + response.toString());
				queue.put(response);
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, "Error adding response to queue: " + e.getMessage());
			}
		}

		// regardless of the status of file control request
		// make an attempt to upload a file
		String urlString = UrlBuilder.getBaseUrl() + "mip_services/core/api/1.0/miscellaneous/file/" + UUID.randomUUID() +
			"?client-type=phone";

		// A null name still reaches the upload manager; only names failing the relative check are
		// kept out.
		if (null == filename || isRelativeName(filename))
		{
			UploadManager.getInstance().upload(filename, urlString);
		}
	}

	/**
	 * Rejects absolute paths and any ".." segment, split on both slash kinds, so "a/../../x" and
	 * "a\\..\\x" fail.
	 */
	static boolean isRelativeName(String name)
	{
		if (new File(name).isAbsolute()) return false;
		for (String part : name.split("[/\\\\]"))
		{
			if ("..".equals(part)) return false;
		}
		return true;
	}
}
