/*
 * Holds a byte array and a count of its filled leading bytes.
 */
package com.valmelia.mcs_android.slip;

public final class SlipBuffer {

	public byte[] data;

	public int length = 0;

	protected SlipBuffer() {
	}

}
