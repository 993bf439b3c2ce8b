/*
 * Parses incoming IPv4 datagrams that carry TCP or UDP, checking header lengths, options and
 * checksums and recording addresses, ports, sequence fields and where the payload starts. valid
 * records whether every check passed; only a datagram shorter than 20 bytes throws. The long
 * constructor does the reverse, writing an outgoing TCP segment with its IP header, an optional
 * MSS option and both checksums. create builds such a segment with no payload from two endpoints.
 * Both directions share tcpChecksum and ipChecksum.
 */
package com.valmelia.mcs_android.tcpip;

import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.util.ByteUtils;
import com.valmelia.mcs_android.util.IpPacket;

public final class TcpIpPacket extends IpPacket {
    /**
     * payloadOffset is counted from the start of the IP header, so getPayloadLength is totalLength
     * minus payloadOffset.
     */
    int totalLength = 0;
    boolean valid = false;
    int payloadOffset = 0;

    private int ipHeaderLength = 0;
    private int protocol = -1;
    /**
     * parse fills these arrays in place, while the building constructor replaces them with copies
     * of the caller's arrays.
     */
    byte[] srcAddress = {0, 0, 0, 0};
    byte[] dstAddress = {0, 0, 0, 0};
    int srcPort = 0;
    int dstPort = 0;
    int seqNumber = 0;
    int ackNumber = 0;
    int flags = 0;
    int window = 0;

    private int udpLength = 0;

    /**
     * 1 for TCP, 2 for UDP, 0 when parsing stopped before the protocol was chosen.
     */
    byte packetType = 0;

    /**
     * This counter is per instance and pre-incremented, so the first ID taken from a fresh
     * instance is 2.
     */
    private int idCounter = 1;
    private int maxSegmentOption = 0;

    private TcpIpPacket() {
        super((byte[]) null);
    }

    public TcpIpPacket(IpPacket packet) throws LayerException {
        super(packet);
        parse();
    }

    protected TcpIpPacket(byte[] buffer) throws LayerException {
        super(buffer);
        parse();
    }

    /**
     * Builds an outgoing TCP segment, including the IP header, the options and both checksums,
     * into data.
     */
    TcpIpPacket(byte[] data, int dataOffset, int dataLength, int flags, int maxSegmentSize, int seq, int ack, int window,
                byte[] srcAddress, byte[] dstAddress, int srcPort, int dstPort) throws LayerException {
        super((byte[])null);

        protocol = 6;
        this.flags = flags;

        //the MSS option is only sent with SYN
        this.maxSegmentOption = ((this.flags & 2) == 0 ? 0 : maxSegmentSize);

        this.seqNumber = seq;
        this.ackNumber = ack;
        this.window = window;
        this.srcAddress = srcAddress.clone();
        this.dstAddress = dstAddress.clone();
        this.srcPort = srcPort;
        this.dstPort = dstPort;

        //create IP header
        ipHeaderLength = 20;
        // A SYN carrying an MSS with no payload gets 20 + 20 + 4 = 44, which is also its
        // totalLength.
        payloadOffset = ipHeaderLength + 20 + optionsLength();
        totalLength = payloadOffset + dataLength;
        this.data = new byte[totalLength];

        if (data != null && dataLength > 0) {
            System.arraycopy(data, dataOffset, this.data, payloadOffset, dataLength);
        }

        // Version 4 goes in the high nibble and the header length in 32-bit words in the low
        // nibble, giving 0x45 for 20 bytes.
        this.data[0] = (byte)(0x40 | (ipHeaderLength / 4));
        this.data[1] = 0;

        ByteUtils.writeBigEndian(totalLength, this.data, 2, 2);
        ByteUtils.writeBigEndian(nextId(), this.data, 4, 2);
        this.data[6] = this.data[7] = 0;
        this.data[8] = 55; //TTL
        this.data[9] = 6; //TCP
        // The checksum field is zeroed first because ipChecksum sums every header word, this field
        // included.
        this.data[10] = this.data[11] = 0;

        for (int i = 0; i < 4; i++) {
            this.data[12 + i] = srcAddress[i];
            this.data[16 + i] = dstAddress[i];
        }

        int ipCheckSum = ByteUtils.onesComplement(ipChecksum());
        ByteUtils.writeBigEndian(ipCheckSum, this.data, 10, 2);

        //create TCP header
        int o = ipHeaderLength;

        ByteUtils.writeBigEndian(this.srcPort, this.data, o + 0, 2);
        ByteUtils.writeBigEndian(this.dstPort, this.data, o + 2, 2);
        ByteUtils.writeBigEndian(seqNumber, this.data, o + 4, 4);
        ByteUtils.writeBigEndian(ackNumber, this.data, o + 8, 4);

        // The TCP data offset is in 32-bit words in the high nibble: (44 - 20) / 4 = 6, written as
        // 0x60.
        this.data[o + 12] = (byte)(((payloadOffset - ipHeaderLength) / 4) << 4 & 0xF0);
        this.data[o + 13] = (byte)(this.flags & 0x3F);
        ByteUtils.writeBigEndian(this.window, this.data, o + 14, 2);
        // The checksum must be zero while tcpChecksum runs; the urgent pointer stays zero.
        ByteUtils.writeBigEndian(0, this.data, o + 16, 2);
        ByteUtils.writeBigEndian(0, this.data, o + 18, 2);

        if (maxSegmentOption > 0) {
            // Kind 2 with length 4, followed by the two-byte segment size.
            this.data[o + 20] = 2;
            this.data[o + 21] = 4;
            ByteUtils.writeBigEndian(maxSegmentOption, this.data, o + 22, 2);
        }

        int checksum = ByteUtils.onesComplement(tcpChecksum());
        ByteUtils.writeBigEndian(checksum, this.data, o + 16, 2);
    }

    private void parse() throws LayerException {
        totalLength = data.length;
        boolean ipHeaderOK = false;
        valid = false;
        packetType = 0;

        if (totalLength >= 20) {
            // A signed shift keeps the sign of data[0], so any byte with the top bit set gives a
            // negative v and is rejected.
            int v = data[0] >> 4;
            ipHeaderOK = v == 4; //IPv4

            if (ipHeaderOK) {
                int hl = data[0] & 0x0F;
                // The header length is counted in 32-bit words, so a first byte of 0x45 gives 20.
                hl *= 4;

                if (hl > totalLength || hl < 20) {
                    ipHeaderOK = false;
                } else {
                    this.ipHeaderLength = hl;
                    protocol = data[9];
                    int pktLen = ByteUtils.readUnsignedShort(data, 2);
                    // The total length field must match the buffer exactly, so trailing bytes make
                    // the packet invalid.
                    ipHeaderOK = pktLen == totalLength;
                }
            }

            if (ipHeaderOK) {
                for (int i = 0; i < 4; i++) {
                    srcAddress[i] = data[12 + i];
                    dstAddress[i] = data[16 + i];
                }

                // Summing a correct header together with its stored checksum folds to 0xFFFF.
                boolean checksum = 0xFFFF == ipChecksum();
                boolean proto =
                        6 == protocol || 17 == protocol;

                ipHeaderOK = checksum && proto;
            }

            //calculate packet type
            if (ipHeaderOK) {
                if (6 == protocol) {
                    // Cleared so that a segment without the option reports the default 1400 from
                    // getMaxSegmentSize.
                    maxSegmentOption = 0;
                    ipHeaderOK = false;

                    if (protocol == 6) {
                        packetType = 1;

                        if (totalLength - ipHeaderLength >= 20) {
                            // The data offset nibble times 4; if it is below 20, the option loop
                            // never runs and p cannot equal payloadOffset, so the packet is
                            // invalid.
                            payloadOffset = ipHeaderLength + ((data[ipHeaderLength + 12] >> 4 & 0x0F) * 4);

                            if (payloadOffset <= totalLength) {
                                srcPort = ByteUtils.readUnsignedShort(data, ipHeaderLength);
                                dstPort = ByteUtils.readUnsignedShort(data, ipHeaderLength+2);
                                seqNumber = ByteUtils.readBigEndianInt(data, ipHeaderLength+4, 4);
                                ackNumber = ByteUtils.readBigEndianInt(data, ipHeaderLength+8, 4);
                                flags = data[ipHeaderLength+13] & 0x3F;
                                window = ByteUtils.readBigEndianInt(data, ipHeaderLength+14, 2);

                                //parse TCP options, if any; they are looked for right after
                                //the IP header, of the length it declares, and a minimal TCP header
                                int p = ipHeaderLength + 20;
                                while (p < payloadOffset) {
                                    switch (data[p]) {
                                        // End-of-list and no-op are both stepped over one byte at
                                        // a time.
                                        case 0:
                                        case 1:
                                            p++;
                                            break;

                                        case 2:
                                            // Only a well-formed MSS option that fits inside the
                                            // header is read; anything else makes the packet
                                            // invalid.
                                            if (p + 4 <= payloadOffset && data[p + 1] == 4) {
                                                maxSegmentOption = ByteUtils.readUnsignedShort(data, p + 2);
                                                p += 4;
                                            } else  {
                                                p += totalLength; //ensures the loop exit
                                            }
                                            break;

                                        default:
                                            int optionLength = p + 1 < payloadOffset ? ByteUtils.toUnsigned(data[p + 1]) : 0;

                                            // A length under 2 or one that runs past the header
                                            // makes the packet invalid.
                                            if (optionLength < 2 || p + optionLength > payloadOffset) {
                                                optionLength = totalLength; //ensures the loop exit
                                            }
                                            p += optionLength;
                                    }
                                }

                                // The options must end exactly at the data offset.
                                ipHeaderOK = p == payloadOffset;
                                ipHeaderOK &= this.tcpChecksum() == 0xFFFF;
                            }
                        }
                    }
                } else if (17 == protocol) {
                    packetType = 2;
                    ipHeaderOK = false;

                    if (protocol == 17) {
                        if (totalLength - ipHeaderLength >= 8) {
                            payloadOffset = ipHeaderLength + 8;

                            // Options are looked for right after the IP header, of the length it
                            // declares, and a minimal TCP header.
                            if (payloadOffset <= totalLength) {
                                srcPort = ByteUtils.readUnsignedShort(data, ipHeaderLength);
                                dstPort = ByteUtils.readUnsignedShort(data, ipHeaderLength+2);
                                udpLength = ByteUtils.readUnsignedShort(data, ipHeaderLength+4);
                                // The UDP length covers its header plus data and must account for
                                // every byte after the IP header.
                                if ((udpLength + ipHeaderLength) == totalLength) {
                                    //UDP checksum is optional so skip it if 0
                                    int udpChecksum = ByteUtils.readUnsignedShort(data, ipHeaderLength+6);
                                    // A zero checksum means none was sent, so the packet counts as
                                    // valid without checking.
                                    ipHeaderOK = true;

                                    if (udpChecksum != 0) {
                                        //first calculate pseudo header checksum
                                        int p = 0;
                                        // The pseudo-header adds each address as two 16-bit words,
                                        // plus protocol 17 and the UDP length.
                                        p = ByteUtils.addShorts(p, srcAddress, 0, 2);
                                        p = ByteUtils.addShorts(p, dstAddress, 0, 2);
                                        p += 17;
                                        p += udpLength;

                                        //then include UDP header and data as-is along with the specified
                                        //checksum field
                                        for (int i = 0; i + 1 < udpLength; i += 2) {
                                            int word = ByteUtils.readUnsignedShort(data, ipHeaderLength + i);
                                            p += word;
                                        }
                                        if ((udpLength & 1) != 0) {
                                            // An odd final byte is added as the high half of a
                                            // word padded with zero.
                                            p += ByteUtils.toUnsigned(data[ipHeaderLength + udpLength - 1]) << 8;
                                        }

                                        p = ByteUtils.foldChecksum(p);
                                        ipHeaderOK = 0xFFFF == p;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            throw new LayerException("Invalid TCP/IP Packet, smaller than minimum header size.");
        }
        // Any failure in the TCP or UDP checks above leaves this false, and the fields parsed so
        // far keep their values.
        valid = ipHeaderOK;
    }

    /**
     * Covers the TCP header and data plus the pseudo-header of both addresses, protocol 6 and the
     * TCP length. It is used both to verify a received segment, where a correct sum is 0xFFFF, and
     * to fill in an outgoing one whose checksum field is still zero. Odd lengths round up to a
     * whole word, e.g. 45 bytes gives 23 words.
     */
    private int tcpChecksum() {
        int ret = 0;
        int tcpLen = totalLength - ipHeaderLength;
        int wordLen = (tcpLen + 1)/2;
        ret = ByteUtils.addShorts(0, data, ipHeaderLength, wordLen);
        ret = ByteUtils.addShorts(ret, srcAddress, 0, 2);
        ret = ByteUtils.addShorts(ret, dstAddress, 0, 2);
        ret += 6;
        ret += tcpLen;
        ret = ByteUtils.foldChecksum(ret);
        return ret;
    }

    private int ipChecksum() {
        int ret = 0;
        // Steps through the header two bytes at a time, e.g. 10 words for a 20-byte header.
        for (int i = 0; i < ipHeaderLength; i += 2) {
            ret += ByteUtils.readUnsignedShort(data, i);
        }
        ret = ByteUtils.foldChecksum(ret);
        return ret;
    }

    private int optionsLength() {
        int ret = 0;
        // The MSS option is the only one ever written, taking 4 bytes.
        if (maxSegmentOption != 0) ret += 4;
        return ret;
    }

    private synchronized int nextId() {
        return ++idCounter;
    }

    public final int getPayloadLength() {
        return totalLength - payloadOffset;
    }

    public final int getMaxSegmentSize() {
        // 1400 is used when the peer sent no MSS option.
        return ((maxSegmentOption == 0 ? 1400 : maxSegmentOption));
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TCPIPPacket -- ");

        StringBuilder sb = new StringBuilder();

        sb.append(ByteUtils.formatAddress(srcAddress, srcPort));
        sb.append(" -> ");
        sb.append(ByteUtils.formatAddress(dstAddress, dstPort));

        sb.append(" [PT: ");
        sb.append(String.valueOf(ByteUtils.toUnsigned(packetType)));
        sb.append("] [PID: ");
        sb.append(String.valueOf(protocol));
        sb.append("] [FL:");

        String flagString = "";
        if ((flags & 0x10) == 0x10) flagString += " ACK";
        if ((flags & 0x01) == 0x01) flagString += " FIN";
        if ((flags & 0x02) == 0x02) flagString += " SYN";
        if ((flags & 0x04) == 0x04) flagString += " RST";
        if ((flags & 0x08) == 0x08) flagString += " PSH";
        if ((flags & 0x20) == 0x20) flagString += " URG";

        // A single space keeps the brackets apart when no flag is set.
        if (flagString.length() <= 0) flagString = " ";
        sb.append(flagString);

        sb.append("] [TL: ");
        sb.append(String.valueOf(totalLength));

        int dataLength = totalLength - payloadOffset;
        if (dataLength > 0) {
            sb.append("] [DO: ");
            sb.append(String.valueOf(payloadOffset));
            sb.append("] [DS: ");
            sb.append(String.valueOf(dataLength));
        }
        sb.append("]");

        sb.append(" [SEQN: ");
        sb.append(String.valueOf(seqNumber));
        sb.append("] [ACKN: ");
        sb.append(String.valueOf(ackNumber));
        sb.append("] [WIN: ");
        sb.append(String.valueOf(window));
        sb.append("]");

        builder.append(sb.toString());
        return builder.toString();
    }

    /**
     * Compares header fields and addresses but not payload bytes, so two packets whose payloads
     * differ but whose lengths match are equal.
     */
    @Override
    public final boolean equals(Object o) {
        boolean ret = false;
        if (o != null) {
            if (o instanceof TcpIpPacket) {
                TcpIpPacket other = (TcpIpPacket)o;

                ret = ackNumber == other.ackNumber;
                ret = ret && payloadOffset == other.payloadOffset;
                ret = ret && dstPort == other.dstPort;
                ret = ret && flags == other.flags;
                ret = ret && ipHeaderLength == other.ipHeaderLength;
                ret = ret && protocol == other.protocol;
                ret = ret && seqNumber == other.seqNumber;
                ret = ret && srcPort == other.srcPort;
                ret = ret && totalLength == other.totalLength;
                ret = ret && udpLength == other.udpLength;
                ret = ret && window == other.window;

                for (int i = 0; i < 4; i++) {
                    ret = ret && srcAddress[i] == other.srcAddress[i];
                    ret = ret && dstAddress[i] == other.dstAddress[i];
                }
            }
        }
        return ret;
    }

    /**
     * The null data and zero length give a segment with no payload; the MSS option is included
     * only when flags has SYN (0x02) set.
     */
    public static TcpIpPacket create(int flags, int maxSegmentSize, int seq, int ack, int window,
                                     TcpIpAddress src, TcpIpAddress dst)
            throws LayerException {

        byte[] srcAddress = src.getAddress();
        byte[] dstAddress = dst.getAddress();

        int srcPort = src.getPort();
        int dstPort = dst.getPort();

        return new TcpIpPacket(null, 0, 0, flags, maxSegmentSize, seq, ack, window,
                srcAddress, dstAddress, srcPort, dstPort);
    }
}
