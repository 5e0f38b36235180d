/*
 * Exposes the SafetyNet operations to scripts under the voltmx.safetynet namespace. execute picks
 * an operation by method name, validates the count and types of the script arguments, and on bad
 * input logs the problem and throws a LuaError with a distinct code from 100 to 111. Valid calls
 * create a new SafetyNetManager for each request, so every request keeps its own callbacks.
 * execute always returns null, because results reach scripts only through the callbacks, and an
 * unrecognised method name does nothing.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;

import app.gms.SafetyNetManager;

public final class JSSafetyNetLib extends JSLibrary {
    public final Object[] execute(String methodName, Object[] params) {
        // intern() returns the canonical instance, and string literals are interned, so reference
        // comparison with == matches equal names.
        if (methodName.intern() == "attest") {
            // attest needs exactly four leading arguments in this order: API key, nonce, success
            // callback and failure callback; extra arguments are ignored.
            if (params.length < 4) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.attest via invalid number of params");
                throw new LuaError(100, "Error", "Invalid number of parameters for voltmx.safetynet.attest()");
            }

            // Each argument is checked in order, so the first bad argument decides the error code,
            // 101 to 104.
            if (!(params[0] instanceof String)) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.attest via invalid api key param");
                throw new LuaError(101, "Error", "Invalid API KEY parameter for voltmx.safetynet.attest()");
            }
            if (!(params[1] instanceof String)) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.attest via invalid nonce param");
                throw new LuaError(102, "Error", "Invalid nonce parameter for voltmx.safetynet.attest()");
            }
            if (!(params[2] instanceof Function)) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.attest via invalid success callback param");
                throw new LuaError(103, "Error", "Invalid success callback parameter for voltmx.safetynet.attest()");
            }
            if (!(params[3] instanceof Function)) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.attest via invalid failure callback param");
                throw new LuaError(104, "Error", "Invalid failure callback parameter for voltmx.safetynet.attest()");
            }
            new SafetyNetManager().attest((String) params[0],(String) params[1],(Function)params[2],(Function)params[3]);
        }else if (methodName.intern() == "isVerifyAppsEnabled") {
            // Only the success callback is required here, so one argument is enough; an empty
            // array gives error 105.
            if (params.length <= 0) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.isVerifyAppsEnabled via invalid number of params");
                throw new LuaError(105, "Error", "Invalid number of parameters for voltmx.safetynet.isVerifyAppsEnabled()");
            }
            if (!(params[0] instanceof Function)) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.isVerifyAppsEnabled via invalid param type");
                throw new LuaError(106, "Error", "Invalid callback parameter for voltmx.safetynet.isVerifyAppsEnabled()");
            }
            // params[1] becomes the failure callback when it is a Function; otherwise null is passed.
            new SafetyNetManager().isVerifyAppsEnabled((Function)params[0], params.length > 1 && params[1] instanceof Function ? (Function)params[1] : null);
        }else if (methodName.intern() == "enableVerifyApps") {
            if (params.length <= 0) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.enableVerifyApps via invalid number of params");
                throw new LuaError(107, "Error", "Invalid number of parameters for voltmx.safetynet.enableVerifyApps()");
            }
            if (!(params[0] instanceof Function)) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.enableVerifyApps via invalid param type");
                throw new LuaError(108, "Error", "Invalid callback parameter for voltmx.safetynet.enableVerifyApps()");
            }
            // Same optional failure callback handling as isVerifyAppsEnabled; when it is absent,
            // errors go nowhere.
            new SafetyNetManager().enableVerifyApps((Function) params[0], params.length > 1 && params[1] instanceof Function ? (Function) params[1] : null);
        }else if (methodName.intern() == "listHarmfulApps") {
            // Unlike the Verify Apps calls, listHarmfulApps requires both callbacks, so fewer than
            // two arguments give error 109.
            if (params.length < 2) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.listHarmfulApps via invalid number of params");
                throw new LuaError(109, "Error", "Invalid number of parameters for voltmx.safetynet.listHarmfulApps()");
            }
            if (!(params[0] instanceof Function)) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.listHarmfulApps via invalid param type");
                throw new LuaError(110, "Error", "Invalid success callback parameter for voltmx.safetynet.listHarmfulApps()");
            }
            if (!(params[1] instanceof Function)) {
                KonyApplication.getKonyLoggerInstance().c(1, "JSSafetyNetLib", " EXIT "+ "voltmx.safetynet.listHarmfulApps via invalid param type");
                throw new LuaError(111, "Error", "Invalid failure callback parameter for voltmx.safetynet.listHarmfulApps()");
            }
            new SafetyNetManager().listHarmfulApps((Function) params[0], (Function) params[1]);
        }
        // No value goes back to the script synchronously.
        return null;
    }
    /**
     * The error messages above name each operation with this namespace as prefix, for example
     * voltmx.safetynet.attest.
     */
    public final String getNameSpace() {
        return "voltmx.safetynet";
    }
}
