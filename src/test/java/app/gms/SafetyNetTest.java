/*
 * Checks JSSafetyNetLib's attest, verify-apps and harmful-apps functions against the shadowed
 * SafetyNet client. Each call idles the main looper, because results come back as posted
 * callbacks; the success and failure lambdas append their argument arrays to two lists for the
 * asserts. Before each test the status is set to SUCCESS and the static list of harmful apps is
 * cleared.
 */
package app.gms;

import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.VerifyAppsConstants;
import com.solvavo.js.api.JSSafetyNetLib;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import playservices.ShadowGoogleApiAvailability;
import playservices.ShadowSafetyNetClient;

import static app.gms.GmsLibTest.luaErrorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafetyNetTest {
    private final JSSafetyNetLib safetyNet = new JSSafetyNetLib();
    /**
     * Each entry is the whole argument array of one callback, so both the error number and the
     * name can be checked.
     */
    private final List<Object[]> successes = new ArrayList<>();
    private final List<Object[]> failures = new ArrayList<>();
    private final Function success = args -> {
        successes.add(args);
        return null;
    };
    private final Function failure = args -> {
        failures.add(args);
        return null;
    };

    @Before
    public void freshDevice() {
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        // The harmful-apps list is static and is kept between tests, so it is emptied here.
        ShadowSafetyNetClient.harmfulApps().clear();
    }

    private void call(String name, Object... args) {
        safetyNet.execute(name, args);
        // Without this idle the callbacks would not yet have run when the asserts read the lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attestationCarriesNonceAndPackage() throws Exception {
        call("attest", "an API key", "nonce-1", success, failure);
        // A JWS has three dot-separated parts; the middle part is the URL-safe base64 JSON
        // payload.
        String[] parts = ((String) successes.get(0)[0]).split("\\.");
        assertEquals(3, parts.length);
        JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
        // The payload carries the nonce base64-encoded, so it is decoded again before being
        // compared with "nonce-1".
        assertEquals("nonce-1", new String(Base64.decode(payload.getString("nonce"), Base64.DEFAULT), "UTF-8"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), payload.getString("apkPackageName"));

        call("attest", "", "nonce-2", success, failure);
        // An empty API key is expected to reach the failure callback with 10 and
        // "DEVELOPER_ERROR".
        assertEquals(Arrays.asList(10, "DEVELOPER_ERROR"), Arrays.asList(failures.get(0)));
    }

    @Test
    public void verifyAppsCanBeEnabled() {
        call("isVerifyAppsEnabled", success);
        call("enableVerifyApps", success);
        call("isVerifyAppsEnabled", success);
        // Verify-apps starts disabled, and the enable call itself reports true.
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(successes.get(0)[0], successes.get(1)[0], successes.get(2)[0]));
    }

    @Test
    public void harmfulAppsAreListedWithCategoryNames() {
        call("listHarmfulApps", success, failure);
        assertEquals(0, ((LuaTable) successes.get(0)[0]).size());

        ShadowSafetyNetClient.harmfulApps().add(new HarmfulAppsData("com.example.dropper", new byte[32],
                VerifyAppsConstants.HARMFUL_CATEGORY_TROJAN));
        call("listHarmfulApps", success, failure);
        LuaTable app = (LuaTable) ((LuaTable) successes.get(1)[0]).list.get(0);
        assertEquals("HARMFUL_CATEGORY_TROJAN", app.getTable("apkCategory"));
        assertEquals("com.example.dropper", app.getTable("apkPackageName"));
        // The 32-byte hash comes back as base64: 11 groups of 4 characters give 44 characters.
        assertEquals(44, ((String) app.getTable("apkSha256")).length());
    }

    @Test
    public void errorPaths() {
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_DISABLED);
        call("listHarmfulApps", success, failure);
        // Disabled Play services reach the failure callback as the status number 3 with its name.
        assertEquals(Arrays.asList(3, "SERVICE_DISABLED"), Arrays.asList(failures.get(0)));
        // Without a failure callback the error is dropped.
        call("isVerifyAppsEnabled", success);
        assertEquals(1, failures.size());
        // The success callback was not called either, so the dropped error produced no report at
        // all.
        assertTrue(successes.isEmpty());

        // Each function and argument position raises its own code; for example, a missing failure
        // callback for attest gives 100, and a non-function in that place gives 104.
        assertEquals(100, luaErrorCode(() -> safetyNet.execute("attest", new Object[]{"key", "nonce", success})));
        assertEquals(101, luaErrorCode(() -> safetyNet.execute("attest", new Object[]{1.0, "nonce", success, failure})));
        assertEquals(104, luaErrorCode(() -> safetyNet.execute("attest", new Object[]{"key", "nonce", success, "f"})));
        assertEquals(105, luaErrorCode(() -> safetyNet.execute("isVerifyAppsEnabled", new Object[0])));
        assertEquals(108, luaErrorCode(() -> safetyNet.execute("enableVerifyApps", new Object[]{"f"})));
        assertEquals(109, luaErrorCode(() -> safetyNet.execute("listHarmfulApps", new Object[]{success})));
        assertEquals(110, luaErrorCode(() -> safetyNet.execute("listHarmfulApps", new Object[]{"s", failure})));
    }
}
