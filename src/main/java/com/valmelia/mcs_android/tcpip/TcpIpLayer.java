package com.valmelia.mcs_android.tcpip;

import com.valmelia.mcs_android.recorder.PacketRecorder;
import com.valmelia.mcs_android.layer.Address;
import com.valmelia.mcs_android.layer.Connection;
import com.valmelia.mcs_android.layer.Layer;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.layer.LayerType;
import com.valmelia.mcs_android.layer.MultiplexLayer;
import com.valmelia.mcs_android.util.ByteUtils;
import com.valmelia.mcs_android.util.IpPacket;

import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A simplified TCP-IP layer that sits atop a packet-oriented data service. This layer mimics the essential features
 * of TCP which is connection-oriented and reliable.
 * 
 */
public final class TcpIpLayer extends MultiplexLayer {
    /** The local host IP address, if relevant. */
    public static final byte[] localAddress = { ByteUtils.toSignedByte(192), ByteUtils.toSignedByte(168), 0, 2 };

    /** The remote host IP address, if relevant. */
    public static final byte[] remoteAddress = { ByteUtils.toSignedByte(192), ByteUtils.toSignedByte(168), 0, 3 };

    /** Buffer the outgoing packets of every connection point. */
    private BlockingQueue<TcpIpPacket> outbox = null;

    /** Optionally record messages sent through this layer. */
    private PacketRecorder monitor = null;

    /**
     * Public constructor for creating the TCPIP layer to route IP packets.
     * 
     * @throws Exception if the layer cannot be created
     */
    public TcpIpLayer() throws Exception {
        super("TCPIPLayer"); //$NON-NLS-1$
        // Because this queue is always created, every connection point shares it as its outbox and
        // the per-connection polling branch in processDown is not used.
        outbox = new LinkedBlockingQueue<TcpIpPacket>();
    }

    @Override
    public final int getLayerType() {
        return LayerType.MULTIPLEX;
    }

    @Override
    public final void onAttach(final Layer lower) throws LayerException {
        if (lower == null) {
            throw new LayerException("A lower layer is required.");
        } else if (lower.getLayerType() != LayerType.SIMPLE_QUEUE) {
            throw new LayerException("The lower layer must use simple buffer queues.");
        }

        // Schedule the periodic sweep task.
        new Timer().schedule(new IdleSweepTask(this), 0L, 15000); // 15-second sweep
    }

    @Override
    public final Connection createConnection(final Address local, final Address remote, final TcpIpPacket packet)
            throws LayerException {
        TcpConnectionPoint cnx;
        try {
            if (outbox != null) {
                // There is an outgoing queue, so create connection wrapping it.
                cnx = new TcpConnectionPoint(local, remote, outbox);

                // The first packet, normally the SYN that caused the connection to be created, is
                // queued so the new point handles it once its processing runs.
                if (packet != null) cnx.inbox.put(packet);
            } else {
                cnx = new TcpConnectionPoint(local, remote);

                cnx.inbox.put(packet);
            }
            return cnx;
        } catch (Exception e) {
            throw new LayerException("Could not create connection point", e);
        }
    }

    @Override
    public final void processUp() throws LayerException {
        // Take incoming packet and add to the stream of the corresponding connection, creating the connection as
        // necessary
        if (lowerLayer != null) {
            TcpIpPacket packet = null;
            try {
                IpPacket ip = lowerOutQueue.take();
                packet = (ip == null) ? null : new TcpIpPacket(ip);
            } catch (InterruptedException e) {
                return;
            } catch (Exception ex) {
                packet = null;
            }

            if (packet != null && packet.valid) {
                if (monitor != null) {
                    PacketRecorder recorder = this.monitor;
                    if (recorder.output != null) {
                        try {
                            recorder.queue.add(new TimedPacket(false, packet));
                        } catch (LayerException e) {
                            // Nothing we can do here.
                        }
                    }
                }
                // Pooled addresses are obtained only for the lookup and released right after the
                // search.
                TcpIpAddress src = TcpIpAddressPool.obtain(packet.srcAddress, packet.srcPort, packet.packetType);
                TcpIpAddress dst = TcpIpAddressPool.obtain(packet.dstAddress, packet.dstPort, packet.packetType);
                TcpConnectionPoint ipcnx = null;
                for (Connection cnx : connections) {
                    if (cnx != null) {
                        // Arguments are swapped: an incoming packet's destination is this side's
                        // local address and its source is the remote one.
                        if (cnx.matchesEndpoints(dst, src)) {
                            ipcnx = (TcpConnectionPoint) cnx;
                            break;
                        }
                    }
                }
                TcpIpAddressPool.release(src);
                TcpIpAddressPool.release(dst);
                if (ipcnx != null) {
                    try {
                        // Buffer incoming packet.
                        ipcnx.inbox.put(packet);
                        return;
                    } catch (InterruptedException e) {
                        return; // Thread probably interrupted.
                    } catch (Exception ex) {
                        // Could not put incoming packet in buffer.
                        return;
                    }
                } else {
                    // Flag 2 is SYN; only a connection request without a matching connection is
                    // reported to observers, and other unmatched packets are dropped.
                    if ((packet.flags & 2) == 2) {
                        // Notify observers of new incoming connection.
                        src = TcpIpAddressPool.obtain(packet.srcAddress, packet.srcPort, packet.packetType);
                        dst = TcpIpAddressPool.obtain(packet.dstAddress, packet.dstPort, packet.packetType);
                        this.notifyObservers(src, dst, packet);
                        TcpIpAddressPool.release(src);
                        TcpIpAddressPool.release(dst);
                    }
                }
            }
        }
    }

    @Override
    public final void processDown() throws LayerException {
        if (outbox != null) {
            try {
                // Blocks until any connection queues a packet, then passes it to the lower layer
                // in queue order.
                TcpIpPacket packet = outbox.take();
                if (monitor != null) {
                    monitor.record(packet);
                }
                lowerInQueue.put(packet);
            } catch (InterruptedException e) {
                // Okay - may have been interrupted for shutdown.
            } catch (Exception ex) {
                // An unexpected exception must have been thrown.
            }
        } else {
            for (Connection cnx : connections) {
                if (cnx != null && cnx.isOpen()) {
                    TcpConnectionPoint ipcnx = (TcpConnectionPoint) cnx;

                    // Add all outgoing packets to the queue for sending down.
                    TcpIpPacket packet = ipcnx.outbox.poll();
                    // Drains each connection's outbox completely; a packet that fails to be
                    // forwarded is dropped and the loop moves on.
                    while (packet != null) {
                        if (monitor != null) {
                            monitor.record(packet);
                        }
                        try {
                            lowerInQueue.put(packet);
                        } catch (InterruptedException e) {
                            return; // Thread probably interrupted.
                        } catch (Exception ex) {
                            // Could not put incoming packet in buffer.
                            // This packet will be dropped.
                        }

                        // Poll again in case more packets were added while this was working.
                        packet = ipcnx.outbox.poll();
                    }
                }
            }
        }
    }
}
