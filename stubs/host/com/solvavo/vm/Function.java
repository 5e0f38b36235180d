/* Stand-in for the host app runtime: a script function that the host's VM can call. */
package com.solvavo.vm;

public interface Function {
    Object[] execute(Object[] args);
}
