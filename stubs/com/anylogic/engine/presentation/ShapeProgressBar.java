// Stand-in for the AnyLogic engine (not served by any registry): a progress bar that only keeps its
// range's maximum, as nothing is drawn.
package com.anylogic.engine.presentation;

public class ShapeProgressBar {
	private double max;

	public void setRange(double min, double max) {
		this.max = max;
	}

	public double getMax() {
		return max;
	}
}
