package dradalin;

import com.anylogic.engine.Agent;

/**
 * The experiment that owns the optimization. startMCrun looks these methods up on the superclass
 * of the experiment it is given, so callers pass a direct subclass that defines the objective.
 */
public abstract class OptimizationExperiment extends Agent {

	/**
	 * Runs after the model's defaults are set and before the chromosome's genes are written.
	 */
	public void beforeIteration(Agent root) {
	}

	/**
	 * Runs after each replication.
	 */
	public void afterIteration(Agent root) {
	}

	/**
	 * The objective sampled from the model once a replication ends.
	 */
	public abstract double expression(Agent root);
}
