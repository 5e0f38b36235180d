/*
 * Checks GmsLib's Play services functions: availability and status strings, error notifications,
 * resolution dialogs and intents, and what is reported when no activity is live. Each test starts
 * with the shadowed status set to SUCCESS and a fresh KonyMain activity. A Recorder collects the
 * status tables that the callbacks receive, and the tests answer dialogs and started activities by
 * hand through the ShadowActivity.
 */
package app.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import playservices.ShadowGoogleApiAvailability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesTest {
    private final GmsLib gms = new GmsLib();
    private final Recorder callback = new Recorder();
    private KonyMain activity;

    @Before
    public void startActivity() {
        // setStatus is static, so it is reset here before the activity starts.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        activity = Robolectric.buildActivity(KonyMain.class).setup().get();
    }

    /**
     * Returns only the first returned value, which is where the single result of these calls is
     * placed.
     */
    private Object first(String name, Object... args) {
        return gms.execute(name, args)[0];
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void availabilityFollowsDeviceStatusAndMinimumVersion() {
        assertEquals(0, first("isGooglePlayServicesAvailable"));
        // Asking for one more than the built-in version code makes the installed services count as
        // too old, so 2 is expected instead of 0.
        assertEquals(2, first("isGooglePlayServicesAvailable", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + 1.0));
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_INVALID);
        // Under SERVICE_INVALID the call passes that status through as 9.
        assertEquals(9, first("isGooglePlayServicesAvailable"));
    }

    @Test
    public void userResolvableErrors() {
        assertEquals(true, first("isUserResolvableError", 1.0));
        assertEquals(false, first("isUserResolvableError", 0.0));
    }

    @Test
    public void statusString() {
        assertEquals("SERVICE_VERSION_UPDATE_REQUIRED", first("getStatusString", 2.0));
    }

    @Test
    public void errorNotificationIsPosted() {
        assertEquals(true, first("showErrorNotification", 1.0));
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void customErrorNotificationUsesChannelTextsAndAppIcon() {
        assertEquals(true, first("showCustomErrorNotification", 1.0, "errors", 7.0, 3.0, "Title", "Text"));
        // The third argument (7.0) becomes the notification id, so the notification is looked up
        // by 7.
        Notification notification = shadowOf(notifications()).getNotification(7);
        assertEquals("errors", notification.getChannelId());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The small icon is expected to be the app resource whose entry name is "icon".
        assertEquals("icon", activity.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        // An error code of 0 is expected to return false.
        assertEquals(false, first("showCustomErrorNotification", 0.0, "errors", 8.0, 3.0, "Title", "Text"));
    }

    @Test
    public void resolutionDialogReportsResultCancelAndInvalidCode() {
        ShadowActivity user = shadowOf(activity);
        gms.execute("showResolutionDialog", new Object[]{1.0, 11.0, callback});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle runs the work queued by the click before the next started activity is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // The result is delivered for the intent the dialog started; the callback is expected to
        // get 2001 with the result code passed through unchanged.
        user.receiveResult(user.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2001, callback.last("statusCode"));
        assertEquals(Activity.RESULT_CANCELED, callback.last("resultCode"));

        gms.execute("showResolutionDialog", new Object[]{1.0, 12.0, callback});
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2002, callback.last("statusCode"));
        // The cancel removed the listener, so a late result for that request code is not reported.
        user.callOnActivityResult(12, Activity.RESULT_OK, null);
        // Two tables in total: 2001 from the first dialog and 2002 from the cancel.
        assertEquals(2, callback.tables.size());

        gms.execute("showResolutionDialog", new Object[]{0.0, 13.0, callback});
        // Error code 0 reports 2003 at once, with no dialog to answer.
        assertEquals(2003, callback.last("statusCode"));
    }

    @Test
    public void makeAvailableSucceedsWhenUpToDate() {
        gms.execute("makeGooglePlayServicesAvailable", new Object[]{callback});
        // The result arrives only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2004, callback.last("statusCode"));
    }

    @Test
    public void resolutionIntentResultReachesCallback() {
        ShadowActivity user = shadowOf(activity);
        gms.execute("raiseGooglePlayErrorResolutionIntent", new Object[]{1.0, 14.0, callback});
        // The request code passed as the second argument, 14, is the one used for the intent
        // sender.
        assertEquals(14, user.getLastIntentSenderRequest().requestCode);
        user.callOnActivityResult(14, Activity.RESULT_OK, null);
        assertEquals(2006, callback.last("statusCode"));
        assertEquals(Activity.RESULT_OK, callback.last("resultCode"));

        gms.execute("raiseGooglePlayErrorResolutionIntent", new Object[]{0.0, 15.0, callback});
        // Error code 0 reports 2007 instead of starting an intent.
        assertEquals(2007, callback.last("statusCode"));
    }

    @Test
    public void callsNeedingAnActivityReport2000WithoutOne() {
        // Destroys a freshly built activity; the three calls that follow are each expected to
        // report 2000.
        Robolectric.buildActivity(KonyMain.class).setup().destroy();
        gms.execute("showResolutionDialog", new Object[]{1.0, 11.0, callback});
        gms.execute("raiseGooglePlayErrorResolutionIntent", new Object[]{1.0, 14.0, callback});
        gms.execute("makeGooglePlayServicesAvailable", new Object[]{callback});
        shadowOf(Looper.getMainLooper()).idle();
        // The idle is needed for makeGooglePlayServicesAvailable, which reports through the main
        // looper; then all three tables are checked.
        assertEquals(3, callback.tables.size());
        for (LuaTable result : callback.tables) assertEquals(2000, result.getTable("statusCode"));
    }
}
