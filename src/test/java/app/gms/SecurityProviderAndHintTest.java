/*
 * Drives GmsLib through its execute entry point for installSecurityProvider,
 * installSecurityProviderAsync and requestHint under Robolectric. Before each call, the device's
 * Play services status is set on ShadowGoogleApiAvailability. Results come back as tables handed
 * to a Recorder passed as the callback, and each check reads the latest one by key. Hint requests
 * are answered by feeding an activity result to the KonyMain activity, using the request code of
 * its last intent sender request. Reports from the async install and from the update dialog arrive
 * only once the main looper is idled, so the tests idle it before reading them.
 */
package app.gms;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.ConnectionResult;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import playservices.HintPickerScreen;
import playservices.ShadowGoogleApiAvailability;

import static app.gms.GmsLibTest.list;
import static app.gms.GmsLibTest.luaErrorCode;
import static app.gms.GmsLibTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityProviderAndHintTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own GmsLib and an
     * empty Recorder.
     */
    private final GmsLib gms = new GmsLib();
    private final Recorder callback = new Recorder();
    private ShadowActivity user;

    @Before
    public void startActivity() {
        // The status lives in a static field of the shadow, so it is reset here; otherwise a
        // status set by an earlier test, such as SERVICE_DISABLED, would carry over into this one.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        // setup runs the activity through create, start and resume, which makes it the current
        // KonyMain; the shadow lets the tests read its last intent sender request and deliver
        // activity results to it.
        user = shadowOf(Robolectric.buildActivity(KonyMain.class).setup().get());
    }

    /**
     * The status is set before the call so that the install sees it; params go to table unchanged.
     */
    private void install(int deviceStatus, Object... params) {
        ShadowGoogleApiAvailability.setStatus(deviceStatus);
        gms.execute("installSecurityProvider", new Object[]{table(params)});
    }

    @Test
    public void installReportsEachDeviceStatus() {
        // These asserts trace the mapping: SUCCESS (0) gives 1006 with GMSErrorCode 0,
        // SERVICE_VERSION_UPDATE_REQUIRED gives 1005, and INTERNAL_ERROR (8) gives 1004 with
        // GMSErrorCode 8, the ConnectionResult code itself; showUpdateDialog reads back false when
        // the call did not ask for it.
        install(ConnectionResult.SUCCESS, "statusCallback", callback);
        assertEquals(1006, callback.last("statusCode"));
        assertEquals(0, callback.last("GMSErrorCode"));
        assertEquals(false, callback.last("showUpdateDialog"));
        install(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, "statusCallback", callback);
        assertEquals(1005, callback.last("statusCode"));
        install(ConnectionResult.INTERNAL_ERROR, "statusCallback", callback);
        assertEquals(1004, callback.last("statusCode"));
        assertEquals(8, callback.last("GMSErrorCode"));
    }

    @Test
    public void repairableInstallShowsDialogAndReportsItsCancel() {
        Recorder dialogListener = new Recorder();
        // SERVICE_MISSING with showUpdateDialog true reports 1003 to statusCallback and also shows
        // a dialog, and updateDialogListener hears what becomes of that dialog.
        install(ConnectionResult.SERVICE_MISSING, "statusCallback", callback, "showUpdateDialog", true,
                "updateDialogListener", dialogListener);
        assertEquals(1003, callback.last("statusCode"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        // The cancel reaches the listener only through the main looper, so the looper is idled
        // before the listener's table is read; that table then holds 1002 and GMSErrorCode 1, the
        // SERVICE_MISSING code.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1002, dialogListener.last("statusCode"));
        assertEquals(1, dialogListener.last("GMSErrorCode"));
    }

    @Test
    public void asyncInstallReportsOnTheUiThread() {
        gms.execute("installSecurityProviderAsync", new Object[]{table("statusCallback", callback)});
        // Nothing is recorded until the main looper runs, which shows the report is posted to the
        // UI thread rather than made inside execute.
        assertEquals(0, callback.tables.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1006, callback.last("statusCode"));

        ShadowGoogleApiAvailability.setStatus(ConnectionResult.INTERNAL_ERROR);
        gms.execute("installSecurityProviderAsync", new Object[]{table("statusCallback", callback)});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1004, callback.last("statusCode"));

        // SERVICE_INVALID (9) gives 1003, the same status code as SERVICE_MISSING in the dialog
        // test, with 9 as GMSErrorCode.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_INVALID);
        gms.execute("installSecurityProviderAsync", new Object[]{table("statusCallback", callback)});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1003, callback.last("statusCode"));
        assertEquals(9, callback.last("GMSErrorCode"));
    }

    @Test
    public void hintPickReachesCallback() {
        gms.execute("requestHint", new Object[]{table("hintTypes", list(7014.0, 7015.0), "callback", callback)});
        // The request code is read back from the last intent sender request rather than assumed,
        // and the result data is the Intent holding the Credential that HintPickerScreen.pick
        // builds.
        user.callOnActivityResult(user.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                HintPickerScreen.pick("+15550100", "Ada Lovelace", "Ada", "Lovelace", Uri.parse("content://ada")));
        // RESULT_OK gives 7011 and a selectedHint table whose keys carry the Credential's id,
        // full, first and last names and picture URI.
        assertEquals(7011, callback.last("statusCode"));
        LuaTable hint = (LuaTable) callback.last("selectedHint");
        assertEquals("+15550100", hint.getTable("id"));
        assertEquals("Ada Lovelace", hint.getTable("userFullName"));
        assertEquals("Ada", hint.getTable("userFirstName"));
        assertEquals("Lovelace", hint.getTable("userLastName"));
        assertEquals(Uri.parse("content://ada"), hint.getTable("profilePictureURI"));

        gms.execute("requestHint", new Object[]{table("hintTypes", list(7015.0), "callback", callback)});
        // A cancel with null data gives 7012 and no selectedHint key.
        user.callOnActivityResult(user.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(7012, callback.last("statusCode"));
        assertNull(callback.last("selectedHint"));

        gms.execute("requestHint", new Object[]{table("hintTypes", list(7014.0), "callback", callback)});
        // ACTIVITY_RESULT_OTHER_ACCOUNT still produces a third recorded table, one per request so
        // far, but that table has no statusCode.
        user.callOnActivityResult(user.getLastIntentSenderRequest().requestCode, CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT, null);
        assertEquals(3, callback.tables.size());
        assertNull(callback.last("statusCode"));
    }

    @Test
    public void errorPaths() {
        // With Play services disabled, requestHint reports through the callback instead of
        // throwing: 1008 and GMSErrorCode 3, the SERVICE_DISABLED code.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_DISABLED);
        gms.execute("requestHint", new Object[]{table("hintTypes", list(7014.0), "callback", callback)});
        assertEquals(1008, callback.last("statusCode"));
        assertEquals(3, callback.last("GMSErrorCode"));

        // Each call below must throw a LuaError, and luaErrorCode returns its code: 101 for an
        // empty table, and 100 when the argument is not a table at all, even while the status is
        // still SERVICE_DISABLED.
        assertEquals(101, luaErrorCode(() -> gms.execute("installSecurityProvider", new Object[]{table()})));
        assertEquals(101, luaErrorCode(() -> gms.execute("installSecurityProviderAsync", new Object[]{table()})));
        assertEquals(100, luaErrorCode(() -> gms.execute("requestHint", new Object[]{"hints"})));
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        // With the status back at SUCCESS, an empty hintTypes list gives 101 and the type 1.0
        // gives 102.
        assertEquals(101, luaErrorCode(() -> gms.execute("requestHint", new Object[]{table("hintTypes", list(), "callback", callback)})));
        assertEquals(102, luaErrorCode(() -> gms.execute("requestHint", new Object[]{table("hintTypes", list(1.0), "callback", callback)})));
    }
}
