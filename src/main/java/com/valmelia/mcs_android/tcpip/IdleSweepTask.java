package com.valmelia.mcs_android.tcpip;

import android.os.SystemClock;

import com.valmelia.mcs_android.layer.Connection;

import java.util.TimerTask;

/**
 * This TimerTask destroys stale TCP connections that hadn't been closed
 * according to the standard procedure.
 */
final class IdleSweepTask extends TimerTask {
    final TcpIpLayer owner;

    IdleSweepTask(TcpIpLayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        for (Connection connection : owner.connections) {
            if (connection == null) {
                continue;
            }
            try {
                synchronized (connection) {
                    TcpConnection tcpConnection = (TcpConnection)connection;
                    ConnectionState state = tcpConnection.state;

                    // Only connections in the closing phase are swept, since timing starts from
                    // the last state change.
                    if (state.isAfter(ConnectionState.ESTABLISHED) &&
                            state.isBefore(ConnectionState.CLOSED)) {

                        //a connection past ESTABLISHED but not yet CLOSED is destroyed
                        //after 30 seconds
                        long accumulatedTime = SystemClock.uptimeMillis() - tcpConnection.stateChangedAt;
                        // The 30000 ms limit is measured against uptimeMillis, which does not
                        // advance during deep sleep.
                        if (accumulatedTime >= 30000) {
                            tcpConnection.destroy();
                        }
                    }
                }
            }
            catch(Exception e) {
                //the sweep goes on regardless of the outcome,
                //so exceptions are quietly swallowed
            }
        }
    }
}
