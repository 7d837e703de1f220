/*
 * Holds a socket channel context paired with a latency value in milliseconds. Both are set only in
 * the constructor and have getters but no setters.
 */
package com.bratefen.comboTCP.nio.latency;

import com.bratefen.comboTCP.nio.SocketChannelContext;

public class LatencyRequest {
    private SocketChannelContext socketChannelContext;
    private int setLatencyMs;

    public LatencyRequest(SocketChannelContext socketChannelContext, int setLatencyMs) {
        this.socketChannelContext = socketChannelContext;
        this.setLatencyMs = setLatencyMs;
    }

    public SocketChannelContext getSocketChannelContext() {
        return socketChannelContext;
    }

    public int getSetLatencyMs() {
        return setLatencyMs;
    }
}
