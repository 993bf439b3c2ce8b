/*
 * Checks TcpIpPacket in both directions against hex reference packets, and its rejection of
 * packets that are corrupted or shorter than they claim. Packets are built with create or the full
 * constructor, compared as lowercase hex, and parsed back through an IpPacket. A
 * TcpConnectionPoint is then driven through a handshake, a keep-alive probe and a close that the
 * head unit starts. Packets go into its inbox, and its answers are read from the queue passed to
 * its constructor, with timeouts, because it answers apart from the test thread.
 */
package com.valmelia.mcs_android.tcpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.util.IpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)  // a connection point's states are timed on SystemClock
public class TcpIpPacketTest {
    /**
     * Both addresses appear as the IP source and destination fields in the reference hex, so
     * changing them changes both expected strings.
     */
    private static final byte[] PHONE = {(byte) 192, (byte) 168, 0, 3};
    private static final byte[] HEAD_UNIT = {(byte) 192, (byte) 168, 0, 2};

    // Reference bytes worked out apart from this code (RFC 791/793 header sums).
    private static final String SYN =
            "4500002c0002000037060275c0a80002c0a80003c0001f9a0000000000000000600210001d12000002040fd8";
    private static final String DATA =
            "4500002b0002000037060276c0a80003c0a800021f9ac0000000000100000001501810007a740000616263";

    @Test
    public void buildsHeadersAndChecksumsAndParsesThemBack() throws Exception {
        // The first argument holds the TCP flag bits (2 is SYN, 16 ACK, 1 FIN, 8 PSH, as the later
        // checks use them), and the second is the maximum segment size that the parse reads back.
        TcpIpPacket syn = TcpIpPacket.create(2, 4056, 0, 0, 4096,
                new TcpIpAddress(HEAD_UNIT, 49152), new TcpIpAddress(PHONE, 8090));
        assertEquals(SYN, hex(syn.data));
        // Parsing the built bytes again must yield the same ports and option, so the builder and
        // the parser have to agree on the layout.
        TcpIpPacket parsed = new TcpIpPacket(new IpPacket(syn.copyData()));
        assertTrue(parsed.valid);
        assertEquals(49152, parsed.srcPort);
        assertEquals(8090, parsed.dstPort);
        assertEquals(4056, parsed.getMaxSegmentSize());

        // An odd payload length: the last byte is summed as the high byte of a padded word.
        TcpIpPacket data = new TcpIpPacket("xabc".getBytes(), 1, 3, 16 + 8, 4056, 1, 1, 4096,
                PHONE, HEAD_UNIT, 8090, 49152);
        // The full header, both checksums included, has to match byte for byte.
        assertEquals(DATA, hex(data.data));
        parsed = new TcpIpPacket(new IpPacket(data.copyData()));
        assertTrue(parsed.valid);
        // The constructor was given "xabc" with offset 1 and length 3, so only "abc" is sent.
        assertEquals(3, parsed.getPayloadLength());
        // 24 is 16 + 8, the ACK and PSH bits passed to the constructor.
        assertEquals(24, parsed.flags);
    }

    @Test
    public void rejectsCorruptedAndTruncatedPackets() throws Exception {
        byte[] payloadFlipped = bytes(DATA);
        // DATA is 43 bytes, so index 42 is its last payload byte, and flipping it breaks only the
        // TCP checksum.
        payloadFlipped[42] ^= 1;
        assertFalse(new TcpIpPacket(new IpPacket(payloadFlipped)).valid);

        byte[] ttlChanged = bytes(DATA);
        // Byte 8 of an IPv4 header is the TTL, so changing it breaks the IP header checksum while
        // the TCP part stays intact.
        ttlChanged[8] = 54;
        assertFalse(new TcpIpPacket(new IpPacket(ttlChanged)).valid);

        // Cutting one byte off leaves a packet shorter than its header declares, which parses but
        // is marked invalid.
        assertFalse(new TcpIpPacket(new IpPacket(Arrays.copyOf(bytes(DATA), 42))).valid);
        try {
            // Below the 20-byte minimum IPv4 header, the constructor throws a LayerException
            // instead of returning an invalid packet.
            new TcpIpPacket(new IpPacket(new byte[19]));
            throw new AssertionError("a packet under 20 bytes was parsed");
        } catch (LayerException expected) {
        }
    }

    @Test
    public void answersAKeepAliveAndClosesWhenTheHeadUnitClosesFirst() throws Exception {
        TcpIpAddress phone = new TcpIpAddress(PHONE, 8090);
        TcpIpAddress headUnit = new TcpIpAddress(HEAD_UNIT, 49152);
        LinkedBlockingQueue<TcpIpPacket> sent = new LinkedBlockingQueue<>();
        // The phone is the local end and the head unit the remote end, and every packet the point
        // sends lands in sent.
        TcpConnectionPoint point = new TcpConnectionPoint(phone, headUnit, sent);
        point.attach(null);
        // The head unit's SYN carries sequence 99, so the answer, SYN plus ACK, acks 100, and the
        // head unit's ACK with sequence 100 and ack 1 completes the handshake.
        point.inbox.put(TcpIpPacket.create(2, 4056, 99, 0, 4096, headUnit, phone));
        point.inbox.put(TcpIpPacket.create(16, 0, 100, 1, 4096, headUnit, phone));
        // A keep-alive probe repeats the byte before the next one expected, which the answer acks.
        point.inbox.put(TcpIpPacket.create(16, 0, 99, 1, 4096, headUnit, phone));
        assertEquals(2 + 16, sent.poll(5, TimeUnit.SECONDS).flags);
        // The probe's sequence 99 is one below the expected 100, so the answer acks 100 again and
        // no data is counted.
        assertEquals(100, sent.poll(5, TimeUnit.SECONDS).ackNumber);

        // The head unit's FIN is acked, the phone's FIN follows, and the ack of that ends it.
        point.inbox.put(TcpIpPacket.create(1 + 16, 0, 100, 1, 4096, headUnit, phone));
        // A FIN uses up one sequence number, so the FIN at 100 is acked with 101.
        assertEquals(101, sent.poll(5, TimeUnit.SECONDS).ackNumber);
        assertEquals(1, sent.poll(5, TimeUnit.SECONDS).flags);
        // Ack 2 covers the phone's FIN, which took its sequence number 1.
        point.inbox.put(TcpIpPacket.create(16, 0, 101, 2, 4096, headUnit, phone));
        // Waits up to 200 rounds of 10 ms, about 2 s, because the point changes state on its own
        // thread.
        for (int i = 0; i < 200 && point.state != ConnectionState.CLOSED; i++) {
            Thread.sleep(10);
        }
        assertEquals(ConnectionState.CLOSED, point.state);
    }

    /**
     * %02x on a byte prints its unsigned value, so (byte) 0xC0 becomes "c0" and the output can be
     * compared with the reference strings.
     */
    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /**
     * Each two hex digits are parsed as 0 to 255 and cast, keeping the low 8 bits, so "c0" gives
     * 192, stored as -64.
     */
    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
