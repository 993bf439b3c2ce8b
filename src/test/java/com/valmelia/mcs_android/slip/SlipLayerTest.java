/*
 * Checks SLIP framing over a Bluetooth RFCOMM socket that Robolectric shadows. A SlipLayer is
 * attached over a BtLayer that owns the socket, so a packet put on the SLIP out queue reaches the
 * socket's output sink as an escaped frame. Bytes written to the socket's input feeder come back
 * unescaped on the SLIP in queue. The good frame must be the first packet out, after a frame with
 * a bad escape and a noise byte that yield nothing.
 */
package com.valmelia.mcs_android.slip;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.valmelia.mcs_android.BtLayer;
import com.valmelia.mcs_android.util.IpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SlipLayerTest {

    @Test
    public void escapesEndAndEscBytesBothWaysAndDropsABadEscape() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothSocket socket = shadowOf(adapter.listenUsingRfcommWithServiceRecord("slip", UUID.randomUUID()))
                .deviceConnected(adapter.getRemoteDevice("00:1A:7D:DA:71:13"));
        BtLayer bt = new BtLayer();
        bt.setSocket(socket);
        // The BtLayer is the bottom layer, so it is attached with nothing under it before
        // SlipLayer is attached over it.
        bt.attach(null);
        SlipLayer slip = new SlipLayer();
        slip.attach(bt);

        byte[] packet = {1, (byte) 0xC0, 2, (byte) 0xDB, 3};
        // The expected frame is END, the packet with 0xC0 written as 0xDB 0xDC and 0xDB written as
        // 0xDB 0xDD, then END, so the five packet bytes become nine on the wire.
        byte[] frame = {(byte) 0xC0, 1, (byte) 0xDB, (byte) 0xDC, 2, (byte) 0xDB, (byte) 0xDD, 3, (byte) 0xC0};
        slip.getOutQueue().put(new IpPacket(packet));
        byte[] wire = new byte[frame.length];
        // readFully blocks until all nine bytes arrive, so it also waits for the layers to write.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(wire);
        assertArrayEquals(frame, wire);

        OutputStream in = shadowOf(socket).getInputStreamFeeder();
        in.write(new byte[] {(byte) 0xC0, 7, 7, (byte) 0xDB, 5, (byte) 0xC0});  // ESC then 5: dropped
        in.write(9);  // line noise: one byte, then the frame's END, is dropped too
        in.write(frame);
        in.flush();
        // If either of the earlier inputs had produced a packet, it would come out first and fail
        // this comparison.
        assertArrayEquals(packet, slip.getInQueue().poll(5, TimeUnit.SECONDS).data);
        bt.close();
    }
}
