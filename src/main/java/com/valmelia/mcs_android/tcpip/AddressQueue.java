package com.valmelia.mcs_android.tcpip;

import com.valmelia.mcs_android.layer.LayerException;

/**
 * Fixed-size ring buffer of addresses, 3072 slots.
 */
public final class AddressQueue {

	TcpIpAddress[] slots;

	int head = 0;
	private int tail = 0;
	int count = 0;
	int capacity = 3072;

	public AddressQueue() {
		head = 0;
		tail = 0;
		count = 0;
		slots = new TcpIpAddress[capacity];
	}

	/**
	 * Adds an object at the end of the queue (FIFO queue).
	 *
	 * @param address -
	 *            the object to add.
	 *
	 * @throws LayerException
	 */
	public final void enqueue(final TcpIpAddress address) throws LayerException {
		if (count == capacity) {
			throw new LayerException("DataQueueIPAddress - Overflow");
		}
		// Tail advances before writing, so the first item goes to slot 1; readers advance head
		// before reading to match.
		count++;
		tail = (tail + 1) % capacity;
		slots[tail] = address;
	}

}
