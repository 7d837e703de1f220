/*
 * Wraps one TUN device for two worker threads: the constructor opens the device, switches it to
 * non-blocking mode, and builds a FastReader and a FastWriter that share that same device handle.
 * The reader is handed the F2S worker, and the writer gets the S2F worker, the outgoing queue and
 * the selector director. Neither thread runs until startFastReader and startFastWriter are called,
 * and wakeupFastWriter only nudges a writer that already exists.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nativeTuntap.TunDevice;
import com.bratefen.comboTCP.nativeTuntap.exceptions.ErrnoException;

public class TunHandler {

    private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
    private final FastReader fastReader;
    private final Thread fastReaderThread;
    private final FastWriter fastWriter;
    private final Thread fastWriterThread;
    private final TunDevice tunDev = new TunDevice(NioServer.TUN_DEV_NAME);
    
    public TunHandler(final S2FBekhoWorker s2FWorker,
            final F2SBekhoWorker f2SWorker,
            final FastQueueImpl fastOutQueue,
            final SelectorDirector director) {
        
        if (NioServer.isInfoEnabled) {
            log4j.info("Opening " + NioServer.TUN_DEV_NAME + " mtu: " + NioServer.OVPNMTU);
        }
        
            /*
            * Open the TUN device:
            */

        try {
            // A failure here ends the whole process with exit code -10, so the object is never
            // built with a closed device.
            tunDev.open();
        } catch (Exception e) {
            log4j.fatal("Failed to open the specified tun device: " + NioServer.TUN_DEV_NAME + ". Reason:\n", e);
            System.exit(-10);
        }

            /*
             * Immediately enter non-blocking mode:
             */

        try {
            // This comes after open(), because the flag is set on an open device; both threads
            // then use a device that does not block.
            tunDev.setNonBlocking(true);
        } catch (ErrnoException e) {
            log4j.fatal("Failed to set the specified tun device: " + NioServer.TUN_DEV_NAME + " to non-blocking mode. Reason:\n", e);
            System.exit(-10);
        }
        
        /*
        * Create FastReader:
        */
        
        fastReader = new FastReader(tunDev, f2SWorker);
        // The threads are only created and named here; callers must start them through the two
        // start methods.
        fastReaderThread = new Thread(fastReader);
        fastReaderThread.setName("FastReader");
    
            /*
             * Create FastWriter:
             */

        fastWriter = new FastWriter(tunDev, s2FWorker, fastOutQueue, director);
        fastWriterThread = new Thread(fastWriter);
        fastWriterThread.setName("FastWriter");
        
    }
    
    public void startFastReader(){
        fastReaderThread.start();
    }
    
    public void startFastWriter(){
        fastWriterThread.start();
    }

    public FastReader getFastReader() {
        return fastReader;
    }

    public FastWriter getFastWriter() {
        return fastWriter;
    }
    
    public void wakeupFastWriter(){
        fastWriter.notifyFastWriter();
    }
    
    /**
     * Closes the device that both threads share, so any reads or writes they make after this act
     * on a closed device.
     */
    public void closeTunDevice(){
        tunDev.close();
    }
    
}
