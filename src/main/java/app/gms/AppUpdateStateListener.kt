/*
 * Forwards each Play Core install-state change to a script callback as a status table.
 * setUpdateCallback must run before the first update arrives, because the lateinit callback is
 * read on every update. Both tables live in the singleton and are reused across updates, and
 * nothing here clears them, so downloadingInfo set while DOWNLOADING remains in later
 * non-downloading updates.
 */
package app.gms

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.solvavo.android.KonyApplication
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable

object AppUpdateStateListener : InstallStateUpdatedListener {
    private lateinit var updateCallback: Function
    private val downloadInfo = LuaTable()
    private var statusTable = LuaTable()

    @JvmStatic
    fun setUpdateCallback(callback: Function) {
        updateCallback = callback
    }

    override fun onStateUpdate(state: InstallState) {
        KonyApplication.getKonyLoggerInstance().c(1, AppUpdateBridge.LOG_TAG, " RequestForAppUpdateListener : InstallStatus : " + state.installStatus())
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            val bytesDownloaded = state.bytesDownloaded()
            val totalBytes = state.totalBytesToDownload()
            downloadInfo.setTable("bytesDownloaded", bytesDownloaded)
            downloadInfo.setTable("totalBytes", totalBytes)
            statusTable.setTable("downloadingInfo", downloadInfo)
        }
        // The status code is taken from AppUpdateBridge.installStatusCodes using the raw install
        // status as the key.
        statusTable.setTable("statusCode", AppUpdateBridge.installStatusCodes[state.installStatus()])
        CommonUtil.b(statusTable, updateCallback)
    }
}
