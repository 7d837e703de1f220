/*
 * Collects two kinds of per-variable data under one lock: lists of individual samples and running
 * sums, both handed out by getValues. A key must be registered before sample or sampleMean uses
 * it, since both look it up without a null check. Each getValues call marks the consumer active
 * and restarts the inactivity clock. sample records values only while active, and once 60 seconds
 * pass without a poll it empties every list and goes inactive. sampleMean ignores the flag, so
 * sums always accumulate.
 */
package com.bratefen.comboTCP.rmiChartSampler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ChartSampler {
	private Hashtable<String, ArrayList<Double>> monitoredVariablesValues = new Hashtable<String, ArrayList<Double>>();
	private Hashtable<String, Double> meanVariablesValues = new Hashtable<String, Double>();
	/**
	 * Time of the last getValues call, or construction time before the first; both the inactivity
	 * check and the rate divisor measure from it.
	 */
	private long dateMarkNs = System.nanoTime();
	
	// If sampling values are not requested within 60 seconds, consider
	// sampling finished and clear the collected samples
	private static final long MAX_CP_INACTIVITY_INTERVAL_NS = 60 * 1000000000L;
	
	public synchronized void registerVariable(String name)
	{
		monitoredVariablesValues.put(name, new ArrayList<Double>());
	}
	
	public synchronized void registerMeanVariable(String name)
	{
		meanVariablesValues.put(name, (double) 0);
	}
	
	public synchronized void sampleMean(String key, int totalRead) {
		meanVariablesValues.put(key, meanVariablesValues.get(key) + totalRead);
	}
	
	public boolean isCPActive() {
		return cpIsActive;
	}
	
	/**
	 * Volatile so isCPActive can read it without taking the lock that guards the writers.
	 */
	private volatile boolean cpIsActive = false;
	
	public synchronized void sample(String key, double value) {
		if(! cpIsActive) return;
		long tmpValue = System.nanoTime();
		// The value that triggers the timeout is dropped along with the older samples.
		if(tmpValue - dateMarkNs >= MAX_CP_INACTIVITY_INTERVAL_NS) {
			Enumeration<String> keys = monitoredVariablesValues.keys();
			while(keys.hasMoreElements()) {
				monitoredVariablesValues.get(keys.nextElement()).clear();
			}
			cpIsActive = false;
			return;
		}
		
		monitoredVariablesValues.get(key).add(value);
	}

	// 0 -> monitoredVariablesValues
	// 1 -> meanVariablesValues
	@SuppressWarnings(value = { "unchecked" })
	public synchronized Hashtable[] getValues() {
		cpIsActive = true;
		String key = null;
		long nowNs = System.nanoTime();
		long timeElapsedNs = nowNs - dateMarkNs;
		dateMarkNs = nowNs;
		
		Enumeration<String> keys = meanVariablesValues.keys();
		while(keys.hasMoreElements()) {
			key = keys.nextElement();
			// The accumulated sum becomes a per-millisecond rate, e.g. 5000 over 2,500,000,000 ns
			// (2500 ms) gives 2.0. The ns-to-ms division truncates to whole milliseconds, at least one.
			meanVariablesValues.put(key, meanVariablesValues.get(key) / Math.max(1L, timeElapsedNs/1000000));
		}
		
		Hashtable[] result = new Hashtable[2];
		result[0] = new Hashtable<String, ArrayList<Double>>(monitoredVariablesValues);
		result[1] = new Hashtable<String, Double>(meanVariablesValues);
		
		keys = meanVariablesValues.keys();
		while(keys.hasMoreElements()) {
			key = keys.nextElement();
			meanVariablesValues.put(key, (double) 0);
		}
		
		// Fresh lists are put in rather than cleared, because the snapshot copies only the table,
		// so the returned lists stay with the caller untouched.
		keys = monitoredVariablesValues.keys();
		while(keys.hasMoreElements()) {
			key = keys.nextElement();
			monitoredVariablesValues.put(key, new ArrayList<Double>());
		}
		
		return result;
	}

}
