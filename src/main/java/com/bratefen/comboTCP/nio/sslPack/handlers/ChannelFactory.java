/*
 * Creates the Channel for one connection from its context, selecting worker and no-Nagle flag, and
 * may throw any exception.
 */
package com.bratefen.comboTCP.nio.sslPack.handlers;

import com.bratefen.comboTCP.nio.SelectingWorker;
import com.bratefen.comboTCP.nio.SocketChannelContext;

public interface ChannelFactory {
    public Channel createChannel(SocketChannelContext socketChannelContext, SelectingWorker server, boolean useMyNoNagle) throws Exception;
}
