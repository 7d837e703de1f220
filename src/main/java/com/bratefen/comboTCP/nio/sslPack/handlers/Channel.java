/*
 * Abstract base holding a SocketChannel for subclasses, which implement reading into a ByteBuffer
 * and writing from a ByteBufferArrayReactor; the non-null check is an assert, active only with
 * assertions enabled.
 */
package com.bratefen.comboTCP.nio.sslPack.handlers;

import com.bratefen.comboTCP.socketUtils.ByteBufferArrayReactor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public abstract class Channel {

    protected final SocketChannel sc;

    public Channel(SocketChannel sc) {
        assert sc != null;
        this.sc = sc;
    }

    public abstract int read(ByteBuffer dst) throws IOException;

    public abstract int write(ByteBufferArrayReactor dst, long length) throws IOException;

    public SocketChannel getSocketChannel() {
        return sc;
    }
}
