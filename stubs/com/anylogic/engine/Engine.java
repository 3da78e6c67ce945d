// Stand-in for the AnyLogic engine (not served by any registry): it holds the random generator and
// runs the root agent's startup code; it has no solver, clock or event queue, so the solver and
// time settings are accepted and not used.
package com.anylogic.engine;

import java.util.Date;
import java.util.Random;

public class Engine {
	public static final int SOLVER_ODE_EULER = 0;
	public static final int SOLVER_NAE_MODIFIED_NEWTON = 1;
	public static final int SOLVER_DAE_RK45_NEWTON = 2;

	private final Random random = new Random();

	public void setATOL(double value) {
	}

	public void setRTOL(double value) {
	}

	public void setTTOL(double value) {
	}

	public void setHTOL(double value) {
	}

	public void setSolverODE(int solver) {
	}

	public void setSolverNAE(int solver) {
	}

	public void setSolverDAE(int solver) {
	}

	public void setVMethods(int methods) {
	}

	public void setTimeUnit(TimeUnits units) {
	}

	public void setStartTime(double time) {
	}

	public void setStartDate(Date date) {
	}

	public void setStopTime(double time) {
	}

	public void setStopDate(Date date) {
	}

	/**
	 * The generator behind the model's random draws; its seed decides them.
	 */
	public Random getDefaultRandomGenerator() {
		return random;
	}

	public void start(Agent root) {
		root.onStartup();
	}

	public void runFast() {
	}

	public void stop() {
	}
}
