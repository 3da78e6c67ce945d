/*
 * These tests drive CustomMCoptExperiment.startMCrun one replication per call, using ExampleModel
 * and a Recorder experiment that keeps the last model and any reported errors. The run helper
 * fixes the coefficient, the time settings and the example's ranges, and varies the seed, minReps,
 * the acceptable error and maximumReps. The tests cover stopping, bounds, feasibility, gene
 * writing and seeding, and also the expression helpers, compareMethod, main and the reflection
 * fallbacks. JUnit gives each test fresh fields, so the progress bar and finishedRuns start new in
 * every test.
 */
package dradalin;

import static dradalin.ExampleOptimization.chromosome;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.anylogic.engine.Agent;
import com.anylogic.engine.Engine;
import com.anylogic.engine.TimeUnits;
import com.anylogic.engine.analysis.StatisticsDiscrete;
import com.anylogic.engine.presentation.ShapeProgressBar;

class CustomMCoptExperimentTest {

	/**
	 * The objective is the example's; it keeps the last model run and the errors reported.
	 */
	static class Recorder extends OptimizationExperiment {
		/**
		 * A test replaces this to change the model after its defaults are set and before the genes
		 * are written.
		 */
		Consumer<ExampleModel> before = m -> {};
		/**
		 * afterIteration overwrites this each replication, so it holds the most recent model.
		 */
		ExampleModel model;
		List<String> errors = new ArrayList<>();
		/**
		 * Set to -1 to make the objective the negated cost.
		 */
		double sign = 1;

		@Override
		public void beforeIteration(Agent root) {
			before.accept((ExampleModel) root);
		}

		@Override
		public void afterIteration(Agent root) {
			model = (ExampleModel) root;
		}

		@Override
		public double expression(Agent root) {
			return sign * ((ExampleModel) root).cost;
		}

		@Override
		public void error(String message) {
			// Messages are collected rather than printed, and returning lets the run go on.
			errors.add(message);
		}
	}

	/**
	 * Declares the ranged parameters boxed.
	 */
	public static class BoxedModel extends ExampleModel {
		/**
		 * These hide ExampleModel's primitive fields of the same names; the genes are expected to
		 * land in these boxed fields.
		 */
		public Integer servers;
		public Double rate;
		public Boolean express;

		public BoxedModel(Engine engine, Agent owner, List<ExampleModel> ownerPopulation) {
			super(engine, owner, ownerPopulation);
		}
	}

	/**
	 * These are not final so that a test can switch the model class or the requirements between
	 * its runs.
	 */
	private Class<?> agentType = ExampleModel.class;
	private ArrayList<Constraint> requirements = ExampleOptimization.requirements();
	private final CustomMCoptExperiment experiment = new CustomMCoptExperiment(null);
	private final Recorder mce = new Recorder();
	private final ShapeProgressBar progressBar = new ShapeProgressBar();
	private final ArrayList<Integer> finishedRuns = new ArrayList<>();

	/**
	 * Each call adds one sample; the result is true once the chromosome stops.
	 */
	private boolean run(Chromosome c, int seed, int minReps, double acceptablePercentError, int maximumReps) {
		return experiment.startMCrun(agentType, seed, new StatisticsDiscrete(), 1.96, acceptablePercentError,
				minReps, mce, TimeUnits.SECOND, "stop at time", 0, 100, new Date(0), null, c,
				ExampleOptimization.parametersRanges(), progressBar, finishedRuns, maximumReps,
				requirements);
	}

	@Test
	void monteCarloEvaluationEndsWithBoundsAroundTheMeanAndFeasibility() {
		Chromosome c = chromosome(2.0, 1.0, 0.0, 1.0);
		progressBar.setRange(0, ExampleOptimization.MAXIMUM_REPS);
		ExampleOptimization.evaluate(experiment, new ExampleOptimization(), c, progressBar, finishedRuns);

		StatisticsDiscrete samples = c.getResultsCollectionFromMC();
		// The chromosome stopped on precision, after at least 5 samples and before reaching 40.
		assertTrue(samples.count() >= ExampleOptimization.MIN_REPS && samples.count() < ExampleOptimization.MAXIMUM_REPS);
		// finishedRuns gets one entry per sample.
		assertEquals(samples.count(), finishedRuns.size());
		// For example, a deviation of 2 over 16 samples gives a margin of 1.96 × 2 / 4 = 0.98.
		double margin = ExampleOptimization.CONF_COEFF * samples.deviation() / Math.sqrt(samples.count());
		assertEquals(samples.mean() - margin, c.getLowerBound(), 1e-9);
		assertEquals(samples.mean() + margin, c.getUpperBound(), 1e-9);
		// 2 * delay averages 3, within its bound of 4.
		assertTrue(c.isRequirementsFeasible());
	}

	@Test
	void requirementExpressionsAreEvaluatedOverTheirNames() {
		// Only identifiers are returned, in order of appearance; the literal 2 is left out.
		assertEquals(List.of("cost", "delay"), experiment.findNamesMethod("cost - 2 * delay"));
		LinkedHashMap<String, Double> values = new LinkedHashMap<>();
		values.put("cost", 10.0);
		values.put("delay", 1.5);
		// 10 - 2 × 1.5 = 7.
		assertEquals(7.0, experiment.findResultantMethod("cost - 2 * delay", values));
	}

	@Test
	void compareMethodChecksEachTypeAndReportsAnUnknownOne() {
		// The checker is an inner class, so it is built on an experiment, and it reports through
		// mce.error.
		CustomMCoptExperiment.ConstraintChecker compare = experiment.new ConstraintChecker(mce);
		assertTrue(compare.compareMethod(2, 2, "="));
		assertFalse(compare.compareMethod(2.5, 2, "="));
		assertTrue(compare.compareMethod(2, 2, "<="));
		assertFalse(compare.compareMethod(3, 2, "<="));
		assertTrue(compare.compareMethod(2, 2, ">="));
		assertFalse(compare.compareMethod(1, 2, ">="));
		assertTrue(mce.errors.isEmpty());

		// "<" is not a supported type; it yields false and reports an error.
		assertFalse(compare.compareMethod(1, 2, "<"));
		assertEquals(List.of("incorrect constraint type"), mce.errors);
	}

	@Test
	void mainHandsItsArgumentsOn() {
		String[] args = {"--seed", "1"};
		CustomMCoptExperiment.main(args);
		// The exact same array object is kept.
		assertSame(args, CustomMCoptExperiment.COMMAND_LINE_ARGUMENTS_xjal);
	}

	@Test
	void genesReachTheModelAndAMissingArrayIsReported() {
		// The genes give servers 4, rate 1.5, express true, and loads[1] 3.0 beside the default
		// loads[0] of 1.0.
		run(chromosome(4.0, 1.5, 1.0, 3.0), 1, 5, 0.03, 10);
		assertEquals(4, mce.model.servers);
		assertEquals(1.5, mce.model.rate);
		assertTrue(mce.model.express);
		assertArrayEquals(new double[] {1.0, 3.0}, mce.model.loads);

		mce.before = m -> m.express = true;
		// A gene of 0.5 yields false and overrides the true set in beforeIteration, since the
		// genes are written afterwards.
		run(chromosome(4.0, 1.5, 0.5, 3.0), 1, 5, 0.03, 10);
		assertFalse(mce.model.express);

		mce.before = m -> m.loads = null;
		Chromosome c = chromosome(4.0, 1.5, 1.0, 3.0);
		run(c, 1, 5, 0.03, 10);
		assertEquals(List.of("array loads is not initialized"), mce.errors);
		// The replication still yields a sample, as ExampleModel treats null loads as zero load.
		assertEquals(1, c.getResultsCollectionFromMC().count());

		agentType = BoxedModel.class;
		requirements = new ArrayList<>();
		run(chromosome(4.0, 1.5, 1.0, 3.0), 1, 5, 0.03, 10);
		BoxedModel boxed = (BoxedModel) mce.model;
		assertEquals(4, boxed.servers);
		assertEquals(1.5, boxed.rate);
		assertTrue(boxed.express);
	}

	@Test
	void theSameSeedGivesTheSameSample() {
		Chromosome first = chromosome(2.0, 1.0, 0.0, 1.0);
		Chromosome second = chromosome(2.0, 1.0, 0.0, 1.0);
		Chromosome other = chromosome(2.0, 1.0, 0.0, 1.0);
		run(first, 7, 5, 0.03, 10);
		run(second, 7, 5, 0.03, 10);
		run(other, 8, 5, 0.03, 10);
		assertEquals(first.getResultsCollectionFromMC().mean(), second.getResultsCollectionFromMC().mean());
		assertNotEquals(first.getResultsCollectionFromMC().mean(), other.getResultsCollectionFromMC().mean());
	}

	@Test
	void stopsNotBeforeMinRepsNorOnOneSampleAndShrinksTheProgressBar() {
		progressBar.setRange(0, 20);
		Chromosome c = chromosome(2.0, 1.0, 0.0, 1.0);
		// With minReps 1 and a huge tolerance, a single sample still does not stop the run.
		assertFalse(run(c, 1, 1, 1e9, 10));
		assertTrue(run(c, 2, 1, 1e9, 10));
		// 20 - (10 - 2) = 12: the two unused replications out of 10 are removed.
		assertEquals(12, progressBar.getMax());

		Chromosome d = chromosome(2.0, 1.0, 0.0, 1.0);
		assertFalse(run(d, 1, 3, 1e9, 10));
		assertFalse(run(d, 2, 3, 1e9, 10));
		assertTrue(run(d, 3, 3, 1e9, 10));
		// 2 from c plus 3 from d.
		assertEquals(5, finishedRuns.size());

		// The same spread around a negative mean is no more precise.
		mce.sign = -1;
		Chromosome e = chromosome(2.0, 1.0, 0.0, 1.0);
		assertFalse(run(e, 1, 2, 0.03, 10));
		assertFalse(run(e, 2, 2, 0.03, 10));
	}

	@Test
	void reachingMaximumRepsReturnsFalseYetRecordsTheChromosome() {
		progressBar.setRange(0, 3);
		Chromosome c = chromosome(2.0, 1.0, 0.0, 1.0);
		// An acceptable error of 0 is never met, so only maximumReps ends the run.
		assertFalse(run(c, 1, 2, 0, 3));
		assertFalse(run(c, 2, 2, 0, 3));
		// Samples enter finishedRuns only when the chromosome finishes.
		assertTrue(finishedRuns.isEmpty());
		assertFalse(run(c, 3, 2, 0, 3));

		assertEquals(3, finishedRuns.size());
		// The maximum stays at 3 because no replications were left unused.
		assertEquals(3, progressBar.getMax());
		double mean = c.getResultsCollectionFromMC().mean();
		assertTrue(c.getLowerBound() < mean && mean < c.getUpperBound());
		assertTrue(c.isRequirementsFeasible());
	}

	@Test
	void aDisabledRequirementGetsNoSampleAndAFailedOneMakesTheChromosomeInfeasible() {
		// 2 * delay averages 13, over its bound of 4.
		Chromosome c = chromosome(1.0, 0.5, 0.0, 2.0);
		// Starting from true shows that startMCrun itself clears the feasibility flag.
		c.setRequirementsFeasible(true);
		run(c, 1, 1, 0, 1);
		assertEquals(1, c.getRequirementsCollectionsfromMC().get(0).count());
		// The second requirement was built with false and gets no sample.
		assertEquals(0, c.getRequirementsCollectionsfromMC().get(1).count());
		assertFalse(c.isRequirementsFeasible());

		// The expression mixes a function, a model parameter and a number literal; with servers 1,
		// the term servers × 1e-3 adds 0.001.
		requirements = new ArrayList<>(List.of(new Constraint(1, true, false, "sqrt(delay) + servers * 1e-3", "<=", 4)));
		Chromosome d = chromosome(1.0, 0.5, 0.0, 2.0);
		run(d, 1, 1, 0, 1);
		// With a single replication, the mean equals that replication's value.
		assertEquals(Math.sqrt(mce.model.delay) + 1e-3, d.getRequirementsCollectionsfromMC().get(0).mean(), 1e-9);
	}

	@Test
	void reflectionHelpersFallBackWhenNothingFits() {
		// A String where the Engine should be matches no constructor, and the helper returns null
		// instead of throwing.
		assertNull(CustomMCoptExperiment.createInstanceWithArgs(ExampleModel.class, "engine", null, null));
		assertEquals(0.0, CustomMCoptExperiment.invokeMethodSCDoubleWithArgs(mce, "missing", Agent.class, null));
	}
}
