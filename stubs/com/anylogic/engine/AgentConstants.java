// Stand-in for the AnyLogic engine (not served by any registry): the constants agents see.
package com.anylogic.engine;

public interface AgentConstants {
	TimeUnits SECOND = TimeUnits.SECOND;
}
