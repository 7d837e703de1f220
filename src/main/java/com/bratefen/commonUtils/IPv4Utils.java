/*
 * Converts a dotted-decimal IPv4 string into four raw address bytes, with the first field first.
 */
package com.bratefen.commonUtils;

public class IPv4Utils
{
	public static byte[] stringToRawIPAddress(String ipaddr) {
		String[] fields = ipaddr.split("\\.");
		byte[] ipBytes = new byte[4];
		// Fields keep only their low eight bits, so 256 becomes 0; fewer than four fields throws.
		ipBytes[3] = (byte) (Integer.parseInt(fields[3]) & 0xff);
		ipBytes[2] = (byte) (Integer.parseInt(fields[2]) & 0xff);
		ipBytes[1] = (byte) (Integer.parseInt(fields[1]) & 0xff);
		ipBytes[0] = (byte) (Integer.parseInt(fields[0]) & 0xff);
		return ipBytes;
	}

}
