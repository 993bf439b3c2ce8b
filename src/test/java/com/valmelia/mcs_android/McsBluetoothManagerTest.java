package com.valmelia.mcs_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valmelia.mcs_android.socket.McsServerSocketFactory;
import com.valmelia.stubs.HeadUnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class McsBluetoothManagerTest {

    @Test
    public void headUnitConnectsAndBytesGoBothWays() throws Exception {
        McsBluetoothManager manager = McsBluetoothManager.getInstance("FCAC-Connect",
                UUID.fromString("c63ad5c0-77d9-11e3-84cf-0002a5d5c51b"));
        AtomicReference<McsServerSocketFactory> factory = new AtomicReference<>();
        LinkedBlockingQueue<BtState> states = new LinkedBlockingQueue<>();
        manager.connectionListener = factory::set;
        manager.stateListener = states::add;
        manager.startListening();

        HeadUnitStandIn headUnit = HeadUnitStandIn.connectBluetooth();
        assertNotNull(factory.get());

        // The phone's side: an echo server on the stack, as its HTTP servers bind.
        ServerSocket server = factory.get().createServerSocket();
        server.bind(new InetSocketAddress("192.168.0.3", 8090));
        AtomicReference<Socket> accepted = new AtomicReference<>();
        AtomicReference<Exception> acceptEnd = new AtomicReference<>();
        Thread echo = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    accepted.set(socket);
                    byte[] request = new byte[600];
                    new DataInputStream(socket.getInputStream()).readFully(request);
                    OutputStream out = socket.getOutputStream();
                    out.write(request);
                    out.flush();
                }
            } catch (Exception e) {
                acceptEnd.set(e);
            }
        });
        echo.start();

        Socket client = headUnit.connect(8090);
        byte[] sent = new byte[600];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = (byte) (i * 7);  // all byte values, the SLIP END and ESC among them
        }
        client.getOutputStream().write(sent);
        client.getOutputStream().flush();
        byte[] received = new byte[600];
        new DataInputStream(client.getInputStream()).readFully(received);
        assertArrayEquals(sent, received);
        accepted.get().close();
        client.close();

        // Closing the server socket ends a blocked accept.
        server.close();
        echo.join(5000);
        assertTrue(acceptEnd.get() instanceof SocketException);

        // The head unit going away makes the phone listen again.
        headUnit.disconnect();
        BtState state;
        do {
            state = states.poll(10, TimeUnit.SECONDS);
        } while (state != null && state != BtState.LISTEN);
        assertTrue(state == BtState.LISTEN);
        manager.stopListening();
    }

    @Test
    public void aSynResentWhileWaitingToBeAcceptedIsNoFurtherConnection() throws Exception {
        McsBluetoothManager manager = McsBluetoothManager.getInstance("FCAC-Connect",
                UUID.fromString("c63ad5c0-77d9-11e3-84cf-0002a5d5c51b"));
        AtomicReference<McsServerSocketFactory> factory = new AtomicReference<>();
        manager.connectionListener = factory::set;
        manager.startListening();
        HeadUnitStandIn headUnit = HeadUnitStandIn.connectBluetooth();
        ServerSocket server = factory.get().createServerSocket();
        server.bind(new InetSocketAddress("192.168.0.3", 8080));

        // Nobody accepts yet, so the head unit resends each connection's SYN.
        for (int i = 0; i < 2; i++) {
            new Thread(() -> {
                try {
                    headUnit.connect(8080);
                } catch (Exception ignored) {
                }
            }).start();
            Thread.sleep(1000);
        }
        Socket first = server.accept();
        Socket second = server.accept();
        assertNotEquals(first.getPort(), second.getPort());

        server.close();
        headUnit.disconnect();
        manager.stopListening();
    }
}
