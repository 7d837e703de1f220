package com.bratefen.comboTCP.nativeTuntap;

import com.bratefen.comboTCP.nativeTuntap.exceptions.ErrnoException;

import java.nio.ByteBuffer;

/**
 * A TUN (IP) device opened through the native jnituntap library.
 */
public class TunDevice extends Tuntap {
	
	public TunDevice() {}
	
	/**
	 * May pass null if you want to specify later
	 * the device name after the open call, via
	 * getDevice
	 * 
	 * @param device
	 */
	public TunDevice(String device) {
		this.device = device;
	}

    /**
     * Opens the named TUN device, or when device is null, opens one without a chosen name.
     */
    public void open() throws ErrnoException {
    	
    	if (device != null) {
    		openTunDevice(device);
    	} else {
    		openTun();
    	}
    }
    
    /**
     * @return the name of the device.
     *
     * To be valid this method should be called only
     * after a successful execution of open.
     */
	public String getDevice() {
		return device;
	}

	/**
	 * Use with care!
	 *
	 * You can use it instead of getDevice, but for most purposes
	 * you won't need it.
	 * 
	 * @return the file descriptor associated with the open device
	 */
	public int getFd() {
		return fd;
	}

    public int writeByteBuffer(ByteBuffer buffer, int len) throws ErrnoException {
    	
    	// All I/O wrappers pass this object's own fd. Before open it is still -1.
    	return writeByteBuffer(fd, buffer, len);
    }

    public int writeByteArray(byte[] buffer, int len) throws ErrnoException {
    	
    	return writeByteArray(fd, buffer, len);
    }

    /**
     * The Critical variants take the same arguments as the plain ones and differ only in which
     * native method is called.
     */
    public int writeByteArrayCritical(byte[] buffer, int len) throws ErrnoException {

    	return writeByteArrayCritical(fd, buffer, len);
    }

    /**
     * TunTester calls setNonBlocking(true) first and treats a return of -11 from this method as
     * "no packet yet".
     */
    public int readByteBufferNonBlocking(ByteBuffer buffer, int capacity) throws ErrnoException {

    	return readByteBufferNonBlocking(fd, buffer, capacity);
    }

    public int readByteArrayNonBlocking(byte[] buffer, int capacity) throws ErrnoException {

    	return readByteArrayNonBlocking(fd, buffer, capacity);
    }

    public int readByteArrayCriticalNonBlocking(byte[] buffer, int capacity) throws ErrnoException {

    	return readByteArrayCriticalNonBlocking(fd, buffer, capacity);
    }

    public int readByteBuffer(ByteBuffer buffer, int capacity) throws ErrnoException {

    	return readByteBuffer(fd, buffer, capacity);
    }
 
    /**
     * The timeout is passed unchanged to the native isDataReady. TunTester waits 3000 between read
     * attempts.
     */
    public boolean isDataReady(int timeout) {
    	
    	return isDataReady(fd, timeout);
    }
}
