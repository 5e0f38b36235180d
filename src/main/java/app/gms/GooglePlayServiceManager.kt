package app.gms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable

/**
 * Wraps GoogleApiAvailability for the app layer. When the base client library is not linked, every
 * public method skips the GMS call and reports 1007, false or a fixed message instead.
 */
class GooglePlayServiceManager {
    private lateinit var availability: GoogleApiAvailability

    /**
     *
     * Variable 'available' is a feature(variable) useful in checking if the
     * APIs being invoked are actually available.
     *
     * Ensure that clients add the dependency for this API
     * 'com.google.android.gms:play-services-base:XX.XX.XX'
     */
    private var available = false
    /**
     * Shared by all methods, so the callback from the most recent call receives results, including
     * late results from earlier dialogs or intents. Reading it before any setCallback throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: Function

    init {
        // The GMS classes are missing when the base client library is not linked
        try {
            availability = GoogleApiAvailability.getInstance()
            available = true
        } catch (e: NoClassDefFoundError) {
            available = false
        }
    }

    fun getCallback(): Function {
        return callback
    }

    private fun setCallback(function: Function) {
        callback = function
    }

    fun isAvailable(): Boolean {
        return available
    }

    /**
     * This getter has a side effect: each read that finds no activity sends statusCode 2000 to the
     * current callback. Read it once per call, and only after setCallback.
     */
    private val isActivityMissing: Boolean
        get() = if (KonyMain.getActContext() == null) {
            val result = LuaTable()
            result.map.put("statusCode", 2000)
            CommonUtil.b(result, callback)
            true
        } else {
            false
        }

    /**
     * This function will check for the google play services on your device, against the given minimum version when a number is passed.
     */
    fun checkPlayServices(luaArgs: Any?): Int {
        // Only a Double is taken as a minimum version, truncated toward zero (12.9 checks against
        // 12). Any other value, including null, uses the overload without a minimum.
        return if (available) {
            if (luaArgs is Double) availability.isGooglePlayServicesAvailable(KonyMain.getAppContext(), luaArgs.toInt()) else availability.isGooglePlayServicesAvailable(KonyMain.getAppContext())
        } else {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "GMS base client library is not linked with application")
            // 1007 is returned in place of a ConnectionResult code to mean the library is missing.
            1007
        }
    }

    /*
     * This function determines if an error can be resolved by the user.
     *
     * @param statusCode statusCode for which error resolution is required.
     */
    fun isUserResolvableError(statusCode: Int): Boolean {
        return if (available) {
            KonyApplication.getKonyLoggerInstance().c(0, "KonyGPlayServiceManager", "kony.gms.isUserResolvableError() api called with statusCode $statusCode")
            availability.isUserResolvableError(statusCode)
        } else {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "GMS base client library is not linked with application")
            false
        }
    }

    /**
     * This function will take the status code and the request code and will provide a dialog box asking the user to enable google play services.
     * If GPlayServices is not installed on the device, this method displays a dialog allowing the user to update their GPlayServices.
     *
     * @param statusCode   statusCode for which dialog box is to be displayed
     * @param requestCode  request code for resolution dialog
     * @param luaCallback  callback function sent to the app layer
     */
    fun showResolutionDialog(statusCode: Int, requestCode: Int, luaCallback: Function) {
        if (available) {
            // Must come before isActivityMissing, which reports 2000 through this callback.
            setCallback(luaCallback)
            KonyApplication.getKonyLoggerInstance().c(0, "KonyGPlayServiceManager", "kony.gms.showResolutionDialog() api called with statusCode $statusCode")
            if (isActivityMissing) {
                KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "kony.gms.showResolutionDialog api call not allowed in the background")
                return
            }
            // The cancel listener reports 2002 and clears the listener for requestCode, so a later
            // result with that code does not fire the callback again.
            val dialog = availability.getErrorDialog(KonyMain.getActContext(), statusCode, requestCode) { dialog ->
                val result = LuaTable()
                result.map.put("requestCode", requestCode)
                result.map.put("statusCode", 2002)
                CommonUtil.b(result, callback)
                KonyMain.getActContext()!!.registerActivityResultListener(requestCode, null)
            }
            // A null dialog means the status code has no resolution dialog; that case is reported
            // as 2003. The result listener is registered before show() so the result of the
            // resolution is caught.
            if (dialog != null) {
                KonyMain.getActContext()!!.registerActivityResultListener(requestCode) { requestCode, resultCode, intent ->
                    val result = LuaTable()
                    result.map.put("requestCode", requestCode)
                    result.map.put("statusCode", 2001)
                    result.map.put("resultCode", resultCode)
                    CommonUtil.b(result, callback)
                    // Unregistered after the first result so the callback fires once per dialog.
                    KonyMain.getActContext()!!.registerActivityResultListener(requestCode, null)
                }
                dialog.show()
            } else {
                val result = LuaTable()
                result.map.put("requestCode", requestCode)
                result.map.put("statusCode", 2003)
                result.map.put("statusMessage", "Invalid status code")
                CommonUtil.b(result, callback)
                KonyApplication.getKonyLoggerInstance().c(0, "KonyGPlayServiceManager", "kony.gms.showResolutionDialog() api failed with invalid status code $statusCode")
            }
        } else {
            val result = LuaTable()
            result.map.put("requestCode", requestCode)
            result.map.put("statusCode", 1007)
            // Uses luaCallback directly because setCallback is skipped on this path and callback
            // may still be uninitialized.
            CommonUtil.b(result, luaCallback)
            KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "GMS base client library is not linked with application")
        }
    }

    /**
     * Show a system activity that allows the user to make Google Play services up-to-date.
     *
     * @param luaCallback  callback function sent to the app layer
     * This method will start an activity that prompts the user to resolve the issue, and it will update the Task with the result code when it's finished.
     */
    fun makeGooglePlayServicesAvailable(luaCallback: Function) {
        if (available) {
            setCallback(luaCallback)
            if (isActivityMissing) {
                KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "kony.gms.makeGooglePlayServicesAvailable api call not allowed in the background")
                return
            }
            val task = availability.makeGooglePlayServicesAvailable(KonyMain.getActContext())
            // Success reports 2004. Failure reports 2005 with the exception message, which may be
            // null.
            task.addOnSuccessListener({
                val result = LuaTable()
                result.map.put("statusCode", 2004)
                CommonUtil.b(result, callback)
                KonyApplication.getKonyLoggerInstance().c(0, "KonyGPlayServiceManager", "kony.gms.makeGooglePlayServicesAvailable api call successful")
            })
            task.addOnFailureListener({ e ->
                val result = LuaTable()
                result.map.put("statusCode", 2005)
                result.map.put("statusMessage", e.message)
                CommonUtil.b(result, callback)
                KonyApplication.getKonyLoggerInstance().c(0, "KonyGPlayServiceManager", "kony.gms.makeGooglePlayServicesAvailable api call failure")
            })
        } else {
            val result = LuaTable()
            result.map.put("statusCode", 1007)
            CommonUtil.b(result, luaCallback)
            KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "GMS base client library is not linked with application")
        }
    }

    /**
     * Build and show a system error notification that allows the user to enable missing Google Play services.
     *
     * The error code supplied by the developer should be a failure code returned by checkPlayServices.
     *
     * @param statusCode  statusCode for which error notification should be displayed.
     *
     */
    fun showErrorNotification(statusCode: Int): Boolean {
        return if (available) {
            KonyApplication.getKonyLoggerInstance().c(0, "KonyGPlayServiceManager", "kony.gms.showErrorNotification() api called with statusCode $statusCode")
            // The library's return value is ignored, so true only means the library is linked, not
            // that a notification appeared.
            availability.showErrorNotification(KonyMain.getAppContext(), statusCode)
            true
        } else {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "GMS base client library is not linked with application")
            false
        }
    }

    /**
     * @param statusCode The status code to be passed as Parameter.
     * @return The corresponding String message according to status code.
     */
    fun getStatusString(statusCode: Int): String {
        return if (available) {
            KonyApplication.getKonyLoggerInstance().c(0, "KonyGPlayServiceManager", "kony.gms.getStatusString() api called with statusCode $statusCode")
            availability.getErrorString(statusCode)
        } else {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "GMS base client library is not linked with application")
            "GMS base client library is not linked with application"
        }
    }

    /**
     * This will create and show a Notification that resolves the given error.
     *
     * @param notifyCode        The statuscode of error
     * @param channelId         The id of the notification channel.
     * @param notificationId    The notificationId unique to ApplicationContext.
     * @param channelImportance The importance of notification priority.
     * @param contentTitle      The content title.
     * @param contentText       The content text.
     * @return true if the notification was shown, false otherwise.
     */
    fun showCustomErrorNotification(
            notifyCode: Int,
            channelId: String,
            notificationId: Int,
            channelImportance: Int,
            contentTitle: String,
            contentText: String
    ): Boolean {
        return if (available) {
            val context: Context = KonyMain.getAppContext()
            KonyApplication.getKonyLoggerInstance().c(0, "KonyGPlayServiceManager", "kony.gms.showCustomErrorNotification() api called with statusCode $notifyCode")
            try {
                // The raw code is wrapped in a ConnectionResult. A code with no resolution yields
                // a null PendingIntent and a false result.
                val pendingIntent = availability.getErrorResolutionPendingIntent(context, ConnectionResult(notifyCode))
                return if (pendingIntent == null) {
                    KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "kony.gms.showCustomErrorNotification api call failed due to null PendingIntent")
                    false
                } else {
                    val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Notification channels exist only from API 26. Creating a channel whose id
                    // already exists does not change its importance, so channelImportance takes
                    // effect only the first time for a given channelId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channel = NotificationChannel(channelId, "PlayServicesError", channelImportance)
                        mNotificationManager.createNotificationChannel(channel)
                    }
                    val mBuilder = NotificationCompat.Builder(context, channelId)
                    mBuilder.setContentTitle(contentTitle)
                    // getIdentifier returns 0 when no drawable has that name.
                    mBuilder.setSmallIcon(context.getResources().getIdentifier(KonyMain.aE(), "drawable", context.getPackageName()))
                    mBuilder.setContentText(contentText)
                    mBuilder.setContentIntent(pendingIntent)
                    // Posting with an existing notificationId replaces that notification.
                    mNotificationManager.notify(notificationId, mBuilder.build())
                    true
                }
            } catch (e: Exception) {
                KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "kony.gms.showCustomErrorNotification api call failed with an exception " + e.message)
                return false
            }
        } else {
            KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "GMS base client library is not linked with application")
            false
        }
    }

    /**
     * Raise an error resolution activity result intent.
     *
     *
     * This method will start the PendingIntent that resolves a connection failure.
     *
     * @param luaCallback  the callback to be result in case of result and error cases
     * @param errorCode    the error code which needs to be resolved
     * @param requestCode  the request code of the resolution activity
     */
    fun raiseGooglePlayErrorResolutionIntent(
            errorCode: Int,
            requestCode: Int,
            luaCallback: Function
    ) {
        if (available) {
            setCallback(luaCallback)
            KonyApplication.getKonyLoggerInstance().c(0, "KonyGPlayServiceManager", "kony.gms.raiseGooglePlayErrorResolutionIntent() api called with statusCode $errorCode")
            if (isActivityMissing) {
                KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "kony.gms.raiseGooglePlayErrorResolutionIntent api call not allowed in the background")
                return
            }
            try {
                // Unlike showCustomErrorNotification, this overload passes requestCode, which is
                // used again when starting the intent and for the result listener below.
                val pendingIntent = availability.getErrorResolutionPendingIntent(KonyMain.getActContext(), errorCode, requestCode)
                if (pendingIntent != null) {
                    // The result comes back asynchronously, so the listener registered next still
                    // receives it as 2006 with the resultCode.
                    KonyMain.getActContext().startIntentSenderForResult(pendingIntent.intentSender, requestCode, null, 0, 0, 0)
                    KonyMain.getActContext()!!.registerActivityResultListener(requestCode) { requestCode, resultCode, intent ->
                        val result = LuaTable()
                        result.map.put("requestCode", requestCode)
                        result.map.put("statusCode", 2006)
                        result.map.put("resultCode", resultCode)
                        CommonUtil.b(result, callback)
                        KonyMain.getActContext()!!.registerActivityResultListener(requestCode, null)
                    }
                } else {
                    val result = LuaTable()
                    result.map.put("requestCode", requestCode)
                    // 2007 covers both a null PendingIntent and an exception; statusMessage tells
                    // them apart.
                    result.map.put("statusCode", 2007)
                    result.map.put("statusMessage", "PendingIntent is null")
                    CommonUtil.b(result, callback)
                    KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "kony.gms.raiseGooglePlayErrorResolutionIntent() api call failed due to null PendingIntent")
                }
            } catch (e: Exception) {
                val result = LuaTable()
                result.map.put("requestCode", requestCode)
                result.map.put("statusCode", 2007)
                result.map.put("statusMessage", e.message)
                CommonUtil.b(result, callback)
                KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "kony.gms.raiseGooglePlayErrorResolutionIntent() api call failed with an exception " + e.message)
            }
        } else {
            val result = LuaTable()
            result.map.put("requestCode", requestCode)
            result.map.put("statusCode", 1007)
            // callback is not set on this path, so luaCallback is called directly.
            CommonUtil.b(result, luaCallback)
            KonyApplication.getKonyLoggerInstance().c(2, "KonyGPlayServiceManager", "GMS base client library is not linked with application")
        }
    }
}
