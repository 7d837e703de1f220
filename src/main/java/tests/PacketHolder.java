/*
 * Buffer wrapper handed out by the pools: a byte array whose size is fixed at construction, a data
 * length the caller sets, and a soft reference to itself that allocators can read or replace.
 */
package tests;

import com.bratefen.softRefHolderPool.SoftRefHolder;

import java.lang.ref.SoftReference;

public class PacketHolder implements SoftRefHolder<PacketHolder> {
    private byte[] data;
    private int dataLen;
    private SoftReference<PacketHolder> softRef;

    private static long realAllocationCount = 0;

    private static long realAllocationCountPrintouts = 0;

    public PacketHolder(int maxLength) {
        this.data = new byte[maxLength];
        this.softRef = new SoftReference<>(this);

        realAllocationCount++;

        // Shifting by 20 counts whole multiples of 1,048,576 allocations, so a line prints each
        // time the count reaches the next multiple, such as 1,048,576 and 2,097,152.
        long printouts =  realAllocationCount >> 20;

        if(printouts > realAllocationCountPrintouts) {
            realAllocationCountPrintouts = printouts;
            System.out.println("PacketHolder data byte array has been allocated " +  realAllocationCount
                                                                 + " times. maxLength=" + maxLength);

        }
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public void setSoftRef(SoftReference<PacketHolder> softRef) {
        this.softRef = softRef;
    }

    @Override
    public SoftReference<PacketHolder> getSoftRef() {
        return softRef;
    }

    /**
     * Reports the buffer capacity, not dataLen.
     */
    @Override
    public int getMaxLength() {
        return data.length;
    }
}
