package com.bratefen.comboTCP.socketUtils;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressionUtils {
	/**
	 * Resets the given Deflater so its previous state does not interfere,
	 * then compresses the given input range into the output buffer starting
	 * at outputOffset.
	 *
	 * This method does NOT set the compression level or strategy; those
	 * should be set directly via Deflater.setLevel(..) and
	 * Deflater.setStrategy(..).
	 * 
	 * @param deflater  				Deflater to use
	 * @param input						Input I want to compress
	 * @param inputOffset				Offset in the input
	 * @param inputLength				Length of the input we want to compress
	 * @param output					Output Buffer
	 * @param outputOffset				Offset in the Output Buffer
	 * @return							Returns how many compressed bytes were written in current call
	 */
	public static int zlibCompress(Deflater deflater, 
			byte[] input, int inputOffset, int inputLength,  
			byte[] output, int outputOffset) {
		// Without reset, data or end-of-stream state from a previous call would corrupt this
		// stream.
		deflater.reset();
		deflater.setInput(input, inputOffset, inputLength);
		// finish() lets this single deflate call emit the complete stream, trailer included.
		deflater.finish();
		// If the space after outputOffset is too small, only what fits is written. The rest is not
		// produced by this call and is lost on the next reset.
		return deflater.deflate(output, outputOffset, output.length-outputOffset);
	}
	
	/**
	 * Resets the given Inflater so its previous state does not interfere,
	 * then uncompresses the given input range into the output buffer starting
	 * at outputOffset.
	 * 
	 * @param inflater					Inflater to use
	 * @param input						Input I want to uncompress
	 * @param inputOffset				Offset in the input
	 * @param inputLength				Length of the input we want to uncompress
	 * @param output					Output Buffer
	 * @param outputOffset				Offset in the Output Buffer
	 * @return							Returns how many bytes were uncompressed in current call
	 * 
	 * @throws DataFormatException
	 */
	public static int zlibUncompress(Inflater inflater, 
			byte[] input, int inputOffset, int inputLength, 
			byte[] output, int outputOffset) throws DataFormatException {
		inflater.reset();
		inflater.setInput(input, inputOffset, inputLength);
		// A single call: inflate writes at most the space after outputOffset. Invalid zlib input
		// raises DataFormatException.
		return inflater.inflate(output, outputOffset, output.length-outputOffset);
	}
}
