package com.bratefen.comboTCP.nio.debug;

/**
 * Knuth-Morris-Pratt search of a byte pattern in the first len bytes of a packet.
 */
public class KMPMatch {

	/**
	 * @return the first index of pattern in data[0..len), or -1 if absent (or data or pattern is null)
	 */
	public static int indexOf(byte[] data, int len, byte[] pattern) {
		if (data == null || pattern == null || pattern.length == 0)
			return -1;
		int[] failure = computeFailure(pattern);
		int j = 0;
		for (int i = 0; i < Math.min(len, data.length); i++) {
			while (j > 0 && pattern[j] != data[i])
				j = failure[j - 1];
			if (pattern[j] == data[i])
				j++;
			if (j == pattern.length)
				return i - pattern.length + 1;
		}
		return -1;
	}

	private static int[] computeFailure(byte[] pattern) {
		int[] failure = new int[pattern.length];
		int j = 0;
		for (int i = 1; i < pattern.length; i++) {
			while (j > 0 && pattern[j] != pattern[i])
				j = failure[j - 1];
			if (pattern[j] == pattern[i])
				j++;
			failure[i] = j;
		}
		return failure;
	}
}
