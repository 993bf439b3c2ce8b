package com.valmelia.mcs_android.slip;

import com.valmelia.mcs_android.layer.AbstractLayer;
import com.valmelia.mcs_android.layer.Layer;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.layer.LayerType;
import com.valmelia.mcs_android.util.IpPacket;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Implements the SLIP protocol.
 */
public final class SlipLayer extends AbstractLayer {

	/**
	 * Frame delimiter; each outgoing packet is wrapped between two of these.
	 */
	private final static byte SLIP_END = (byte)0xC0;

	/**
	 * Escape byte; the byte after it is one of the two codes below.
	 */
	private final static byte SLIP_ESC = (byte)0xDB;

	private final static byte SLIP_ESC_END = (byte)0xDC;

	private final static byte SLIP_ESC_ESC = (byte)0xDD;

	private final SlipBuffer buffer = new SlipBuffer();

	/**
	 * Frames longer than the 4096-byte buffer are dropped.
	 */
	public SlipLayer() throws Exception {
		super("SLIPLayer");

		buffer.data = new byte[4096];
		buffer.length = 0;
	}

	@Override
	public final int getLayerType() {
		return LayerType.PACKET;
	}

	@Override
	public final void onAttach(Layer layer) throws LayerException {
		if (layer == null) {
			throw new LayerException("A lower layer is required.");
		}
		if (layer.getLayerType() != LayerType.BINARY_STREAM) {
			throw new LayerException("The lower layer must use simple binary streams.");
		}

		// Discards any partial frame left from a previous lower layer.
		buffer.length = 0;
	}

	@Override
	public final void onClose() {
		buffer.length = 0;
	}

	/**
	 * Reads until the lower stream ends, turning each END-delimited frame into a packet on the
	 * input queue.
	 */
	@Override
	public final void processUp() throws LayerException {
		if (lowerLayer != null) {
			try {
				byte current;
				for (int value = lowerInput.read(); value >= 0; value = lowerInput.read()) {
					current = (byte) value;
					switch (current) {
						case SLIP_END:
							// OK, we reached the end of the packet. Now create
							// a packet from the collected data.
							if (buffer.length > 1 && buffer.length <= buffer.data.length) {
								final byte[] packetData = new byte[buffer.length];
								System.arraycopy(buffer.data, 0, packetData, 0, buffer.length);
								final IpPacket newPacket = new IpPacket(packetData);
								// Reset before put so the next frame starts empty even if put
								// blocks or is interrupted.
								buffer.length = 0;
								inQueue.put(newPacket);
							} else {
								// A lone byte of line noise or an overlong frame is dropped.
								buffer.length = 0;
							}
							break;
						case SLIP_ESC:
							int escaped = lowerInput.read();
							// A stream ending right after ESC drops the partial frame.
							if (escaped >= 0) {
								byte next = (byte) escaped;
								switch (next) {
									case SLIP_ESC_ESC:
										pushByte(SLIP_ESC);
										break;
									case SLIP_ESC_END:
										pushByte(SLIP_END);
										break;
									default:
										// An unknown byte after ESC drops the whole frame being
										// collected.
										buffer.length = 0;
										break;
								}
							} else {
								buffer.length = 0;
							}
							break;
						default:
							pushByte(current);
							break;
					}
				}

				// reached end of the stream.

			} catch (InterruptedException ie) {
				// we have been halted.
			} catch (InterruptedIOException iioe) {
				// we have timed out
			} catch (IOException ioe) {
				close(); // reading error is fatal, as a writing error below.
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void processDown() throws LayerException {
		if (lowerLayer != null) {
			try {
				final IpPacket packet = outQueue.take();
				if (packet != null && packet.length() > 0) {
					// The leading END flushes any line noise at the receiver before the frame
					// starts.
					lowerOutput.write(SLIP_END);

					final int len = packet.length();
					for (int i = 0; i < len; ++i) {
						byte current = packet.data[i];
						switch (current) {
							// ESC is escaped first so a data byte is never read as the start of an
							// escape.
							case SLIP_ESC:
								lowerOutput.write(SLIP_ESC);
								lowerOutput.write(SLIP_ESC_ESC);
								break;
							case SLIP_END:
								lowerOutput.write(SLIP_ESC);
								lowerOutput.write(SLIP_ESC_END);
								break;
							default:
								lowerOutput.write(current);
						}
					}
					lowerOutput.write(SLIP_END);
					lowerOutput.flush();
				}
			} catch (InterruptedIOException iioe) {
				// we have timed out
			} catch (IOException ioe) {
				// Closing stops the layer; a write failure is treated as unrecoverable.
				close(); // writing error is fatal.
			} catch (InterruptedException e) {
				// we have been stopped.
			} catch (Exception e) {
			}
		}
	}

	/**
	 * On overflow the length goes past the buffer, so the rest of the frame is dropped up to its
	 * END and oversized frames never become packets.
	 */
	private synchronized void pushByte(byte value) {
		if (buffer.length < buffer.data.length) {
			buffer.data[buffer.length] = value;
			buffer.length++;
		} else {
			buffer.length = buffer.data.length + 1;
		}
	}

}
