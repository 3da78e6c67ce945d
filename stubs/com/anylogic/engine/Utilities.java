// Stand-in for the AnyLogic engine (not served by any registry): the utility functions the code calls.
package com.anylogic.engine;

public class Utilities {

	/**
	 * Division that yields zero instead of dividing by zero.
	 */
	public static double zidz(double a, double b) {
		return b == 0 ? 0 : a / b;
	}

	/**
	 * The stand-in has nothing to prepare before an experiment starts.
	 */
	public static void prepareBeforeExperimentStart_xjal(Class<?> experimentClass) {
	}
}
