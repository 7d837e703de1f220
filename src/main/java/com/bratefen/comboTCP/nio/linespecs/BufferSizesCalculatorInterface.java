/*
 * Strategy for sizing a line's send buffers; initialize binds the LineSpecs that the other methods
 * read and update.
 */
package com.bratefen.comboTCP.nio.linespecs;

public interface BufferSizesCalculatorInterface {
    void initialize(LineSpecs ls);
    int getOutBDP();
    void updateSendBufferWishValueAndMSQValue();
    int calculateEFBL();
    int getBufferSpaceRemaining(int writeQueueBytesNow);
    double getMinRate(long minWriteQueueBytes, double instUprate);
}
