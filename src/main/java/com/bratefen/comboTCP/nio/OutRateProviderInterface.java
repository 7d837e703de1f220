package com.bratefen.comboTCP.nio;

public interface OutRateProviderInterface {
  /**
   * Returns an out-rate estimate for the given chunk size in bytes.
   */
  long getOutRateEstimation(int bytesChunk);
}
