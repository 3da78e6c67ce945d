/*
 * Runs one Monte Carlo replication of a model for a candidate chromosome during an optimization,
 * using reflection to build the root agent, write gene values into its fields and call the
 * optimization experiment's hooks. startMCrun creates an engine and instantiates the agent. It
 * then applies defaults, calls beforeIteration, writes the genes and runs the model. Afterwards it
 * records the objective from the experiment's expression method and each enabled requirement's
 * value evaluated with exp4j. Samples pile up in the chromosome across calls, and once precision
 * is reached or maximumReps samples exist, feasibility and a confidence interval are stored on it.
 * The static reflection helpers and the expression utilities serve that path.
 */
package dradalin;

import com.anylogic.engine.Agent;
import com.anylogic.engine.AgentConstants;
import com.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.anylogic.engine.Engine;
import com.anylogic.engine.TimeUnits;
import com.anylogic.engine.Utilities;
import com.anylogic.engine.analysis.StatisticsDiscrete;
import com.anylogic.engine.presentation.ShapeProgressBar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Experiment class
 */
public class CustomMCoptExperiment extends com.anylogic.engine.ExperimentCustom
{

  /**
   * This method is executed before main run.
   */
  public void run()
  {
  
  }

  /**
   * This method sets ODE solver parameters.
   */
  @AnyLogicInternalCodegenAPI
  public void setupEngine_xjal(Engine engine) {
    // Tolerances for the engine's numeric solvers; the Euler, modified-Newton and RK45-Newton
    // choices below pick the ODE, algebraic and DAE solvers.
    engine.setATOL( 1e-05 );
    engine.setRTOL( 1e-05 );
    engine.setTTOL( 1e-05 );
    engine.setHTOL( 0.001 );
    engine.setSolverODE( Engine.SOLVER_ODE_EULER );
    engine.setSolverNAE( Engine.SOLVER_NAE_MODIFIED_NEWTON );
    engine.setSolverDAE( Engine.SOLVER_DAE_RK45_NEWTON );
    engine.setVMethods( 427057 );
    // startMCrun sets modelUnits on the engine it gets from createEngine after this, so that value
    // governs the Monte Carlo runs.
    engine.setTimeUnit( AgentConstants.SECOND );  
  }

  /**
   * Holds the command-line arguments; main assigns it before constructing the experiment so the
   * constructor forwards the real arguments.
   */
  @AnyLogicInternalCodegenAPI 
  public static String[] COMMAND_LINE_ARGUMENTS_xjal = new String[0];

  public CustomMCoptExperiment(Object _owner) {
    super(_owner);
    setCommandLineArguments_xjal( COMMAND_LINE_ARGUMENTS_xjal );
  }
  
  public class ParameterUtils {
      /**
       * Looks only at fields declared on the agent's runtime class, not inherited ones, and opens
       * private ones; a missing name prints the trace and yields null, which startMCrun treats as
       * skip.
       */
      public static Field getParameterField(Agent agent, String parameterName) {
          try {
              Field field = agent.getClass().getDeclaredField(parameterName);
              field.setAccessible(true);
              return field;
          } catch (NoSuchFieldException e) {
              e.printStackTrace();
              return null;
          }
      }
  }

	public static class VariableUtils{

		/**
		 * Reads a field of the agent's own runtime class by name; null comes back for a missing
		 * field, an access failure or a field holding null, and startMCrun then leaves that name
		 * out of the exp4j variables.
		 */
		public static Object getVariableValue(Agent agent, String variableName) {
			try {
				Field field = agent.getClass().getDeclaredField(variableName);
				field.setAccessible(true);
				return field.get(agent);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

  /**
   * Collects every token that starts with a letter and continues with letters or digits, in order
   * and with duplicates kept; e.g. "2*x1 + sin(y)" yields x1, sin, y.
   */
  public ArrayList<String> findNamesMethod(String equation) {
		ArrayList<String> result = new ArrayList<>();
		Pattern pattern = Pattern.compile("[a-zA-Z]+\\d*[a-zA-Z\\d]*");
		Matcher matcher = pattern.matcher(equation);
		while (matcher.find()) {
			result.add(matcher.group());
		}
		return result;
	}

  /**
   * Declares each map key as an exp4j variable, builds the expression, then binds the values,
   * since variables must be declared before build(); a name in input that is neither a key nor an
   * exp4j function makes build() throw. E.g. "x1+2*y" with x1=3 and y=4 gives 11.
   */
  public double findResultantMethod(String input, LinkedHashMap<String, Double> constraintParamsValues){
		ExpressionBuilder builder = new ExpressionBuilder(input);
		for (String s : constraintParamsValues.keySet()) {
			builder.variable(s);
		}
		Expression expression = builder.build();
		for (String s : constraintParamsValues.keySet()) {
			expression.setVariable(s, constraintParamsValues.get(s));
		}
		return expression.evaluate();
	}
  
  /**
   * Wraps the optimization experiment so constraint-type and setup errors are reported through its
   * error method.
   */
  public class ConstraintChecker{
    private OptimizationExperiment mainAgent;

    public ConstraintChecker(OptimizationExperiment mainAgent){
      this.mainAgent = mainAgent;
    }

    /**
     * Returns true when the value meets the bound under "=", "<=" or ">="; "=" uses exact double
     * equality, so 2.0 against 2.0000001 gives false. Any other type string is reported through
     * error and gives false.
     */
    public boolean compareMethod(double equationResultant, double bound, String type){
			boolean satisfied = false;
			if (type.equals("=")) {
				if (equationResultant == bound) satisfied = true;
			} else if (type.equals("<=")) {
				if (equationResultant <= bound) satisfied = true;
			} else if (type.equals(">=")) {
				if (equationResultant >= bound) satisfied = true;
			} else mainAgent.error("incorrect constraint type");
			return satisfied;
		}

    public void errorMethod(String errorMessage){
      mainAgent.error(errorMessage);
    }
  }

  /**
   * Searches the declared methods of the instance's superclass by name and keeps the last match
   * whatever its parameters; only when none matches does it look up a public method taking
   * argType. The result is unboxed to double, and a caught reflection failure prints a trace and
   * returns 0.0.
   */
  public static double invokeMethodSCDoubleWithArgs(Object instance, String methodName, Class<?> argType, Object argValue) {
      double result = 0.0;
      try {
          // Получение метода по имени и типу аргумента
          Method[] mets = instance.getClass().getSuperclass().getDeclaredMethods();
          Method method = null;
          for (int i = 0; i < mets.length;i++){
              if(mets[i].getName().equals(methodName))method = mets[i];
          }
          if (method == null)
              method = instance.getClass().getSuperclass().getMethod(methodName, argType);

          // Вызов метода
          result = (double) method.invoke(instance, argValue);
          return result;
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
          e.printStackTrace();
      }
      return result;
  }
  
  /**
   * Uses the first public constructor, in getConstructors order, whose arity equals args.length
   * and whose parameter types accept each non-null argument's class; a null argument matches any
   * parameter. Returns null when no constructor fits or construction throws one of the caught
   * exceptions.
   */
  public static <T> T createInstanceWithArgs(Class<T> clazz, Object... args) {
      T instance = null;
      try {
          Constructor<?>[] constructors = clazz.getConstructors();
          for (Constructor<?> constructor : constructors) {
              Class<?>[] parameterTypes = constructor.getParameterTypes();
              if (parameterTypes.length == args.length) {
                  boolean match = true;
                  for (int i = 0; i < args.length; i++) {
                      if (args[i] != null && !parameterTypes[i].isAssignableFrom(args[i].getClass())) {
                          match = false;
                          break;
                      }
                  }
                  if (match) {
                      instance = (T) constructor.newInstance(args);
                      return instance;
                  }
              }
          }
      } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
          e.printStackTrace();
      }
      return instance;
  }
  
  /**
   * Calls a public no-argument method, inherited ones included; failures only print a trace, so
   * the caller carries on.
   */
  public static void invokeMethod(Object instance, String methodName) {
      try {
          // Получение метода по имени
          Method method = instance.getClass().getMethod(methodName);

          // Вызов метода
          method.invoke(instance);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
          e.printStackTrace();
      }
  }
  
  /**
   * Same lookup as invokeMethodSCDoubleWithArgs on the instance's superclass, but discards the
   * return value; a missing method or failed call only prints a trace.
   */
  public static void invokeMethodWithArgs(Object instance, String methodName, Class<?> argType, Object argValue) {
      try {
          // Получение метода по имени и типу аргумента
          Method[] mets = instance.getClass().getSuperclass().getDeclaredMethods();
          Method method = null;
          for (int i = 0; i < mets.length;i++){
              if(mets[i].getName().equals(methodName))method = mets[i];
          }
          if (method == null)
              method = instance.getClass().getSuperclass().getMethod(methodName, argType);

          // Вызов метода
          method.invoke(instance, argValue);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
          e.printStackTrace();
      }
  }

  /**
   * Runs one replication of agentType for chromosome c and returns true only when the objective's
   * relative confidence half-width has fallen to acceptablePercentError; reaching maximumReps
   * without that still returns false. Each call adds one sample to c's result collection and to
   * its collection for each enabled requirement, so calls for the same chromosome must share c.
   * requirements and c's requirement collections are paired by index.
   */
  public boolean startMCrun(Class agentType, int seed,
                            StatisticsDiscrete resultsCollection, double confCoeff, double acceptablePercentError, int minReps,
                            OptimizationExperiment mce, TimeUnits modelUnits, String stopOption, double startTime, double stopTime,
                            Date startDate, Date stopDate, Chromosome c, ArrayList<ParameterRange> parametersRanges,
                            ShapeProgressBar progressBar, ArrayList<Integer> finishedRuns, int maximumReps, ArrayList<Constraint> requirements
  ) {

      // Прогон рандомных значений в модели и захват результата
      Engine engine = createEngine();

      // Unit, seed and start settings come before agent creation so the model is built on a
      // configured engine; the seed fixes this replication's default random stream.
      engine.setTimeUnit(modelUnits);
      engine.getDefaultRandomGenerator().setSeed(seed);
      engine.setStartTime(startTime);
      engine.setStartDate(startDate);

      // Any other stopOption string sets neither a stop time nor a stop date, leaving the engine's
      // own setting.
      if (stopOption.equals("stop at time"))
          engine.setStopTime(stopTime);
      else if (stopOption.equals("stop at date"))
          engine.setStopDate(stopDate);
      		// The engine plus two nulls match any three-parameter public constructor whose first
      		// parameter type accepts the engine.
      		Object root = createInstanceWithArgs(agentType, engine, null, null);

          // Defaults go in first so beforeIteration sees them and the gene values written below
          // override them.
          invokeMethod(root, "setParametersToDefaultValues");

          invokeMethodWithArgs(mce, "beforeIteration", Agent.class, root);

          ConstraintChecker constraintChecker = new ConstraintChecker(mce);

          // Gene i of the chromosome belongs to parametersRanges entry i. Integers take intValue,
          // truncating 3.7 to 3; booleans are true only for exactly 1.0; array entries go into an
          // existing array at arrayComponentIndex, e.g. 2.0 goes to element 2. Field types or
          // array component types not listed here are left unchanged.
          for (int i = 0; i < parametersRanges.size(); i++) {
              String paramName = parametersRanges.get(i).getParameterName();
              try {
                  Field field = ParameterUtils.getParameterField((Agent) root, paramName);
                  if (field != null) {
                      Class<?> type = field.getType();
                      if (type == int.class || type == Integer.class) {
                          field.set((Agent) root, c.getTheChromosome().get(i).intValue());
                      } else if (type == double.class || type == Double.class) {
                          field.set((Agent) root, c.getTheChromosome().get(i).doubleValue());
                      } else if (type == boolean.class || type == Boolean.class) {
                          boolean v = false;
                          if (c.getTheChromosome().get(i) == 1.0) v = true;
                          field.set((Agent) root, v);
                      } else if (type.isArray()) {
                          Object array = field.get(root);
                          int arrayIndex = (int) parametersRanges.get(i).getArrayComponentIndex();
                          if (array == null) {
                              constraintChecker.errorMethod("array " + paramName + " is not initialized");
                          } else if (type.getComponentType() == int.class) {
                              int[] intArray = (int[]) array;
                              intArray[arrayIndex] = c.getTheChromosome().get(i).intValue();
                          } else if (type.getComponentType() == double.class) {
                              double[] doubleArray = (double[]) array;
                              doubleArray[arrayIndex] = c.getTheChromosome().get(i).doubleValue();
                          } else if (type.getComponentType() == boolean.class) {
                              boolean[] booleanArray = (boolean[]) array;
                              booleanArray[arrayIndex] = (c.getTheChromosome().get(i) == 1.0);
                          }
                      }
                  }
              } catch (IllegalAccessException e) {
                  e.printStackTrace();
              }
          }

          // The model runs only after every gene is written, and results are read after stop() so
          // the agent's final state is used.
          engine.start((Agent) root);
          engine.runFast();
          engine.stop();

          // The objective is the double returned by the experiment's expression method for this
          // root agent.
          double expression = invokeMethodSCDoubleWithArgs(mce, "expression", Agent.class, root);
          c.getResultsCollectionFromMC().add(expression);

          // Disabled requirements add no sample, so their collections stay unchanged.
          for (int i = 0; i < requirements.size(); i++) {
              Constraint r = requirements.get(i);
              if (r.isEnabled()) {
                  // Each variable in the expression must be a field declared on the root agent holding
                  // a number; names with no such field (functions, the "e" of 1e-3) are left to exp4j.
                  ArrayList<String> names = findNamesMethod(r.getExpression());
                  LinkedHashMap<String, Double> constraintParamsValues = new LinkedHashMap<>();
                  for (String s : names) {
                      Object value = VariableUtils.getVariableValue((Agent) root, s);
                      if (value == null) continue;
                      double variableValue = ((Number) value).doubleValue();
                      constraintParamsValues.put(s, variableValue);
                  }
                  double resultant = findResultantMethod(r.getExpression(), constraintParamsValues);
                  c.getRequirementsCollectionsfromMC().get(i).add(resultant);
              }
          }


          boolean stop = false;
          double average = 0.0;
          double std = 0.0;
          double marginOfError = 0.0;
          double percentOfMean = 0.0;
          int iterations = c.getResultsCollectionFromMC().count();
          // Deviation needs at least two samples. E.g. confCoeff 1.96, std 2.0 and 16 runs give a
          // margin of 0.98; with mean 49 or -49 the ratio is 0.02. A zero mean makes zidz return 0,
          // which always passes.
          if (iterations > 1 && iterations >= minReps) {
              average = c.getResultsCollectionFromMC().mean();
              std = c.getResultsCollectionFromMC().deviation();
              marginOfError = confCoeff * (std / Math.sqrt(iterations));
              percentOfMean = Utilities.zidz(marginOfError, Math.abs(average));
              if (percentOfMean <= acceptablePercentError)
                  stop = true;
          }
          // When the precision test did not run because there were too few samples, average and
          // margin stay 0, so both bounds are 0.
          double lowerBound = average - marginOfError;
          double upperBound = average + marginOfError;

          // Unused replications are taken off the progress bar's range: with maximumReps 100 and
          // 30 samples, the max drops by 70.
          if (stop) {
              int iterationsNotNeeded = maximumReps - c.getResultsCollectionFromMC().count();
              progressBar.setRange(0, progressBar.getMax() - iterationsNotNeeded);
          }

          // Final results are stored once per chromosome, either when precision is reached or when
          // maximumReps is hit.
          if (stop || c.getResultsCollectionFromMC().count() == maximumReps) {

              // One entry is appended to finishedRuns for each replication done for this
              // chromosome.
              for (int i = 0; i < c.getResultsCollectionFromMC().count(); i++)
                  finishedRuns.add(1);

              // Feasibility uses each enabled requirement's mean over all replications, and the
              // first failing requirement ends the check.
              boolean requirementsFeasible = true;
              for (int i = 0; i < requirements.size(); i++) {
                  Constraint k = requirements.get(i);
                  if (k.isEnabled()) {
                      double resultantMean = c.getRequirementsCollectionsfromMC().get(i).mean();
                      if (!constraintChecker.compareMethod(resultantMean,
                              k.getBound(), k.getType())) {
                          requirementsFeasible = false;
                          break;
                      }
                  }
              }
              // The bounds are the average minus and plus the margin of error.
              c.setRequirementsFeasible(requirementsFeasible);
              c.setLowerBound(lowerBound);
              c.setUpperBound(upperBound);

          }
          // afterIteration runs on every replication, finished or not, after the results were
          // recorded.
          invokeMethodWithArgs(mce, "afterIteration", Agent.class, root);

          return stop;

  }
  
  /**
   * This method is here for external Java execution without UI.
   */
  @AnyLogicInternalCodegenAPI 
  public static void main(String[] args) {
    COMMAND_LINE_ARGUMENTS_xjal = args;

  	// Runtime preparation for this experiment class must come before the experiment is
  	// constructed.
  	com.anylogic.engine.Utilities.prepareBeforeExperimentStart_xjal(CustomMCoptExperiment.class);  	 
  	CustomMCoptExperiment ex = new CustomMCoptExperiment(null);
  	ex.setCommandLineArguments_xjal(args);
    ex.run();
  }
}
