/*
 * Runs three fixed chromosomes of ExampleModel through CustomMCoptExperiment.startMCrun, one
 * seeded replication per call, and prints each chromosome's bounds and feasibility. Range order
 * fixes gene order, and chromosome makes one collection per entry of requirements, so gene i and
 * collection i pair with range i and requirement i. evaluate repeats startMCrun on one chromosome
 * with rising seeds, while main shares one progress bar and one finishedRuns list across all
 * three.
 */
package dradalin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.anylogic.engine.Agent;
import com.anylogic.engine.TimeUnits;
import com.anylogic.engine.analysis.StatisticsDiscrete;
import com.anylogic.engine.presentation.ShapeProgressBar;

/**
 * Example caller: evaluates a few chromosomes of ExampleModel with startMCrun and prints them. The
 * objective is the model's cost.
 */
public class ExampleOptimization extends OptimizationExperiment {
	/**
	 * These are passed unchanged to every startMCrun call; MAXIMUM_REPS also caps evaluate's loop
	 * and sizes main's progress bar.
	 */
	static final double CONF_COEFF = 1.96;
	static final double ACCEPTABLE_PERCENT_ERROR = 0.05;
	static final int MIN_REPS = 5;
	static final int MAXIMUM_REPS = 40;

	@Override
	public double expression(Agent root) {
		return ((ExampleModel) root).cost;
	}

	/**
	 * Genes: servers, rate, express and loads[1].
	 */
	static ArrayList<ParameterRange> parametersRanges() {
		// The loads entry writes only index 1 of the two-element array, so loads[0] keeps its
		// default of 1.0; a gene of 3.0 gives loads {1.0, 3.0}.
		return new ArrayList<>(List.of(
				new ParameterRange("servers", false, 0, null, 0, "int", 1, 5, 1, 2),
				new ParameterRange("rate", false, 0, null, 0, "double", 0.5, 2, 0.5, 1),
				new ParameterRange("express", false, 0, null, 0, "boolean", 0, 1, 1, 0),
				new ParameterRange("loads", true, 2, "loads[1]", 1, "double", 0, 5, 0.5, 1)));
	}

	static ArrayList<Constraint> requirements() {
		return new ArrayList<>(List.of(
				new Constraint(1, true, false, "2 * delay", "<=", 4),
				new Constraint(2, false, false, "cost - delay", ">=", 100)));
	}

	static Chromosome chromosome(Double... genes) {
		ArrayList<StatisticsDiscrete> requirementsCollections = new ArrayList<>();
		for (Constraint requirement : requirements())
			requirementsCollections.add(new StatisticsDiscrete());
		return new Chromosome(new ArrayList<>(Arrays.asList(genes)), new StatisticsDiscrete(),
				requirementsCollections, false, 0, 0);
	}

	/**
	 * The caller's loop: seeds 1, 2, ... until startMCrun stops the chromosome or it has
	 * maximumReps samples.
	 */
	static void evaluate(CustomMCoptExperiment experiment, OptimizationExperiment mce, Chromosome c,
			ShapeProgressBar progressBar, ArrayList<Integer> finishedRuns) {
		ArrayList<ParameterRange> parametersRanges = parametersRanges();
		ArrayList<Constraint> requirements = requirements();
		// startMCrun still returns false on the replication that reaches maximumReps, so it is the
		// count check, run after the call, that ends the loop then.
		for (int seed = 1; !experiment.startMCrun(ExampleModel.class, seed, new StatisticsDiscrete(), CONF_COEFF,
				ACCEPTABLE_PERCENT_ERROR, MIN_REPS, mce, TimeUnits.SECOND, "stop at time", 0, 100, new Date(0), null, c,
				parametersRanges, progressBar, finishedRuns, MAXIMUM_REPS, requirements)
				&& c.getResultsCollectionFromMC().count() < MAXIMUM_REPS; seed++) {
		}
	}

	public static void main(String[] args) {
		List<Chromosome> chromosomes = List.of(chromosome(2.0, 1.0, 0.0, 1.0), chromosome(3.0, 1.5, 1.0, 4.0),
				chromosome(1.0, 0.5, 0.0, 2.0));
		ShapeProgressBar progressBar = new ShapeProgressBar();
		// This gives 3 × 40 = 120. The tests show an early stop lowering the maximum by the
		// chromosome's unused replications, so the final maximum should match the finished-run
		// count.
		progressBar.setRange(0, chromosomes.size() * MAXIMUM_REPS);
		ArrayList<Integer> finishedRuns = new ArrayList<>();
		CustomMCoptExperiment experiment = new CustomMCoptExperiment(null);
		ExampleOptimization mce = new ExampleOptimization();
		for (Chromosome c : chromosomes) {
			evaluate(experiment, mce, c, progressBar, finishedRuns);
			System.out.println("genes " + c.getTheChromosome() + ": lower bound " + c.getLowerBound()
					+ ", upper bound " + c.getUpperBound() + ", feasible " + c.isRequirementsFeasible());
		}
		System.out.println("finished runs " + finishedRuns.size() + ", progress bar maximum " + progressBar.getMax());
	}
}
