package com.bratefen.comboTCP.nativeTuntap;

import com.bratefen.comboTCP.nativeTuntap.exceptions.ErrnoException;

import java.nio.ByteBuffer;

/**
 * @see TunDevice
 * @see TapDevice
 */
public class Tuntap {

	/**
	 * -1 means no device is open.
	 */
	protected int fd = -1; // File descriptor
	protected String device; // The device name

	static {
		// Runs once when the class loads, before any device can be opened. A nonzero init result
		// fails class initialization, with the code in the message, so Tuntap and its subclasses
		// become unusable.
		System.loadLibrary("jnituntap");
		int initResult = initLib();
		if (initResult != 0)
			throw new RuntimeException("Error initializing libjnituntap : "
					+ initResult);
	}
	
	private native static int initLib();
	
	native protected int openTunDevice(String device)	throws ErrnoException;
	
	native protected int openTun() throws ErrnoException;
	
	native protected int openTapDevice(String device) throws ErrnoException;
	
	native protected int openTap() throws ErrnoException;

	native public void close();

	/**
	 * The I/O methods take the descriptor explicitly. TunDevice and TapDevice supply their own fd.
	 */
	native public int writeByteBuffer(int fd, ByteBuffer buffer, int len) throws ErrnoException;

	native public int writeByteArray(int fd, byte[] buffer, int len) throws ErrnoException;
	
	native public int writeByteArrayCritical(int fd, byte[] buffer, int len) throws ErrnoException;
	
	native public int readByteArrayNonBlocking(int fd, byte[] buffer,
			int capacity) throws ErrnoException;
	
	native public int readByteArrayCriticalNonBlocking(int fd, byte[] buffer,
			int capacity) throws ErrnoException;
	
	native public int readByteBufferNonBlocking(int fd, ByteBuffer buffer,
			int capacity) throws ErrnoException;
	
	native public int readByteBuffer(int fd, ByteBuffer buffer,
			int capacity) throws ErrnoException;

	/**
	 * 
	 * @param fd Descriptor whose read buffer you wish to check for data availability
	 * @param wait How long to wait
	 * @return true if data is ready
	 */
	native public boolean isDataReady(int fd, int wait);
	
	/**
	 * Unlike the I/O methods, this takes no descriptor. TunTester calls it right after open.
	 */
	native public int setNonBlocking(boolean nonBlocking) throws ErrnoException;
}
