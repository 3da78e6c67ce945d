/*
 * Serializable record of one requirement for the optimization: an exp4j expression, a comparison
 * type, a bound and an enabled flag, which startMCrun checks when enabled.
 */
package dradalin;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Data
@ToString
public class Constraint implements Serializable{
	private double id;
	private boolean enabled;
	private boolean onArray;
	private String expression;
	private String type;
	private double bound;
}
