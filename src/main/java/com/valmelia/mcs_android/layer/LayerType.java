package com.valmelia.mcs_android.layer;

/**
 * The kinds of layer, counted from 1; TransferTypeMap indexes by value - 1. A stream kind is
 * attached through pipes and a queue kind through queues, so the names that layers demand of the
 * layer below them name the same kinds as the ones those layers report.
 */
public final class LayerType {
    public static final int DEFAULT = 1;
    public static final int STREAM = 2;
    public static final int QUEUE = 3;
    public static final int MULTIPLEX = 4;

    /** SlipLayer demands it of the stream BtLayer. */
    public static final int BINARY_STREAM = STREAM;

    /**
     * Same value as QUEUE: packet layers attach through queues.
     */
    public static final int PACKET = QUEUE;

    /** TcpIpLayer demands it of the packet SlipLayer. */
    public static final int SIMPLE_QUEUE = QUEUE;

    /** A connection point carries its data through its pipes, as a stream layer. */
    public static final int CONNECTION_POINT = STREAM;

    /**
     * Only the four distinct kinds; the aliases share their values and are not listed again.
     */
    private static final int[] VALUES = {DEFAULT, STREAM, QUEUE, MULTIPLEX};

    private LayerType() {
    }

    public static int[] values() {
        // A copy, so callers cannot change the shared array.
        return VALUES.clone();
    }
}
