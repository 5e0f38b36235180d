/*
 * Exposes a set of script-callable functions under the namespace that getNameSpace returns.
 * execute matches the requested name against fixed strings, checks the argument count and runtime
 * types, then hands the work to a helper created just for that call: SecurityProviderInstaller,
 * HintManager, GooglePlayServiceManager or AppUpdateBridge. No state is kept between calls. A
 * branch that produces a value returns it as a one-element array. Failed checks throw LuaError,
 * with code 101 for wrong types and 100 for missing arguments; requestHint uses 100 for both
 * cases.
 */
package app.gms

import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.libintf.JSLibrary
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable
import java.security.Security

class GmsLib : JSLibrary() {
    override fun getNameSpace(): String {
        return "voltmx.gms"
    }

    /**
     * Branches that assign nothing, and any name not listed here, return null without throwing.
     */
    override fun execute(jsfuncName: String, objs: Array<Any>): Array<Any?>? {
        val name = jsfuncName.intern()
        KonyApplication.getKonyLoggerInstance().c(1, "JSGMSLib", " Enter kony.gms.$name")
        var returnVal: Array<Any?>? = null

        // Only the first argument is checked, and it must be a LuaTable; any extra arguments are
        // ignored.
        if (name == "installSecurityProvider") {
            if (objs.isEmpty())
                throw LuaError(100, "Error", "Invalid number of parameters for kony.gms.$name")
            val obj = objs[0]
            if (obj !is LuaTable)
                throw LuaError(101, "Error", "Invalid API KEY parameter for kony.gms.$name")

            val gmsInst = SecurityProviderInstaller()
            gmsInst.installSecurityProvider(obj)

        } else if (name == "installSecurityProviderAsync") {
            if (objs.isEmpty())
                throw LuaError(100, "Error", "Invalid number of parameters for kony.gms.$name")
            val obj = objs[0]
            if (obj !is LuaTable)
                throw LuaError(101, "Error", "Invalid API KEY parameter for kony.gms.$name")

            val gmsInst = SecurityProviderInstaller()
            gmsInst.installSecurityProviderAsync(obj)

        } else if (name == "getSecurityProvidersList") {
            // Security.getProviders gives the installed providers in preference order, so the
            // LuaTable of names keeps that order, for example two providers give a two-entry table
            // inside a one-element result.
            val providersList = Security.getProviders()
            val pArray = LuaTable()
            for (item in providersList) {
                pArray.add(item.name)
            }
            KonyApplication.getKonyLoggerInstance().c(0, "JSGMSLib", "providers List ::" + pArray.list)
            returnVal = arrayOfNulls(1)
            returnVal[0] = pArray


        } else if (name == "requestHint") {
            // An empty argument list and a non-table first argument both raise error 100, unlike
            // the other branches, which use 101 for type errors.
            if (objs.isEmpty() || objs[0] !is LuaTable)
                throw LuaError(100, "Error", "Invalid arguments for kony.gms.$name")
            val hintManager = HintManager()
            hintManager.requestHint(objs)

        } else if (name == "isBaseLibraryAvailable") {
            val playServiceManager = GooglePlayServiceManager()
            returnVal = arrayOf(playServiceManager.isAvailable())
        } else if (name == "isGooglePlayServicesAvailable") {
            // When no argument is supplied, minApkVersion stays null and is passed as null to
            // checkPlayServices.
            var minApkVersion: Any? = null
            if (objs.isNotEmpty()) {
                minApkVersion = CommonUtil.i(objs[0], 1)
            }
            val playServiceManager = GooglePlayServiceManager()
            returnVal = arrayOf(playServiceManager.checkPlayServices(minApkVersion))

        } else if (name == "isUserResolvableError") {

            if (objs.isEmpty())
                throw LuaError(100, "Error", "Missing mandatory parameter for kony.gms.$name")

            val statusCode = CommonUtil.i(objs[0], 1)
            // The value must come back as a Double and is then truncated by toInt, so 2.9 becomes
            // status 2.
            if (statusCode !is Double) {
                throw LuaError(101, "Error", "Invalid type of parameter for kony.gms.$name")
            }
            val playServiceManager = GooglePlayServiceManager()
            returnVal = arrayOf(playServiceManager.isUserResolvableError(statusCode.toInt()))
        } else if (name == "showResolutionDialog") {
            // At least three arguments are required; the third is used as given, with no call on
            // CommonUtil.i, and must already be a Function.
            if (objs.size < 3)
                throw LuaError(100, "Error", "Invalid number of parameters for kony.gms.$name")
            val code = CommonUtil.i(objs[0], 1)
            val requestCode = CommonUtil.i(objs[1], 1)
            val callback = objs[2]

            if (code !is Double || requestCode !is Double || callback !is Function) {
                throw LuaError(101, "Error", "Invalid type of parameters for kony.gms.$name")
            }
            val playServiceManager = GooglePlayServiceManager()
            playServiceManager.showResolutionDialog(code.toInt(), requestCode.toInt(), callback)

        } else if (name == "makeGooglePlayServicesAvailable") {
            if (objs.isEmpty()) {
                throw LuaError(100, "Error", "Invalid number of parameters for kony.gms.$name")
            }
            val callback = objs[0]
            if (callback !is Function) {
                throw LuaError(101, "Error", "Invalid type of parameters for kony.gms.$name")
            } else {
                // The callback is not invoked inline. It is wrapped in a Runnable handed to
                // KonyMain.a, so this branch returns null before the availability work runs.
                KonyMain.a(Runnable { runAvailabilityCallback(callback) })
            }

        } else if (name == "showErrorNotification") {
            if (objs.isEmpty())
                throw LuaError(100, "Error", "Missing mandatory parameter statusCode for kony.gms.$name")

            // The status check and the toInt truncation are identical to those in
            // isUserResolvableError.
            val statusCode = CommonUtil.i(objs[0], 1)
            if (statusCode !is Double) {
                throw LuaError(101, "Error", "Invalid type of parameters for kony.gms.$name")
            }
            val playServiceManager = GooglePlayServiceManager()
            returnVal = arrayOf(playServiceManager.showErrorNotification(statusCode.toInt()))

        } else if (name == "getStatusString") {
            if (objs.isEmpty())
                throw LuaError(100, "Error", "Missing mandatory parameter statusCode for kony.gms.$name")

            val statusCode = CommonUtil.i(objs[0], 1)
            if (statusCode !is Double) {
                throw LuaError(101, "Error", "Invalid type of parameters for kony.gms.$name")
            }
            val playServiceManager = GooglePlayServiceManager()
            returnVal = arrayOf(playServiceManager.getStatusString(statusCode.toInt()))

        } else if (name == "showCustomErrorNotification") {
            // The argument order is status code, channel id, notification id, channel importance,
            // title and text, and at least six arguments are required.
            if (objs.size < 6)
                throw LuaError(100, "Error", "Invalid number of parameters for kony.gms.$name")
            val statusCode = CommonUtil.i(objs[0], 1)
            // The channel id is converted with 2, and its result must be a String to pass the
            // check below. The other converted arguments must be Double.
            val channelId = CommonUtil.i(objs[1], 2)
            val notificationId = CommonUtil.i(objs[2], 1)
            val channelImportance = CommonUtil.i(objs[3], 1)
            // Title and text skip CommonUtil.i and must already be Strings when passed in.
            val contentTitle = objs[4]
            val contentText = objs[5]

            // A single combined check means any one mismatched argument rejects the call with the
            // same error 101.
            if (statusCode !is Double || channelId !is String || notificationId !is Double ||
                channelImportance !is Double || contentTitle !is String || contentText !is String) {
                throw LuaError(101, "Error", "Invalid type of parameters for kony.gms.$name")
            }
            val playServiceManager = GooglePlayServiceManager()
            returnVal = arrayOf(playServiceManager.showCustomErrorNotification(statusCode.toInt(), channelId,
                    notificationId.toInt(), channelImportance.toInt(), contentTitle, contentText))

        } else if (name == "raiseGooglePlayErrorResolutionIntent") {
            // The validation matches showResolutionDialog, but the method is only called in the
            // else branch after all three checks pass.
            if (objs.size < 3)
                throw LuaError(100, "Error", "Invalid number of parameters for kony.gms.$name")
            val code = CommonUtil.i(objs[0], 1)
            val requestCode = CommonUtil.i(objs[1], 1)
            val callback = objs[2]

            if (code !is Double || requestCode !is Double || callback !is Function) {
                throw LuaError(101, "Error", "Invalid type of parameters for kony.gms.$name")
            } else {
                val playServiceManager = GooglePlayServiceManager()
                playServiceManager.raiseGooglePlayErrorResolutionIntent(code.toInt(), requestCode.toInt(), callback)
            }

        }
    else if (name == "checkForAppUpdate"){
        // The app update branches pass the raw argument array on without checking it here and
        // always return null.
        val inst = AppUpdateBridge()
        inst.checkForAppUpdate(objs)
    }
    else if (name == "requestForAppUpdate"){
        val inst = AppUpdateBridge()
        inst.requestForAppUpdate(objs)
    }
    else if (name == "completeAppUpdate"){
        val inst = AppUpdateBridge()
        inst.completeAppUpdate(objs)
    }
    else if (name == "registerAppUpdateListener"){
        val inst = AppUpdateBridge()
        inst.registerAppUpdateListener(objs)
    }
    else if (name == "unRegisterAppUpdateListener"){
        val inst = AppUpdateBridge()
        // Unregistering takes no arguments, so anything passed in is ignored.
        inst.unregisterAppUpdateListener()
    }
        // The exit log is reached only when no branch throws, so a failed validation leaves an
        // enter entry with no matching exit.
        KonyApplication.getKonyLoggerInstance().c(1, "JSGMSLib", " EXIT kony.gms.$name")

        return returnVal
    }

    /**
     * Runs through the Runnable built in the makeGooglePlayServicesAvailable branch and creates a
     * fresh manager at that point, not at the time execute was called.
     */
    private fun runAvailabilityCallback(callback: Function) {
        val playServiceManager = GooglePlayServiceManager()
        playServiceManager.makeGooglePlayServicesAvailable(callback)
    }
}
