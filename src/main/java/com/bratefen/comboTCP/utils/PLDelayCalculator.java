/*
 * Estimates the expected delay multiplier, in one-way delays, that a packet-loss percentage causes
 * when each loss costs a retry. The private helpers hold the exact model: k losses followed by a
 * success happen with probability (1-p)p^k and cost 2k+1 delays, and printoutValues sums that
 * series numerically for 0.0 to 99.9 percent. The public solve skips the series and evaluates a
 * piecewise polynomial in the percentage instead.
 */
package com.bratefen.comboTCP.utils;

public class PLDelayCalculator {
	/**
	 * Takes a percentage, not a fraction; e.g. 10% and two losses give 0.9 * 0.01 = 0.009.
	 */
	private static double getProbability(double packetLossPerCent, int lostPackets) {
		double plFactor = packetLossPerCent / 100.0;
		return (1.0 - plFactor) * Math.pow(plFactor, lostPackets);
	}
	
	private static double getDelay(double onewayDelay, int lostPackets) {
		return getDelayMultiplier(lostPackets) * onewayDelay;
	}
	
	private static int getDelayMultiplier(int lostPackets) {
		// Zero losses cost one delay and each loss adds two more, so two losses give 5.
		return 2*lostPackets + 1;
	}

	/**
	 * One term of the expected multiplier; at 10% and one loss it is 0.9 * 0.1 * 3 = 0.27. The
	 * whole series sums to 1 + 2p/(1-p), e.g. 3 at 50%.
	 */
	private static double getProbabilityDelayMultiplier(double packetLossPerCent, int lostPackets) {
		return getProbability(packetLossPerCent, lostPackets) * getDelayMultiplier(lostPackets);
	}

	@SuppressWarnings("unused")
	private static void printoutValues() {
		double[] inputArray = new double[1000];
		double[] outputArray = new double[1000];
		for(int i=0 ; i<1000 ; i++)
			inputArray[i] = i*0.1;
		
		for(int i=0 ; i<1000 ; i++) {
			double packetloss = inputArray[i];
			double delaySum = 0;
			int lostPackets = 0;
			while(true) {
				double nextPDMValue = getProbabilityDelayMultiplier(packetloss, lostPackets);
				// Stops only once the power of the loss fraction underflows to zero; at 0% that
				// happens at the second term, since Math.pow(0, 0) is 1, leaving a sum of exactly
				// 1.
				if(nextPDMValue <= 0) {
					outputArray[i] = delaySum;
					break;
				} else {
					delaySum += nextPDMValue;
				}
				lostPackets++;
			}
		}
		
		// PRINT ARRAYS
		for(int i=0 ; i<1000 ; i++) {
			System.out.format("%.1f %.5f\n", inputArray[i], outputArray[i]);
		}
	}
	
	// Piecewise polynomial approximations of the expected delay multiplier
	// for a given packet loss percentage, one polynomial per loss range.
	private static class PolynomialSolution {
		// Coefficients are in ascending powers of x (first one is the constant term)
		static double[] solution03terms =
			{
				1.0000019831378295d,
				1.9989131105269085e-2d,
				2.0934877136198193e-4d
			};
		static double[] solution310terms =
			{
				1.0005719416627514d,
				1.9707618280017127e-2d,
				2.4531266885162407E-4d
			};
		static double[] solution1030terms =
			{
				1.0276726115123027d,
				1.5679478997122773e-2d,
				3.9667390537261206E-4d
			};
		static double[] solution3050terms =
			{
				0.6066551462898521d,
				5.6338853264211335e-2d,
				-9.684162176254124e-4d,
				1.5974404766403934e-5d
			};
		static double[] solution5070terms =
			{
				-9.821591182380399d,
				0.6393893218592938d,
				-1.187740787934999e-2d,
				8.432915729662233e-5d
			};
		static double[] solution7090terms =
			{
				4284.914682278075d,
				-358.7771434757733d,
				11.441275013783212d,
				-0.16337859996640947d,
				6.428955490474092e-4d,
				9.555768879314748e-6d,
				-1.17887760212004e-7d,
				3.867228962152454e-10d
			};
		static double[] solution9097terms =
			{
				115743.01899200119d,
				8871.752050173469d,
				-525.0230170408195d,
				9.346998806688873d,
				-0.07075861095548133d,
				1.9763502831132254e-4d
			};
		static double[] solution97100terms =
			{
				6.423962145794076e9d,
				-1.7890068843919626e8d,
				1.1698423487910836e6d,
				2103.4339127903495d,
				60.82673892710476d,
				-1.4363252616266133d,
				5.944830050506225e-3d
			};
		
		public static double solve(double packetLossPerCent) {
			double[] solutionTmp;
			     // Each bound is inclusive, so 3.0 uses the first polynomial and 3.01 the second;
			     // values below zero fall into the first and values above 100 into the last.
			     if(packetLossPerCent <= 3.0)    solutionTmp = solution03terms;
			else if(packetLossPerCent <= 10.0)   solutionTmp = solution310terms;
			else if(packetLossPerCent <= 30.0)   solutionTmp = solution1030terms;
			else if(packetLossPerCent <= 50.0)   solutionTmp = solution3050terms;
			else if(packetLossPerCent <= 70.0)   solutionTmp = solution5070terms;
			else if(packetLossPerCent <= 90.0)   solutionTmp = solution7090terms;
			else if(packetLossPerCent <= 97.0)   solutionTmp = solution9097terms;
			else                        		 solutionTmp = solution97100terms;

			// INPUT -> OUTPUT (NO LOSS -> 1), (50% LOSS -> 3), (100% LOSS -> InfiniteAsymptote)
			double innerTmp = 1.0;
			double outerTmp = 0.0;
			// innerTmp holds successive powers of the percentage, so each coefficient meets its
			// own power; at 0.5 this gives about 1.01005, close to the series value 1 +
			// 0.01/0.995.
			for(double y : solutionTmp) {
				outerTmp += (y * innerTmp);
				innerTmp *= packetLossPerCent;
			}
			return outerTmp;
		}
	}
	
	public static void main(String[] args) {
		double value = 0.5;
		System.out.println(new StringBuilder("PDM(").append(value).append(") == ").append(PolynomialSolution.solve(value)).toString());
	}
	
	/**
	 * Expects a percentage from 0 to 100, the same scale as the private series helpers.
	 */
	public static double solve(double packetLossPerCent) {
		return PolynomialSolution.solve(packetLossPerCent);
	}
}
