package com.bratefen.comboTCP.nativeTuntap;

import com.bratefen.comboTCP.nativeTuntap.exceptions.ErrnoException;

import java.nio.ByteBuffer;

/**
 * Thin wrapper that passes its own fd to the inherited native methods.
 */
public class TapDevice extends Tuntap {

    public TapDevice() { }

    /**
     * May pass null if you want to specify later the device name after the open call,
     * via getDevice
     *
     * @param device
     */
    public TapDevice(String device) {
        this.device = device;
    }

    public void open() throws ErrnoException {

        // With a name, that TAP device is opened. With null, one is opened without a chosen name,
        // so getDevice means something only after open.
        if (device != null) {
            openTapDevice(device);
        } else {
            openTap();
        }
    }

    /**
     * Will be valid only after a successful call
     * to open
     */
    public String getDevice() {
        return device;
    }

    public int getFd() {
        return fd;
    }

    public int writeByteBuffer(ByteBuffer buffer,
                               int len) throws ErrnoException {

        // fd stays -1 until open succeeds, so calls made before open pass -1 to the native layer.
        return writeByteBuffer(fd, buffer, len);
    }

    public int readByteBufferNonBlocking(ByteBuffer buffer,
                                         int capacity) throws ErrnoException {

        return readByteBufferNonBlocking(fd, buffer, capacity);
    }

    public int readByteBuffer(ByteBuffer buffer,
                              int capacity) throws ErrnoException {

        return readByteBuffer(fd, buffer, capacity);
    }

    public boolean isDataReady(int timeout) {
        return isDataReady(fd, timeout);
    }

}
