/* Stand-in for the host app runtime: a library of script functions that the host calls by name. */
package com.solvavo.libintf;

public abstract class JSLibrary {
    public abstract Object[] execute(String name, Object[] args);

    public abstract String getNameSpace();
}
