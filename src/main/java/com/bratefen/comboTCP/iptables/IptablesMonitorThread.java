/*
 * Runs a background thread that drives an external shell process and turns its counter output into
 * per-port maps. Each cycle waits on lock until requestMeasurement or requestFinish is called,
 * then writes one byte, "m" or "q", to the process's stdin. After "m" it clears the seven maps and
 * reads lines through the shared ReusableBufferedReader, parsing lines shaped like
 * "[packets:bytes] -A USAGELOGGING..." into the output, ack, input or input-ack maps keyed by
 * port. The second line starting with "#" ends the measurement and sets
 * IptablesMonitor.measurementDone under commandLock, after which queryMeasurements reads the maps.
 * An EOF or an inconsistent request state exits the JVM, while an IOException ends the thread
 * after closing the streams.
 */
package com.bratefen.comboTCP.iptables;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * This is the internal thread monitoring iptables counters
 *
 */
public class IptablesMonitorThread extends Thread {

	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	private static final String CMD 
		= new String("/opt/bratefen-scripts/stdioproxy.sh");
	private Process proc;
	private final Object lock=new Object();
	private boolean resultRequested=false;
	/**
	 * Volatile so the wait loop and the check after it see a finish request set by another thread.
	 */
	private volatile boolean finishRequested=false;
	
	/**
	 * Filled only by this thread during one measurement and read by
	 * IptablesMonitor.queryMeasurements once measurementDone is set; each map is keyed by port.
	 */
	final HashMap<Integer, Long> tempAckPacketsHash = new HashMap<Integer,Long>();
	final HashMap<Integer, Long> tempAckBytesHash = new HashMap<Integer,Long>();
	final HashMap<Integer, Long> tempInputPacketsHash = new HashMap<Integer,Long>();
	final HashMap<Integer, Long> tempInputBytesHash = new HashMap<Integer,Long>();
	final HashMap<Integer, Long> tempInputPlainAcksPacketsHash = new HashMap<Integer,Long>();
	final HashMap<Integer, Long> tempOutputPacketsHash = new HashMap<Integer,Long>();
	final HashMap<Integer, Long> tempOutputBytesHash = new HashMap<Integer,Long>();
	
	private static final String USAGELOGGING_CHAIN = "USAGELOGGING";
	private static final String USAGELOGGING_INPUT_CHAIN_POSTFIX = "_INPUT";
	private static final String PORT_CUE = "port ";
	private static final byte[] HASHBYTE = "#".getBytes();
	private static final byte[] OPENBRACKETBYTE = "[".getBytes();
	private static final byte[] ABYTE = "A".getBytes();
	private static final byte[] SPACEBYTE = " ".getBytes();
	private static final byte[] COLONBYTE = ":".getBytes();
	private static final byte[] USAGELOGGING_CHAIN_BYTES = USAGELOGGING_CHAIN.getBytes();
	private static final byte[] USAGELOGGING_INPUT_CHAIN_POSTFIX_BYTES = USAGELOGGING_INPUT_CHAIN_POSTFIX.getBytes();
	private static final byte[] PORT_CUE_BYTES = PORT_CUE.getBytes();

	/**
	 * A single reader is used during iptables monitor runtime
	 */
	private static final ReusableBufferedReader bReader = new ReusableBufferedReader(4096);

	private final IptablesMeasurementsProcessor iptablesMeasurementsProcessor;

	public IptablesMonitorThread(String name, IptablesMeasurementsProcessor iptablesMeasurementsProcessor) {
		super(name);
		this.iptablesMeasurementsProcessor = iptablesMeasurementsProcessor;
	}

	@Override
	public void run(){

		final String[] cmdArgs = new String[]{"/bin/bash", "-c", CMD};
		InputStream stdOut = null;
		OutputStream stdIn = null;
		final byte[] m = "m".getBytes();
		final byte[] q = "q".getBytes();

		long nowms,startms,startsms2,frequency,freq2;
		int commentLinesEncountered;
		int portIndex, port,aIndex,currentIndex;
		boolean isAckLine,isInputLine;
		CompositeByteArray line;
		long packets,bytes;
		try {
			ProcessBuilder pb = new ProcessBuilder();
			// Merging stderr into stdout means any error text from the script is read as ordinary
			// lines and skipped unless it matches the counter pattern.
			pb.redirectErrorStream(true);
			proc = pb.command(cmdArgs).start();
			stdOut = proc.getInputStream();
			stdIn = proc.getOutputStream();
			// bReader is static, so state left over from an earlier thread is dropped before the
			// new stream is attached.
			bReader.clear();
			bReader.setInputStream(stdOut);
			
			startms = System.nanoTime() / 1000000;
			startsms2=startms;
			frequency=0;
			freq2=0;

			iptablesMeasurementsProcessor.updateNextDoStatTime(startms);
				
			while(true){
				// Optional tracing for diagnostic purposes
				if (NioServer.isTraceEnabled){
					freq2++;
					nowms = System.nanoTime() / 1000000;
					if (nowms - startsms2 > 1000){
						log4j.trace(new StringBuilder("IptablesMonitorThread main loop spinning @").append(freq2).append("Hz").toString());
						freq2=0;
						startsms2=nowms;
					}
				}
				
				/**
				 * Wait until we have pending result requests
				 */
				synchronized(lock){
					// The loop guards against spurious wakeups; interrupts are swallowed and the
					// wait resumes.
					while(!resultRequested && !finishRequested){
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
					}
				}

				byte[] writeChar;
				// A finish request wins over a pending measurement request when both are set.
				if(finishRequested)
					writeChar = q; 
				else if (resultRequested){
					// A request reaching this thread without commandSubmitted set means the two
					// sides disagree, and the JVM is stopped with exit code 1.
					if(!IptablesMonitor.commandSubmitted) {
						log4j.fatal("IptablesMonitor.commandSubmitted: Invalid state.");
						System.exit(1);
					}
					resultRequested=false;
					writeChar = m;
				} else {
					log4j.error("iptables Monitor inexplicably stopped waiting. This should have never happened.");
					continue;
				}

				// Write a single character to signal an iptables counter request (or a graceful shutdown) down the pipe
				stdIn.write(writeChar);
				stdIn.flush();
				// After "q" no output is read, so the loop ends here and the finally block closes
				// the streams.
				if (writeChar == q) break; // the script quits without an answer
				
				commentLinesEncountered=0;
							
				// Clearing first keeps counters for ports missing from this measurement from
				// lingering, so queryMeasurements sees null for them.
				tempAckPacketsHash.clear();
				tempAckBytesHash.clear();
				tempInputPacketsHash.clear();
				tempInputBytesHash.clear();
				tempInputPlainAcksPacketsHash.clear();
				tempOutputPacketsHash.clear();
				tempOutputBytesHash.clear();

				// Read the printed lines until the second comment line is encountered. This signals the end of one measurement.
				while (true) {
					// Optional tracing for diagnostic purposes
					if (NioServer.isTraceEnabled){
						frequency++;
						nowms = System.nanoTime() / 1000000;
						if (nowms - startms > 1000){
							log4j.trace(new StringBuilder("IptablesMonitorThread readline() spinning @").append(frequency).append("Hz").toString());
							frequency=0;
							startms=nowms;
						}
					}

					line = bReader.readLine();
					if (line == null) {
						log4j.fatal("Reading external script's "+CMD+" output encountered an EOF. Oh no.");
						System.exit(2);
					}

					// The first "#" line only starts a block; the second ends it, and
					// measurementDone is set under commandLock so queryMeasurements can proceed.
					if (line.startsWith(HASHBYTE)) {
						++commentLinesEncountered;
						if (commentLinesEncountered >= 2) {
							synchronized (IptablesMonitor.commandLock) {
								IptablesMonitor.measurementDone = true; // Signal that we are done
								break; // We are done
							}
						}
						continue;
					}

					if (!line.startsWith(OPENBRACKETBYTE))
						continue; // We skip lines not starting with an open bracket (the counters field)
					
					aIndex=line.indexOf(ABYTE);
					// Skips "A " to land on the chain name; for "[12:3400] -A USAGELOGGING",
					// aIndex is 11 and currentIndex 13.
					currentIndex=aIndex+2;

					if (!line.regionMatches(currentIndex, USAGELOGGING_CHAIN_BYTES, 0, USAGELOGGING_CHAIN_BYTES.length)) continue;
					currentIndex += USAGELOGGING_CHAIN_BYTES.length;
					
					isAckLine = false;
					isInputLine = false;

					// Input lines have the string: "USAGELOGGING_INPUT", instead of "USAGELOGGING"
					if (line.regionMatches(currentIndex, USAGELOGGING_INPUT_CHAIN_POSTFIX_BYTES, 0,
							USAGELOGGING_INPUT_CHAIN_POSTFIX_BYTES.length)) {
						isInputLine = true;
						currentIndex += USAGELOGGING_INPUT_CHAIN_POSTFIX_BYTES.length;
					}
					// The port digits start right after the "port " cue found past the chain name.
					portIndex = line.indexOf(PORT_CUE_BYTES, currentIndex) + PORT_CUE_BYTES.length;
					// Anything following the port number marks an ack line
					int nextSpaceIndex = line.indexOf(SPACEBYTE, portIndex);
					// A space followed by more text after the port marks an ack line; a space as
					// the last byte does not, and with no space the port runs to the end of the
					// line.
					if (nextSpaceIndex > 0 && nextSpaceIndex != line.getTotalLen() - 1)
						isAckLine = true;
					else if (nextSpaceIndex < 0)
						nextSpaceIndex = line.getTotalLen();

					port = (int) line.getUnsignedLongFromBytes(portIndex, (nextSpaceIndex - portIndex));

					int colonIndex = line.indexOf(COLONBYTE);

					// Extract packet and byte counts from the leading "[packets:bytes]" field
					packets = line.getUnsignedLongFromBytes(1, (colonIndex - 1));
					// The bytes field ends three bytes before 'A' ("] -"), so for "[12:3400] -A"
					// colonIndex 3 and aIndex 11 give start 4 and length 11-3-4 = 4, reading 3400.
					bytes = line.getUnsignedLongFromBytes((colonIndex + 1),(aIndex - colonIndex - 4));

					// Input ack lines store only packets; the other three kinds store packets and
					// bytes.
					if (isInputLine) {
						if (isAckLine)
							tempInputPlainAcksPacketsHash.put(port, packets);
						else {
							tempInputPacketsHash.put(port, packets);
							tempInputBytesHash.put(port, bytes);
						}
					} else {
						if (isAckLine) {
							tempAckPacketsHash.put(port, packets);
							tempAckBytesHash.put(port, bytes);
						} else {
							tempOutputPacketsHash.put(port, packets);
							tempOutputBytesHash.put(port, bytes);
						}
					}

				}

			}
			
			
		} catch (IOException e) {
			log4j.error("Exception thrown while executing cmd:"+cmdArgs[2]+". Details:", e);
		} finally{
			
			if(bReader!=null)
				try {
					bReader.close();
				} catch (IOException e) {
					log4j.error("Could not close BufferedReader for the iptables monitor inputStream. Details:", e);
				}
			if(stdOut!=null)
				try {
					stdOut.close();
				} catch (IOException e) {
					log4j.error("Could not close stdOut inputStream. Details:", e);
				}
			if(stdIn!=null)
				try {
					stdIn.close();
				} catch (IOException e) {
					log4j.error("Could not close stdIn outputStream. Details:", e);
				}
		}
		
	}

	/**
	 * This method is to be called by external threads, requesting the IptablesMonitor
	 * thread to get some counters.
	 */
	public void requestMeasurement(){
		synchronized(lock){
			// Consumed and reset by the thread once it wakes, so several calls before then yield
			// one measurement.
			resultRequested = true;
			lock.notify();
		}
	}

	/**
	 * This method is to be called by external threads, requesting the IptablesMonitor
	 * thread to finish.
	 */
	public void requestFinish(){
		synchronized(lock){
			finishRequested = true;
			lock.notify();
		}
	}


}
