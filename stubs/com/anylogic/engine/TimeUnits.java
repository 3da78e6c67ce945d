// Stand-in for the AnyLogic engine (not served by any registry): the model time units.
package com.anylogic.engine;

public enum TimeUnits {
	SECOND
}
