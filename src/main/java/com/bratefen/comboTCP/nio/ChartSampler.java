/*
 * Collects chart data for a polling reader. sample appends values to per-name lists only while the
 * reader is active, and sampleMean accumulates per-name totals. getValues activates sampling,
 * returns snapshots of both tables and resets them. If getValues goes uncalled for 60 seconds, the
 * next sample clears every list and stops sampling until getValues runs again. Names must be
 * registered before use.
 */
package com.bratefen.comboTCP.nio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ChartSampler 
{
	private Hashtable<String, ArrayList<Double>> monitoredVariablesValues = new Hashtable<String, ArrayList<Double>>();
	private Hashtable<String, Double> meanVariablesValues = new Hashtable<String, Double>();
    private long dateMarkNs = System.nanoTime();
    private static final long MAX_CP_INACTIVITY_INTERVAL_NS = 60000000000L;
    
    public synchronized void registerVariable(String name)
    {
    	this.monitoredVariablesValues.put(name, new ArrayList<Double>());
    }
    
    public synchronized void registerMeanVariable(String name)
    {
    	this.meanVariablesValues.put(name, 0.0d);
    }    
    
    public synchronized void sampleMean(String key, int totalRead)
    {
    	// Accumulates even while sampling is inactive. getValues later turns the total into a
    	// per-millisecond mean.
    	this.meanVariablesValues.put(key, this.meanVariablesValues.get(key).doubleValue() + totalRead);
    }

    public boolean isCPActive()
    {
    	return this.cpIsActive;
    }
    
    private boolean cpIsActive = false;
    public synchronized void sample(String key, double totalRead) 
    {
    	if (this.cpIsActive) 
    	{
    		long tick = System.nanoTime();
    		if(tick - this.dateMarkNs >= MAX_CP_INACTIVITY_INTERVAL_NS)
    		{
    			Enumeration<String> keys = this.monitoredVariablesValues.keys();
    			while(keys.hasMoreElements())
    			{
    				this.monitoredVariablesValues.get(keys.nextElement()).clear();
    			}
    			this.cpIsActive = false; // no reader for too long: stop sampling until getValues is called again
    			return;
    		}
    		this.monitoredVariablesValues.get(key).add(totalRead);
    	}
    }

    public synchronized Hashtable[] getValues() 
    {
    	this.cpIsActive = true;
        long nowns = System.nanoTime();
        long timeElapsedNs = nowns - this.dateMarkNs;
        this.dateMarkNs = nowns;
        
    	Enumeration<String> keys = this.meanVariablesValues.keys();
    	String key = null;
    	while(keys.hasMoreElements())
    	{
    		key = keys.nextElement();
    		// Divides by whole elapsed milliseconds, so 5000 accumulated over 2,500,000,000 ns
    		// gives 5000/2500 = 2.0. Under one millisecond the integer divisor is 0 and the result
    		// is infinity or NaN.
    		this.meanVariablesValues.put(key, this.meanVariablesValues.get(key).doubleValue()/(timeElapsedNs/1000000L));
    	}

    	Hashtable[] result = 
        {
			new Hashtable(this.monitoredVariablesValues), new Hashtable(this.meanVariablesValues)
		};

    	keys = this.meanVariablesValues.keys();
    	while (keys.hasMoreElements()) 
    	{
    		key = keys.nextElement();
    		this.meanVariablesValues.put(key, 0.0d);
    	}
    	
        keys = this.monitoredVariablesValues.keys();
        while (keys.hasMoreElements()) 
        {
        	key = keys.nextElement();
        	// The Hashtable copy above is shallow and still holds the old lists. Clearing them
        	// instead of replacing them would empty the returned snapshot.
        	this.monitoredVariablesValues.put(key, new ArrayList());
        }
    	return result;
    }
}
