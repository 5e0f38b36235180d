/* Stand-in for the host app runtime: the base of plug-in parts that follow the activity's life cycle. */
package com.solvavo.ffi;

public abstract class KonyActivityLifeCycleListener {
}
