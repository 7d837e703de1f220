/*
 * Pairs an ADD or REMOVE operation with a SocketChannelContext. Both fields are set only in the
 * constructor and are read back through the getters.
 */
package com.bratefen.comboTCP.nio;

public class ActiveSlowSocketUpdateRequest {
    
    public static enum Operation {
        ADD,
        REMOVE
    };
    
    private Operation op;
    private SocketChannelContext socketChannelContext;
    
    public ActiveSlowSocketUpdateRequest(Operation op, SocketChannelContext socketChannelContext) {
        this.op = op;
        this.socketChannelContext = socketChannelContext;
    }

    public Operation getOp() {
        return op;
    }
    
    public SocketChannelContext getSocketChannelContext() {
        return socketChannelContext;
    }
}
