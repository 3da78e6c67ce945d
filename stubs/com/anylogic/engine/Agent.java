// Stand-in for the AnyLogic engine (not served by any registry): the base of models and experiments.
package com.anylogic.engine;

public class Agent {

	/**
	 * A model overrides this to give its parameters their default values.
	 */
	public void setParametersToDefaultValues() {
	}

	/**
	 * The model's startup code, which Engine.start runs.
	 */
	public void onStartup() {
	}

	/**
	 * Reports the error on standard error and returns, so the caller goes on.
	 */
	public void error(String message) {
		System.err.println("error: " + message);
	}
}
