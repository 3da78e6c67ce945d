/*
 * Serializable description of one decision parameter, naming the model field that receives a gene
 * and, for arrays, the element index; startMCrun reads parameterName and arrayComponentIndex,
 * truncating the index to int.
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
public class ParameterRange implements Serializable {

    private String parameterName;
    private boolean isAnArray;
    private double arraySize;
    private String arrayComponentName;
    private double arrayComponentIndex;
    private String ptype;
    private double minValue;
    private double maxValue;
    private double step;
    private double fixedValue;
}
