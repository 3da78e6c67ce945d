// Stand-in for the AnyLogic engine (not served by any registry): the marker it puts on generated code.
package com.anylogic.engine;

public @interface AnyLogicInternalCodegenAPI {
}
