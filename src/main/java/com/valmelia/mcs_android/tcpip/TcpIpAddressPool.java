/*
 * Hands out reusable TcpIpAddress objects from a shared ring queue, which the first obtain fills
 * with 3072 blank addresses. obtain takes from the head and release puts back at the tail, and
 * both lock on the queue itself. The public obtain variants overwrite the taken object from a
 * source address or from explicit fields.
 */
package com.valmelia.mcs_android.tcpip;

import com.valmelia.mcs_android.layer.LayerException;

/**
 * A pool of free TCPIP address objects.
 */
public final class TcpIpAddressPool {

	private static final int capacity = 3072;

	private static boolean initialized = false;

	private static final AddressQueue pool = new AddressQueue();

	private static TcpIpAddress obtain() throws LayerException {
		synchronized (pool) {
			// Filling happens lazily under the lock; release throws until this has run once.
			if (initialized == false) {
				synchronized (pool) {
					for (int i = 0; i < capacity; i++) {
						pool.enqueue(new TcpIpAddress());
					}
					initialized = true;
				}
			}
			if (pool.count > 0) {
				if (pool.count == 0) {
					throw new LayerException("DataQueueIPAddress - Queue underflow");
				}
				pool.count--;
				// head moves before the read because enqueue stores at tail+1; with both starting
				// at 0, the first address sits in slot 1.
				pool.head = ((pool.head + 1) % pool.capacity);
				return pool.slots[pool.head];
			}
		}
		// Reached when every pooled address has been handed out.
		throw new LayerException("No free TCPIPAddress object");
	}

	public static void release(final TcpIpAddress address) throws LayerException {
		if (address != null) {
			synchronized (pool) {
				if (!initialized) {
					throw new LayerException("TCPIPAddressPool is not initialized yet");
				}
				pool.enqueue(address);
			}
		}
	}

	public static TcpIpAddress obtainCopy(TcpIpAddress source) throws LayerException {
		TcpIpAddress result = obtain();
		result.copyFrom(source);
		return result;
	}

	/**
	 * Marks both the address and the port as set; address must hold at least four bytes.
	 */
	public static TcpIpAddress obtain(byte[] address, int port, byte kind) throws LayerException {
		TcpIpAddress result = TcpIpAddressPool.obtain();
		result.markPort();
		result.markAddress();
		result.setKind(kind);
		result.setPort(port);
		result.setAddress(address);
		return result;
	}

}
