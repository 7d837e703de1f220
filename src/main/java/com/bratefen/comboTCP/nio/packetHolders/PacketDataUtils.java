/*
 * Compresses outgoing packet bytes and decompresses incoming chunk payloads with zlib or Snappy,
 * chosen by NioServer settings, and computes IP header checksums. zlib decompression reuses one
 * scratch buffer owned by the instance. doCompress writes a one-byte flag just before the
 * compressed data; doUncompress turns a payload into a pooled ChunkDataEvent whose header length
 * is the uncompressed size.
 */
package com.bratefen.comboTCP.nio.packetHolders;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.socketUtils.CompressionUtils;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.xerial.snappy.Snappy;

/**
 * Special utils. Uses member data (Deflater/Inflater and a buffer),
 * so not static and not safe to share between threads.
 *
 */
public class PacketDataUtils {
	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	//-- member data --
	private final Deflater df;
	private final Inflater ifl;
	private final byte[] tempUncompressionBuffer; 
	//--------------
	
	public static final byte HAS_BEEN_COMPRESSED = 1;
	public static final byte HAS_NOT_BEEN_COMPRESSED = 0;
	
	public PacketDataUtils (boolean mayCompress, boolean mayDecompress) {
		// The Deflater exists only for outbound per-packet zlib compression; in every other
		// configuration df stays null.
		if (mayCompress) {
			if (NioServer.COMPRESSION_OUT==NioServer.CompressionType.PACKET_COMPRESSION && NioServer.COMPRESSION_OUT_ALG == NioServer.CompressionAlgorithm.COMP_ALG_ZLIB) {
				df = new Deflater (NioServer.ZLIB_LEVEL,false);
			} else {
				df=null;
			}
		} else {
			df=null;
		}
		if (mayDecompress) {
			// The scratch buffer holds NioServer.OVPNMTU bytes, the most one zlib decompression
			// can produce here.
			if (NioServer.COMPRESSION_IN==NioServer.CompressionType.PACKET_COMPRESSION && NioServer.COMPRESSION_IN_ALG == NioServer.CompressionAlgorithm.COMP_ALG_ZLIB) {
				ifl = new Inflater (false);
				tempUncompressionBuffer = new byte [NioServer.OVPNMTU];
			} else {
				ifl=null; tempUncompressionBuffer=null;	
			}
		} else {
			ifl=null; tempUncompressionBuffer=null;
		}
	}

	//compress at offset outputOffset and up.... must ensure more than enough room!
	//The byte at outputOffset-1 receives the compression flag.
	//Returns the end position of the data in output, or -1 if incompressible and not copied.
	public int doCompress (byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset, boolean copyOnCompressionCounterProductive) {
		int compressedSize;
		if (NioServer.COMPRESSION_OUT_ALG == NioServer.CompressionAlgorithm.COMP_ALG_ZLIB) {
			compressedSize = CompressionUtils.zlibCompress (df, input, inputOffset, inputLength, output, outputOffset);
		} else {
			try {
				compressedSize = Snappy.compress (input, inputOffset, inputLength, output, outputOffset);
			} catch (IOException e) {
				PacketDataUtils.log4j.error("Snappy could not compress:", e);
				// A Snappy failure counts as incompressible: with compressedSize equal to
				// inputLength the code below takes the uncompressed branch.
				compressedSize = inputLength;
			}
		}
		if (NioServer.chartSampler.isCPActive ()) {
			// Samples the percentage of bytes saved, e.g. 1000 in and 600 out gives 40.0; growth
			// is clamped to 0 by the min.
			NioServer.chartSampler.sample("CompressionRatio", 100.0*((double) (inputLength-Math.min(compressedSize, inputLength))/(double)inputLength));
		}
		if (compressedSize < inputLength) {
			if (NioServer.DO_COMPRESSION_STATS) {
				NioServer.perSizeCompStats.get(inputLength).submitCompressible (compressedSize);
				NioServer.overallCompStats.submitCompressible (inputLength, compressedSize);
			}
			output[outputOffset-1] = HAS_BEEN_COMPRESSED;
			// Example: 600 compressed bytes written at outputOffset 5 return 605, the index just
			// past the data, with output[4] set to 1.
			return compressedSize+outputOffset;
		} else {
			if (NioServer.DO_COMPRESSION_STATS) {
				NioServer.perSizeCompStats.get(inputLength).submitUncompressible ();
				NioServer.overallCompStats.submitUncompressible (inputLength);
			}
			// When compression does not shrink the data, the caller chooses between a raw copy
			// behind the flag and the -1 result.
			if (copyOnCompressionCounterProductive) {
				System.arraycopy(input, inputOffset, output, outputOffset, inputLength);
				output[outputOffset-1]=PacketDataUtils.HAS_NOT_BEEN_COMPRESSED;
				return inputLength+outputOffset;
			} else {
				output[outputOffset-1]=PacketDataUtils.HAS_NOT_BEEN_COMPRESSED;
				return -1;
			}
		}
	}
	
	//uncompress into a newly allocated ChunkDataEvent; returns null on failure
	public ChunkDataEvent doUncompress (byte[] input, int inputOffset, int inputLen, SocketChannelContext socketChannelContext, int seqNum, 
			ChunkHeader chunkHeader, ReusableObjectAllocator<com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent> chunkDataEventAllocator) {
		ChunkDataEvent chunkDataEvent;
		if (NioServer.COMPRESSION_IN_ALG == NioServer.CompressionAlgorithm.COMP_ALG_ZLIB) {
			try {
				// Zlib gives no size up front, so the payload is inflated into the scratch buffer
				// first and then copied into an event requested for the measured size.
				int uncompressedSize = CompressionUtils.zlibUncompress (this.ifl, input, inputOffset, inputLen, tempUncompressionBuffer, 0);
				chunkDataEvent = chunkDataEventAllocator.allocate(uncompressedSize);
				// The length must be set before refurbishAsChunk, which copies the header and
				// takes its length as the event's data length.
				chunkHeader.setLength(uncompressedSize);
				chunkDataEvent.refurbishAsChunk(socketChannelContext, seqNum, chunkHeader);
				System.arraycopy(tempUncompressionBuffer, 0, chunkDataEvent.getData(), 0, uncompressedSize);
			} catch (DataFormatException e) {
				log4j.error("Zlib could not uncompress:", e);
				return null;
			}
		} else {
			try {
				// Snappy reads the declared size from the stream, so the event is allocated first
				// and the data inflated straight into its array; sizes outside 0 to MAX_LENGTH are
				// refused.
				int uncompressedLength = Snappy.uncompressedLength(input, inputOffset, inputLen);
				if (uncompressedLength < 0 || uncompressedLength > ChunkHeader.MAX_LENGTH) {
					log4j.error("Snappy could not uncompress: declared uncompressed length " + uncompressedLength + " out of range");
					return null;
				}
				chunkDataEvent = chunkDataEventAllocator.allocate(uncompressedLength);
				chunkHeader.setLength(uncompressedLength);
				chunkDataEvent.refurbishAsChunk (socketChannelContext, seqNum, chunkHeader);
				Snappy.uncompress(input, inputOffset, inputLen, chunkDataEvent.getData(), 0);
			} catch (IOException e) {
				log4j.error("Snappy could not uncompress:", e);
				return null;
			}
		}
		return chunkDataEvent;
	}

	//----
	public static long ipChecksum(byte[] buf, int offset, int length) {
		// One's-complement sum of big-endian 16-bit words; an odd final byte counts as the high
		// byte of a word, e.g. 0x45 alone adds 0x4500.
		long sum = 0;
		while (length > 0) {
			sum += (buf[offset++] & 0xff) << 8;
			if ((--length) == 0) {
				break;
			}
			sum += (buf[offset++] & 0xff);
			--length;
		}
		// The carry is folded back in twice, since the first fold may carry again, before the result is complemented.
		sum = (sum & 0xFFFF) + (sum >> 16);
		return (~((sum & 0xFFFF) + (sum >> 16))) & 0xFFFF;
	}
	//----
}
