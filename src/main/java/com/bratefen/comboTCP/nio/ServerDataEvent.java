/*
 * Wraps one packet and derives from its IPv4 header the values the queueing code needs: a traffic
 * class from the DiffServ byte, a flow hash input and flow id, whether ordering must be kept, and
 * whether it may take an ECN mark. Tunnel-side packets get their class (and, for QDISC_TYPE 0,
 * their ordering flag) in the constructor, while the hash arrays are built lazily on the first
 * getter call. The static helpers compress and uncompress payloads through class-wide buffers and
 * copy each result into a fresh array before returning it.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.socketUtils.CompressionUtils;

import java.io.IOException;
import java.nio.channels.Channel;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.xerial.snappy.Snappy;

class ServerDataEvent {
	public NioServer server;
	public Channel socket;
	/**
	 * the byte array.
	 */
	public byte[] data;
	/**
	 * time in {@link System#nanoTime()} this event was created/received.
	 */
	public long nanoTimeEnqueued;
	
	/**
	 * Class index taken from the DiffServ precedence bits; it indexes NioServer.classFEC and is
	 * written into byte 14 of the flow hash input by getFlowId.
	 */
	private int trafficClass = 0;
	private boolean mustFEC = false;
	/**
	 * Set only inside isECNmarkable(); applyECNmark does nothing until that call has returned
	 * true.
	 */
	private boolean isECNmarkable = false;
	
  /**
   * Stays true unless setOrderedDeliveryNeed runs with SELECTIVELY_PRESERVE_ORDERING on, which
   * clears it for IPv4 TCP.
   */
  private boolean packetNeedsOrderedDelivery = true;
	private int flowId = -1;
	/**
	 * 15-byte flow hash input: protocol at 0, source and destination addresses at 1-8, ports at
	 * 9-12, and bytes 13-14 overwritten by SfqQdisc's salt or by getFlowId.
	 */
	private byte[] hashPrepareArray = null; 
	private byte[] hostHashPrepareArray = null; 
	
	/**
	 * Shared by every instance and call, so results are copied out before return.
	 */
	private static byte[] compressionBuffer = new byte[20 * NioServer.OVPNMTU];
	private static byte[] unCompressionBuffer = new byte[20 * NioServer.OVPNMTU];

	private static final int versionPacketIndex = 0;
	private static final int ipHeaderLengthPacketIndex = 0;
	private static final int diffServPacketIndex = 1;
	private static final int protocolPacketIndex = 9;
	private static final int ipChecksumPacketIndex1 = 10;
	private static final int ipChecksumPacketIndex2 = 11;
	private static final int srcIPPacketIndex = 12;

	/**
	 * A "shim header" flag.
	 * TODO: This flag maybe should be moved to some union IP/LINK header fix/optional.
	 */
	public static final byte HAS_BEEN_COMPRESSED = 0x01;
	
	private static int UNUSED_CLASS_COUNT = 0;
	
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public ServerDataEvent(NioServer server, Channel socket, byte[] data, long nanoTimeEnqueued, boolean tunIncoming) {
		this.server = server;
		this.socket = socket;
		this.data = data;
		this.nanoTimeEnqueued = nanoTimeEnqueued;
		if (tunIncoming) {
			determineTrafficClass();		
			if (NioServer.QDISC_TYPE == 0) {
				setOrderedDeliveryNeed();
			}
		}
	}
	
	public static void setUNUSED_CLASS_COUNT(int unusedClassCount) {
		UNUSED_CLASS_COUNT = unusedClassCount;
	}
	
	/**
	 * Returns a new array whose first outputOffset bytes are left free for a header. The
	 * compressed form is kept only when strictly smaller: 1000 bytes shrinking to 600 samples a
	 * ratio of 40.0 and returns outputOffset+600 bytes. A failed or non-shrinking result copies
	 * the raw input.
	 */
	public static byte[] doCompress(byte[] input, int inputOffset, int outputOffset, int inputLength) {
		byte[] output = null;
		int compressedSize = inputLength;
		
		if (NioServer.COMPRESSION_OUT_ALG == 1) {
			compressedSize = CompressionUtils.zlibCompress(NioServer.ZLIB_LEVEL, input, inputOffset, inputLength, compressionBuffer, 0);
		} else {
			try {
				compressedSize = Snappy.compress(input, inputOffset, inputLength, compressionBuffer, 0);
			} catch (IOException e) {
				log4j.error("Snappy could not compress:",e);
				compressedSize = inputLength;
			}
		}		
		if (NioServer.chartSampler.isCPActive()) { NioServer.chartSampler.sample("CompressionRatio", 100.0 * ((double)(inputLength-Math.min(compressedSize,inputLength))/(double)inputLength) ); }
		
		// The compressed branch needs outputOffset of at least 1, since the byte before the
		// payload receives the HAS_BEEN_COMPRESSED bit.
		if (compressedSize < inputLength) {
			output = new byte[outputOffset + compressedSize];
			output[outputOffset] = input[0];
			output[outputOffset-1] |= HAS_BEEN_COMPRESSED;
			System.arraycopy(compressionBuffer, 0, output, outputOffset, compressedSize);
		} else {
			output = new byte[outputOffset + inputLength];
			System.arraycopy(input, inputOffset, output, outputOffset, inputLength);
		}
		return output;
	}
	
	
	/**
	 * Uncompresses the whole array with the algorithm picked by COMPRESSION_IN_ALG and returns
	 * null on a decoding error.
	 */
	public static byte[] doUncompress(byte[] input) {
		int uncompressedSize = 0;
		
		if (NioServer.COMPRESSION_IN_ALG == 1) {
			try {
				uncompressedSize = CompressionUtils.zlibUncompress(input, 0, input.length, unCompressionBuffer,0);
			} catch (DataFormatException e) {
				log4j.error("Zlib could not uncompress:",e);
				return null;
			}
		} else {
			try {
				uncompressedSize = Snappy.uncompress(input, 0, input.length, unCompressionBuffer,0);
			} catch (IOException e) {
				log4j.error("Snappy could not uncompress:",e);
				return null;
			}
		}
		
		//TODO: find a way to skip this array copy out of the shared buffer
		
		byte[] newdata = new byte[uncompressedSize];
		// The copy is needed because the next call reuses unCompressionBuffer.
		System.arraycopy(unCompressionBuffer, 0, newdata, 0, uncompressedSize);
		input = newdata;	
		
		
		return input;
	}
	
	private void setHostHashPrepareArray() {
		// Only the source address fills bytes 0-3; the last two bytes, and all bytes for packets
		// under 20 bytes, stay zero.
		hostHashPrepareArray = new byte[6];
		if (data.length >= 20) {
			System.arraycopy(data, srcIPPacketIndex, hostHashPrepareArray, 0, 4);
		}
		
	}

	private void setHashPrepareArray() {
		hashPrepareArray = new byte[15];
		if (data.length >= 20) {
			System.arraycopy(data, protocolPacketIndex, hashPrepareArray, 0, 1);
			System.arraycopy(data, srcIPPacketIndex, hashPrepareArray, 1, 8);
			int ipLenWords = data[ipHeaderLengthPacketIndex] & 0x0F;
			int ipLenBytes = ipLenWords * 4;
			int srcPortIndex  = ipLenBytes;
			// Ports are taken only for protocols 6 and 17 and only when four bytes follow the
			// header; IHL 5 gives a 20-byte header, so the ports sit at bytes 20-23.
			if (data.length >= srcPortIndex + 4 && (data[protocolPacketIndex] == 0x06 || data[protocolPacketIndex] == 0x11)) {
				System.arraycopy(data, srcPortIndex, hashPrepareArray, 9, 4);
			}
		}
	}
	
	private void determineTrafficClass() {
		if (data.length >= 2) {
			// Top three DiffServ bits minus UNUSED_CLASS_COUNT, floored at 0: byte 0xB8 gives 5,
			// and with a count of 2 gives class 3.
			trafficClass = Math.max(0, ((data[diffServPacketIndex] & 0xE0) >> 5) - UNUSED_CLASS_COUNT);
			if (NioServer.classFEC[trafficClass]) {
				mustFEC = true;
			}
		}   
	}
	
	/**
	 * Sets both ECN bits (Congestion Experienced) and rewrites the header checksum. The checksum
	 * bytes are zeroed first because the sum runs over them.
	 */
	public void applyECNmark() {
		if(!isECNmarkable) {
			log4j.error("Attempted To Mark an unmarkable packet!!!");
			return;
		}
		data[diffServPacketIndex] |= 0x03;
		data[ipChecksumPacketIndex1] = 0;
		data[ipChecksumPacketIndex2] = 0;
		int ipLenWords = data[ipHeaderLengthPacketIndex] & 0x0F;
		int ipLenBytes = ipLenWords * 4;
		long checksum = ipChecksum(data, 0, ipLenBytes);
		data[ipChecksumPacketIndex1] = (byte) (checksum>>8);
		data[ipChecksumPacketIndex2] = (byte) (checksum & 0xFF); 
	}
	
	/**
	 * Internet checksum: adds big-endian 16-bit words, with an odd last byte taken as a high byte,
	 * folds carries (0x12345 becomes 0x2346) and returns the one's complement.
	 */
	private long ipChecksum(byte[] buf, int offset, int length) {
		long sum=0;
		int i=offset;
		int len=length;
		while(len>0)
		{
			sum += (buf[i++]&0xff) << 8;
			if((--len)==0) break;
			sum += (buf[i++]&0xff);
			len--;
		}
		while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
		return (~sum) & 0xFFFF;
	}
	
	
	
	public int getTrafficClass() {
		return trafficClass;
	}
	
	public boolean doFEC() {
		return mustFEC;
	}

	private boolean isNotTCPpacket() {
	  //means either ipv6, udp, mpls, or whatever
    if ( data.length <= 10 || ((data[0]&0xF0)>>4) != 4 || data[9] != 0x06 ) {
      return true;
    }
    return false;
	}

	public boolean isECNmarkable() {
		// Allowed only when USE_ECN is on and the packet is not held to ordered delivery under
		// selective ordering or as non-TCP. The packet must then carry ECT(0) or ECT(1), and its
		// TCP flags byte must lack SYN.
		if (NioServer.USE_ECN && !(packetNeedsOrderedDelivery && (NioServer.SELECTIVELY_PRESERVE_ORDERING || isNotTCPpacket()))) {
			int ecnValue = data[1] & 0x03;
			if (ecnValue == 0x01 || ecnValue == 0x02) {
	      int ipLenWords = data[0] & 0x0F;
	      int ipLenBytes = ipLenWords * 4;
	      int tcpFlagsIndex = ipLenBytes + 13;
	      
	      if (data.length > tcpFlagsIndex+1 && (data[tcpFlagsIndex] & 0x02) == 0) { //SYN packet flag is not set
	        isECNmarkable = true;
	      }
			}
		}
		return isECNmarkable;
	}
	
	
	public int getFlowId() {
		if (flowId < 0) {
			getHashPrepareArray();
			hashPrepareArray[13] = 0; //any existing salt must be removed, so that flowId is the same even if salt changes
			hashPrepareArray[14] = (byte) trafficClass; //flows on different priorities correspond to different flows
			int fullhash = Arrays.hashCode(hashPrepareArray);
			// Salt-free hash folded into 0-255 and cached after the first call.
			flowId = Math.abs(fullhash) % 256;
		}
		return flowId;
	}
	
	public byte[] getHashPrepareArray() {
		if (hashPrepareArray == null) {
			setHashPrepareArray();
			// The first hash access also settles the ordering flag, covering packets whose
			// constructor skipped it.
			setOrderedDeliveryNeed();
		}
		return hashPrepareArray;
	}
	
	public byte[] getHostHashPrepareArray() {
		if (hostHashPrepareArray == null) {
			setHostHashPrepareArray();
		}
		return hostHashPrepareArray;
	}
	
  public void setOrderedDeliveryNeed() {
    if (NioServer.SELECTIVELY_PRESERVE_ORDERING) {
      packetNeedsOrderedDelivery = isNotTCPpacket();
    }
  }
  
  public boolean doesPacketNeedOrderedDelivery() {
    return packetNeedsOrderedDelivery;
  }
	
}
