/*
 * Immutable request that ties a socket context to a command and its argument, with command 0
 * marking a heartbeat.
 */
package com.bratefen.comboTCP.nio;

public class HeartBeatOrCommandRequest {
  private final SocketChannelContext socketChannelContext;
  private final int command;
  private final int cmdArg;
  private final boolean isHeartBeat;
  
  public HeartBeatOrCommandRequest(SocketChannelContext socketChannelContext, int command, int cmdArg) {
    this.socketChannelContext=socketChannelContext;
    this.command = command;
    // Derived once here: command 0 means heartbeat, any other value a command.
    this.isHeartBeat = (command == 0);
    this.cmdArg = cmdArg;
  }
  
  public SocketChannelContext getSocketChannelContext() {
    return socketChannelContext;
  }

  public boolean isHeartBeat() {
    return isHeartBeat;
  }
  
  public int getCommand() {
    return command;
  }
  
  public int getCmdArg() {
    return cmdArg;
  }
}
