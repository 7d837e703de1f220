package com.bratefen.comboTCP.nio;

public interface OutRateProviderInterface {
  /**
   * Returns an out-rate estimate for the socket with this file descriptor.
   */
  long getOutRateEstimation(int sockfd);
}
