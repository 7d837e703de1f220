package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nativeTuntap.TunDevice;
import com.bratefen.comboTCP.nativeTuntap.exceptions.ErrnoException;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.PacketDataUtils;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import org.xerial.snappy.Snappy;

/**
 * A fast reader that reads continuously (if possible) from the
 * TunDevice and hands the packets to the F2SBekhoWorker.
 */
public class FastReader implements Runnable {

    private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
    
    private final TunDevice tunDev;
    
    private final F2SBekhoWorker f2SWorker;
    
    private final int tunReadByteArrayCapacity;
    
    private final byte[] tunReadByteArray;
    
    private ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
    
    private volatile boolean keepThreadRunning = true;
    private volatile boolean doneRunning = false;
    
    public static final int READ_TIMEOUT_MS = 100;
    
    private final PacketDataUtils packetDataUtils = new PacketDataUtils(true, false);
    
    public FastReader(
            TunDevice tunDev,
            F2SBekhoWorker f2SWorker) {

        this.tunDev = tunDev;
        this.f2SWorker = f2SWorker;
        // The reusable read buffer is sized to OVPNMTU, and that size is also passed as the
        // maximum read length.
        this.tunReadByteArrayCapacity = NioServer.OVPNMTU;
        this.tunReadByteArray = new byte[this.tunReadByteArrayCapacity];
    }
    
    @Override
    public void run() {
        
        int SETPRIO = NioServer.FRTPRIO;
        if(NioServer.isInfoEnabled) {
            log4j.info(new StringBuilder(128).append("Setting ").append(Thread.currentThread().getName()).append(" thread's priority to ").append(SETPRIO).append(".").toString());
        }
        // setPriority throws IllegalArgumentException if FRTPRIO lies outside
        // Thread.MIN_PRIORITY..MAX_PRIORITY (1..10).
        Thread.currentThread().setPriority(SETPRIO);
        
        // Each pass waits at most about READ_TIMEOUT_MS for data, which bounds how long it takes
        // for stopExecution() to be noticed.
        while(keepThreadRunning) {
            
            readFromTunDevice();
        }
        doneRunning = true;
    }

    

    
    /**
     * Reads one packet from the tun device.
     * If there is no content ready for reading, the
     * reader waits up to READ_TIMEOUT_MS for data.
     * The packet read is wrapped into a ChunkDataEvent and
     * handed to the F2SBekhoWorker.
     */
    private void readFromTunDevice() {
        
        int numRead = 0;
        try {
            
            // Try to read from the TunDevice device.
            numRead = this.tunDev.readByteArrayCriticalNonBlocking(tunReadByteArray, tunReadByteArrayCapacity);
            
            // In case there is no data ready (-EAGAIN), wait until there is (or the read timer times out)
            if(numRead == -11) {
                // if NO data are ready to be read
                // then we again wait to see if this will become available.
                boolean dataReady = tunDev.isDataReady(READ_TIMEOUT_MS);
                // On timeout the method returns so that the loop can recheck keepThreadRunning.
                if(!dataReady) {
                    return;
                }
                // once we return here we finally have data to read from
                numRead = tunDev.readByteArrayCriticalNonBlocking(tunReadByteArray, tunReadByteArrayCapacity);
                
            }
            
        } catch (ErrnoException e) {
            
            // The error is not rethrown. The next loop pass simply reads again.
            log4j.fatal("An ErrnoException was encountered while trying to read from the tun Device. Details:\n", e);
            return;
        }
        
        // Any other negative value, or a second -11 after a ready signal, is logged and the read
        // is dropped.
        if(numRead < 0) {
            
            log4j.fatal(new StringBuilder(128).append("A return value of ").append(numRead).append(" was seen while trying to read off the tun device... This should have never happened. Please investigate.").toString());
            return;
            
        } else if(numRead == 0) {
            
            log4j.warn("A return value of 0 was seen while trying to read off the tun device... This should normally never happen...");
            return;
        }
        
        // rate sampling
        if(NioServer.chartSampler.isCPActive()) {
            NioServer.chartSampler.sampleMean("totalUp", numRead);
        }
        
        if(NioServer.isTraceEnabled) {
            log4j.trace(new StringBuilder(128).append("(TunDevice)Read ").append(numRead).append(" bytes.").toString());
        }
        
        ChunkDataEvent newPacket = null;
        // Every branch leaves the first 8 bytes of the data array free and places the payload
        // after them.
        if(NioServer.EAGERLY_ANALYZE_COMPRESS) {
            if(NioServer.COMPRESSION_OUT == NioServer.CompressionType.PACKET_COMPRESSION) {
                // compress the packet when reading it from the tun device
                
                // first of all allocate the new packet
                
                int maxCompressedLength = Snappy.maxCompressedLength(numRead);
                // Reserves room for worst-case Snappy output plus the 8-byte prefix. For example,
                // a 1400-byte read needs 32 + 1400 + 1400/6 = 1665 bytes, plus 8, giving 1673.
                newPacket = chunkDataEventAllocator.allocate(maxCompressedLength+8);
                // the above operation could have gotten us a packet with capacity > maxCompressedLength
                
                // now compress the read packet directly into the packet, after the 8-byte header
                int compressedLen = packetDataUtils.doCompress(tunReadByteArray, 0, numRead, newPacket.getData(), 8, true);
                
                if(NioServer.isTraceEnabled) {
                    log4j.trace(new StringBuilder(128).append("FastReader read from tun dev a ").append(numRead).append("-byte packet but after compression (and encaps padding) it ended up ").append(compressedLen).append(" bytes.").toString());
                }
                
                newPacket.refurbishAsPacket(System.nanoTime(), compressedLen, false);
                // Analysis reads the uncompressed bytes still held in tunReadByteArray, not the
                // compressed copy.
                newPacket.getPacketFace().eagerlyAnalyze(tunReadByteArray, numRead);
            }
            else { // And then the NO compression case...
                
                // directly copy the uncompressed packet
                int newSize = numRead+8;
                newPacket = chunkDataEventAllocator.allocate(newSize);
                System.arraycopy(tunReadByteArray, 0, newPacket.getData(), 8, numRead);
                newPacket.getData()[7] = PacketDataUtils.HAS_NOT_BEEN_COMPRESSED; // the compression flag F2SBekhoWorker reads
                
                newPacket.refurbishAsPacket(System.nanoTime(), newSize, false);
                newPacket.getPacketFace().eagerlyAnalyze(tunReadByteArray, numRead);
            }
        }
        else {
            // directly copy the uncompressed packet
            int newSize = numRead+8;
            newPacket = chunkDataEventAllocator.allocate(newSize);
            
            newPacket.refurbishAsPacket(System.nanoTime(), newSize, true); // we HAVE to do this here...
            System.arraycopy(tunReadByteArray, 0, newPacket.getData(), 8, numRead);
        }
        
        // The event is passed on here. This reader keeps no reference to it, and the read buffer
        // is reused on the next pass.
        f2SWorker.processDataPacket(newPacket);


        
    }
    
    /**
     * Stops the Runnable's execution gracefully.
     */
    public void stopExecution() {
        // Takes effect once the current read or wait finishes, within about READ_TIMEOUT_MS.
        // isDoneRunning() reports when the loop has exited.
        this.keepThreadRunning = false;
    }
    
    public boolean isDoneRunning() {
        return this.doneRunning;
    }
    
    /**
     * Must be set before run() starts, because every read path allocates from it.
     */
    public void setChunkDataEventAllocator(ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) {
        this.chunkDataEventAllocator = chunkDataEventAllocator;
    }
}
