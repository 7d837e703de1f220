/*
 * Opens the TUN device tun999 with a 16436-byte MTU, switches it to non-blocking mode, and loops
 * reading one packet at a time. Each packet is printed as hex, has bytes 12-15 and 16-19 swapped
 * (source and destination in an IPv4 header), and is written back to the same device. The
 * command-line argument picks ByteBuffer, byte-array or critical byte-array writes. The loop ends
 * only when closeRequested becomes true, and then the device is closed.
 */
package com.bratefen.comboTCP.nativeTuntap;

import com.bratefen.comboTCP.nativeTuntap.exceptions.ErrnoException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import com.bratefen.commonUtils.BinToHexToBin;

public class TunTester extends Thread {
	
	private final ByteBuffer bbuffer;
	/**
	 * Static, so each new TunTester replaces the device that run uses.
	 */
	private static TunDevice tundev;
	private final String dev;
	private final int mtu;
	private long pktcnt;

	private static final int PACKETS_PER_DUMP = 4;
	private static final boolean DO_DUMP = false;
	
	private ArrayList<byte[]> packetList = new ArrayList<byte[]>();
	private ArrayList<Long> timestampList = new ArrayList<Long>();

	protected boolean closeRequested = false;

	private boolean USEBYTEBUFFER = true;
    private boolean USECRITICAL = false;
    private static final boolean VERBOSE = true;
	
	public TunTester(String dev, int mtu, boolean useByteBuffer, boolean critical) {
		super("tuntapListener-" + dev);
		this.dev = dev;
		this.mtu = mtu;
		this.USEBYTEBUFFER = useByteBuffer;
		// The critical variant applies only to the byte-array path, so it stays false when
		// useByteBuffer is true.
		if (!useByteBuffer) USECRITICAL = critical;
		tundev = new TunDevice(dev);
		bbuffer = ByteBuffer.allocateDirect(mtu);
	}
	
	/**
	 * "a" selects byte-array writes, "c" selects critical byte-array writes, and no argument or
	 * any other value keeps ByteBuffer writes.
	 */
	public static void main(String[] args) {
		
		boolean useByteBuffer = true;
		boolean critical = false;
		if (args.length > 0) {
			if (args[0].equals("a")) {
				useByteBuffer = false;
			} else if (args[0].equals("c")) {
                useByteBuffer = false;
                critical = true;
			}
		}
		final TunTester tunTester = new TunTester("tun999", 16436, useByteBuffer, critical);
		tunTester.start();
	}
	
	@Override
	public void run() {
		
		final Runnable javaTimeout = new Runnable() {
			@Override
			public void run() {
		        try {
					Thread.sleep(50000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        System.out.println("Here I am I will now close that tun down!");
		        closeRequested = true;
		        System.out.println("Just soft-closed it down. Check what happened man.");
			}
		};
		// the timeout thread is created but never started
		new Thread(javaTimeout);
        System.out.println("lele");
		
		System.out.println("opening " + dev + " mtu: " + mtu);
		try {
			tundev.open();
		} catch(Exception e) {
			System.out.println("1ooops...");
			e.printStackTrace();
			return;
		}
		
		try {
	        // In non-blocking mode an empty read returns -11 instead of waiting, which the loop
	        // handles with isDataReady.
	        tundev.setNonBlocking(true);
		} catch (ErrnoException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		System.out.println("entering forever loop");
		System.out.flush();
		
		int size;
		boolean dataReady;
		final byte[] data = new byte[mtu];
				
		System.out.println("tun name:" + tundev.device + ", tun fd:" + tundev.fd);
		for (;;) {
			if (closeRequested) break;
			try {
			    bbuffer.clear();
				size = tundev.readByteBufferNonBlocking(bbuffer, mtu);
		        if (size == -11) { // no data present (resource temporarily unavailable, would block)
			        // wait for data to become ready
			        dataReady = tundev.isDataReady(3000);
			        // On a timeout or a close request the loop restarts, so closeRequested is
			        // checked again after every 3000 wait.
			        if (!closeRequested && dataReady) {
			        	// immediately recheck!
			        	size = tundev.readByteBufferNonBlocking(bbuffer, mtu);
			 	    } else {
			        	continue; // supposedly a packet will be ready next time... or maybe after a close requested
			        }
		        }
		        // Copies a full mtu bytes from the buffer's current position; only the first size
		        // bytes are the packet.
		        bbuffer.get(data);
		        
		        pktcnt++;
		        // An exact-length copy, so the dump list and the hex print hold only the packet
		        // bytes.
		        final byte[] newdata = new byte[size];
		        System.arraycopy(data, 0, newdata, 0, size);
		        // When enabled, every PACKETS_PER_DUMP packets go into a new pcap file named after
		        // the device and the running packet count.
		        if (DO_DUMP) {
		            packetList.add(newdata);
		            timestampList.add(Long.valueOf(System.currentTimeMillis()));
		            if (packetList.size() >= PACKETS_PER_DUMP) {
		                dumpPackets(dev + "-" + pktcnt + ".pcap", packetList, timestampList);
		                packetList.clear();
		                timestampList.clear();
		            }
		        }
		        if (VERBOSE) System.out.println("packet " + pktcnt + ": " + bytesToHex(newdata, size));
		        
		        // swap source (12-15) with destination (16-19)
		        
		        byte[] tmp = new byte[4];
		        // The 4-byte temporary holds the first address while the second is copied over it.
		        System.arraycopy(data, 12, tmp, 0, 4);
		        System.arraycopy(data, 16, data, 12, 4);
		        System.arraycopy(tmp, 0, data, 16, 4);
		        
		        if (USEBYTEBUFFER) {
	                
		        	// clear resets the position to zero before put copies the whole mtu-long
		        	// array; only size bytes are passed to the write.
		        	bbuffer.clear();
		            bbuffer.put(data);
		            
		            tundev.writeByteBuffer(bbuffer, size);
		        } else {

            		int len = size;
                    int written;
		            if (USECRITICAL) {
                        written = tundev.writeByteArrayCritical(data, len);
                    } else {
                        written = tundev.writeByteArray(data, len);
                    }
		            // A short write is only reported, not retried.
		            if (written != len) {
		                System.out.println("WATCHOUT! WE HAD TO WRITE " + len
		                        + " BYTES BUT ONLY " + written + "bytes were written!!!");
		            }
		        }
		        
			} catch (Throwable t) {
				System.out.println("2ooops...");
				t.printStackTrace();
			}
		}
		if (closeRequested) {
	        tundev.close();
			System.out.println("Just actually closed the device. Bye bye!");
		}
	}
	
	/**
	 * Written once at the start of every pcap file, ahead of the per-packet records.
	 */
	private static final byte[] globalHeader = BinToHexToBin
			.hexToBytes("d4c3b2a1020004000000000000000000ffff000065000000");
	
	public static final int PCAP_PACKET_HEADER_LEN = 16;

	/**
	 * Each packet gets a 16-byte little-endian record header: seconds, microseconds, then the
	 * packet length twice, once as captured and once as original length.
	 */
	private void dumpPackets(String filename, ArrayList<byte[]> aPacketList, ArrayList<Long> aTimestampList) {
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filename);
  
			out.write(globalHeader);
		   
			for (int i = 0; i < aPacketList.size(); i++) {
				final byte[] packet = aPacketList.get(i);
				final long timestamp = aTimestampList.get(i).longValue();
				final byte[] packetheader = new byte[PCAP_PACKET_HEADER_LEN];
				final int nowsec = (int) (timestamp/1000);
				// For example, timestamp 1234567 ms gives 1234 seconds and 567000 microseconds.
				final int nowusec = (int) (1000 * (timestamp % 1000)); // microseconds
				System.arraycopy(intToByteArrayLE(nowsec), 0, packetheader, 0, 4);
				System.arraycopy(intToByteArrayLE(nowusec), 0, packetheader, 4, 4);
				final byte[] bytelen = intToByteArrayLE(packet.length);
				System.arraycopy(bytelen, 0, packetheader, 8, 4);
				System.arraycopy(bytelen, 0, packetheader, 12, 4);
				out.write(packetheader);
				out.write(packet);
			}
		} catch (IOException ioex) {
			System.err.println("Could not write to " + filename + ".");
			ioex.printStackTrace();
		} finally {
			if (out != null) { try {out.close();} catch (IOException e) {e.printStackTrace();}}
		}
	}
	
	/**
	 * Encodes value as 4 bytes, big-endian.
	 */
	public static final byte[] intToByteArrayBE(int value) {
		
	    // For example, 0x01020304 gives bytes 01 02 03 04.
	    return new byte[] {
	            (byte)(value >>> 24),
	            (byte)(value >>> 16),
	            (byte)(value >>> 8),
	            (byte)value};
	}
	
	/**
	 * Encodes value as 4 bytes, little-endian.
	 */
	public static final byte[] intToByteArrayLE(int value) {
		
	    // For example, 0x01020304 gives bytes 04 03 02 01; the masks keep each byte to the low
	    // eight bits of its shift.
	    byte[] ret = new byte[4];
	    
	    ret[0] = (byte)(value & 0xFF);
	    ret[1] = (byte)((value >> 8) &  0xFF);
	    ret[2] = (byte)((value >> 16) &  0xFF);
	    ret[3] = (byte)((value >> 24) &  0xFF);
	    
	    return ret;
	}
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Each of the first len bytes becomes two uppercase hex characters, so byte 0x0A gives "0A";
	 * len must not exceed bytes.length.
	 */
	public static String bytesToHex(byte[] bytes, int len) {
		
	    char[] hexChars = new char[len * 2];
	    for ( int j = 0; j < len; j++ ) {
	        final int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
}
