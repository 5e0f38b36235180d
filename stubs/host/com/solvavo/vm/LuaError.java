/* Stand-in for the host app runtime: the error that reaches script as a thrown exception. */
package com.solvavo.vm;

public class LuaError extends RuntimeException {
    public final int code;

    public LuaError(int code, String name, String message) {
        super(name + " " + code + ": " + message);
        this.code = code;
    }
}
