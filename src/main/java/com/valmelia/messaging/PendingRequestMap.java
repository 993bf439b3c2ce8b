/*
 * Holds pending requests by sequence number. Both methods are synchronized, so threads may add and
 * remove at the same time.
 */
package com.valmelia.messaging;

import android.util.SparseArray;

public final class PendingRequestMap
{
	private SparseArray<PendingRequest> pending = new SparseArray<PendingRequest>();

	public final synchronized void add(PendingRequest request)
	{
		pending.append(request.request.sequenceNumber, request);
	}
	/**
	 * An unknown number gives null.
	 */
	public final synchronized PendingRequest remove(int sequenceNumber)
	{
		PendingRequest result = pending.get(sequenceNumber);
		pending.delete(sequenceNumber);
		return result;
	}
}
