// Stand-in for the AnyLogic engine (not served by any registry): the base of custom experiments.
package com.anylogic.engine;

public abstract class ExperimentCustom {

	public ExperimentCustom(Object owner) {
	}

	/**
	 * The stand-in reads no command-line arguments.
	 */
	public void setCommandLineArguments_xjal(String[] args) {
	}

	/**
	 * Creates a new engine with the experiment's solver settings.
	 */
	public Engine createEngine() {
		Engine engine = new Engine();
		setupEngine_xjal(engine);
		return engine;
	}

	public void setupEngine_xjal(Engine engine) {
	}

	public abstract void run();
}
