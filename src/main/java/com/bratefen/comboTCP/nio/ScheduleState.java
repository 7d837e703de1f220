/*
 * Pairs a selection key with the interest bits to apply to it. The constructor ORs the given bits
 * into a zero start.
 */
package com.bratefen.comboTCP.nio;

import java.nio.channels.SelectionKey;

public class ScheduleState {
    private int interest = 0;
    private SelectionKey key;

    public ScheduleState(int interest, SelectionKey key) {
        this.interest |= interest;
        this.key = key;
    }
    
    public int getInterest() {
        return interest;
    }
    
    public SelectionKey getKey() {
        return key;
    }
    
}
