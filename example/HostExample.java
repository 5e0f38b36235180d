/*
 * The start: plays the host app runtime under Robolectric. It starts the KonyMain activity, creates
 * the plug-in's libraries and calls their functions by name with script-style arguments, printing
 * what each call returns and what each callback receives. Run: mvn -B -q test -Dtest=HostExample
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import app.gms.GmsLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.VerifyAppsConstants;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.JSSafetyNetLib;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import playservices.HintPickerScreen;
import playservices.ShadowAppUpdateManagerFactory;
import playservices.ShadowGoogleApiAvailability;
import playservices.ShadowSafetyNetClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric as one JUnit test whose results are printed rather than asserted, so the
 * output has to be read by eye.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Both libraries are held as JSLibrary, so every call goes through execute by name, just as a
     * script would reach them.
     */
    private final JSLibrary gms = new GmsLib();
    private final JSLibrary safetyNet = new JSSafetyNetLib();

    @Test
    public void run() throws Exception {
        // The activity is set up first; GooglePlayServicesTest shows that calls which show dialogs
        // or start intents report 2000 when no live activity exists.
        KonyMain activity = Robolectric.buildActivity(KonyMain.class).setup().get();

        // Per GmsLibTest, returns a table of provider names in the order Security.getProviders()
        // lists them.
        call(gms, "getSecurityProvidersList");
        call(gms, "isBaseLibraryAvailable");

        // Play services availability, status, notifications and resolutions.
        ShadowActivity user = shadowOf(activity);
        call(gms, "isGooglePlayServicesAvailable");
        // Numbers are passed as Double, as script numbers arrive; one above the built-in version
        // code makes the installed version too old, which GooglePlayServicesTest expects to give
        // 2.
        call(gms, "isGooglePlayServicesAvailable", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + 1.0);
        call(gms, "isUserResolvableError", 1.0);
        call(gms, "isUserResolvableError", 0.0);
        call(gms, "getStatusString", 2.0);
        call(gms, "showErrorNotification", 1.0);
        // The arguments are error code, channel id, notification id, 3.0, title and text; the
        // notification is posted under id 7.
        call(gms, "showCustomErrorNotification", 1.0, "play-errors", 7.0, 3.0, "Play services needed", "Tap to install");
        // Should list both the plain error notification from the earlier call and the custom one
        // just posted.
        printNotifications(activity);
        // Error code 0 is expected to return false.
        call(gms, "showCustomErrorNotification", 0.0, "play-errors", 8.0, 3.0, "Nothing to resolve", "-");

        // The arguments are error code, request code (11) and callback.
        call(gms, "showResolutionDialog", 1.0, 11.0, printer("showResolutionDialog"));
        System.out.println("  dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the button click before the started activity is looked up.
        idle();
        // Answers the activity the dialog started, so the printer receives the status table with
        // this result code.
        user.receiveResult(user.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        call(gms, "showResolutionDialog", 1.0, 12.0, printer("showResolutionDialog"));
        // Cancelling reports through the callback and, per GooglePlayServicesTest, removes the
        // listener for request code 12.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // Error code 0 reports at once, without a dialog.
        call(gms, "showResolutionDialog", 0.0, 13.0, printer("showResolutionDialog"));

        call(gms, "makeGooglePlayServicesAvailable", printer("makeGooglePlayServicesAvailable"));
        // The result of makeGooglePlayServicesAvailable arrives only after the main looper runs.
        idle();
        call(gms, "raiseGooglePlayErrorResolutionIntent", 1.0, 14.0, printer("raiseGooglePlayErrorResolutionIntent"));
        // Answers with the request code recorded for the intent sender, 14, so that callback
        // fires.
        user.callOnActivityResult(user.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        call(gms, "raiseGooglePlayErrorResolutionIntent", 0.0, 15.0, printer("raiseGooglePlayErrorResolutionIntent"));

        // The security provider install and the hint picker.
        call(gms, "installSecurityProvider", table("statusCallback", printer("installSecurityProvider")));
        // setStatus is static, so every later call sees this status until it is set again.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        call(gms, "installSecurityProvider", table("statusCallback", printer("installSecurityProvider")));
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        call(gms, "installSecurityProvider", table("statusCallback", printer("installSecurityProvider"),
                "showUpdateDialog", true, "updateDialogListener", printer("updateDialogListener")));
        System.out.println("  dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // SUCCESS is restored so the async install and all later calls are not affected by
        // SERVICE_MISSING.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        call(gms, "installSecurityProviderAsync", table("statusCallback", printer("installSecurityProviderAsync")));
        // The async install reports only after the looper runs.
        idle();

        call(gms, "requestHint", table("hintTypes", list(7014.0, 7015.0), "callback", printer("requestHint")));
        user.callOnActivityResult(user.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                HintPickerScreen.pick("+15550100", "Ada Lovelace", "Ada", "Lovelace", Uri.parse("content://pictures/ada")));
        call(gms, "requestHint", table("hintTypes", list(7015.0), "callback", printer("requestHint")));
        user.callOnActivityResult(user.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        // 1.0 and an empty list are not accepted as hint types, so these two calls are wrapped to
        // print the LuaError code.
        callCatching(gms, "requestHint", table("hintTypes", list(1.0), "callback", printer("requestHint")));
        callCatching(gms, "requestHint", table("hintTypes", list(), "callback", printer("requestHint")));

        // In-app updates, with the Play Store played by app-update's FakeAppUpdateManager.
        FakeAppUpdateManager playStore = ShadowAppUpdateManagerFactory.playStore();
        playStore.setUpdateAvailable(42);
        // Per AppUpdateTest, the check reports updateVersionCode 42 and stalenessDays 5.
        playStore.setClientVersionStalenessDays(5);
        call(gms, "checkForAppUpdate", table("statusCallback", printer("checkForAppUpdate")));
        idle();
        // The listener is registered before the request, so the state changes that follow are
        // printed under appUpdateListener.
        call(gms, "registerAppUpdateListener", table("statusCallback", printer("appUpdateListener")));
        call(gms, "requestForAppUpdate", table("statusCallback", printer("requestForAppUpdate"), "updateType", 5025.0));
        idle();
        // Each step of the fake is followed by an idle, so the listener is told about it before
        // the next step.
        playStore.userAcceptsUpdate();
        idle();
        playStore.downloadStarts();
        playStore.setTotalBytesToDownload(1000);
        // 250 of 1000 bytes downloaded, so completing now comes before the download has finished.
        playStore.setBytesDownloaded(250);
        idle();
        call(gms, "completeAppUpdate", table("statusCallback", printer("completeAppUpdate")));
        idle();
        playStore.setBytesDownloaded(1000);
        playStore.downloadCompletes();
        idle();
        // After downloadCompletes, AppUpdateTest expects this completion to be reported through
        // the listener and not through the status callback.
        call(gms, "completeAppUpdate", table("statusCallback", printer("completeAppUpdate")));
        idle();
        // Unregistering before installCompletes means install completion reaches no listener.
        call(gms, "unRegisterAppUpdateListener");
        playStore.installCompletes();
        idle();
        call(gms, "requestForAppUpdate", table("statusCallback", printer("requestForAppUpdate")));
        idle();
        call(gms, "checkForAppUpdate", table("statusCallback", printer("checkForAppUpdate")));
        idle();
        playStore.setUpdateAvailable(43, AppUpdateType.FLEXIBLE);
        // Only a FLEXIBLE update is offered, and type 5026 is asked for.
        call(gms, "requestForAppUpdate", table("statusCallback", printer("requestForAppUpdate"), "updateType", 5026.0));
        idle();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected info is saved so it can be put back after the offline calls.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // With no active network both calls report, per AppUpdateTest, 5019.
        network.setActiveNetworkInfo(null);
        call(gms, "checkForAppUpdate", table("statusCallback", printer("checkForAppUpdate")));
        call(gms, "requestForAppUpdate", table("statusCallback", printer("requestForAppUpdate")));
        // Restores the saved network, so the SafetyNet calls that follow see the connection again.
        network.setActiveNetworkInfo(connected);

        // SafetyNet: results arrive as messages that KonyMain.X() runs as callbacks.
        call(safetyNet, "attest", "an API key", "nonce-1", (Function) args -> {
            String jws = (String) args[0];
            System.out.println("  attest success <- " + jws + "\n    payload: "
                    + new String(Base64.decode(jws.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8)
                    + "\n    (nonce-1 in base64: " + Base64.encodeToString("nonce-1".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + ")");
            return null;
        }, printer("attest failure"));
        idle();
        // An empty API key goes to the failure callback.
        call(safetyNet, "attest", "", "nonce-2", printer("attest success"), printer("attest failure"));
        idle();
        // The first check, the enable and the second check print false, true and true.
        call(safetyNet, "isVerifyAppsEnabled", printer("isVerifyAppsEnabled"));
        idle();
        call(safetyNet, "enableVerifyApps", printer("enableVerifyApps"));
        idle();
        call(safetyNet, "isVerifyAppsEnabled", printer("isVerifyAppsEnabled"));
        idle();
        // The first listing is empty; the next one adds an app whose hash is the 32-byte SHA-256
        // of a string.
        call(safetyNet, "listHarmfulApps", printer("listHarmfulApps success"), printer("listHarmfulApps failure"));
        idle();
        ShadowSafetyNetClient.harmfulApps().add(new HarmfulAppsData("com.example.dropper",
                MessageDigest.getInstance("SHA-256").digest("dropper.apk".getBytes(StandardCharsets.UTF_8)),
                VerifyAppsConstants.HARMFUL_CATEGORY_TROJAN));
        call(safetyNet, "listHarmfulApps", printer("listHarmfulApps success"), printer("listHarmfulApps failure"));
        idle();
        // With Play services disabled, the listing reaches the failure callback with 3 and
        // "SERVICE_DISABLED".
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_DISABLED);
        call(safetyNet, "listHarmfulApps", printer("listHarmfulApps success"), printer("listHarmfulApps failure"));
        idle();
        // SUCCESS is restored before the argument-error calls.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        // Missing callbacks and values of the wrong type raise LuaError, so callCatching prints
        // the code.
        callCatching(safetyNet, "attest", "an API key", "nonce-3", printer("attest success"));
        callCatching(safetyNet, "attest", "an API key", 3.0, printer("attest success"), printer("attest failure"));
        callCatching(safetyNet, "isVerifyAppsEnabled", "not a function");
        callCatching(safetyNet, "listHarmfulApps", printer("listHarmfulApps success"), "not a function");
    }

    /** Runs what is waiting on the UI thread, as the phone does between the user's steps. */
    private static void idle() {
        // Runs every task now queued on the main looper; callbacks that the libraries post reach
        // the printers only through this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints each notification the shadow manager has recorded, with the icon shown by its
     * resource entry name.
     */
    private static void printNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("  notification: channel=" + notification.getChannelId()
                    + ", title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", icon=" + context.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        }
    }

    /** Calls a library function as the host does and prints what it returns. */
    private static Object[] call(JSLibrary library, String name, Object... args) {
        System.out.println(library.getNameSpace() + "." + name + "(" + show(args) + ")");
        // Whatever execute returns is printed through show; a null result prints as "null".
        Object[] result = library.execute(name, args);
        System.out.println("  returns " + show(result));
        return result;
    }

    /** Calls a library function that is expected to raise a LuaError, and prints its code. */
    private static void callCatching(JSLibrary library, String name, Object... args) {
        try {
            call(library, name, args);
        } catch (LuaError e) {
            // code is the LuaError's number; the tests expect, for example, 100 for too few
            // arguments and 101 for a wrong type.
            System.out.println("  raises LuaError " + e.code + ": " + e.getMessage());
        }
    }

    /** A script callback that prints the arguments it receives under the given label. */
    private static Function printer(String label) {
        // The printed arguments go through show, so a callback table shows its keys and values.
        return args -> {
            System.out.println("  " + label + " <- " + show(args));
            return null;
        };
    }

    private static LuaTable table(Object... keysAndValues) {
        LuaTable table = new LuaTable();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
        // when the last key is read.
        for (int i = 0; i < keysAndValues.length; i += 2) table.setTable(keysAndValues[i], keysAndValues[i + 1]);
        return table;
    }

    private static LuaTable list(Object... items) {
        LuaTable table = new LuaTable();
        // Items go into the table's array part, as a script list would.
        for (Object item : items) table.add(item);
        return table;
    }

    /**
     * Formats values recursively for printing: an array becomes its items joined by ", ", and a
     * table prints its array part first and then key=value pairs in braces; for example, show(new
     * Object[]{1.0, list("x")}) gives "1.0, {x}".
     */
    static String show(Object value) {
        if (value instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : (Object[]) value) items.add(show(item));
            return String.join(", ", items);
        }
        if (value instanceof LuaTable) {
            LuaTable table = (LuaTable) value;
            List<String> items = new ArrayList<>();
            for (Object item : table.list) items.add(show(item));
            for (Map.Entry<Object, Object> entry : table.map.entrySet()) items.add(entry.getKey() + "=" + show(entry.getValue()));
            return "{" + String.join(", ", items) + "}";
        }
        // Functions print as "function" and null as "null" through String.valueOf.
        return value instanceof Function ? "function" : String.valueOf(value);
    }
}
