/*
 * Bridges Play Core in-app updates (checking, starting the update flow, completing the update and
 * listening for install state) to Lua callers. Each public method expects a Lua table in args[0]
 * that holds a statusCallback Function. It answers by building a LuaTable with a statusCode and
 * passing it, together with that callback, to CommonUtil.b. Checking and requesting must first
 * pass KonyMain.az() and then checkPlayServices before they touch the shared appUpdateManager,
 * while completing passes only checkPlayServices. Play Task results are translated into the 50xx
 * codes through the companion maps inside success listeners, and every Task failure goes through
 * reportUpdateError.
 */
package app.gms

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.KonyActivityLifeCycleListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable
import java.util.Vector

class AppUpdateBridge : KonyActivityLifeCycleListener() {

    /**
     * Holds what every instance shares: the single lazily built AppUpdateManager, the lookup maps
     * from Play constants to codes, and the helpers that report through the callback.
     */
    companion object {
        const val LOG_TAG: String = "KonyAppUpdateManager"
        /**
         * Sent as statusCode whenever Play services returns anything other than SUCCESS. The raw
         * value goes alongside it under GMSErrorCode.
         */
        private const val ERR_GMS_STATUS: Int = 1008
        /**
         * Produced by getPlayServicesStatus only when the Play services classes cannot be loaded.
         * It is then sent as the statusCode itself, with no GMSErrorCode.
         */
        private const val ERR_GMS_NOT_AVAILABLE: Int = 1007
        /**
         * Sent by checkPlayServices when the AppUpdateManager class cannot be loaded by name.
         */
        private const val ERR_GOOGLE_PLAY_CORE_LIBRARY_MISSING:Int = 5032

        /**
         * These three names and EVENT_LISTENER_REG appear only in LuaError messages, to identify
         * which call got bad arguments.
         */
        const val CHECK_FOR_APP_UPDATE: String = "kony.application.checkForAppUpdate"
        const val REQUEST_FOR_IN_APP_UPDATE: String = "kony.application.requestForAppUpdate"
        const val COMPLETE_APP_UPDATE: String = "kony.application.completeAppUpdate"

        const val EVENT_LISTENER_REG: String = "kony.application.registerAppUpdateListener"

        /**
         * Only passed to the logger. The callback receives NO_ACTIVE_NETWORK_KONY_CODE instead.
         */
        const val NO_ACTIVE_NETWORK: String = "NO_ACTIVE_NETWORK"

        // UpdateManager Error Codes
        const val FLEXIBLE_UPDATE_TYPE_ALLOWED_KONY_CODE: Int = 5025
        /**
         * FLEXIBLE and IMMEDIATE codes serve as both output and input. checkForAppUpdate lists
         * them under updateTypesAllowed, and requestForAppUpdate reads 5026 as IMMEDIATE and any
         * other number as FLEXIBLE.
         */
        const val IMMEDIATE_UPDATE_TYPE_ALLOWED_KONY_CODE: Int = 5026
        const val UPDATE_TYPE_NOT_ALLOWED_KONY_CODE: Int = 5024
        const val DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS_KONY_CODE: Int = 5029
        const val INVALID_UPDATE_CALLBACK_KONY_CODE: Int = 5031
        const val REQUEST_UPDATE_TO_BACKGROUND_NOT_ALLOWED_KONY_CODE: Int = 5023
        const val NO_ACTIVE_NETWORK_KONY_CODE: Int = 5019
        const val REQUEST_UPDATE_FLOW_RESULT_CANCELED_KONY_CODE = 5020
        /**
         * Comes from Activity.RESULT_OK when the update flow ends, so it means success despite its
         * place among the error codes.
         */
        const val NO_ERROR_KONY_CODE = 5021
        const val REQUEST_UPDATE_FLOW_ERROR_KONY_CODE = 5022
        /**
         * Every successful check reports this statusCode. The actual availability is carried
         * separately in updateAvailabilityStatus.
         */
        const val CHECK_FOR_UPDATE_RESULT_KONY_CODE: Int = 5033

        // InstallStatus Error Codes
        const val DOWNLOADED_UPDATE_STATUS_KONY_CODE: Int = 5011
        const val CANCELED_UPDATE_STATUS_KONY_CODE: Int = 5012
        const val FAILED_UPDATE_STATUS_KONY_CODE: Int = 5013
        const val INSTALLED_UPDATE_STATUS_KONY_CODE: Int = 5014
        const val INSTALLING_UPDATE_STATUS_KONY_CODE: Int = 5015
        const val DOWNLOADING_UPDATE_STATUS_KONY_CODE: Int = 5016
        const val PENDING_UPDATE_STATUS_KONY_CODE: Int = 5017
        const val UNKNOWN_UPDATE_STATUS_KONY_CODE: Int = 5018

        // Update Availability Error Codes
        const val UPDATE_NOT_AVAILABLE_KONY_CODE: Int = 5028
        const val UPDATE_AVAILABLE_KONY_CODE: Int = 5027
        const val UPDATE_AVAILABILITY_UNKNOWN_KONY_CODE: Int = 5030

        /**
         * Turns Play InstallStatus values into the codes reported under installStatus. A status
         * that is not listed here looks up as null.
         */
        val installStatusCodes = mapOf(
            InstallStatus.DOWNLOADED to DOWNLOADED_UPDATE_STATUS_KONY_CODE,
            InstallStatus.PENDING to PENDING_UPDATE_STATUS_KONY_CODE,
            InstallStatus.DOWNLOADING to DOWNLOADING_UPDATE_STATUS_KONY_CODE,
            InstallStatus.INSTALLING to INSTALLING_UPDATE_STATUS_KONY_CODE,
            InstallStatus.FAILED to FAILED_UPDATE_STATUS_KONY_CODE,
            InstallStatus.CANCELED to CANCELED_UPDATE_STATUS_KONY_CODE,
            InstallStatus.INSTALLED to INSTALLED_UPDATE_STATUS_KONY_CODE,
            InstallStatus.UNKNOWN to UNKNOWN_UPDATE_STATUS_KONY_CODE
        )

        /**
         * Created once, on first use after the Play Core check, and shared by every call. Because
         * of this, registerAppUpdateListener and unregisterAppUpdateListener always act on the
         * same manager.
         */
        val appUpdateManager: AppUpdateManager by lazy {
            // Built from the application context, so the manager is tied to no single activity.
            // startUpdateFlow receives the current activity separately.
            AppUpdateManagerFactory.create(KonyMain.getAppContext())
        }

        /**
         * Used in two ways: as the updateAvailabilityStatus field of a check result, and as the
         * statusCode itself when a request finds UNKNOWN or UPDATE_NOT_AVAILABLE.
         */
        val updateAvailabilityCodes = mapOf(
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS to DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS_KONY_CODE,
            UpdateAvailability.UPDATE_AVAILABLE to UPDATE_AVAILABLE_KONY_CODE,
            UpdateAvailability.UPDATE_NOT_AVAILABLE to UPDATE_NOT_AVAILABLE_KONY_CODE,
            UpdateAvailability.UNKNOWN to UPDATE_AVAILABILITY_UNKNOWN_KONY_CODE
        )

        /**
         * Keyed by the Int that the startUpdateFlow Task yields. A result code that is not listed
         * maps to null.
         */
        val resultCodes = mapOf(
            Activity.RESULT_CANCELED to REQUEST_UPDATE_FLOW_RESULT_CANCELED_KONY_CODE,
            Activity.RESULT_OK to NO_ERROR_KONY_CODE,
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED to REQUEST_UPDATE_FLOW_ERROR_KONY_CODE
        )

        /**
         * There are three possible results: the API's own value (ConnectionResult.SUCCESS when
         * usable), ERR_GMS_NOT_AVAILABLE on NoClassDefFoundError, or the initial -1 when any other
         * Exception occurs. NoClassDefFoundError is an Error rather than an Exception, so it needs
         * its own catch. A -1 later appears to the caller as statusCode 1008 with GMSErrorCode -1.
         */
        private fun getPlayServicesStatus() : Int {
            var googleAvailability = -1
            try {
                googleAvailability =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(KonyMain.getAppContext())
            } catch (e: NoClassDefFoundError) {
                // Play services library is not on the classpath
                googleAvailability = ERR_GMS_NOT_AVAILABLE
            } catch (e: Exception) {
                KonyApplication.getKonyLoggerInstance().c(0, LOG_TAG, e.message)
            }
            return googleAvailability
        }

        /**
         * Class.forName only tests whether the class can be loaded by name. This lets callers
         * report the missing library before anything touches appUpdateManager. Only
         * ClassNotFoundException is caught.
         */
        private fun isPlayCoreAvailable() : Boolean {
            var isPlayCorePresent = true
            try {
                Class.forName("com.google.android.play.core.appupdate.AppUpdateManager")
            } catch (e : ClassNotFoundException) {
                isPlayCorePresent = false
                KonyApplication.getKonyLoggerInstance().c(0, LOG_TAG, "GooglePlay Core Library is missing")
            }

            return isPlayCorePresent
        }

        /**
         * A true return means the callback has already been answered with
         * NO_ACTIVE_NETWORK_KONY_CODE, so the caller must stop. A false return means nothing was
         * sent. checkPlayServices follows the same contract.
         */
        private fun rejectIfNoNetwork(callback: Function) : Boolean{
            var res: Boolean = false
            if (!KonyMain.az()) {
                res = true
                val rErrParam = LuaTable()
                rErrParam.setTable("statusCode", NO_ACTIVE_NETWORK_KONY_CODE)
                CommonUtil.b(rErrParam, callback)
                KonyApplication.getKonyLoggerInstance().c(1, LOG_TAG, NO_ACTIVE_NETWORK)
            }
            return res
        }

        /**
         * updateErrorCode stays -2 unless e is an InstallException. For example, a
         * RuntimeException("x") produces statusCode 5031, updateErrorCode -2 and
         * updateErrorMessage "x". The message may be null.
         */
        private fun reportUpdateError(e: Exception, callback: Function) {
            var updateErrorCode = -2
            if (e is InstallException) {
                updateErrorCode = e.errorCode
            }
            val updateErrorMessage = e.message
            KonyApplication.getKonyLoggerInstance().c(1, LOG_TAG,
                "Error : $updateErrorCode - $updateErrorMessage")
            val rErrParam = LuaTable()
            rErrParam.setTable("statusCode", INVALID_UPDATE_CALLBACK_KONY_CODE)
            rErrParam.setTable("updateErrorCode", updateErrorCode)
            rErrParam.setTable("updateErrorMessage", updateErrorMessage)
            CommonUtil.b(rErrParam, callback)
        }
    }

    @Synchronized
    fun checkForAppUpdate(args: Array<Any>) {
        if (args.isNotEmpty() && (args[0]is LuaTable)) {
            val luaParams: LuaTable = args[0] as LuaTable
            val statusCallBack = luaParams.getTable("statusCallback")

            if (statusCallBack !is Function) {
                throw LuaError(
                    0,
                    LOG_TAG,
                    "Invalid mandatory arguments for $CHECK_FOR_APP_UPDATE()"
                )
            }

            if(rejectIfNoNetwork(statusCallBack)){
                return
            }

            if(checkPlayServices(statusCallBack)){
                return
            }

            // appUpdateInfo is an asynchronous Task. The caller hears nothing until one of the
            // listeners attached below runs.
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            // updateTypesAllowed may be empty, or may hold one or both codes, always FLEXIBLE
            // first. For example, when both types are allowed the list is [5025, 5026].
            val onSuccessListener = { appUpdateInfo: AppUpdateInfo ->
                val updateTypes = Vector<Int>(2)
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    updateTypes.add(FLEXIBLE_UPDATE_TYPE_ALLOWED_KONY_CODE)
                }
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    updateTypes.add(IMMEDIATE_UPDATE_TYPE_ALLOWED_KONY_CODE)
                }

                val rParams = LuaTable()
                rParams.setTable("statusCode", CHECK_FOR_UPDATE_RESULT_KONY_CODE)
                rParams.setTable(
                    "updateAvailabilityStatus",
                    updateAvailabilityCodes[appUpdateInfo.updateAvailability()]
                )
                rParams.setTable("updateTypesAllowed", updateTypes)
                rParams.setTable("updateVersionCode", appUpdateInfo.availableVersionCode())
                rParams.setTable(
                    "stalenessDays",
                    appUpdateInfo.clientVersionStalenessDays()
                )
                rParams.setTable("updatePriority", appUpdateInfo.updatePriority())
                rParams.setTable("totalBytes", appUpdateInfo.totalBytesToDownload())
                rParams.setTable("bytesDownloaded", appUpdateInfo.bytesDownloaded())
                rParams.setTable(
                    "installStatus",
                    installStatusCodes[appUpdateInfo.installStatus()]
                )
                rParams.setTable("packageName", appUpdateInfo.packageName())
                CommonUtil.b(rParams, statusCallBack)
            }

            // If the info Task fails, the callback gets statusCode 5031 with the Play error
            // details instead of a check result.
            appUpdateInfoTask.addOnSuccessListener (onSuccessListener).addOnFailureListener { e ->
                reportUpdateError(e, statusCallBack)
            }
        } else {
            throw LuaError(
                0,
                LOG_TAG,
                "Invalid arguments for $CHECK_FOR_APP_UPDATE()"
            )
        }
    }

    @Synchronized
    fun requestForAppUpdate(args: Array<Any>) {
        if (args.isNotEmpty() && (args[0] is LuaTable)) {
            val luaParams: LuaTable = args[0] as LuaTable
            val statusCallback = luaParams.getTable("statusCallback")

            if (statusCallback !is Function) {
                throw LuaError(
                    0,
                    LOG_TAG,
                    "Invalid mandatory arguments for $REQUEST_FOR_IN_APP_UPDATE()"
                )
            }

            if(rejectIfNoNetwork(statusCallback)){
                return
            }

            if(checkPlayServices(statusCallback)){
                return
            }

            // If no activity is current when the call arrives, the request is answered at once
            // with REQUEST_UPDATE_TO_BACKGROUND_NOT_ALLOWED_KONY_CODE.
            val activityContext = KonyMain.getActContext()
            if (activityContext != null) {
                // For a while updateType holds a code rather than a Play constant. A non-null
                // value must be a Double: 5026.0 becomes 5026 and then AppUpdateType.IMMEDIATE,
                // while 5025.0 or any other number becomes FLEXIBLE. A null value keeps the
                // FLEXIBLE default.
                var updateType = AppUpdateType.FLEXIBLE
                val updateTypeObj =
                    CommonUtil.i(luaParams.getTable("updateType"), 1)
                if (updateTypeObj != null) {
                    updateType = (updateTypeObj as Double).toInt()
                    if(updateType == IMMEDIATE_UPDATE_TYPE_ALLOWED_KONY_CODE) {
                        updateType = AppUpdateType.IMMEDIATE
                    } else {
                        updateType = AppUpdateType.FLEXIBLE
                    }
                }
                val appUpdateInfoTask = appUpdateManager.appUpdateInfo
                // All reporting for a request happens inside this listener, after the info Task
                // succeeds.
                val onSuccessListener: (AppUpdateInfo) -> Unit = { appUpdateInfo ->
                    val updateAvailability = appUpdateInfo.updateAvailability()

                    KonyApplication.getKonyLoggerInstance().c(1, LOG_TAG,
                        "updateAvailability : $updateAvailability")
                    when(updateAvailability){
                        // The type allowance is tested before the in-progress state. So a
                        // developer-triggered update whose type is allowed restarts the flow, and
                        // 5029 is sent only when that type is not allowed.
                        UpdateAvailability.UPDATE_AVAILABLE,
                        UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
                            if (appUpdateInfo.isUpdateTypeAllowed(updateType) && KonyMain.getActContext() == null) {
                                // The app went to the background before the update info arrived.
                                val rParams = LuaTable()
                                rParams.setTable("statusCode", REQUEST_UPDATE_TO_BACKGROUND_NOT_ALLOWED_KONY_CODE)
                                CommonUtil.b(rParams, statusCallback)
                            } else if (appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                                // startUpdateFlow receives the activity that is current at this
                                // moment, which has just been confirmed non-null. Its Task yields
                                // an Activity result code once the flow ends.
                                val startFlowTask = appUpdateManager.startUpdateFlow(
                                    appUpdateInfo,
                                    KonyMain.getActContext(),
                                    AppUpdateOptions.defaultOptions(updateType)
                                )
                                // The result is looked up in resultCodes. For example, a user
                                // cancelling produces Activity.RESULT_CANCELED, which becomes
                                // statusCode 5020.
                                val startFlowSuccessListener = { resultCode: Int ->
                                    KonyApplication.getKonyLoggerInstance().c(1, LOG_TAG,
                                        "startUpdateFlow resultCode : $resultCodes[resultCode]"
                                    )
                                    val rParams = LuaTable()
                                    rParams.setTable("statusCode", resultCodes[resultCode])
                                    CommonUtil.b(rParams, statusCallback)
                                }

                                val listener: (Exception) -> Unit = { e ->
                                    reportUpdateError(e, statusCallback)
                                }

                                startFlowTask.addOnSuccessListener(startFlowSuccessListener)
                                    .addOnFailureListener(listener)
                            } else if (updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                KonyApplication.getKonyLoggerInstance().c(1, LOG_TAG,
                                    "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS")
                                val rParams = LuaTable()
                                rParams.setTable("statusCode", DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS_KONY_CODE)
                                CommonUtil.b(rParams, statusCallback)
                            } else {
                                KonyApplication.getKonyLoggerInstance().c(1, LOG_TAG,
                                    "$updateType : UPDATE_TYPE_NOT_ALLOWED")
                                val rParams = LuaTable()
                                rParams.setTable("statusCode", UPDATE_TYPE_NOT_ALLOWED_KONY_CODE)
                                CommonUtil.b(rParams, statusCallback)
                            }

                        // These two values pass through updateAvailabilityCodes. For example,
                        // UPDATE_NOT_AVAILABLE becomes statusCode 5028.
                        UpdateAvailability.UNKNOWN,
                        UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                            val rParams = LuaTable()
                            rParams.setTable("statusCode", updateAvailabilityCodes[updateAvailability])
                            CommonUtil.b(rParams, statusCallback)
                        }
                        else -> {
                            // Catches any availability value not matched above. It is reported as
                            // 5030, the same code UNKNOWN maps to, and then logged at a different
                            // level.
                            val rParams = LuaTable()
                            rParams.setTable("statusCode", UPDATE_AVAILABILITY_UNKNOWN_KONY_CODE)
                            CommonUtil.b(rParams, statusCallback)
                            KonyApplication.getKonyLoggerInstance().c(2, LOG_TAG,
                                "Error : New UpdateAvailability code encountered")
                        }
                    }
                }
                // If the info Task fails, the callback receives reportUpdateError's table, and no
                // update flow starts.
                appUpdateInfoTask.addOnSuccessListener(onSuccessListener).
                    addOnFailureListener {e -> reportUpdateError(e, statusCallback)}
            } else {
                val rParams = LuaTable()
                rParams.setTable("statusCode", REQUEST_UPDATE_TO_BACKGROUND_NOT_ALLOWED_KONY_CODE)
                CommonUtil.b(rParams, statusCallback)
                KonyApplication.getKonyLoggerInstance().c(0, LOG_TAG,
                    "requestForAppUpdate() not allowed in background")
            }
        } else {
            throw LuaError(
                0,
                LOG_TAG,
                "Invalid arguments for $REQUEST_FOR_IN_APP_UPDATE()"
            )
        }
    }

    /**
     * Unlike check and request, this method skips the KonyMain.az() gate. It attaches only a
     * failure listener, so when the update completes successfully nothing is sent to
     * statusCallback from here.
     */
    @Synchronized
    fun completeAppUpdate(args: Array<Any>) {
        if (args.isNotEmpty() && (args[0] is LuaTable)) {
            val luaParams: LuaTable = args[0] as LuaTable
            val statusCallback = luaParams.getTable("statusCallback")

            if (statusCallback !is Function) {
                throw LuaError(
                    0,
                    LOG_TAG,
                    "Invalid mandatory arguments for $COMPLETE_APP_UPDATE()"
                )
            }

            if(checkPlayServices(statusCallback)){
                return
            }
            val task = appUpdateManager.completeUpdate()
            val listener: (Exception) -> Unit = { e  ->
                reportUpdateError(e, statusCallback)
            }

            task.addOnFailureListener(listener)
        } else {
            throw LuaError(
                0,
                LOG_TAG,
                "Invalid arguments for $COMPLETE_APP_UPDATE()"
            )
        }
    }

    @Synchronized
    fun registerAppUpdateListener(args: Array<Any>) {
        if (args.isNotEmpty() && (args[0] is LuaTable)) {
            val luaParams: LuaTable = args[0] as LuaTable
            val statusCallBack = luaParams.getTable("statusCallback")

            if (statusCallBack !is Function) {
                throw LuaError(
                    0,
                    LOG_TAG,
                    "Invalid mandatory arguments for $EVENT_LISTENER_REG()"
                )
            }
            // The callback is handed to AppUpdateStateListener before registration, so it is
            // already set by the time the manager can reach that listener. Play services and Play
            // Core are not checked here.
            AppUpdateStateListener.setUpdateCallback(statusCallBack)
            appUpdateManager.registerListener(AppUpdateStateListener)
        } else {
            throw LuaError(
                0,
                LOG_TAG,
                "Invalid arguments for $EVENT_LISTENER_REG()"
            )
        }
    }

    /**
     * Takes no arguments and runs no Play services or Play Core check. It acts on the same shared
     * manager that registerAppUpdateListener registered with.
     */
    @Synchronized
    fun unregisterAppUpdateListener() {
        appUpdateManager.unregisterListener(AppUpdateStateListener)
    }



    /**
     * Returns true after it has answered the callback, and the first failing check wins. A result
     * of 1007 is reported as statusCode 1007. Any other non-SUCCESS value is reported as 1008 with
     * that value under GMSErrorCode. Play Core is checked last, only once Play services succeed.
     */
    private fun checkPlayServices(callback: Function) : Boolean {
        var res = false
        val googleAvailability = getPlayServicesStatus()
        if (googleAvailability == ERR_GMS_NOT_AVAILABLE) {
            val rParams = LuaTable()
            rParams.setTable("statusCode", googleAvailability)
            CommonUtil.b(rParams, callback)
            return true
        } else if (googleAvailability != ConnectionResult.SUCCESS) {
            val rParams = LuaTable()
            rParams.setTable("statusCode", ERR_GMS_STATUS)
            rParams.setTable("GMSErrorCode", googleAvailability)
            CommonUtil.b(rParams, callback)
            return true
        }

        // This runs only after Play services report SUCCESS. Its outcome decides the return value
        // on the remaining path.
        if (!isPlayCoreAvailable()) {
            res = true
            val rParams = LuaTable()
            rParams.setTable("statusCode", ERR_GOOGLE_PLAY_CORE_LIBRARY_MISSING)
            CommonUtil.b(rParams, callback)
        }

        return  res
    }
}
