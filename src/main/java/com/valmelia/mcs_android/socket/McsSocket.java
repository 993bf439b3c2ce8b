package com.valmelia.mcs_android.socket;

import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.tcpip.TcpConnectionPoint;
import com.valmelia.mcs_android.tcpip.TcpIpLayer;
import com.valmelia.mcs_android.tcpip.TcpIpPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * MCS implementation of a Socket.
 */
public final class McsSocket extends Socket {

    private static String logTag = "McsSocket";
    protected static int connectTimeout = 500;
    private TcpIpLayer layer = null;
    private TcpIpPacket synPacket = null;
    private TcpConnectionPoint connection = null;
    private McsSocketAddress localAddress = null;
    private McsSocketAddress remoteAddress = null;

    public McsSocket() {
        super();
    }

    /**
     * With a layer, every operation goes through MCS; the no-arg constructor falls back to the
     * platform socket.
     */
    public McsSocket(TcpIpLayer tcpIpLayer, TcpIpPacket synPacket) {
        super();
        this.layer = tcpIpLayer;
        this.synPacket = synPacket;
    }

    /**
     * Binds the socket to the specified local address and port.
     *
     */
    @Override
    public final void bind(SocketAddress localAddr) throws IOException {
        SocketAddress tmpAddress = localAddr;
        if (this.layer != null) {
            // A null address binds to the layer's shared local address.
            if (tmpAddress == null) {
                try {
                    tmpAddress = McsSocketAddress.fromBytes(TcpIpLayer.localAddress);
                } catch (LayerException e) {
                    throw new McsSocketException(e);
                }
            }
            if (tmpAddress instanceof McsSocketAddress) {
                this.localAddress = (McsSocketAddress) tmpAddress;
                return;
            }
        }

        // Reached without a layer, or when the address is not MCS; the platform bind then handles
        // it.
        super.bind(tmpAddress);
    }

    /**
     * Closes the socket.
     *
     * @see Socket#close()
     */
    @Override
    public final synchronized void close() throws IOException {
        // With a layer, closing an unconnected socket does nothing, and the platform socket is
        // never closed.
        if (this.layer != null) {
            if (this.connection != null) {
                this.connection.close();
            }
        } else {
            super.close();
        }
    }

    /**
     * Connects to the specified port on the specified host.
     */
    @Override
    public final void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        // The timeout is only used by the platform path; the MCS open below does not take it.
        if (this.layer != null) {
            if (!this.layer.open) {
                throw new SocketException("MCS Error: Cannot connect when TCPIPLayer is closed.");
            }
            SocketAddress tmpAddress = remoteAddr;
            if (!(tmpAddress instanceof McsSocketAddress)) {
                if (tmpAddress instanceof InetSocketAddress) {
                    InetSocketAddress sa = (InetSocketAddress) tmpAddress;
                    try {
                        // If conversion fails the address stays as given, and the cast below
                        // throws ClassCastException for non-MCS types.
                        tmpAddress = new McsSocketAddress(sa.getAddress(), sa.getPort());
                    } catch (LayerException e) {
                        // Just leave as is.
                    }
                }
            }
            if (this.localAddress == null) {
                throw new SocketException("MCS Error: Cannot connect when not bound to local McsSocketAddress.");
            }
            this.remoteAddress = (McsSocketAddress) tmpAddress;
            try {
                this.connection = (TcpConnectionPoint) this.layer.openConnection(this.localAddress, this.remoteAddress,
                        this.synPacket);
                // A null attach leaves the connection with no upper layer; data is read through
                // its pipes instead.
                this.connection.attach(null);
            } catch (LayerException e) {
                throw new McsSocketException(e);
            }
        } else {
            super.connect(remoteAddr, timeout);
        }
    }

    /**
     * Connects to the specified port on the specified host with the default timeout.
     */
    @Override
    public final void connect(SocketAddress remoteAddr) throws IOException {
        if (layer != null) {
            connect(remoteAddr, connectTimeout);
        } else {
            super.connect(remoteAddr);
        }
    }

    /**
     * Returns an InputStream for reading data from this socket.
     */
    @Override
    public final InputStream getInputStream() throws IOException {
        if (this.connection != null) {
            if (!this.connection.open) {
                throw new SocketException("MCS Error: Not open.");
            }
            // Wait up to 20s for connection to establish ...
            int i = 0;
            while (!this.connection.isEstablished()) {
                if (i == 200) {
                    throw new SocketException("MCS Error: Not connected.");
                }
                i++;
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {
                }
            }
            // Unlike getOutputStream(), this only waits; it never starts the connect itself.
            return this.connection.getPipeInput();
        }

        return super.getInputStream();
    }

    /**
     * Returns an Outputstream for writing data to this socket.
     */
    @Override
    public final OutputStream getOutputStream() throws IOException {

        if (this.connection != null) {
            if (!this.connection.open) {
                throw new SocketException("MCS Error: Not open.");
            }
            if (!this.connection.isEstablished()) {
                try {
                    // Starts the handshake; a failure here is ignored and shows up as a timeout in
                    // the wait loop below.
                    this.connection.connect(connectTimeout);
                } catch (LayerException ignored) {
                }
                // Wait up to 20s for connection to establish ...
                int i = 0;
                while (!this.connection.isEstablished()) {
                    if (i == 200) {
                        throw new SocketException("MCS Error: Not connected.");
                    }
                    i++;
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
            }
            return this.connection.getPipeOutput();
        }

        return super.getOutputStream();
    }

    /**
     * Returns the address on the local host to which this socket is bound.
     */
    @Override
    public final InetAddress getLocalAddress() {
        InetAddress tmpAddress = null;
        if (this.localAddress != null) {
            try {
                // Returns null when the stored bytes are not a valid IP address length.
                tmpAddress = InetAddress.getByAddress(this.localAddress.getAddress().getAddress());
            } catch (UnknownHostException e) {
                // Just leave as null.
            }
        } else {
            tmpAddress = super.getLocalAddress();
        }
        return tmpAddress;
    }

    /**
     * Returns the local port number to which this socket is bound.
     */
    @Override
    public final int getLocalPort() {
        if (this.localAddress != null) {
            return this.localAddress.getAddress().getPort();
        }
        return super.getLocalPort();
    }

    /**
     * Returns the local socket address to which this socket is bound.
     */
    @Override
    public final SocketAddress getLocalSocketAddress() {
        if (this.localAddress != null) {
            return this.localAddress;
        }
        return super.getLocalSocketAddress();
    }

    /**
     * Returns the address to which the socket is connected.
     */
    @Override
    public final InetAddress getInetAddress() {
        InetAddress tmpAddress = null;
        if (this.remoteAddress != null) {
            try {
                tmpAddress = InetAddress.getByAddress(this.remoteAddress.getAddress().getAddress());
            } catch (UnknownHostException e) {
                // Just leave as null.
            }
        } else {
            tmpAddress = super.getInetAddress();
        }
        return tmpAddress;
    }

    /**
     * Returns the port number to which the socket is connected.
     */
    @Override
    public final int getPort() {
        if (this.remoteAddress != null) {
            return this.remoteAddress.getAddress().getPort();
        }
        return super.getPort();
    }

    /**
     * Returns the remote socket address to which this socket is connected.
     */
    @Override
    public final SocketAddress getRemoteSocketAddress() {
        if (this.remoteAddress != null) {
            return this.remoteAddress;
        }
        return super.getRemoteSocketAddress();
    }

    /**
     * Answers if this socket is bound to a local address.
     */
    @Override
    public final boolean isBound() {
        if (this.localAddress != null) {
            return true;
        }
        return super.isBound();
    }

    /**
     * Answers if this socket is closed.
     */
    @Override
    public final boolean isClosed() {
        // For MCS, closed, input shut down and output shut down all mean the same: the connection
        // is no longer open.
        if (this.connection != null) {
            return !this.connection.open;
        }

        return super.isClosed();
    }

    /**
     * Answers if this socket is connected.
     */
    @Override
    public final boolean isConnected() {
        if (this.connection != null) {
            return this.connection.isEstablished();
        }

        return super.isConnected();
    }

    /**
     * Answers if the input is shut down.
     */
    @Override
    public final boolean isInputShutdown() {
        if (this.connection != null) {
            return !this.connection.open;
        }

        return super.isInputShutdown();
    }

    /**
     * Answers if the output is shut down.
     */
    @Override
    public final boolean isOutputShutdown() {
        if (this.connection != null) {
            return !this.connection.open;
        }

        return super.isOutputShutdown();
    }

    /**
     * Sends a single byte of urgent data through this socket.
     */
    @Override
    public final void sendUrgentData(int value) throws IOException {
        if (this.connection != null) {
            throw new SocketException("MCS Error: Urgent Data not supported for MCS connections.");
        }

        super.sendUrgentData(value);
    }

    /**
     * Shuts down the input of this socket. For an MCS connection this closes the
     * connection.
     */
    @Override
    public final void shutdownInput() throws IOException {
        if (this.connection != null) {
            // Closing is the only way to shut one direction, so both directions stop together.
            this.connection.close();
        } else {
            super.shutdownInput();
        }
    }

    /**
     * Disables the output stream for this socket. For an MCS connection this
     * closes the connection.
     */
    @Override
    public final void shutdownOutput() throws IOException {
        if (this.connection != null) {
            this.connection.close();
        } else {
            super.shutdownOutput();
        }
    }
}
