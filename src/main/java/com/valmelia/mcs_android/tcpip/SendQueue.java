/*
 * Moves outgoing TCP packets from a pending queue onto the session's outbox while keeping the
 * bytes in flight within the peer's advertised window and holding fewer than ten unacknowledged
 * segments. drain both resends expired segments and sends new ones, and onAck prunes acknowledged
 * segments and slides the window. Resends back off exponentially, and after too many the session
 * is closed and dropped. Every public method is synchronized on the instance, and once session is
 * null (after close or after giving up) enqueue, drain and onAck do nothing.
 */
package com.valmelia.mcs_android.tcpip;

import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.util.BoundedQueue;

public final class SendQueue {
    private BoundedQueue<TcpIpPacket> pending;
    private BoundedQueue<SentSegment> inFlight;
    private volatile int peerWindow;
    private volatile int ackedUpTo;
    private volatile int nextSeq;
    TcpConnectionPoint session;

    private volatile int dupAckCount = 0;
    private int lastAck = 0;

    public SendQueue(TcpConnectionPoint session, int peerWindow, int ackedUpTo) {
        pending = new BoundedQueue<TcpIpPacket>(8192);
        inFlight = new BoundedQueue<SentSegment>(20);
        this.peerWindow = peerWindow;
        this.ackedUpTo = ackedUpTo;
        // Nothing has been sent yet, so the window starts fully open: availableWindow returns
        // peerWindow.
        nextSeq = this.ackedUpTo;
        this.session = session;
    }

    public final synchronized void drain() throws LayerException {
        if (session != null) {
            if (inFlight.size() > 0) {
                long now = System.nanoTime();
                for (SentSegment segment : inFlight) {
                    if (segment.ackDeadline < now) {
                        segment.resendCount++;
                        // The deadline doubles with each resend, giving 2, 4, 8, 16, 32 and 64
                        // seconds for resends one to six; the seventh expiry closes the session
                        // instead of resending.
                        segment.ackDeadline = (1 << segment.resendCount) * 1000000000L + now;

                        if (segment.resendCount > 6) {
                            session.setState(ConnectionState.CLOSED);
                            session.close();
                            session = null;
                            break;
                        } else {
                            try {
                                // Resend failures are ignored because the segment stays in flight
                                // and will expire again.
                                session.outbox.put(segment.packet);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // The retry loop above may have closed the session, so nothing more is sent.
            if (session == null) {
                return;
            }

            int window = availableWindow();
            int qSize = pending.size();
            int fSize = inFlight.size();

            while (window > 0 && fSize < 10 && qSize > 0) {
                TcpIpPacket packet = pending.peek();
                int packetSize = packet.getPayloadLength();

                // The head packet is left queued rather than skipped, which keeps packets in
                // order.
                if (packetSize > window) {
                    return; //wait for window to move
                }

                SentSegment segment = new SentSegment(packet);

                // The segment is recorded as in flight before the put, so if the put fails it
                // remains tracked for retransmission.
                inFlight.add(segment);
                fSize++;

                pending.poll();
                qSize--;

                nextSeq = segment.endSeq + 1;
                window = availableWindow();

                try {
                    session.outbox.put(packet);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    throw new LayerException("Failed to add packet to down queue.", e);
                }
            }
        }
    }

    public final synchronized void onAck(int ack, int newWindow) {
        if (session == null) return;

        peerWindow = newWindow;
        // An ack equal to the previous one counts as a duplicate, except ack 1, which always
        // resets the count.
        if (lastAck != ack || ack == 1) {
            dupAckCount = 0;
        } else {
            dupAckCount++;
        }

        lastAck = ack;

        for (SentSegment segment : inFlight) {
            int deliveredUpTo = segment.endSeq;
            if (deliveredUpTo <= ack) {
                inFlight.remove(segment);
                // ackedUpTo only moves forward, so acks that arrive out of order cannot shrink it.
                if (deliveredUpTo + 1 > ackedUpTo) {
                    ackedUpTo = deliveredUpTo + 1;
                }
            }
        }
    }

    public final synchronized void enqueue(TcpIpPacket packet) throws LayerException {
        if (session != null) {
            // A capacity of -1 skips the check; with the 8192 used here, the 8193rd pending packet
            // throws.
            if (pending.capacity != -1 && pending.size() + 1 > pending.capacity) {
                throw new LayerException("Overflow");
            }
            pending.add(packet);
        }
    }

    private int availableWindow() {
        // Subtracts the bytes sent but not yet acknowledged from the peer's window, e.g. 4000 -
        // (2400 - 1000) = 2600.
        return peerWindow - (nextSeq - ackedUpTo);
    }

    /**
     * Drops everything still pending or in flight without sending it; the queues become null, so
     * only the session check keeps the other methods from using them.
     */
    public final synchronized void close() {
        if (inFlight != null) {
            inFlight.clear();
            inFlight = null;
        }

        if (pending != null) {
            pending.clear();
            pending = null;
        }

        session = null;
    }
}
