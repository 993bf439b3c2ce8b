package com.valmelia.mcs_android.tcpip;

import com.valmelia.mcs_android.layer.Address;
import com.valmelia.mcs_android.layer.Layer;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.layer.LayerType;
import com.valmelia.mcs_android.util.LayerTask;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Simple implementation of the TCP/IP protocol. As a connection point, this connection acts as a listener.
 * 
 */
public final class TcpConnectionPoint extends TcpConnection {

    /**
     * The state of the connection initialization sequence.
     */
    private int initSeq = 0;

    /**
     * The state of the connection maximum segment size.
     */
    private int maxSegSize = 4056;

    /**
     * The state of the connection window size.
     */
    private int windowSize = 4056;

    /**
     * Holds one outgoing chunk read from the upper layer; stays null until the handshake completes
     * and is then sized to the agreed maximum segment size.
     */
    private byte[] buffer = null;

    /** List of received packets pending processing. */
    BlockingQueue<TcpIpPacket> inbox = null;

    /** List of packets waiting to be sent out. */
    BlockingQueue<TcpIpPacket> outbox = null;

    /** The send segment sequence (last sequence sent). */
    private int sndSeq;

    /** The receive segment acknowledgment (last received). */
    private int rcvNext;

    /** The worker thread with additional state information. */
    private LayerTask worker;

    /** The queue of packets pending transmission. */
    SendQueue sender;

    /**
     * Public constructor for creating the connection point.
     * 
     * @param localAddress - the local Address
     * @param remoteAddress - the remote Address expected to connect to
     * @param outbox - the queue for outgoing packets
     * @throws LayerException if the sending Address does not have a host IP
     */
    public TcpConnectionPoint(final Address localAddress, final Address remoteAddress,
            final BlockingQueue<TcpIpPacket> outbox) throws Exception {
        super("TCPIPConnectionPoint");

        // Both endpoints are taken from the address pool as copies, so onDestroy must hand each
        // back to the pool exactly once.
        this.localAddress = TcpIpAddressPool.obtainCopy(toTcpIpAddress(localAddress));
        this.remoteAddress = TcpIpAddressPool.obtainCopy(toTcpIpAddress(remoteAddress));
        if (!this.localAddress.hasAddress || !this.remoteAddress.hasAddress) {
            throw new LayerException("Unspecified addresses are not supported yet!");
        }

        if (!this.localAddress.hasPort || !this.remoteAddress.hasPort) {
            throw new LayerException("Unspecified ports are not supported yet!");
        }

        inbox = new LinkedBlockingQueue<TcpIpPacket>();
        // The outbox may be shared with the layer, in which case every connection point feeds one
        // common send queue.
        this.outbox = outbox;
    }

    /**
     * Public constructor for creating the connection point.
     * 
     * @param localAddress - the local Address
     * @param remoteAddress - the remote Address expected to connect to
     * @throws LayerException if the sending Address does not have a host IP
     */
    public TcpConnectionPoint(final Address localAddress, final Address remoteAddress) throws Exception {
        this(localAddress, remoteAddress, new LinkedBlockingQueue<TcpIpPacket>());
    }

    /**
     * Ensure that there is a SendQueue instance to enqueue packets for sending.
     * 
     * @return the SendQueue for this Connection Point
     */
    private SendQueue ensureSender() {
        // Created lazily so the worker thread only starts once data or acknowledgments actually
        // need the send queue; the first sequence is initSeq + 1 because the SYN uses initSeq.
        if (sender == null) {
            sender = new SendQueue(this, windowSize, initSeq + 1);
            worker = new ConnectionWorker(this);
            worker.start("TCPIPConnectionPoint-" + localAddress.toString());
        }
        return sender;
    }

    /**
     * Handle an incoming packet depending on the state of the connection.
     * 
     * @param packet - the incoming packet
     * @throws LayerException if the packet is not one of the expected supported types
     */
    private void processPacket(final TcpIpPacket packet) throws LayerException {
        // All state changes for one packet happen under the object lock, so a packet is fully
        // processed before sendSyn or another packet can see the state.
        synchronized (this) {
            try {
                TcpFlags flags;
                switch (state) {
                case LISTEN:
                    handleListen(packet.seqNumber, packet.getMaxSegmentSize(), packet.flags);
                    break;
                case SYN_RECEIVED:
                    flags = new TcpFlags(this, packet);
                    // Flag value 16 is ACK; the handshake completes only when the peer
                    // acknowledges our SYN, whose sequence was initSeq, so the expected value is
                    // initSeq + 1.
                    if (flags.hasFlag(16) && packet.ackNumber == initSeq + 1) {
                        setState(ConnectionState.ESTABLISHED);
                        synchronized (this) {
                            this.buffer = new byte[maxSegSize];
                        }
                    } else if (!flags.hasFlag(2)) {
                        sendRst();
                    } else {
                        handleListen(packet.seqNumber, packet.getMaxSegmentSize(), packet.flags);
                    }
                    break;

                case SYN_SENT:
                    final int seq = packet.seqNumber;
                    final int mss = packet.getMaxSegmentSize();
                    flags = new TcpFlags(this, packet.flags);
                    // Requires both SYN and ACK (2 + 16); rcvNext becomes the peer's sequence plus
                    // one because its SYN uses one sequence number.
                    if (flags.hasFlag(2 + 16)) {
                        rcvNext = seq + 1;
                        maxSegSize = segmentSizeOrDefault(mss, maxSegSize);
                        sendAck(sndSeq, rcvNext);
                        setState(ConnectionState.ESTABLISHED);
                        synchronized (this) {
                            this.buffer = new byte[maxSegSize];
                        }
                    }
                    break;
                case ESTABLISHED:
                    flags = new TcpFlags(this, packet);
                    // Flag value 4 is RST; it sends a reset back and returns the connection to
                    // LISTEN.
                    if (flags.hasFlag(4)) {
                        sendRst();
                    } else if (!flags.hasFlag(2)) {
                        if (flags.hasFlag(16)) {
                            // The acknowledgment lets the send queue release sent segments and
                            // adopt the peer's advertised window.
                            ensureSender().onAck(packet.ackNumber, packet.window);
                        }
                        // Flag value 1 is FIN; the peer's FIN uses one sequence number, hence the
                        // acknowledgment of rcvNext + 1. The peer closed first, so our FIN follows
                        // at once (CLOSE_WAIT then close) and LAST_ACK waits for its ACK.
                        if (flags.hasFlag(1)) {
                            sendAck(sndSeq, rcvNext + 1);
                            sendFin(ConnectionState.LAST_ACK);
                        }
                        acceptData(packet);
                    }
                    break;
                case CLOSE_WAIT:
                    flags = new TcpFlags(this, packet);
                    if (flags.hasFlag(1)) {
                        sendAck(sndSeq, rcvNext + 1);
                    }
                    if (packet.getPayloadLength() > 0) {
                        acceptData(packet);
                    }
                    break;
                case LAST_ACK:
                    flags = new TcpFlags(this, packet);
                    if (flags.hasFlag(16)) {
                        destroy();
                    } else if (packet.getPayloadLength() > 0) {
                        acceptData(packet);
                    }
                    break;
                case FIN_WAIT_1:
                    flags = new TcpFlags(this, packet);
                    // A plain ACK of our FIN: sndSeq advances by one only if the FIN itself was
                    // covered.
                    if (flags.hasFlag(16) && !flags.hasFlag(1)) {
                        if (packet.ackNumber == sndSeq + 1) {
                            sndSeq = sndSeq + 1;
                        }
                        setState(ConnectionState.FIN_WAIT_2);
                    }
                    // FIN+ACK: if it acknowledges only up to sndSeq, our FIN is still
                    // unacknowledged (simultaneous close, CLOSING); if it covers sndSeq + 1, both
                    // sides are done and the state moves to TIME_WAIT.
                    if (flags.hasFlag(1 + 16)) {
                        if (packet.ackNumber == sndSeq) {
                            sendAck(sndSeq, rcvNext + 1);
                            setState(ConnectionState.CLOSING);
                        } else if (packet.ackNumber == sndSeq + 1) {
                            sndSeq = sndSeq + 1;
                            sendAck(sndSeq, rcvNext + 1);
                            setState(ConnectionState.TIME_WAIT);
                        }
                    }
                    if (packet.getPayloadLength() > 0) {
                        acceptData(packet);
                    }
                    break;
                case FIN_WAIT_2:
                    flags = new TcpFlags(this, packet);
                    if (flags.hasFlag(1)) {
                        sendAck(sndSeq, rcvNext + 1);
                        setState(ConnectionState.TIME_WAIT);
                    }
                    if (packet.getPayloadLength() > 0) {
                        acceptData(packet);
                    }
                    break;
                case CLOSING:
                    flags = new TcpFlags(this, packet);
                    if (flags.hasFlag(16) && !flags.hasFlag(1)) {
                        setState(ConnectionState.TIME_WAIT);
                    }
                    if (flags.hasFlag(16) && !flags.hasFlag(1)) {
                        sendAck(sndSeq, rcvNext + 1);
                    }
                    if (packet.getPayloadLength() > 0) {
                        acceptData(packet);
                    }
                    break;
                case TIME_WAIT:
                    flags = new TcpFlags(this, packet);
                    if (packet.getPayloadLength() > 0) {
                        acceptData(packet);
                    }

                // TIME_WAIT falls through here after accepting data, which has no effect because
                // this case only breaks.
                case CLOSED:
                    break;
                default:
                    break;
                }
            } catch (LayerException e) {
            }
        }
    }

    /**
     * Handle an incoming packet while listening (LISTEN mode).
     * 
     * @param seqNum - the sequence number of the packet being received
     * @param mss - the maximum segment size for this connection
     * @param packetFlags - the flags set for incoming packet
     * @throws LayerException - if an error occurs attempting to send a packet
     */
    private void handleListen(final int seqNum, final int mss, final int packetFlags) throws LayerException {
        final TcpFlags flags = new TcpFlags(this, packetFlags);
        // While listening, RST and ACK are ignored; only SYN opens a connection.
        if (flags.hasFlag(4) || flags.hasFlag(16)) {
            // No message allowed except for SYN.
        } else if (flags.hasFlag(2)) {
            rcvNext = seqNum + 1;
            // sndSeq is set as if the SYN-ACK has already gone out, since that SYN uses initSeq
            // and occupies one sequence number.
            sndSeq = initSeq + 1; // Declare SND.NXT as though it was sent.
            maxSegSize = segmentSizeOrDefault(mss, maxSegSize);
            // Flags 2 plus the ACK added by sendSegment give SYN+ACK, announcing a segment size of
            // 4056.
            sendSegment(2, 4056, initSeq, rcvNext);
            setState(ConnectionState.SYN_RECEIVED);
        } else if (flags.hasFlag(1)) {
            // Someone wants to disconnect!
            sendAck(sndSeq, rcvNext + 1);
            setState(ConnectionState.CLOSE_WAIT);
            // After acknowledging the FIN in CLOSE_WAIT, this sends our own FIN and moves to
            // LAST_ACK.
            advanceClose();
        } else {
            // Unexpected packet: reset.
            sendRst();
        }
    }

    /**
     * Return the announced maximum segment size if it fits the 16-bit TCP option field, otherwise the current size.
     * 
     * @param mss - the maximum segment size announced by the remote endpoint
     * @param current - the maximum segment size currently in use
     * @return the maximum segment size to use
     */
    private static int segmentSizeOrDefault(final int mss, final int current) {
        // For example an announced 1460 is used, while 0 or 70000 keep the current value.
        return (mss > 0 && mss <= 0xFFFF) ? mss : current;
    }

    /**
     * Retrieve the data in the packet and store it in the buffer, if the sequence number checks out.
     * 
     * @param packet - the packet from which to read the data
     * @throws LayerException if there was an exception accessing the data in the packet
     */
    private void acceptData(final TcpIpPacket packet) throws LayerException {
        final int packetSeqNum = packet.seqNumber;
        // A zero-length segment one byte behind rcvNext is treated as a keep-alive probe and
        // answered with an acknowledgment of rcvNext, the next byte expected.
        if (packetSeqNum == rcvNext - 1 && packet.getPayloadLength() == 0) { // Keep alive
            sendAck(sndSeq, rcvNext);
        } else if (packetSeqNum == rcvNext) {
            int delta = 0;
            try {
                // The payload length is computed from the IP total length minus the payload
                // offset; for example 1500 - 40 gives 1460 bytes.
                delta = packet.totalLength - packet.payloadOffset;
                if (delta > 0) {
                    downOutput.write(packet.data, packet.payloadOffset, delta);
                }
            } catch (InterruptedIOException e) {
                // An interrupted write drops the segment without advancing rcvNext, so the peer
                // resends it.
                return;
            } catch (Exception e) {
                throw new LayerException("Failed to write packet to buffer.", e);
            }

            rcvNext += delta;
            if (packet.getPayloadLength() > 0 || delta > 0) { // Only send ack when data was received.
                sendAck(sndSeq, rcvNext);
            }
        }
    }

    /**
     * Send a RST packet.
     * 
     * @throws LayerException if an error occurs attempting to send a packet
     */
    private void sendRst() throws LayerException {
        // The reset carries zero sequence, acknowledgment and window, and afterwards the
        // connection falls back to LISTEN.
        TcpIpPacket packet = TcpIpPacket.create(4, maxSegSize, 0, 0, 0, localAddress, remoteAddress);
        try {
            outbox.put(packet);
        } catch (InterruptedException e) {
        } catch (Exception e) {
            throw new LayerException("Failed to write packet to buffer.", e);
        }
        setState(ConnectionState.LISTEN);
    }

    /**
     * Send a FIN packet.
     * 
     * @param nextState - the connection state to set.
     * @throws LayerException if an error occurs attempting to send a packet
     */
    private void sendFin(final ConnectionState nextState) throws LayerException {
        TcpIpPacket packet = TcpIpPacket.create(1, maxSegSize, sndSeq, rcvNext, 4096,
                localAddress, remoteAddress);
        try {
            outbox.put(packet);
        } catch (InterruptedException e) {
            // If the FIN cannot be queued because of an interrupt, the connection is closed
            // locally without waiting for the peer.
            setState(ConnectionState.CLOSED);
            close();
            return;
        } catch (Exception e) {
            throw new LayerException("Failed to write packet to buffer.", e);
        }

        setState(nextState);
    }

    /**
     * Send an ACK packet.
     * 
     * @param seqNum - the sequence number to send with the ACK flag
     * @param ackNum - the acknowledgment number to send
     * @throws LayerException if an error occurs attempting to send a packet
     */
    private void sendAck(final int seqNum, final int ackNum) throws LayerException {
        // sendSegment always adds the ACK flag, so flags 0 gives a plain acknowledgment.
        sendSegment(0, maxSegSize, seqNum, ackNum);
    }

    /**
     * Send a general packet with the given flags, segment size, and sequence numbers.
     * 
     * @param flags - the flags to set
     * @param segSize - the maximum segment size for this connection
     * @param seqNum - the sequence number to send with the ACK flag
     * @param ackNum - the acknowledgment number to send
     * @throws LayerException if an error occurs attempting to send a packet
     */
    private void sendSegment(final int flags, final int segSize, final int seqNum, final int ackNum)
            throws LayerException {
        // 16 is ACK, combined with the given flags; every segment advertises a receive window of
        // 4096.
        TcpIpPacket packet = TcpIpPacket.create(16 + flags, segSize, seqNum, ackNum, 4096,
                localAddress, remoteAddress);
        try {
            outbox.put(packet);
        } catch (InterruptedException e) {
        } catch (Exception e) {
            throw new LayerException("Failed to write packet to buffer.", e);
        }
    }

    /**
     * Send a SYN packet.
     * 
     * @throws LayerException if an error occurs attempting to send a packet
     */
    private synchronized void sendSyn() throws LayerException {
        // Calling this after the connection is established does nothing, so retries in connect are
        // harmless.
        if (state != ConnectionState.ESTABLISHED) {
            if (state == ConnectionState.LISTEN || state == ConnectionState.SYN_SENT) {
                // The SYN is sent with initSeq and the next send sequence is set to initSeq + 1
                // before it leaves, so the SYN-ACK can be matched against it.
                this.sndSeq = this.initSeq + 1; // Declare SND.NXT as though it was sent.
                TcpIpPacket packet = TcpIpPacket.create(2, 4056, this.initSeq,
                        0, 4096, localAddress, remoteAddress);
                try {
                    outbox.put(packet);
                }
                catch (InterruptedException e) {
                }

                setState(ConnectionState.SYN_SENT);
            } else {
                throw new LayerException("Cannot send Connect SYN! Invalid internal state: " + state);
            }
        }
    }

    /**
     * Continue on the state machine to disconnect.
     * 
     * @returns true if all connections have been closed, false if still in progress
     * @throws LayerException if an error occurs attempting to send a packet
     */
    private boolean advanceClose() throws LayerException {
        boolean result = false;
        if (state == ConnectionState.CLOSE_WAIT) {
            sendFin(ConnectionState.LAST_ACK);
        } else if (state == ConnectionState.LAST_ACK) {
            result = true;
        } else if (state.code <= ConnectionState.ESTABLISHED.code) {
            sendFin(ConnectionState.FIN_WAIT_1);
        }
        return result;
    }

    @Override
    public final boolean matchesEndpoints(final Address srcAddr, final Address dstAddr) {
        // Both sides are required to be TcpIpAddress values covered by this point's endpoints;
        // null on either side never matches.
        return localAddress != null && remoteAddress != null && srcAddr != null && dstAddr != null
                && srcAddr instanceof TcpIpAddress && dstAddr instanceof TcpIpAddress
                && ((TcpIpAddress) dstAddr).isCoveredBy(remoteAddress)
                && ((TcpIpAddress) srcAddr).isCoveredBy(localAddress);
    }

    /**
     * Handshake with the remote endpoint, resending the SYN packet with a doubling delay until the connection is
     * established or the timeout has elapsed.
     * 
     * @param timeout the timeout in milliseconds, raised to at least 100
     * @return true if the connection was established, false if not
     * @throws LayerException if the Connection is not open
     */
    public final boolean connect(final int timeout) throws LayerException {
        synchronized (this) {
            if (!open) {
                throw new LayerException("Attempt to connect when connection point not open.");
            }
        }

        sendSyn();

        // For example a timeout of 1000 gives waits of 50, 100, 200, 400 and 800 ms, and after
        // 1550 ms in total it returns false.
        int to = timeout;
        if (to < 100) {
            to = 100;
        }

        final int incTo = 50;
        int totTo = 0;
        int backoff = 1; // Double the time to wait for each retry using this factor.
        do {
            try {
                Thread.sleep(backoff * incTo);
            } catch (InterruptedException e) {
                return false;
            }
            if (isEstablished()) {
                return true;
            } else {
                totTo += backoff * incTo;
                if (totTo >= to) {
                    return false;
                }
                sendSyn();
                backoff *= 2;
            }
        } while (true);
    }

    public final boolean isEstablished() {
        // Closing states count as established because their codes come after ESTABLISHED; only
        // CLOSED is excluded explicitly.
        return (open && state.code >= ConnectionState.ESTABLISHED.code && state != ConnectionState.CLOSED);
    }

    @Override
    public final int getLayerType() {
        return LayerType.CONNECTION_POINT;
    }

    @Override
    public final void onAttach(Layer lower) throws LayerException {
        if (lower != null) {
            // A connection point is always the bottom of its own stack; packets come in through
            // inbox from the multiplex layer.
            throw new LayerException("Lower layer not allowed for connection point.");
        }

        setState(ConnectionState.LISTEN);
    }

    @Override
    public final void onClose() {
        // Ends reads blocked on the socket's input, as closing a platform socket does.
        try {
            downOutput.close();
        } catch (IOException e) {
        }
        // When already CLOSED, cleanup can happen straight away; otherwise the close handshake
        // decides, and only LAST_ACK reports completion.
        boolean isCleanupAfterClose = (state == ConnectionState.CLOSED);
        if (!isCleanupAfterClose) {
            try {
                isCleanupAfterClose = advanceClose();
            } catch (LayerException e) {
            }
        }
        this.destroyOnClose = isCleanupAfterClose;
    }

    @Override
    public final void onDestroy() {
        // Stops the worker and send queue before returning the addresses, so neither can send
        // using released addresses.
        if (worker != null) {
            worker.stop();
        }
        if (sender != null) {
            sender.close();
        }

        try {
            TcpIpAddressPool.release(localAddress);
            TcpIpAddressPool.release(remoteAddress);
            localAddress = null;
            remoteAddress = null;
        } catch (LayerException e) {
        }

        setState(ConnectionState.CLOSED);
    }

    @Override
    public final void processUp() throws LayerException {
        TcpIpPacket packet = null;
        try {
            // Wait for packet to be pulled from queue.
            packet = inbox.take();
        } catch (InterruptedException e) {
            packet = null;
        } catch (Exception ex) {
            packet = null;
        }

        if (packet == null) {
            // There is no work to do...
        } else {
            try {
                processPacket(packet);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public final void processDown() throws LayerException {
        // Read the input and chop the data up into packets of at most the maximum segment size.
        if (isEstablished() && buffer != null) {
            int bytesRead = 0;
            try {
                bytesRead = downInput.read(buffer, 0, buffer.length);
                // If only a few bytes were read, wait briefly for more.
                if (bytesRead <= 4) {
                    Thread.sleep(5);
                    // It is possible that we haven't returned all the bytes - if thats the case add the data to buffer.
                    int more = downInput.available();
                    if (more > 0) {
                        bytesRead += downInput.read(buffer, bytesRead, buffer.length - bytesRead);
                    }
                }
            } catch (InterruptedIOException e) {
                return;
            } catch (IOException e) {
                if (state.isBefore(ConnectionState.CLOSED)) {
                    advanceClose();
                }
                return;
            } catch (Exception ex) {
                setState(ConnectionState.CLOSED);
                close();
                return;
            }

            try {
                int dataOffset = 0;
                while (bytesRead > 0 && isEstablished()) {
                    int dataLen = bytesRead - dataOffset;
                    // Each segment is capped at the maximum segment size; for example 5000 bytes
                    // with a 4056 limit become 4056 and then 944.
                    if (dataLen > maxSegSize) {
                        dataLen = maxSegSize;
                    }

                    TcpIpPacket packet = new TcpIpPacket(buffer, dataOffset, bytesRead,
                            16 + 8, maxSegSize, sndSeq, rcvNext, 4096, localAddress.getAddress(), remoteAddress.getAddress(),
                            localAddress.getPort(), remoteAddress.getPort());
                    // The sequence advances by the bytes sent before the packet is queued, so the
                    // next segment continues from there.
                    sndSeq += dataLen;
                    windowSize = packet.window;
                    this.ensureSender().enqueue(packet);
                    // Advances by the payload length the packet actually took, which keeps the
                    // offset and remaining count consistent.
                    dataOffset += packet.getPayloadLength();
                    bytesRead -= packet.getPayloadLength();
                }
            } catch (Exception ex) {
            }
        } else {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Ok
            }
        }
    }

    @Override
    public final void stopTasks() {
        try {
            if (isEstablished()) {
                // An established connection sends a FIN and closes at once, without waiting for
                // the peer's acknowledgment.
                sendFin(ConnectionState.CLOSED);
            }
        } catch (LayerException le) {
            le.printStackTrace();
        }
        super.stopTasks();
    }
}
