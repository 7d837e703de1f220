/*
 * Arithmetic for cyclic sequence numbers that run from 1 to Integer.MAX_VALUE and wrap back to 1,
 * with 0 meaning no number yet. isLessThanSeqNum orders two numbers and detects a wrap when they
 * are more than 2^30 apart. The min/max helpers combine every socket's last incoming number for
 * one flow, judged against a reference value: numbers before the reference rank below those at or
 * after it.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.comboTCP.nio.linespecs.LineSpecs;

import java.util.HashSet;

public class SequenceNumber {
	static final int MAX_INTEGER = 2147483647;
	/**
	 * 2^30, used as the gap beyond which a wrap is assumed.
	 */
	private static final int HALFMAX_INTEGER = 1073741824;
	
	static final int SEQNUMINITIALVALUE = 1;
	
	static String getInSeqNumStats(int flowId, HashSet<SocketChannelContext> bekhosAllActiveSlowSockets) {
		StringBuilder sb = new StringBuilder();
	
		for (SocketChannelContext socketChannelContext: bekhosAllActiveSlowSockets) {
			LineSpecs als = socketChannelContext.getLineSpecs();
			sb.append(new StringBuilder("[Channel's remote port: ").append(als.getDestPort()).toString());
			sb.append(new StringBuilder("Last incoming seqnum: ").append(socketChannelContext.getInSeqNums()[flowId]).append("],").toString());
		}
		return sb.toString();
	}
	
	static boolean isLessThanSeqNum(int less, int more) {
		// With both arguments in 1..MAX_INTEGER the difference fits in an int, so abs cannot
		// overflow. A gap above the threshold means one side wrapped: for less=2147483000 and
		// more=5 the gap exceeds 2^30 and less>more, so less counts as earlier.
		if (Math.abs(more - less) > SequenceNumber.HALFMAX_INTEGER) {
			if (less > more) {
				return true;
			}
			return false;
		} else {
			if (less < more) {
				return true;
			}			
			return false;
		}
		
	}

	/**
	 * Returned sequence number when incresed exceeding Int.MAX_VALUE will be 1, instead of 0
	 * @param seqNum: the value to be incremented.
	 * @return: seqNum+1 if no overflow occurs, 1 otherwise.
	 */
	static int incSeqNum(int seqNum) {
		seqNum++;
		// Incrementing MAX_INTEGER overflows to Integer.MIN_VALUE, which is below 1 and is
		// replaced by 1, so 0 is never produced by a wrap.
		if (seqNum < SequenceNumber.SEQNUMINITIALVALUE) {
			seqNum = SequenceNumber.SEQNUMINITIALVALUE;
		}
		return seqNum;
	}
	
	static int decrSeqNum(int seqNum) {
		if (seqNum != SequenceNumber.SEQNUMINITIALVALUE) {
			seqNum = seqNum - 1;
		} else {
			// Inverse of incSeqNum: 1 steps back to MAX_INTEGER.
			seqNum = MAX_INTEGER;
		}
		
		return seqNum;
	}
	
	static int getMinNextSeqNum(int [] referenceValueArray, int flowId, HashSet<SocketChannelContext> bekhosAllActiveSlowSockets) {
		int minValue = 0;
		
		for (SocketChannelContext socketChannelContext: bekhosAllActiveSlowSockets) {
			int value = socketChannelContext.getInSeqNums()[flowId];
			// Takes values as they come until a positive one is held, and skips zeros after that;
			// an empty set returns 0.
			if (minValue <= 0) {
				minValue = value;
				continue;
			}
			if (value == 0) {
				continue;
			}
			minValue = calcMinCyclicValue(minValue, value, referenceValueArray[flowId]);
		}
		
		return minValue; // minValue refers a sequence number of a not yet received packet
	}

	static int getMaxNextSeqNum(int [] referenceValueArr, int flowId, int seqNumToIncludeInCalculations, HashSet<SocketChannelContext> bekhosAllActiveSlowSockets) {
		int maxValue = seqNumToIncludeInCalculations;
		
		for (SocketChannelContext socketChannelContext: bekhosAllActiveSlowSockets) {
			int value = socketChannelContext.getInSeqNums()[flowId];
			if (value == 0) {
				continue;
			}
			maxValue = calcMaxCyclicValue(maxValue, value, referenceValueArr[flowId]);
		}
		
		return maxValue; // maxValue refers a sequence number of a not yet received packet		
	}
	
	private static int calcMaxCyclicValue(int valueA, int valueB, int referenceValue) {
		if (valueA == valueB) {
			return valueA;
		}
		boolean aLTRef = isLessThanSeqNum(valueA, referenceValue); 
		boolean bLTRef = isLessThanSeqNum(valueB, referenceValue); 
		if (aLTRef && !bLTRef) {
			return valueB;
		} else if (!aLTRef && bLTRef) {
			return valueA;
		} else {
			return isLessThanSeqNum(valueA, valueB) ? valueB: valueA;
		}
		
	}
	
	private static int calcMinCyclicValue(int valueA, int valueB, int referenceValue) {
		if (valueA == valueB) {
			return valueA;
		}
		boolean aLTRef = isLessThanSeqNum(valueA, referenceValue); 
		boolean bLTRef = isLessThanSeqNum(valueB, referenceValue); 
		// A value before the reference ranks below one at or after it: with reference 100, the
		// minimum of 90 and 110 is 90, while calcMaxCyclicValue picks 110.
		if (aLTRef && !bLTRef) {
			return valueA;
		} else if (!aLTRef && bLTRef) {
			return valueB;
		} else {
			return isLessThanSeqNum(valueA, valueB) ? valueA: valueB;
		}
		
	}
	
}
