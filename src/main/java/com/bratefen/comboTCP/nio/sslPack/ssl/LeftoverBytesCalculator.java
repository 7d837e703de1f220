/*
 * Reports a total count of leftover bytes as an int.
 */
package com.bratefen.comboTCP.nio.sslPack.ssl;

public interface LeftoverBytesCalculator {
    int getTotalLeftoverBytes();
}
