package com.valmelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.valmelia.mcs_android.layer.AbstractLayer;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.layer.LayerType;
import com.valmelia.mcs_android.slip.SlipLayer;
import com.valmelia.mcs_android.socket.McsSocket;
import com.valmelia.mcs_android.socket.McsSocketAddress;
import com.valmelia.mcs_android.tcpip.TcpIpLayer;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the car's head unit. Under Robolectric it connects to the RFCOMM server socket the
 * phone listens on, as the car does over Bluetooth, and speaks SLIP-framed IPv4/TCP to the phone
 * over that link with the project's own SlipLayer, TcpIpLayer and McsSocket on the head unit's
 * end. Head-unit requests open TCP connections to the phone's ports (its servers bind
 * 192.168.0.3; the head unit's sockets bind 192.168.0.2); every address is inside this stack.
 */
public final class HeadUnitStandIn {

    private static final Pattern CONTENT_LENGTH =
            Pattern.compile("(?im)^content-length:\\s*(\\d+)");

    private final RfcommLayer link;
    private final TcpIpLayer tcpIp;

    private HeadUnitStandIn(BluetoothSocket phoneEnd) throws Exception {
        ShadowBluetoothSocket wire = shadowOf(phoneEnd);
        link = new RfcommLayer(wire.getOutputStreamSink(), wire.getInputStreamFeeder());
        link.attach(null);
        SlipLayer slip = new SlipLayer();
        slip.attach(link);
        tcpIp = new TcpIpLayer();
        tcpIp.attach(slip);
    }

    /**
     * Waits for the phone to listen for the head unit, connects to its RFCOMM server socket and
     * runs the phone's main looper so that the phone builds its stack on the accepted socket.
     * Call it on the test's main thread.
     */
    public static HeadUnitStandIn connectBluetooth() throws Exception {
        Thread listener = null;
        BluetoothServerSocket server = null;
        for (int i = 0; server == null && i < 500; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && "ListenThread".equals(t.getName())) {
                    Field field = t.getClass().getDeclaredField("serverSocket");
                    field.setAccessible(true);
                    if (field.get(t) != null) {
                        server = (BluetoothServerSocket) field.get(t);
                        listener = t;
                    }
                }
            }
            if (server == null) {
                Thread.sleep(10);
            }
        }
        if (server == null) {
            throw new IOException("The phone is not listening for the head unit.");
        }
        // The car's address is fixed here, while a real head unit connects from its own Bluetooth
        // address.
        BluetoothSocket phoneEnd = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13"));
        HeadUnitStandIn headUnit = new HeadUnitStandIn(phoneEnd);
        // The listen thread hands the socket to the main looper and ends.
        listener.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        return headUnit;
    }

    /**
     * Opens a TCP connection from the head unit to a port of the phone; the returned socket's
     * streams carry the bytes once the handshake is done.
     */
    public Socket connect(int port) throws IOException {
        try {
            McsSocket socket = new McsSocket(tcpIp, null);
            // Binding takes the next free port, which is not thread-safe; a real peer never gives
            // two connections one port.
            synchronized (HeadUnitStandIn.class) {
                socket.bind(null);
            }
            socket.connect(new McsSocketAddress(TcpIpLayer.remoteAddress, port));
            // Sends the SYN and waits for the connection to be established.
            socket.getOutputStream();
            return socket;
        } catch (LayerException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sends an HTTP/1.1 request on a new connection to a port of the phone and returns the
     * response, status line and headers included, read up to its Content-Length. The request
     * should keep the connection alive: the phone's stack sends its FIN at once when a server
     * closes, and the bytes not yet sent are lost.
     */
    public String http(int port, String request) throws IOException {
        Socket socket = connect(port);
        try {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            int length = -1;
            for (int b = read(in); b >= 0; b = read(in)) {
                response.write(b);
                if (length < 0 && b == '\n' && response.toString("UTF-8").endsWith("\r\n\r\n")) {
                    Matcher header = CONTENT_LENGTH.matcher(response.toString("UTF-8"));
                    length = response.size() + (header.find() ? Integer.parseInt(header.group(1)) : 0);
                }
                if (response.size() == length) {
                    break;
                }
            }
            return response.toString("UTF-8");
        } finally {
            socket.close();
        }
    }

    /**
     * The connection writes into its pipe without flushing, and a JVM pipe wakes a blocked reader
     * only on flush or after a second, so this waits for bytes (up to 20 s) before reading.
     */
    private static int read(InputStream in) throws IOException {
        for (int i = 0; i < 2000 && in.available() == 0; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        return in.read();
    }

    /** Drops the Bluetooth link, as when the car is switched off. */
    public void disconnect() {
        link.close();
    }

    /** The head unit's end of the RFCOMM link: moves bytes between the link and its pipes. */
    private static final class RfcommLayer extends AbstractLayer {
        private final InputStream fromPhone;
        private final OutputStream toPhone;
        private final byte[] upBuffer = new byte[4096];
        private final byte[] downBuffer = new byte[4096];

        RfcommLayer(InputStream fromPhone, OutputStream toPhone) throws Exception {
            super("HeadUnitRfcomm");
            this.fromPhone = fromPhone;
            this.toPhone = toPhone;
        }

        @Override
        public int getLayerType() {
            return LayerType.STREAM;
        }

        @Override
        public void processUp() throws LayerException {
            // The phone's Bluetooth layer writes without flushing, and a JVM pipe wakes a blocked
            // reader only on flush or after a second, so this polls for what has arrived.
            try {
                if (fromPhone.available() > 0) {
                    copy(fromPhone, downOutput, upBuffer);
                }
            } catch (IOException e) {
                throw new LayerException(e);
            }
        }

        @Override
        public void processDown() throws LayerException {
            copy(downInput, toPhone, downBuffer);
        }

        private static void copy(InputStream from, OutputStream to, byte[] buffer) throws LayerException {
            try {
                int count = from.read(buffer, 0, buffer.length);
                if (count > 0) {
                    to.write(buffer, 0, count);
                    to.flush();
                }
            } catch (IOException e) {
                throw new LayerException(e);
            }
        }
    }
}
