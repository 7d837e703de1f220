package com.bratefen.comboTCP.nio;

import java.util.Arrays;

/**
 * Median over a ring buffer of the last N observations, where seq is the next slot to write.
 */
public class MovingMedian {
    // the sequence number
    private int seq = 0;
    // the window size
    private int N;
    // The next incoming observation
    private double x;
    // The estimation of the attribute before the new observation arrives
    private double s;
    // The array of samples
    private double samples[];
    // This indicates whether the samples array is filled with N values
    // (i.e. whether the window is full)
    private boolean full = false;

    /**
     * Constructs and initializes a moving median estimator with sample size N.
     * 
     * @param N
     *          the size of the moving median window used by this estimator.
     * @param x
     *          the first observation of the estimated attribute.
     */
    public MovingMedian(int N, double x) {
        this.N = N;
        this.x = x;
        this.s = x;
        this.samples = new double[N];
        samples[seq] = x;
        seq++;
    }

    /**
     * Adds a new observation and recomputes the median of the window.
     * 
     * @param observation - the new observation of the estimated attribute.
     */
    public void update(double observation) {
        this.x = observation;
        // we have to check whether the seq points to an empty position in
        // the samples array or not
        if (seq >= N) {
            full = true;
            seq = 0;
        }
        samples[seq] = x;
        seq++;
        if (full) {
            // clone the samples array to avoid sorting it
            double sortedArr[] = samples.clone();
            Arrays.sort(sortedArr);
            // Takes the lower middle for even N: N=4 takes sortedArr[1]. The exactly-N case before
            // wrapping still averages the two middle values.
            s = sortedArr[(N - 1) / 2];
        } else {
            // clone the samples array to avoid sorting it
            double sortedArr[] = Arrays.copyOf(samples, seq);
            Arrays.sort(sortedArr);
            // compute the new estimation of the median
            if (seq % 2 == 1) { // seq >= 3 has already been ensured
                s = sortedArr[(seq - 1) / 2];
            } else { // seq is a positive even value
                // For an even count, seq=4 averages sortedArr[1] and sortedArr[2].
                s = (sortedArr[seq / 2 - 1] + sortedArr[seq / 2]) / 2.0;
            }
        }
    }

    public double getEstimation() {
        return s;
    }



}
