package com.valmelia.mcs_android.socket;

import com.valmelia.mcs_android.layer.Address;
import com.valmelia.mcs_android.layer.ConnectionObserver;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.tcpip.TcpIpAddress;
import com.valmelia.mcs_android.tcpip.TcpIpLayer;
import com.valmelia.mcs_android.tcpip.TcpIpPacket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * MCS implementation of a ServerSocket
 */
public class McsServerSocket extends ServerSocket implements ConnectionObserver {

	private static String logTag = McsServerSocket.class.getSimpleName();

	// The default value to use for backlog if backlog is 0 or less.
	private static int DEFAULT_BACKLOG = 64;
	private final TcpIpLayer layer;
	private McsSocketAddress localAddress;
	private ArrayBlockingQueue<PendingConnection> pending;
	private boolean closed;

	public McsServerSocket(TcpIpLayer layer) throws IOException {
		super();
		this.layer = layer;
	}

	@Override
	public Socket accept() throws IOException {
		if (isClosed()) {
			throw new SocketException("MCS Error: ServerSocket is closed.");
		}
		if (!isBound()) {
			throw new SocketException("MCS Error: ServerSocket is not bound to a local address.");
		}
		// Blocks until a connection arrives for the bound address or the socket is closed.
		PendingConnection incoming = this.takePending();
		McsSocket socket = new McsSocket(this.layer, incoming.synPacket);

		socket.bind(localAddress);

		try {
			// The new socket gets its own connection to the caller's address, opened against the
			// SYN packet from the event.
			socket.connect(new McsSocketAddress(incoming.address), McsSocket.connectTimeout);
		} catch (LayerException e) {
			throw new McsSocketException(e);
		}
		return socket;
	}

	private PendingConnection takePending() throws IOException {
		try {
			// Blocks until a connection event or close() queues an entry; the all-null entry from
			// close() ends up as "Socket closed".
			PendingConnection pend = this.pending.take();
			if (pend == null || pend.address == null || pend.synPacket == null) {
				throw new SocketException("Socket closed");
			}
			return pend;
		} catch (InterruptedException ie) {
			throw new InterruptedIOException("MCS Error: accept() interrupted.");
		}
	}

	@Override
	public void bind(SocketAddress localAddr, int backlog) throws IOException {

		SocketAddress tmpAddress = localAddr;
		if (tmpAddress instanceof InetSocketAddress) {
			InetSocketAddress sa = (InetSocketAddress) tmpAddress;
			try {

				// Plain Java addresses are converted to MCS form; any other SocketAddress type is
				// rejected below.
				tmpAddress = new McsSocketAddress(sa.getAddress().getAddress(), sa.getPort());
			} catch (LayerException e) {
				throw new IOException("Failed to convert to McsSocketAddress.", e);
			}
		}

		if (!(tmpAddress instanceof McsSocketAddress)) {
			throw new IOException("localAddr not a valid address type for MCS.");
		}

		this.localAddress = (McsSocketAddress) tmpAddress;

		if (backlog <= 0) {
			backlog = DEFAULT_BACKLOG;
		}
		// The backlog is the queue capacity; once it is full, onConnectionEvent drops further
		// connections (their peers resend the SYN) rather than block the notifying thread.
		this.pending = new ArrayBlockingQueue<>(backlog);
		// Registered once the queue exists, so no connection event finds it missing.
		this.layer.addObserver(this);
	}

	@Override
	public void bind(SocketAddress localAddr) throws IOException {
		bind(localAddr, 0);
	}

	@Override
	public void close() throws IOException {
		// Marks closed before waking accept(), so a caller that sees the sentinel also sees
		// isClosed() true.
		this.closed = true;
		this.layer.removeObserver(this);
		if (null != pending) {
			// Sentinel entry that wakes a thread blocked in accept(); a full queue has no such
			// thread, and the sentinel is then left out instead of waited for.
			pending.offer(new PendingConnection(null, null));
		}
	}

	@Override
	public InetAddress getInetAddress() {

		try {
			// Throws once getByAddress fails or the socket is unbound; it never returns null.
			return InetAddress.getByAddress(this.localAddress.getAddress().getAddress());
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new RuntimeException("mcs tcp address is not valid");
	}

	@Override
	public int getLocalPort() {
		try {
			return this.localAddress.getAddress().getPort();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		throw new RuntimeException("mcs tcp address is not valid");
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return this.localAddress;
	}

	@Override
	public boolean isBound() {
		// A closed socket reports unbound even though localAddress is kept.
		return !isClosed() && (this.localAddress != null);
	}

	@Override
	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public final void onConnectionEvent(final Address remote, final Address local, final TcpIpPacket synPacket) {
		if (local == null || remote == null) {
			return;
		}
		// Assumes bind() has run; an unbound socket is never registered as observer.
		if (local.matches(this.localAddress.getAddress())) {
			// A SYN resent by a peer whose connection still waits to be accepted is that same
			// connection, not a further one.
			for (PendingConnection queued : this.pending) {
				if (remote.matches(queued.address)) {
					return;
				}
			}
			try {
				this.pending.offer(new PendingConnection((TcpIpAddress) remote, synPacket));
			} catch (Exception e) {
			}
		}
	}
}
