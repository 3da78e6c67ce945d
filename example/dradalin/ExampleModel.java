package dradalin;

import java.util.List;
import java.util.Random;

import com.anylogic.engine.Agent;
import com.anylogic.engine.Engine;

/**
 * Example model: a service line whose cost and delay follow from its parameters and from the
 * engine's seeded random draws.
 */
public class ExampleModel extends Agent {
	// Parameters
	public int servers;
	public double rate;
	public boolean express;
	public double[] loads;

	// Output variables
	public double cost;
	public double delay;

	private final Engine engine;

	public ExampleModel(Engine engine, Agent owner, List<ExampleModel> ownerPopulation) {
		this.engine = engine;
	}

	@Override
	public void setParametersToDefaultValues() {
		servers = 2;
		rate = 1.0;
		express = false;
		loads = new double[] {1.0, 1.0};
	}

	@Override
	public void onStartup() {
		Random random = engine.getDefaultRandomGenerator();
		// A model left without loads serves none.
		double load = loads == null ? 0 : loads[0] + loads[1];
		delay = load / (servers * rate) * (express ? 0.5 : 1.0) + random.nextDouble();
		cost = 10 * servers + 5 * rate + (express ? 20 : 0) + 2 * random.nextGaussian();
	}
}
