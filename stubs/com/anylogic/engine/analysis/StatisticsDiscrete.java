// Stand-in for the AnyLogic engine (not served by any registry): statistics over added samples.
package com.anylogic.engine.analysis;

public class StatisticsDiscrete {
	private int count;
	private double mean;
	// Sum of squared deviations from the running mean (Welford's method).
	private double squares;

	public void add(double value) {
		count++;
		double delta = value - mean;
		mean += delta / count;
		squares += delta * (value - mean);
	}

	public int count() {
		return count;
	}

	public double mean() {
		return mean;
	}

	/**
	 * Sample standard deviation; 0 with fewer than two samples.
	 */
	public double deviation() {
		return count < 2 ? 0 : Math.sqrt(squares / (count - 1));
	}
}
