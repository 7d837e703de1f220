/*
 * Computes the MD5 digest of a file's contents and returns it hex-encoded via BinToHexToBin. The
 * file is streamed through a DigestInputStream in 8 KB reads, so the file's size does not set how
 * much memory is used. When missing files are allowed, a nonexistent path yields the digest of
 * empty input instead of an error.
 */
package com.bratefen.commonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChecksumBuilder {

    private static Logger logger = LoggerFactory.getLogger(FileChecksumBuilder.class);
	
    public static String calculateFileChecksum(String path,
			boolean allowMissingFiles) throws IOException {
		boolean emptyHash = false;
		File file = new File(path);
		if (!file.exists() && allowMissingFiles) { // accept missing file, hash of empty input is returned
			emptyHash = true;
		} else if (!file.isFile()) {
			 throw new IOException("Invalid filename specification. "+path + " is not a normal file.");
		}
    	
        MessageDigest md =null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			logger.error(LoggingMarkers.FATAL_MARKER, "FATAL: Could not find MD5 algorithm: ", e);
	 		System.exit(-1);
		} 

		if (!emptyHash) {
			InputStream is = new FileInputStream(path);
			try {
				is = new DigestInputStream(is, md);
				// read stream to EOF as required for full buffer-based version of digesting
				byte[] tmp = new byte[8192];
				int bytesRead = 0;
				while (bytesRead >= 0) {
					bytesRead = is.read(tmp);
				}
			} catch (IOException ex) {
				// re-throw the exception
				throw ex;
			} finally {
				is.close();
			}
		}
        
		byte[] digest = md.digest();
		String checksum = BinToHexToBin.bytesToHex(digest);
		logger.trace("Checksum for file:"+path+": #" +checksum+"#");
        return checksum;
    }

	
}
