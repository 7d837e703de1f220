package com.bratefen.comboTCP.nio.stats;

/**
 * Keeps the last observed retransmission count and a running total of retransmissions
 */
public class RetransmissionStats {
	
	/* **** ************************** ****
	 *            ATTRIBUTES             *
	 * **** ************************** ****/
	private long lastRetrans;
	private long retransTotal;
	
	
	
	/* **** ************************** ****
	 *           CONSTRUCTOR              *
	 * **** ************************** ****/
	public RetransmissionStats() {
		this.lastRetrans = 0;
		this.retransTotal = 0;
	}
	
	
	
	/* **** ************************** ****
	 *              GETTERS               *
	 * **** ************************** ****/
	
	public long getLastRetrans() {
		return lastRetrans;
	}


	/* **** ************************** ****
	 *              SETTERS               *
	 * **** ************************** ****/
	public void setLastRetrans(long lastRetrans) {
		this.lastRetrans = lastRetrans;
	}

	public long getRetransTotal() {
		return retransTotal;
	}

	/**
	 * Increase retransTotal by the value of newRetrans
	 * @param newRetrans
	 * @return retransTotal
	 */
	public long increaseRetransTotal(long newRetrans) {
		// Adds rather than replaces. A negative argument lowers the total. The value returned is
		// the total after the addition.
		this.retransTotal += newRetrans;
		return retransTotal;
	}
	
	/**
	 * Clears only the running total. lastRetrans keeps its value.
	 */
	public void resetRetransTotal() {
		this.retransTotal = 0;
	}
	

}
