/*
 * Exercises GmsLib's in-app update functions against the FakeAppUpdateManager that
 * ShadowAppUpdateManagerFactory hands out, and asserts the numbers the library puts into callback
 * tables. Before each test the shadowed Play services status is set to SUCCESS, a KonyMain
 * activity is set up and the fake is reset to offer no update. After each test the update listener
 * is unregistered, so a listener from one test is not left registered for the next. The call
 * helper adds a Recorder as statusCallback and idles the main looper, so posted results are
 * recorded before the asserts read them.
 */
package app.gms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import playservices.ShadowAppUpdateManagerFactory;
import playservices.ShadowGoogleApiAvailability;

import static app.gms.GmsLibTest.luaErrorCode;
import static app.gms.GmsLibTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final GmsLib gms = new GmsLib();
    /**
     * Receives every statusCallback table; the tests read the newest one through last().
     */
    private final Recorder callback = new Recorder();
    private final FakeAppUpdateManager playStore = ShadowAppUpdateManagerFactory.playStore();
    private KonyMain activity;

    @Before
    public void startActivity() {
        // setStatus is static, so a status left over from another test would otherwise still
        // apply; it is set before the activity is built.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        activity = Robolectric.buildActivity(KonyMain.class).setup().get();
        // Resets the fake so each test chooses for itself whether an update is offered.
        playStore.setUpdateNotAvailable();
    }

    @After
    public void stopListening() {
        gms.execute("unRegisterAppUpdateListener", new Object[0]);
    }

    /**
     * Turns key/value pairs into the single table argument; statusCallback is set last, so it
     * replaces any value passed in the pairs.
     */
    private void call(String name, Object... keysAndValues) {
        LuaTable params = table(keysAndValues);
        params.setTable("statusCallback", callback);
        gms.execute(name, new Object[]{params});
        // Without this idle, callbacks posted to the main looper would not yet have reached the
        // recorder when the asserts run.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkReportsTheAvailableUpdate() {
        playStore.setUpdateAvailable(42);
        playStore.setClientVersionStalenessDays(5);
        call("checkForAppUpdate");
        assertEquals(5033, callback.last("statusCode"));
        assertEquals(5027, callback.last("updateAvailabilityStatus"));
        // With an update offered by setUpdateAvailable(42), both 5025 and 5026 are expected in the
        // allowed-types list.
        assertEquals(Arrays.asList(5025, 5026), callback.last("updateTypesAllowed"));
        assertEquals(42, callback.last("updateVersionCode"));
        assertEquals(5, callback.last("stalenessDays"));
        assertEquals(activity.getPackageName(), callback.last("packageName"));

        // Taking the update away changes the availability code from 5027 to 5028 and empties the
        // list of allowed types.
        playStore.setUpdateNotAvailable();
        call("checkForAppUpdate");
        assertEquals(5028, callback.last("updateAvailabilityStatus"));
        assertTrue(((List<?>) callback.last("updateTypesAllowed")).isEmpty());
    }

    @Test
    public void flexibleUpdateRunsThroughDownloadAndInstall() {
        // A separate recorder for the listener keeps listener reports apart from the
        // status-callback reports of each request.
        Recorder listener = new Recorder();
        playStore.setUpdateAvailable(42);
        // The listener is registered before the request, so it hears every state change the fake
        // makes afterwards.
        gms.execute("registerAppUpdateListener", new Object[]{table("statusCallback", listener)});
        call("requestForAppUpdate", "updateType", 5025.0);
        assertEquals(5021, callback.last("statusCode"));

        playStore.userAcceptsUpdate();
        idle();
        assertEquals(5017, listener.last("statusCode"));
        playStore.downloadStarts();
        playStore.setTotalBytesToDownload(1000);
        playStore.setBytesDownloaded(250);
        idle();
        assertEquals(5016, listener.last("statusCode"));
        LuaTable downloading = (LuaTable) listener.last("downloadingInfo");
        // Byte counts come back as Long, so the expected values are written as 250L and 1000L.
        assertEquals(250L, downloading.getTable("bytesDownloaded"));
        assertEquals(1000L, downloading.getTable("totalBytes"));

        call("completeAppUpdate");
        assertEquals(5031, callback.last("statusCode"));
        // Completing before the download has finished is expected to give 5031, with
        // updateErrorCode -7 in the same table.
        assertEquals(-7, callback.last("updateErrorCode"));

        playStore.downloadCompletes();
        idle();
        assertEquals(5011, listener.last("statusCode"));
        // Records the status-callback count, so the next check proves the second completion adds
        // no table there and is reported only as 5015 through the listener.
        int statusCallbacks = callback.tables.size();
        call("completeAppUpdate");
        assertEquals(5015, listener.last("statusCode"));
        assertEquals(statusCallbacks, callback.tables.size());

        // After unregistering, the listener count must stay the same even though installCompletes
        // changes the fake's state.
        gms.execute("unRegisterAppUpdateListener", new Object[0]);
        int listenerCalls = listener.tables.size();
        playStore.installCompletes();
        idle();
        assertEquals(listenerCalls, listener.tables.size());
    }

    @Test
    public void requestReportsMissingOrDisallowedUpdates() {
        call("requestForAppUpdate");
        assertEquals(5028, callback.last("statusCode"));
        playStore.setUpdateAvailable(43, AppUpdateType.FLEXIBLE);
        call("requestForAppUpdate", "updateType", 5026.0);
        // When only a FLEXIBLE update is offered, asking for type 5026 is expected to give 5024.
        assertEquals(5024, callback.last("statusCode"));

        playStore.setUpdateAvailable(44);
        // A second activity is set up, the request is made, and that activity is paused, stopped
        // and destroyed before the looper idles; the test expects 5023.
        ActivityController<KonyMain> leaving = Robolectric.buildActivity(KonyMain.class).setup();
        gms.execute("requestForAppUpdate", new Object[]{table("statusCallback", callback)});
        leaving.pause().stop().destroy();
        idle();
        assertEquals(5023, callback.last("statusCode"));
    }

    @Test
    public void errorPaths() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes both the check and the request report 5019.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        call("checkForAppUpdate");
        assertEquals(5019, callback.last("statusCode"));
        call("requestForAppUpdate");
        assertEquals(5019, callback.last("statusCode"));

        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_DISABLED);
        call("completeAppUpdate");
        assertEquals(1008, callback.last("statusCode"));
        // When Play services are disabled, completion is expected to report 1008 and to place the
        // connection result, 3, in GMSErrorCode.
        assertEquals(3, callback.last("GMSErrorCode"));

        // Code 0 is expected when the parameter table is missing, when it has no statusCallback,
        // and when a string is passed where the table belongs.
        assertEquals(0, luaErrorCode(() -> gms.execute("checkForAppUpdate", new Object[0])));
        assertEquals(0, luaErrorCode(() -> gms.execute("requestForAppUpdate", new Object[]{new LuaTable()})));
        assertEquals(0, luaErrorCode(() -> gms.execute("registerAppUpdateListener", new Object[]{"callback"})));
    }
}
