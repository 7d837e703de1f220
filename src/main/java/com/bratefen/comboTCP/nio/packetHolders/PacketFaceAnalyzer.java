package com.bratefen.comboTCP.nio.packetHolders;

import java.util.Arrays;

public class PacketFaceAnalyzer {	

	/**
	 * Use 0 when the array starts at the IP header, and 8 when eight bytes of framing precede it.
	 */
	public static final PacketFaceAnalyzerOffsets offsetsExcludingHeader = new PacketFaceAnalyzerOffsets(0);
	public static final PacketFaceAnalyzerOffsets offsetsIncludingHeader = new PacketFaceAnalyzerOffsets(8);
	
	private static final byte ZEROBYTE = 0;
	
	/**
	 * Static, so one value applies to every packet in the process.
	 */
	private static int UNUSED_CLASS_COUNT = 0;
	
	public static void setUNUSED_CLASS_COUNT(int UNUSED_CLASS_COUNT) {
		PacketFaceAnalyzer.UNUSED_CLASS_COUNT = UNUSED_CLASS_COUNT;
	}
	
	/**
	 * @return trafficClass value of packet: the upper 3 bits of the DiffServ field minus the number
	 * of unused classes, never below 0. Returns 0 if the packet is too short.
	 */
	static int determineTrafficClass(byte [] data, int dataLength, PacketFaceAnalyzerOffsets packetOffsets) {
		if (dataLength>=packetOffsets.diffServPacketIndexPlusOne) {
                // Example: DiffServ 0xB8 gives 0xA0 >> 5 = 5. With UNUSED_CLASS_COUNT 2 the result
                // is 3. The range is 0..7.
                return Math.max(0, ((data[packetOffsets.diffServPacketIndex] & 0xE0) >> 5) - UNUSED_CLASS_COUNT);
         }
          
		return 0;
	}
	
	/**
	 * determine if packet is an IPv4 TCP packet (protocol field 6)
	 */
	static boolean isTCPpacket(byte [] data, int dataLength, PacketFaceAnalyzerOffsets packetOffsets) {
		
		//avoid ArrayIndexOutOfBound Exception
		if (dataLength>packetOffsets.protocolPacketIndexPlusOne) {
            //check for IPv4 in header
            if ((((data[packetOffsets.versionPacketIndex] & 0xF0) >> 4)==4) &&
            		 (data[packetOffsets.protocolPacketIndex]==6))
            	return true;
         }
		return false;
	}
	
	/**
	 * Set host hash computation pre-array from packet:
	 * copies the destination IP (4 bytes), or zeroes it if the packet is too short
	 */
	static void setHostHashPrepareArray(byte [] data, int dataLength, byte[] dstArray, PacketFaceAnalyzerOffsets packetOffsets) {
			
		//avoid ArrayIndexOutOfBound Exception, packet should contain at least length of IP header
		if (dataLength>=packetOffsets.packetStartIndex+20) {
            System.arraycopy( data, packetOffsets.dstIPPacketIndex, dstArray, 0, 4); //hostHashPrepareArray destination IP
        }
		else{
			// Short packets get a zero IP, so they all share the same host hash input.
			Arrays.fill(dstArray, 0, 4, ZEROBYTE);	
		}
        
	}
	

	/**
	 * Set hash computation pre-array from packet:
	 * copies protocol (1 byte), the source and destination IPs (8 bytes) and, for TCP (6) and UDP (17) packets only, the ports (4 bytes).
	 * IP header length in 4-byte words is: data[packetOffsets.ipHeaderLengthPacketIndex] & 0x0F
	 */
	static void setHashPrepareArray(byte [] data, int dataLength, byte[] dstArray, PacketFaceAnalyzerOffsets packetOffsets) {

		//avoid ArrayIndexOutOfBound Exception, packet should contain at least length of IP header
		if (dataLength>=packetOffsets.packetStartIndex+20) {
            System.arraycopy( data, packetOffsets.protocolPacketIndex, dstArray, 0, 1); //hashPrepareArray protocol
            System.arraycopy( data, packetOffsets.srcIPPacketIndex, dstArray, 1, 8); //hashPrepareArray source-destination IP
		    // Length of IP header (IHL, lower four bits of data[packetOffsets.ipHeaderLengthPacketIndex]) is specified in 4-bytes (32-bit) rows. This means that the minimum value for
			//this length is 5 (20 bytes) and the maximum length is 15 rows (60 bytes).
            int ipLenWords = data[packetOffsets.ipHeaderLengthPacketIndex] & 0x0F;
            // Example: first byte 0x45 gives IHL 5, which is 20 bytes. With offset 8 the source
            // port starts at index 28.
            int ipLenBytes = ipLenWords * 4;
            
            int srcPortIndex=packetOffsets.packetStartIndex+ipLenBytes;
                // Ports are copied only for TCP or UDP, and only when all four port bytes lie
                // within dataLength.
                if ((dataLength >= (srcPortIndex+4)) && ((data[packetOffsets.protocolPacketIndex]==6) || (data[packetOffsets.protocolPacketIndex]==17))) { //ports only for TCP or UDP
                	System.arraycopy( data, srcPortIndex, dstArray, 9, 4); //hashPrepareArray TCP/UDP source-destination ports
                }
                else {
                	Arrays.fill(dstArray, 9, 13, ZEROBYTE);
                }
        }
		else{
			// Too short for an IP header: all tuple bytes are zeroed, so such packets differ only
			// by trafficClass.
			Arrays.fill(dstArray, 0, 13, ZEROBYTE);	
		}
        
	}
	
	static boolean isECNmarkable( byte [] data, int dataLength, PacketFaceAnalyzerOffsets packetOffsets) {
		
		// Only the ECN codepoints 01 and 10 (ECN-capable transport) count as markable. 00 and 11
		// do not.
		int ecnValue = data[packetOffsets.diffServPacketIndex] & 0x3;
		if (ecnValue==0x1 || ecnValue==0x2) {
			int ipLenWords = data[packetOffsets.ipHeaderLengthPacketIndex] & 0x0F;
			int ipLenBytes = ipLenWords * 4;
			// The TCP flags are byte 13 of the TCP header. Example: offset 8 and IHL 5 give
			// 8+20+13 = 41.
			int tcpFlagsIndex=packetOffsets.packetStartIndex+ipLenBytes+13;
			//avoid ArrayIndexOutOfBound Exception
			if (dataLength>tcpFlagsIndex+1) {
	            //do not mark packets with the SYN flag (TCP flags .....U A P R S F, bit one)
	            if ((data[tcpFlagsIndex] & (byte)0x02)==0) {
	            	// SYN segments are never reported as markable.
	            	return true;
	            }
	         }
        }
		return false;
	}
	
}
