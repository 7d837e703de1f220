package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.debug.KMPMatch;
import com.bratefen.comboTCP.nio.exceptions.InvalidChunkLenException;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkHeader;
import com.bratefen.comboTCP.nio.packetHolders.PacketDataUtils;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.nio.ByteBuffer;

/**
 * Parses the units buffered in a line's read buffer into ChunkDataEvents. Each unit is a 4-byte
 * sequence number and a 4-byte ChunkHeader, followed by an argument or payload whose size depends
 * on the header. Between calls the buffer stays in write mode, and mymark holds where unread data
 * begins.
 */
public class ChunkReader {

	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	private final SocketChannelContext socketChannelContext;
	private final LineSpecs ls;
	
	private final ByteBuffer readByteBuffer;
	private final byte[] readByteBufferBackingArray;
	private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
	private final F2SBekhoWorker f2SWorker;
	private final ChunkHeader readHeader = new ChunkHeader();
	/**
	 * Index of the first unparsed byte while in write mode. The bytes from mymark up to position
	 * are buffered but not yet parsed.
	 */
	private int mymark = 0;
	
	private final PacketDataUtils packetDataUtils = new PacketDataUtils(false, true);
	
	
	
	public ChunkReader(SocketChannelContext socketChannelContext, F2SBekhoWorker f2SWorker, ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) {
		this.socketChannelContext = socketChannelContext;
		this.f2SWorker = f2SWorker;
		this.chunkDataEventAllocator = chunkDataEventAllocator;
		ls = socketChannelContext.getLineSpecs();
		readByteBuffer = ls.getReadBuf();
		readByteBufferBackingArray = readByteBuffer.array();
		// Starts in write mode with an empty buffer, matching mymark = 0.
		readByteBuffer.clear(); // must be clear(!) not unflip... 
	}

	/**
	 * create an event on the fly (based on one packet of data)
	 * @param sw the selecting worker that receives latency update requests
	 * 
	 * @return event or null if no enough data are buffered
	 * @throws InvalidChunkLenException 
	 */
	public ChunkDataEvent readChunkGetPacket(SelectingWorker sw) throws InvalidChunkLenException {
	    
        // Nothing new since mymark, so the buffer is reset and the next socket read fills it from
        // index 0.
        if(readByteBuffer.position() - mymark <= 0) {
            myClear();
            return null; // nothing in buffer
        }
	    
	    // From here on the buffer is in read mode over the bytes from mymark up to the old
	    // position.
	    this.myFlip();
	    
	    boolean havePacket = true;
	    byte[] uncompressedPacket = null;
	    
	    int remains = readByteBuffer.remaining();
	    int seqNum = 0;
	    int datalen = 0;
	    ChunkDataEvent chunkDataEvent = null;
	    // A unit is parsed only once its 8-byte prefix is fully buffered. A partial unit is left
	    // in place and retried after more data arrives.
	    if(remains >= NioServer.ENCAPS_OVERHEAD) {
	        int position = readByteBuffer.position();
	        // read in Seq num
	        seqNum = IntegerByteArrayConverter.byteArrayToInt(readByteBufferBackingArray, position);
	        // The header follows the 4-byte sequence number.
	        readHeader.decode(readByteBufferBackingArray, position+4);
	        int len = readHeader.getLength();
	        
	        if(readHeader.isCommand()) {
	            
	            // for commands the length field carries the command code
	            switch(len) {
	                case NioServer.CMD_HEARTBEAT: // heartbeat
	                    
	                    datalen = 0;
		                chunkDataEvent = chunkDataEventAllocator.allocate(datalen);
		                chunkDataEvent.refurbishAsChunk(socketChannelContext, seqNum, readHeader);
		                readByteBuffer.position(position + NioServer.ENCAPS_OVERHEAD);

	                    break;
	                
	                case NioServer.CMD_SETLATENCY: // latency update
	                    
	                    // CMD_SETLATENCY carries a 4-byte argument after the prefix, so 12 bytes
	                    // must be buffered. Until then nothing is consumed.
	                    if(remains >= NioServer.SINGLE_SIMPLE_ARG_TOTAL_COMMAND_LEN) {
	                        
	                        // read int suggested latency
	                        int suggestedLatencyMs = IntegerByteArrayConverter.byteArrayToInt(readByteBufferBackingArray, position + NioServer.ENCAPS_OVERHEAD);
	                        // direct this int to our sw
	                        sw.processLatencyUpdateRequest(this.socketChannelContext, suggestedLatencyMs);
	                        
	                        datalen = 0;
			                chunkDataEvent = chunkDataEventAllocator.allocate(datalen);
			                chunkDataEvent.refurbishAsChunk(socketChannelContext, seqNum, readHeader);
			                readByteBuffer.position(position + NioServer.SINGLE_SIMPLE_ARG_TOTAL_COMMAND_LEN);
	                    }
	                    else {
	                        havePacket = false; // not enough data buffered yet
	                    }
	                    break;
	                
	                
	                case NioServer.CMD_ISETSENDRATE: // remote side sending rate report
	                    
	                    if(remains >= NioServer.SINGLE_SIMPLE_ARG_TOTAL_COMMAND_LEN) {
	                        
	                        // read the remote side's sending rate as reported by the remote side sender
	                        int remoteSideSendRateKBits = IntegerByteArrayConverter.byteArrayToInt(readByteBufferBackingArray, position + NioServer.ENCAPS_OVERHEAD);
	                        // Only the remote send rate is filled in; every other field of the
	                        // request is null.
	                        f2SWorker.enqueueLatAndRateUpdateRequest(new LatRateAndPLUpdateRequest(this.socketChannelContext, null, null, null, remoteSideSendRateKBits, null));
	                        
	                        datalen = 0;
			                chunkDataEvent = chunkDataEventAllocator.allocate(datalen);
			                chunkDataEvent.refurbishAsChunk(socketChannelContext, seqNum, readHeader);
			                readByteBuffer.position(position + NioServer.SINGLE_SIMPLE_ARG_TOTAL_COMMAND_LEN);
	                    }
	                    else {
	                        havePacket = false; // not enough data buffered yet
	                    }
	                    break;
	                
	                    
	                    
	                case NioServer.CMD_REPORTSEQNUMS: // sequence numbers report
	                    // Needs the 8-byte prefix plus the full 1024-byte payload. For example,
	                    // with remains = 900 nothing is consumed and null is returned.
	                    if(remains >= NioServer.REPORTSEQNUMS_TOTALCOMMANDLENGTH) {
	                        // copy the 1024-byte payload (256 integers) into the event
	                        
	                        datalen = NioServer.REPORTSEQNUMS_ARGUMENTLENGTH;
	                        chunkDataEvent = chunkDataEventAllocator.allocate(datalen);
		                    chunkDataEvent.refurbishAsChunk(socketChannelContext, seqNum, readHeader);
		                    uncompressedPacket = chunkDataEvent.getData();
	                        readByteBuffer.position(position + NioServer.ENCAPS_OVERHEAD); // consume the whole unit
	                        readByteBuffer.get(uncompressedPacket, 0, datalen);
	                        if(log4j.isDebugEnabled()) {
	                            log4j.debug(new StringBuilder(64).append("Oh just received REPORTSEQNUMS from channel ").append(this.ls.getName()).toString());
	                        }
	                    }
	                    else {
	                        havePacket = false; // not enough data buffered yet
	                    }
	                    break;
	                
	                default:
	                    
	                    
                        break;
	            
	            
	            
	            
	            }
	        }
	        else {
	            // A length outside 0..GLOBALMAXPACKETLEN cannot be framed, so parsing stops with
	            // InvalidChunkLenException instead of guessing where the next unit starts.
	            if(len < 0 || len > NioServer.GLOBALMAXPACKETLEN) {
	                
	                // invalid chunk length detected
	                String socketDescrStr = (ls != null) ? ls.getName() : String.valueOf(socketChannelContext.getSocketChannel().socket().getLocalPort());
	                log4j.fatal(
	                            new StringBuilder(512)
	                            .append("WoW I'm about to process a dataEvent with an invalid len=")
	                            .append(len)
	                            .append(", this is for socket:")
	                            .append(socketDescrStr).toString()
	                );
	                log4j.fatal("This was very interesting! Unfortunately I can't proceed with an invald len, so I now need to shut this socket down...");
	                throw new InvalidChunkLenException();
	            }
	            
	            
	            // For example, a 1400-byte chunk needs at least 1408 buffered bytes.
	            if(remains >= (NioServer.ENCAPS_OVERHEAD + len)) { // we have at least one full packet buffered! remember the 4 bytes Seq ID and the 4 bytes packet len header
	                // Zero-length chunks are not sampled.
	                if(NioServer.chartSampler.isCPActive() && len > 0) {
	                    NioServer.chartSampler.sample("BekhoNeoLen", len);
	                }
	                
	                
	                // The compressed payload is decompressed straight out of the backing array, so
	                // the whole unit is consumed even when decompression yields null.
	                if(NioServer.COMPRESSION_IN == NioServer.CompressionType.PACKET_COMPRESSION && readHeader.isCompressed()) {
	                    position += NioServer.ENCAPS_OVERHEAD; // advance past the 4 + 4 = 8 Seq + len
	                    chunkDataEvent = packetDataUtils.doUncompress(readByteBufferBackingArray, position, len, this.socketChannelContext, seqNum, readHeader, this.chunkDataEventAllocator);
	                    readByteBuffer.position(position + len); // consumed all the packet's bytes rgardless of uncompression failure
	                    if(chunkDataEvent == null) {
	                        log4j.error("A Decompression Error has occurred. Dropping this packet (not adding it to the FastQueue).");
	                        havePacket = false;
	                    }
	                }
	                else {
	                    // EXTREMELY IMPORTANT: consume in the readByteBuffer the 4 seq + 4 header bytes..
	                    readByteBuffer.position(position + NioServer.ENCAPS_OVERHEAD); // consume in the readByteBuffer the 4 seq + 4 header bytes.
	                    
	                    // A zero-length data chunk consumes its 8 bytes and produces no event, so
	                    // the call returns null.
	                    if(len > 0) {
	                        datalen = len;
	                        chunkDataEvent = chunkDataEventAllocator.allocate(datalen);
	                        chunkDataEvent.refurbishAsChunk(socketChannelContext, seqNum, readHeader);
	                        uncompressedPacket = chunkDataEvent.getData();
	                        readByteBuffer.get(uncompressedPacket, 0, datalen);
	                    }
	                }
	                // The ECN mark is applied only when an event exists. It is not applied after a
	                // decompression failure or to an empty chunk.
	                if(this.readHeader.shouldReceiverMark() && chunkDataEvent != null) {
		                chunkDataEvent.getChunkFace().applyECNmark();
		            }
	                if(NioServer.debug_TRACE_PACKETS) {

	    				if(KMPMatch.indexOf(uncompressedPacket, datalen, NioServer.packetTracePattern) >= 0) {
	    					log4j.info("The configured Pattern was matched in ChunkReader.readChunkGetPacket() right after SelectingWorker.readFromSlowSSL().");
	    				}
	    			}
	               
	            } else {
	                havePacket = false; // not enough data for the payload of the packet buffered
	            }
	            

	        }
	        
	    } else {
	        havePacket = false; // not even the header is available yet
	    }
	    
	    // Compaction happens only when the free tail after limit is smaller than
	    // MAXENCAPSULATEDPACKETLEN, so that one maximal unit can still be appended. For example,
	    // with capacity 65536, limit 64000 and a maximum of 2000, the free tail is 1536, which
	    // triggers compaction. Otherwise the data stays in place and no copy is made.
	    if(readByteBuffer.capacity()-readByteBuffer.limit() < NioServer.MAXENCAPSULATEDPACKETLEN) {
	        this.myCompact(); // put mark back to 0
	    } else {
	        this.myUnflip(); // remember the read position as mark and get ready to append more data
	    }
	    
	    if(!havePacket) {
	        return null;
	    } else {
	        return chunkDataEvent;
	    }
    }
	
	
	
	
	
	/**
	 * Switches to read mode: position goes back to the first unread byte, and limit moves to the
	 * end of the buffered data.
	 */
	private void myFlip() {
	    this.readByteBuffer.limit(this.readByteBuffer.position());
        this.readByteBuffer.position(this.mymark);
	}
	
	/**
	 * Switches back to write mode: the read position is kept in mymark, and new data is appended
	 * after the existing bytes.
	 */
	private void myUnflip() {
	    this.mymark = this.readByteBuffer.position();
	    this.readByteBuffer.position(this.readByteBuffer.limit());
	    this.readByteBuffer.limit(this.readByteBuffer.capacity());
	}
	
	private void myClear() {
        this.mymark = 0;
        this.readByteBuffer.clear();
    }
	
    /**
     * compact() moves the unread bytes to index 0 and leaves the buffer in write mode, so the mark
     * becomes 0.
     */
    private void myCompact() {
        
        this.mymark = 0;
        this.readByteBuffer.compact();
    }
}
