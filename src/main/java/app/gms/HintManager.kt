/*
 * Offers a phone-number or email hint picker from Google Play Services to a script caller,
 * reporting through the caller's callback. requestHint validates the parameter table, checks that
 * the credentials library and Play Services are usable, and builds a HintRequest. It then takes a
 * request code from the shared counter, registers a result listener and launches the picker.
 * onHintResult later unregisters the listener, releases the code, maps the activity result to a
 * status code and passes any chosen credential to the stored callback. Each instance keeps one
 * callback, while the counter is shared by all instances under the companion's lock.
 */
package app.gms

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsApi
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.ActivityResultListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable

/**
 * One instance serves one pending request at a time, because a later requestHint on the same
 * instance replaces the callback that onHintResult reads.
 */
class HintManager {

    /* Holds the callback provided by the JS */
    private var callback: Any? = null

    fun requestHint(params: Array<Any>) {
        // An empty params array or a non-LuaTable first element throws before any validation.
        val oParam = params[0] as LuaTable
        val hintTypes = oParam.getTable("hintTypes")
        // The callback is stored before validation because every failure branch below reads it,
        // and onHintResult later reads it through self.callback.
        callback = oParam.getTable("callback")

        // An empty or non-table hintTypes, or a non-Function callback, throws error 101 and sends
        // no callback result.
        if (hintTypes !is LuaTable || hintTypes.size() == 0 || callback !is Function) {
            throw LuaError(
                101, "Error",
                "Invalid mandatory arguments for kony.gms.requestHint()"
            )
        }

        // if available checks is library class available in runtime
        if (!isHintLibraryAvailable()) {
            val failedresult = LuaTable()
            failedresult.setTable("statusCode", GMS_LIB_MISSING)
            CommonUtil.b(failedresult, callback as Function)
            return
        }
        // A Play Services check that threw some other exception returns -1, which fails the
        // SUCCESS test. The caller then gets statusCode 1008 with GMSErrorCode -1.
        val playServicesAvailability = checkPlayServicesAvailability()
        if (playServicesAvailability == ERR_GMS_LIB_MISSING) {
            // GMS play services library not available in runtime classpath
            val failedresult = LuaTable()
            failedresult.setTable("statusCode", playServicesAvailability)
            CommonUtil.b(failedresult, callback as Function)
            return
        } else if (playServicesAvailability != ConnectionResult.SUCCESS) {
            val failedresult = LuaTable()
            failedresult.setTable("statusCode", ERR_GMS_SERVICE_FAILED)
            failedresult.setTable("GMSErrorCode", playServicesAvailability)
            CommonUtil.b(failedresult, callback as Function)
            return
        }

        val hintsBuilder = HintRequest.Builder()
        // Listing an id twice only sets the same flag again. Any unknown id throws 102 after the
        // availability checks have passed, and no callback runs.
        for (hintType in hintTypes.list) {
            // a missing value falls through to the error branch
            when ((CommonUtil.i(hintType, 1) as Double?)?.toInt()) {
                GMS_EMAIL_HINT_ID -> hintsBuilder.setEmailAddressIdentifierSupported(true)
                GMS_PHNUM_HINT_ID -> hintsBuilder.setPhoneNumberIdentifierSupported(true)
                else -> throw LuaError(
                    102,
                    "Error",
                    "Invalid value : $hintType  passed in mandatory field : hintTypes for kony.gms.requestHint()"
                )
            }
        }
        // When no showCancelButton value comes through, the picker keeps its cancel button.
        val bShowCancel = CommonUtil.bj(oParam.getTable("showCancelButton"))
        var showCancelButton = true
        if (bShowCancel != null) showCancelButton = bShowCancel as Boolean
        hintsBuilder.setHintPickerConfig(
            CredentialPickerConfig.Builder()
                .setShowCancelButton(showCancelButton)
                .build()
        )

        val hintRequestId:Int
        // requestCounter is shared by every HintManager, so each outstanding request gets its own
        // request code above KonyMain.eG. For example, with two requests pending the second uses
        // eG + 2. onHintResult decrements the counter again once the latest request's result
        // arrives, so no pending request's code is reused.
        synchronized(HintManager) {
            requestCounter++
            hintRequestId = KonyMain.eG + requestCounter
        }

        // creating listener for google GMS result
        val activityResultListener = ActivityResultListener { requestCode, resultCode, intent ->
            onHintResult(this@HintManager, requestCode, resultCode, intent)
        }

        // registering listener for GMS request result
        if (KonyMain.getActContext() != null)
            // The listener is keyed by hintRequestId, the same code passed to
            // startIntentSenderForResult below, so the picker's result reaches onHintResult for
            // this instance.
            KonyMain.getActContext().registerActivityResultListener(
                hintRequestId,
                activityResultListener
            )

        // launch Hint Picker Dialog
        if (KonyMain.getActivityContext() == null) {
            val failedresult = LuaTable()
            failedresult.setTable("statusCode", ERR_ACTIVITY_CONTEXT_MISSING)
            CommonUtil.b(failedresult, callback as Function)
            return
        }
        val hintPickerIntent = Credentials.getClient(KonyMain.getActivityContext())
            .getHintPickerIntent(hintsBuilder.build())
        // No fill-in intent and zero flags are passed, so the hint request in the IntentSender is
        // sent unchanged.
        KonyMain.getActivityContext().startIntentSenderForResult(hintPickerIntent.intentSender, hintRequestId, null, 0, 0, 0)
    }

    companion object {
        /**
         * The two hint ids are the only values accepted in hintTypes. Codes 7011–7013 are the
         * statuses onHintResult reports, and 7010 reports a missing credentials library.
         */
        private const val GMS_PHNUM_HINT_ID = 7015
        private const val GMS_EMAIL_HINT_ID = 7014

        private const val NO_HINTS_AVAILABLE = 7013
        private const val HINT_REQUEST_CANCELED_BY_USER = 7012
        private const val HINT_REQUEST_SUCCESS = 7011
        private const val GMS_LIB_MISSING = 7010

        /**
         * 1007 is the sentinel returned by checkPlayServicesAvailability when the Play Services
         * classes cannot be loaded, and requestHint forwards it as the statusCode.
         */
        private const val ERR_GMS_LIB_MISSING = 1007
        private const val ERR_GMS_SERVICE_FAILED = 1008
        private const val ERR_ACTIVITY_CONTEXT_MISSING = 7012

        /**
         * Read and changed only inside synchronized(HintManager), which locks the companion
         * object.
         */
        private var requestCounter = 0

        /**
         * Returns a ConnectionResult code, 1007 for a missing class, or -1 when any other
         * exception was logged.
         */
        private fun checkPlayServicesAvailability(): Int {
            var playServiceAvailabilityStatus = -1
            try {
                playServiceAvailabilityStatus = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(KonyMain.getAppContext())
            } catch (cnfe: NoClassDefFoundError) {
                // play services library missing in classpath
                playServiceAvailabilityStatus = ERR_GMS_LIB_MISSING
            } catch (exp: Exception) {
                KonyApplication.getKonyLoggerInstance()
                    .c(0, "HintManager", exp.message)
            }

            return playServiceAvailabilityStatus
        }

        // activity result code to kony status code mapping
        private val statusCodes =
            mapOf(Activity.RESULT_CANCELED to HINT_REQUEST_CANCELED_BY_USER, Activity.RESULT_OK to HINT_REQUEST_SUCCESS,
                CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE to NO_HINTS_AVAILABLE)

        /**
         * Looks up HintRequest by name so that a missing play-services-auth library is reported
         * through the callback rather than failing at first use.
         */
        private fun isHintLibraryAvailable(): Boolean {
            var isLibraryAvailable = true
            try {
                Class.forName("com.google.android.gms.auth.api.credentials.HintRequest")
            } catch (e: ClassNotFoundException) {
                isLibraryAvailable = false
                KonyApplication.getKonyLoggerInstance().c(0, "HintManager", "play-services-auth library is missing")
            }

            return isLibraryAvailable
        }

        /**
         * Handles the hint picker result and passes the selected hint to the callback
         *
         * @param resultCode resultCode received for GMS Request
         * @param data received for GMS Request result
         */
        private fun onHintResult(
            self: HintManager,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            // unregister GMS result listener
            if (KonyMain.getActivityContext() != null)
                // Passing null for the request code removes this request's listener before any
                // result is reported.
                KonyMain.getActivityContext().registerActivityResultListener(requestCode, null)

            // The counter is lowered only when this is the newest code. With two requests pending,
            // a result for eG+1 leaves the counter at 2, and the later eG+2 lowers it to 1.
            synchronized(HintManager) {if (requestCode == KonyMain.eG + requestCounter) requestCounter--}
            var credentialTable: LuaTable? = null

            // A canceled picker, a no-hints result or a missing intent leaves selectedHint null.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // If the intent has no Credential extra, every field below is set to null.
                val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)

                credentialTable = LuaTable()
                credentialTable.setTable("id", credential?.id)
                credentialTable.setTable("userFullName", credential?.name)
                credentialTable.setTable("userFirstName", credential?.givenName)
                credentialTable.setTable("userLastName", credential?.familyName)
                credentialTable.setTable("profilePictureURI", credential?.profilePictureUri)
            }

            // Result callback to the UI
            val result = LuaTable()
            // Only result codes 0, -1 and 1002 have an entry; any other resultCode gives a null
            // "statusCode".
            val statusCode = statusCodes[resultCode]
            result.setTable("statusCode", statusCode)
            result.setTable("selectedHint", credentialTable)
            KonyApplication.getKonyLoggerInstance()
                .c(1, "HintManager", "Hint retrieval resultCode : $statusCode")

            // This reads the instance's current callback, so it reports to whichever function the
            // last requestHint on that instance stored.
            CommonUtil.b(result, self.callback as Function)
        }
    }
}
