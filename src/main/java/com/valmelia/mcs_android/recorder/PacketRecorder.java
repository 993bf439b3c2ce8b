/*
 * Collects TCP/IP packets, each wrapped with a wall-clock timestamp, into a thread-safe queue, but
 * only while an output stream is set.
 */
package com.valmelia.mcs_android.recorder;

import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.tcpip.TcpIpPacket;
import com.valmelia.mcs_android.tcpip.TimedPacket;

import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class PacketRecorder {

	@SuppressWarnings("unused")
	private static final String tag = PacketRecorder.class.getSimpleName();

	public final ConcurrentLinkedQueue<TimedPacket> queue = new ConcurrentLinkedQueue<>();

	ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	public FileOutputStream output = null;

	/**
	 * Packets are queued only while output is non-null, so setting output to null stops recording;
	 * a LayerException while wrapping the packet skips it silently.
	 */
	public final void record(final TcpIpPacket packet) {
		if (output != null) {
			try {
				queue.add(new TimedPacket(true, packet));
			} catch (LayerException le) {
			}
		}
	}

}
