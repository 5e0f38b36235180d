package app.gms

import android.content.Intent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.ActivityResultListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable

/**
 * use installSecurityProvider / installSecurityProviderAsync method to update android security provider.
 * If the google play service is available , SDK tries to update the google play security provider.
 */
class SecurityProviderInstaller : ActivityResultListener {

    /**
     * installed and requestCounter are shared by all instances. installed is set only on success
     * and never cleared.
     */
    companion object {
        // flag to indicate security provider installed status , will be set true
        //  when provider is successfully installed
        private var installed = false
        private var requestCounter = 0

        // indicate status of security provider initialization
        @JvmStatic
        fun isInstalled() = installed

        private fun isServiceUpdateRequired():Boolean{
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED == GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(KonyApplication.getAppContext())
        }

        /* Starts the asynchronous provider install */
        private fun runInstallAsync(installer: SecurityProviderInstaller, callback:Any?) {
            // Both a missing library and any other exception are reported as 1007 with
            // GMSErrorCode 1. This path notifies the callback argument, not statusCallback.
            try {
                ProviderInstaller.installIfNeededAsync(KonyApplication.getAppContext(),
                    object : ProviderInstaller.ProviderInstallListener {
                        /**
                         * This method is only called if an error is encountered when attempting to use Google Play services to update
                         * the security provider on the device, and provides a means of knowing how to handle the error.
                         */
                        override fun onProviderInstallFailed(errorCode: Int, intent: Intent?) {
                            // The handlers read statusCallback and showUpdateDialog from the
                            // installer when they run, so a later call on the same instance
                            // changes where this result goes.
                            handleInstallFailed(installer, errorCode, intent)
                        }
                        /**
                         * Called when Google Play services successfully updated the security provider, or doesn't need to update it.
                         */
                        override fun onProviderInstalled() {
                            handleInstalled(installer)
                        }
                    })
            } catch (cnfExp: NoClassDefFoundError) {
                KonyApplication.getKonyLoggerInstance().c(
                    2,
                    "ProviderInstaller",
                    " GMS library is not available :${cnfExp.message}"
                )
                installer.notifyCallback(callback, 1, installer.ERR_GMS_LIB_MISSING)
            } catch (exp: Exception) {
                installer.notifyCallback(callback, 1, installer.ERR_GMS_LIB_MISSING)
            }
        }

        private fun handleInstallFailed(
            installer:SecurityProviderInstaller,
            errorCode: Int,
            intent: Intent?
        ) {

            KonyApplication.getKonyLoggerInstance()
                .c(1, "ProviderInstaller", " onProviderInstallFailed eroor code :: ${errorCode}")

            // This check comes before the recoverability check. When Play services itself needs an
            // update, 1005 is reported with GMSErrorCode SERVICE_VERSION_UPDATE_REQUIRED, and no
            // dialog is shown whatever showUpdateDialog says.
            if (isServiceUpdateRequired()){
                installer.notifyCallback(
                    installer.statusCallback,
                    ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                    installer.GMS_SERVICE_UPDATE_REQUIRED
                )
                return
            }

            val isRecoverable = GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)

            // The status callback receives 1003 before the dialog appears. The user's response to
            // the dialog goes separately to updateDialogCallback.
            if (isRecoverable) {
                // erorr code is user recoverable.
                installer.notifyCallback(installer.statusCallback, errorCode, installer.GMS_SEC_UPDATE_EXCEPTION)
                if (installer.showUpdateDialog) {
                    // SDK receives the user is recoverable exception, send the user response for error dialog display.
                    // user can retry again to update the security provider
                    installer.showErrorDialog(errorCode)
                }
            } else {
                // error code is non user recoverable error , user action is not required. Informing that the security provider is not available
                installer.notifyCallback(installer.statusCallback, errorCode, installer.GMS_SEC_FAILURE_EXCEPTION)
            }
        }

        private fun handleInstalled(installer:SecurityProviderInstaller) {
            // Set before notifying, so isInstalled() already returns true inside the callback.
            installed = true
            KonyApplication.getKonyLoggerInstance().c(
                1,
                "ProviderInstaller",
                " onProviderInstalled success callback "
            )

            installer.notifyCallback(
                installer.statusCallback,
                ConnectionResult.SUCCESS,
                installer.GMS_SEC_INSTALLED_SUCCESS
            )
        }
    }

    /**
     * These status codes are distinct within 1001–1009, and 1007 matches the missing-library code
     * used by HintManager.
     */
    private val GMS_SEC_INSTALLED_SUCCESS = 1006
    private val GMS_SEC_USER_CANCELED = 1002
    private val GMS_SEC_FAILURE_EXCEPTION = 1004
    private val GMS_SEC_UPDATE_EXCEPTION = 1003
    private val GMS_SEC_RETRY_SUPPORTED = 1001 // Google security provider update is user recoverable , supports retry
    private val GMS_SERVICE_UPDATE_REQUIRED = 1005
    private val ERR_GMS_LIB_MISSING = 1007
    private val ERR_GMS_ACTIVITY_NOT_AVAILABLE = 1009

    // callback for displaying security provider update dialog
    private var updateDialogCallback: Function? = null

    // Callback for status update , each SDK api will have one callback
    private var statusCallback:Function? = null

    // While invoking Android native dialog , updateDialogListener is not mandatory.
    // If the 'showUpdateDialog' flag is true , SDK will show error dialog and informs the callback after
    // processing the user response
    private var showUpdateDialog = false

    fun installSecurityProviderAsync(param: LuaTable) {
        val statusCallback = param.getTable("statusCallback")
        if (statusCallback !is Function) {
            throw LuaError(
                101, "Error",
                "Invalid API KEY parameter 'statuscallback' for kony.gms.installSecurityProviderAsync"
            )
        }
        this.statusCallback = statusCallback
        // showUpdateDialog defaults to false and is only overwritten when the key is present, so
        // an omitted key keeps the value from an earlier call on this instance.
        val bShowUpdateDialog = CommonUtil.bj(param.getTable("showUpdateDialog"))
        if (bShowUpdateDialog != null)
            this.showUpdateDialog = bShowUpdateDialog as Boolean

        // get dialog request listener callback to handle customized dialog request
        val dialogRequestCallback = param.getTable("updateDialogListener")
        if (dialogRequestCallback is Function) {
            updateDialogCallback = dialogRequestCallback
        } else {
            // not mandatory , for android native call no need listener callback
            KonyApplication.getKonyLoggerInstance().c(
                3,
                "ProviderInstaller",
                " dialogRequestCallback not provided "
            )
        }

        // Returns without notifying; the outcome arrives later through statusCallback.
        KonyMain.a { runInstallAsync(this, statusCallback) }
    }

    /**
     *  API for initiating security provider install
     *  Method installs security patches and  updates the security provider
     *  Failed/success status is notified via the status callback function
     */
    fun installSecurityProvider(param: LuaTable) {
        // These defaults are the success result (GMSErrorCode 0, status 1006) unless a catch below
        // overrides them.
        var errorCode = ConnectionResult.SUCCESS
        var statusCode = GMS_SEC_INSTALLED_SUCCESS

        val statusCallback = param.getTable("statusCallback")
        if (statusCallback !is Function) {
            throw LuaError(
                101, "Error",
                "Invalid API KEY parameter 'statuscallback' for kony.gms.installSecurityProvider"
            )
        }
        val bShowUpdateDialog = CommonUtil.bj(param.getTable("showUpdateDialog"))
        if (bShowUpdateDialog != null)
            this.showUpdateDialog = bShowUpdateDialog as Boolean

        // get dialog request listener callback to handle customized dialog request
        val dialogRequestCallback = param.getTable("updateDialogListener")
        if (dialogRequestCallback is Function) {
            updateDialogCallback = dialogRequestCallback
        } else {
            // not mandatory , for android native call no need listener callback
            KonyApplication.getKonyLoggerInstance().c(
                3,
                "ProviderInstaller",
                " dialogRequestCallback not provided "
            )
        }

        try {
            // installIfNeeded is synchronous and returns only after the provider is installed or
            // an exception is thrown.
            ProviderInstaller.installIfNeeded(KonyApplication.getAppContext())
            // Reached only when no exception was thrown.
            installed = true
        } catch (gpnae: GooglePlayServicesNotAvailableException) {
            // SDK does not show a dialog for this error
            errorCode = gpnae.errorCode
            statusCode = GMS_SEC_FAILURE_EXCEPTION
        } catch (isupe: GooglePlayServicesRepairableException) {
            errorCode = isupe.connectionStatusCode
            statusCode = GMS_SEC_UPDATE_EXCEPTION
            // As in the async path, a required Play services update takes precedence and
            // suppresses the dialog.
            if (isServiceUpdateRequired()) {
                // security provider update is required , but google play service is not availabe to update the provider
                statusCode = GMS_SERVICE_UPDATE_REQUIRED
                errorCode = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            } else if (this.showUpdateDialog) {
                // SDK receives the user is recoverable exception, send the user response for error dialog display
                // user can retry again to update the security provider
                showErrorDialog(errorCode)
            }
        } catch (cnfExp: NoClassDefFoundError) {
            KonyApplication.getKonyLoggerInstance()
                .c(2, "ProviderInstaller", " GMS library is not available :${cnfExp.message}")
            // GMSErrorCode 1 marks both a missing library and an unexpected exception.
            errorCode = 1
            statusCode = ERR_GMS_LIB_MISSING
        } catch (exp: Exception) {
            errorCode = 1
            statusCode = ERR_GMS_LIB_MISSING
        }

        // The status callback fires exactly once, after any dialog has been shown. The dialog
        // outcome is reported separately to updateDialogCallback.
        notifyCallback(statusCallback, errorCode, statusCode)
    }

    /**
     * Displays GMS Error  Dialog if error Code is User Recoverable
     * @param errorCode
     */
    private fun showErrorDialog(errorCode: Int) {
        val context = KonyMain.getActContext()
        if (context != null) {
            val apiAvailability = GoogleApiAvailability.getInstance()
            val errDialogRequestId:Int
            synchronized(SecurityProviderInstaller){
                // With one dialog outstanding the request code is 1700, with two it is 1701.
                requestCounter++
                // request codes for the error dialog start after 1699
                errDialogRequestId = 1699 + requestCounter
            }
            context.registerActivityResultListener(
                errDialogRequestId,
                this
            )

            // Dismissing the dialog by cancel reports 1002 to updateDialogCallback, with the
            // original error code in GMSErrorCode.
            val errorMsgDialog = apiAvailability.getErrorDialog(
                context,
                errorCode,
                errDialogRequestId
            ) {
                handleDialogResult(
                    errDialogRequestId,
                    errorCode,
                    GMS_SEC_USER_CANCELED
                )
            }

            // When no dialog is returned, nothing is shown and no dialog callback follows.
            errorMsgDialog?.show()
        } else {
            KonyApplication.getKonyLoggerInstance().c(
                0,
                "ProviderInstaller",
                "context not available , unable to show security provider update request "
            )
            // send dialog callback status to JS with activity context missing error
            notifyCallback(updateDialogCallback, errorCode, ERR_GMS_ACTIVITY_NOT_AVAILABLE)
        }
    }

    /**
     * Unregisters the dialog result listener and informs the update dialog callback
     * @param requestCode : request code of the dialog that was answered
     * @param gmsErrorCode : android build-in error code
     * @param statusCode : status code passed to the callback
     */
    private fun handleDialogResult(requestCode: Int, gmsErrorCode: Int, statusCode: Int) {
        val context = KonyMain.getActContext()
        if (context != null) {
            // unregister GMS result listener
            context.registerActivityResultListener(
                requestCode,
                null
            )
        }
        // Only the latest dialog's answer frees its code, so no outstanding dialog's code is reused.
        synchronized(SecurityProviderInstaller){if (requestCode == 1699 + requestCounter) requestCounter--}

        if (updateDialogCallback != null) {
            // The retry status carries only statusCode, with no GMSErrorCode or showUpdateDialog
            // fields.
            if (statusCode == GMS_SEC_RETRY_SUPPORTED) {
                val resultTbl = LuaTable()
                resultTbl.setTable("statusCode", statusCode)
                CommonUtil.b(resultTbl, updateDialogCallback!!)
            } else {
                notifyCallback(updateDialogCallback, gmsErrorCode, statusCode)
            }
        }
    }

    /**
     * Helper method , executes the callback with error code and message for the callback
     * @param callback : executes the function with error and message
     * @param gmsErrorCode : android build-in error code
     */
    private fun notifyCallback(callback: Any?, gmsErrorCode: Int, statusCode: Int) {

        if (callback != null) {
            val resultTbl = LuaTable()
            resultTbl.setTable("statusCode", statusCode)
            resultTbl.setTable("GMSErrorCode", gmsErrorCode)
            // Cancel and activity-missing results omit showUpdateDialog; all other results include
            // the current flag.
            if (statusCode != GMS_SEC_USER_CANCELED && statusCode != ERR_GMS_ACTIVITY_NOT_AVAILABLE)
                resultTbl.setTable("showUpdateDialog", showUpdateDialog)
            CommonUtil.b(resultTbl, callback as Function)
        }
    }

    /**
     * This method only notifies the update dialog callback once the user
     * has responded to the error dialog
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // notify JS user intervention is done

        handleDialogResult(requestCode, resultCode, GMS_SEC_RETRY_SUPPORTED)
    }

}
