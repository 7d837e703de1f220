/*
 * Supplies a socket descriptor's outgoing-rate estimate by delegating directly to
 * NativeSocketOpts.getDeliveryRate.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;

public class DeliveryRateProvider implements OutRateProviderInterface {
    
    @Override
    public long getOutRateEstimation(int sockfd) {
        return NativeSocketOpts.getDeliveryRate(sockfd);
    }
}
