package dradalin;

import java.io.Serializable;
import java.util.ArrayList;

import com.anylogic.engine.analysis.StatisticsDiscrete;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

/**
 * A candidate that startMCrun evaluates. Gene i is the value for parameter range i, booleans as 1.0
 * or 0.0; requirement collection i belongs to requirement i.
 */
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Data
@ToString
public class Chromosome implements Serializable {

    private ArrayList<Double> theChromosome;
    private StatisticsDiscrete resultsCollectionFromMC;
    private ArrayList<StatisticsDiscrete> requirementsCollectionsfromMC;
    private boolean requirementsFeasible;
    private double lowerBound;
    private double upperBound;
}
