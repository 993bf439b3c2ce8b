/*
 * Checks the Bluetooth link to the head unit and the layers and tasks built on it.
 * McsBluetoothManager is shared between tests. A test sets its listeners, starts listening,
 * connects HeadUnitStandIn over Bluetooth, and takes the socket factory that connectionListener
 * hands over. Server sockets from that factory carry the phone's side of the TCP connections the
 * head unit opens; the tests use them to echo bytes, to receive resent SYNs and to close under
 * load. The last two tests drive BtLayer, SlipLayer and LayerTask directly, to check closing at
 * the same time and restarting.
 */
package com.valmelia.mcs_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.valmelia.mcs_android.slip.SlipLayer;
import com.valmelia.mcs_android.socket.McsServerSocketFactory;
import com.valmelia.mcs_android.util.LayerTask;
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
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class McsBluetoothManagerTest {

    /** The app's manager, for the service the head unit connects to. */
    private static McsBluetoothManager manager() {
        return McsBluetoothManager.getInstance("FCAC-Connect", UUID.fromString("c63ad5c0-77d9-11e3-84cf-0002a5d5c51b"));
    }

    @Test
    public void headUnitConnectsAndBytesGoBothWays() throws Exception {
        McsBluetoothManager manager = manager();
        AtomicReference<McsServerSocketFactory> factory = new AtomicReference<>();
        LinkedBlockingQueue<BtState> states = new LinkedBlockingQueue<>();
        // The factory and each state change go into thread-safe holders, because the test thread
        // reads them.
        manager.connectionListener = factory::set;
        manager.stateListener = states::add;
        manager.startListening();

        HeadUnitStandIn headUnit = HeadUnitStandIn.connectBluetooth();
        // The factory is already set when connectBluetooth returns.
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
                    // Reads exactly the 600 bytes the client sends, then echoes them back in one
                    // write.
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
            // 7 is odd, so i*7 modulo 256 hits each byte value once for the first 256 values of i;
            // the cast keeps the low eight bits.
            sent[i] = (byte) (i * 7);  // all byte values, the SLIP END and ESC among them
        }
        client.getOutputStream().write(sent);
        client.getOutputStream().flush();
        byte[] received = new byte[600];
        new DataInputStream(client.getInputStream()).readFully(received);
        // The echo must arrive unchanged, so every byte value has survived SLIP framing in both
        // directions.
        assertArrayEquals(sent, received);
        accepted.get().close();
        client.close();

        // Closing the server socket ends a blocked accept.
        server.close();
        echo.join(5000);
        // join waits at most 5 s; the accept loop must have ended with a SocketException.
        assertTrue(acceptEnd.get() instanceof SocketException);

        // The head unit going away makes the phone listen again.
        headUnit.disconnect();
        BtState state;
        // Waits up to 10 s for each state change and skips any states before LISTEN; a time-out
        // leaves null, which fails the check.
        do {
            state = states.poll(10, TimeUnit.SECONDS);
        } while (state != null && state != BtState.LISTEN);
        assertTrue(state == BtState.LISTEN);
        manager.stopListening();
    }

    @Test
    public void aSynResentWhileWaitingToBeAcceptedIsNoFurtherConnection() throws Exception {
        McsBluetoothManager manager = manager();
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
            // The one-second gap leaves each connection unaccepted long enough for the head unit
            // to resend its SYN.
            Thread.sleep(1000);
        }
        Socket first = server.accept();
        Socket second = server.accept();
        // The two connections are told apart by their remote ports. A resent SYN taken as a new
        // connection would make the second accept return the first connection's port again.
        assertNotEquals(first.getPort(), second.getPort());

        server.close();
        headUnit.disconnect();
        manager.stopListening();
    }

    @Test
    public void closingAServerSocketWhoseBacklogIsFullReturns() throws Exception {
        McsBluetoothManager manager = manager();
        AtomicReference<McsServerSocketFactory> factory = new AtomicReference<>();
        manager.connectionListener = factory::set;
        manager.startListening();
        HeadUnitStandIn headUnit = HeadUnitStandIn.connectBluetooth();
        ServerSocket server = factory.get().createServerSocket();
        // A backlog of 1 lets one pending connection fill it.
        server.bind(new InetSocketAddress("192.168.0.3", 8080), 1);
        new Thread(() -> {
            try {
                headUnit.connect(8080);
            } catch (Exception ignored) {
            }
        }).start();
        Thread.sleep(1000);  // its connection fills the backlog; nobody accepts
        Thread closing = new Thread(() -> {
            try {
                server.close();
            } catch (Exception ignored) {
            }
        });
        closing.start();
        // close runs on its own thread, so a hang shows as that thread still alive after 5 s
        // instead of blocking the test.
        closing.join(5000);
        assertFalse(closing.isAlive());
        headUnit.disconnect();
        manager.stopListening();
    }

    @Test
    public void listeningStartedAgainFollowsTheAdapter() throws Exception {
        McsBluetoothManager manager = manager();
        LinkedBlockingQueue<BtState> states = new LinkedBlockingQueue<>();
        manager.stateListener = states::add;
        manager.setState(BtState.CONNECTED);  // the singleton may be CONNECTED already, from an earlier test
        // Clearing after the forced CONNECTED means only the changes caused below are recorded.
        states.clear();
        manager.stopListening();
        shadowOf(manager.adapter).setState(BluetoothAdapter.STATE_OFF);
        // With the adapter off, starting to listen records no LISTEN; listening starts only once
        // the adapter is on.
        manager.startListening();
        shadowOf(manager.adapter).setState(BluetoothAdapter.STATE_ON);
        // The receiver is called directly, with a null Context, to report the state-changed
        // broadcast for an adapter that is on.
        new BluetoothStateReceiver().onReceive(null, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Exactly two changes: NONE from stopListening, then LISTEN once the adapter is on.
        assertEquals(Arrays.asList(BtState.NONE, BtState.LISTEN), Arrays.asList(states.toArray()));
        // Left listening: a next test's startListening goes on with it.
    }

    @Test
    public void aLowerAndAnUpperLayerClosingAtOnceBothClose() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow server socket returns a BluetoothSocket connected to a remote device, which
        // gives BtLayer a socket without real hardware.
        BluetoothSocket socket = shadowOf(adapter.listenUsingRfcommWithServiceRecord("bt", UUID.randomUUID()))
                .deviceConnected(adapter.getRemoteDevice("00:1A:7D:DA:71:13"));
        BtLayer bt = new BtLayer();
        bt.setSocket(socket);
        // BtLayer is the lowest layer, so it attaches to nothing, and SlipLayer is stacked on it.
        bt.attach(null);
        SlipLayer slip = new SlipLayer();
        slip.attach(bt);
        CountDownLatch btClosing = new CountDownLatch(1);
        // The listener signals that the lower close has begun, then holds it for 500 ms.
        bt.closeListener = () -> {
            btClosing.countDown();
            try {
                Thread.sleep(500);  // the SLIP layer starts closing meanwhile
            } catch (InterruptedException ignored) {
            }
        };
        Thread lower = new Thread(bt::close);
        lower.start();
        // Waiting on the latch makes the upper close start only after the lower one is inside its
        // close listener.
        btClosing.await();
        Thread upper = new Thread(slip::close);
        upper.start();
        lower.join(5000);
        upper.join(5000);
        // Both closes must finish within 5 s; a thread still alive would mean the two closes
        // blocked each other.
        assertFalse(lower.isAlive() || upper.isAlive());
    }

    @Test
    public void aTaskStartedAgainWhileItsOldThreadEndsKeepsRunning() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // Each doWork counts a run and sleeps 1 s. An interrupt makes it spin for 200 ms before
        // returning, so the old thread lives on after stop.
        LayerTask task = new LayerTask() {
            @Override
            public void doWork() {
                runs.incrementAndGet();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    long end = System.nanoTime() + 200_000_000L;  // the old thread ends slowly
                    while (System.nanoTime() < end) {
                    }
                    // Sets the interrupt flag again, since catching InterruptedException cleared
                    // it.
                    Thread.currentThread().interrupt();
                }
            }
        };
        task.start("old");
        Thread.sleep(100);
        task.stop();
        // This start comes while the old thread is still spinning after stop.
        task.start("new");
        Thread.sleep(2000);
        // The old thread ran doWork once. More than two runs within 2 s means the new thread went
        // on calling doWork, about once per second.
        assertTrue(runs.get() > 2);
        task.stop();
    }
}
