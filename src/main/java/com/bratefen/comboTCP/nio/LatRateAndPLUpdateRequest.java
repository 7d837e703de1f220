/*
 * Carries optional latency, packet-loss, outgoing-rate and incoming-rate values for one socket
 * context and applies them in applyLatRateAndPLUpdate. Each value is nullable, and null leaves
 * that quantity unchanged. Latency and incoming rate are passed to the F2SBekhoWorker, while
 * packet loss and outgoing rate go to the channel stats of the socket's queue.
 */
package com.bratefen.comboTCP.nio;

public class LatRateAndPLUpdateRequest {
  public enum OutRateType {
    MAXRATE,
    INSTRATE
  }
  private final SocketChannelContext socketChannelContext;
  private final Double plValue;
  private final Integer latencyValue;
  private final Double outRateValue;
  private final Integer inRateValue;
  private final OutRateType type;
  
  public LatRateAndPLUpdateRequest(SocketChannelContext socketChannelContext, Integer latencyValue, Double plValue, Double outRateValue, Integer inRateValue, OutRateType type) {
    this.socketChannelContext=socketChannelContext;
    this.latencyValue=latencyValue;
    this.plValue=plValue;
    this.outRateValue=outRateValue;
    this.inRateValue=inRateValue;
    this.type=type;
  }

  public SocketChannelContext getSocketChannelContext() {
    return socketChannelContext;
  }

  public void applyLatRateAndPLUpdate(F2SBekhoWorker f2sBekhoWorker) {
    if(latencyValue!=null) {
      f2sBekhoWorker.updateLineLatency(socketChannelContext, latencyValue);
    }
    if(plValue!=null) {
      socketChannelContext.getQueueImpl().getChannelStats().updatePacketLoss(plValue);
    }
    if(outRateValue!=null) {
      // type matters only when outRateValue is set: MAXRATE updates the maximum rate, and any
      // other type, null included, updates the instantaneous rate.
      if(type==OutRateType.MAXRATE) {
        socketChannelContext.getQueueImpl().getChannelStats().updateMaxRate(outRateValue);
      }else {
        socketChannelContext.getQueueImpl().getChannelStats().updateInstRate(outRateValue);
      }
    }
    if(inRateValue!=null) {
      f2sBekhoWorker.updateLineInRate(socketChannelContext, inRateValue);
    }
  }

  public String getHumanReadableRequestDetails() {
    // Absent values print as null.
    return new StringBuilder().append("Rate/Lat/PL update request for socketChannel ").append(socketChannelContext.getLineSpecs().getName()).append(": lat=").append(latencyValue).append(", outRate=").append(outRateValue).append(", inRate=").append(inRateValue).append(", pl=").append(plValue).append(", type=").append(type).toString(); 
  }
}
