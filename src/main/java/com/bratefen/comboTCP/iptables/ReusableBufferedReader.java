package com.bratefen.comboTCP.iptables;

import com.bratefen.asyncLogging.AsyncLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads lines from two fixed buffers used alternately. A returned line points into these buffers,
 * so later reads can overwrite it.
 */
public class ReusableBufferedReader {
	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	private final int bufLength;
	private final byte[] buf1;
	private final byte[] buf2;
	private byte[] fillingBuf;
	private byte[] drainingBuf;
	private int offsetInUse=0;
	private int limitInUse=0;
	private static final byte newLineByte = 10;
	private InputStream inputStreamInUse=null;
	
	public ReusableBufferedReader(int internalBufferLength){
		bufLength = internalBufferLength;
		buf1 = new byte[bufLength]; 
		buf2 = new byte[bufLength];
		clear();
	}

	/**
	 * Forget what has been read so far
	 */
	public void clear(){
		// Both roles start on buf1 at offset 0, so no data remains from before.
		fillingBuf = buf1;
		drainingBuf = buf1;
		offsetInUse=0;
		limitInUse=0;
	}
	
	public void setInputStream(InputStream inputStream){
		inputStreamInUse = inputStream;
	}
	
	public void close() throws IOException{
		inputStreamInUse.close();
	}
	
	
	/**
	 * Reads a line in a zero-copy way. Returns a composite byte array object. Not thread-safe.
	 * 
	 * @return the line without its newline, or null at end of stream
	 * @throws IOException if reading the input stream fails
	 */
	public CompositeByteArray readLine() throws IOException {

		// Fast path: a complete line is already buffered.
		int newLineIndex = indexOf(drainingBuf, offsetInUse, limitInUse, newLineByte);
		if (newLineIndex >= 0){
			final int prevOffset = offsetInUse;
			offsetInUse = newLineIndex + 1;
			return new CompositeByteArray(drainingBuf, prevOffset, null, newLineIndex - prevOffset);
		}
		do {

			if (limitInUse == bufLength && drainingBuf != fillingBuf) {
				// Both buffers hold only this unfinished line, so reading on would overwrite its
				// start. The line is dropped up to its newline and the next line is read instead.
				log4j.warn("Skipped an input line longer than the internal buffer length " + bufLength);
				clear();
				do {
					limitInUse = inputStreamInUse.read(buf1, 0, bufLength);
					if (limitInUse < 0) {
						clear();
						return null;
					}
					newLineIndex = indexOf(buf1, 0, limitInUse, newLineByte);
				} while (newLineIndex < 0);
				offsetInUse = newLineIndex + 1;
				newLineIndex = indexOf(buf1, offsetInUse, limitInUse, newLineByte);
				continue;
			}
			shiftIfRequired();
			int bytesRead = inputStreamInUse.read(fillingBuf, limitInUse, bufLength - limitInUse);
			// A zero-byte read is only logged, and the loop reads again.
			if (bytesRead==0){
				log4j.error("inputStreamInUse.read() returned 0. fillingBuf="+fillingBuf+", limitInUse="+limitInUse+", bufLength="+bufLength);
			}
			
			if (bytesRead < 0) {
				// Leftover bytes without a trailing newline are returned as the final line.
				if (drainingBuf==fillingBuf && offsetInUse >= limitInUse)
					return null; // End of stream and nothing left to drain
				newLineIndex = limitInUse; // Signal to break out of do-while loop

				break;
			}

			// Remember where the newly read bytes start
			final int prevLimitInUse = limitInUse;
			limitInUse += bytesRead;

			// Only the newly read bytes are searched, because earlier ones were already scanned.
			newLineIndex = indexOf(fillingBuf, prevLimitInUse, limitInUse, newLineByte);

		} while (newLineIndex < 0);

		final int prevOffset = offsetInUse;
		offsetInUse = newLineIndex + 1; 

		if (drainingBuf != fillingBuf) {
			// This means we were not at shiftPoint when this method was called but now that new bytes were read, we hit it.
			// The new line is partially in drainingBuf and partially in fillingBuf (which now became the drainingBuf)
			// We avoid copying by maintaining the buffer references in the returned object.
			final int lineLength = bufLength - prevOffset + newLineIndex;

			byte[] prevDrainingBuf = drainingBuf;
			
			drainingBuf = fillingBuf;

			return new CompositeByteArray(prevDrainingBuf, prevOffset, fillingBuf, lineLength);
		} else {
			final int lineLength = newLineIndex - prevOffset;
			return new CompositeByteArray(drainingBuf, prevOffset, null, lineLength);
		}
	}

	private void shiftIfRequired() {

		// Once the filling buffer is full, continue filling the other one from its start
		if (limitInUse == bufLength) {
			if (fillingBuf==buf1) {
				fillingBuf = buf2;
			} else {
				fillingBuf = buf1;
			}
			limitInUse = 0;
		}

	}

	/**
	 * The limit is exclusive; -1 is returned when the byte is absent.
	 */
	private int indexOf(final byte[] haystack, final int offset, final int limit, final byte needle) {
		for (int i=offset; i<limit; i++)
			if (haystack[i] == needle)
				return i;
		return -1; // not found
	}
	
}
