/*
 * Supplies a socket descriptor's outgoing-rate estimate by delegating directly to
 * NativeSocketOpts.getNonAppLimitedBBRBandwidthEstimation.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;

public class BBR_BW_Est_Provider implements OutRateProviderInterface {
    
    @Override
    public long getOutRateEstimation(int sockfd) {
        return NativeSocketOpts.getNonAppLimitedBBRBandwidthEstimation(sockfd);
    }
}
