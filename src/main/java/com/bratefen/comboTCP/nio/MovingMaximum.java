package com.bratefen.comboTCP.nio;

import java.util.ArrayList;

/**
 * Implements the moving maximum over a window of timestamped observations.
 * 
 */ 
public class MovingMaximum {
    
    // Window size
    private int N;
    // The attribute to estimate
    private double s;
    // A vector of the latest observations and their timestamp, ordered from
    // oldest (lowest index) first to newest (highest index) last.
    private ArrayList<TimestampedValue> observationList = new ArrayList<TimestampedValue>();
    
    /**
     * Returned while fewer than N unexpired observations are held.
     */
    protected static final double ESTIMATION_NOT_AVAILABLE = -1.0;
    
    // The time period in ms during which samples remain valid
    private long validityDuration;
    
    /**
     * Constructs and initializes a moving max estimator with sample size N.
     * 
     * @param N
     *          the length of the window that the moving maximum will operate
     *          upon.
     *
     */
    public MovingMaximum(int N, long validityDuration, double x, long timestampNow) {
        this.N = N;
        this.validityDuration = validityDuration;
        this.observationList.add(new TimestampedValue(x, timestampNow));
    }
    
    public void update(double observation, long timestampNow) {
        int curSize = observationList.size();
        // first make sure that the list size is less than N before
        // adding the new observation
        while (curSize >= N) {
            observationList.remove(0); // removes the oldest observation
            curSize--;
        }
        // now remove the observations older than (timestampNow -
        // validityDuration)
        if (curSize > 0) { // TODO check whether we must skip this optimization
            int i ; // must be declared outside of the loop to retain it's value
            for (i=0; i<curSize; i++) {
                // Always tests index 0, since each removal shifts the next oldest there, and stops
                // at the first entry still within validityDuration.
                if ((timestampNow > observationList.get(0).getTimestamp()
                        + validityDuration)) {
                    observationList.remove(0); // removes the oldest observation
                } else {
                    break;
                }
            }
        }

        // now add the last observation
        observationList.add(new TimestampedValue(observation, timestampNow));

        // it is possible that the current size of the observation list is less
        // than N
        curSize = observationList.size();
        // With fewer than N valid entries s keeps its old value, and getEstimation reports
        // ESTIMATION_NOT_AVAILABLE.
        if (curSize < N) return;
        // get the max value
        double maxVal=0;
        for (int i = 0; i < curSize; i++) {
            double val = observationList.get(i).getValue();
            if (maxVal < val)
                maxVal = val;
        }
        s = maxVal;
    }

    ///////////////////////// Public getters ///////////////////////////////////

    /**
     * Return the moving maximum estimation.
     * 
     * @return the moving maximum estimation.
     */
    public double getEstimation() {
        if (observationList.size() >= N)
            return s;
        return ESTIMATION_NOT_AVAILABLE;
    }

}
