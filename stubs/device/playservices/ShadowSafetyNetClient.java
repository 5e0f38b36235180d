/*
 * Stand-in for Google Play services and Google's attestation service on the device: a Robolectric
 * shadow of SafetyNetClient. It answers with the library's own response classes: attest signs a
 * JWS with this device's own key, Verify Apps is the device's setting (off at first), and the
 * harmful apps are the ones this device holds (none at first).
 */
package playservices;

import android.provider.Settings;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient {
    private static final String VERIFY_APPS_SETTING = "package_verifier_enable";
    private static final List<HarmfulAppsData> harmfulApps = new ArrayList<>();
    private static KeyPair signingKey;

    /** The harmful apps that the device holds; callers may add to them. */
    public static List<HarmfulAppsData> harmfulApps() {
        return harmfulApps;
    }

    @Implementation
    protected Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", RuntimeEnvironment.getApplication().getPackageName());
            // The header names only RS256 and has no x5c certificate chain, unlike the real
            // service's JWS, and the payload lacks the real verdict fields such as ctsProfileMatch
            // and basicIntegrity.
            String signed = base64Url("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey().getPrivate());
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            final String jws = signed + "." + base64Url(signature.sign());
            return Tasks.forResult(new SafetyNetApi.AttestationResponse() {
                @Override
                public String getJwsResult() {
                    return jws;
                }
            });
        } catch (JSONException | GeneralSecurityException e) {
            return Tasks.forException(e);
        }
    }

    @Implementation
    protected Task<SafetyNetApi.VerifyAppsUserResponse> isVerifyAppsEnabled() {
        return verifyAppsResponse(Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(), VERIFY_APPS_SETTING, 0) == 1);
    }

    @Implementation
    protected Task<SafetyNetApi.VerifyAppsUserResponse> enableVerifyApps() {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), VERIFY_APPS_SETTING, 1);
        return verifyAppsResponse(true);
    }

    @Implementation
    protected Task<SafetyNetApi.HarmfulAppsResponse> listHarmfulApps() {
        final List<HarmfulAppsData> apps = new ArrayList<>(harmfulApps);
        return Tasks.forResult(new SafetyNetApi.HarmfulAppsResponse() {
            @Override
            public List<HarmfulAppsData> getHarmfulAppsList() {
                return apps;
            }
        });
    }

    private static Task<SafetyNetApi.VerifyAppsUserResponse> verifyAppsResponse(final boolean enabled) {
        return Tasks.forResult(new SafetyNetApi.VerifyAppsUserResponse() {
            @Override
            public boolean isVerifyAppsEnabled() {
                return enabled;
            }
        });
    }

    private static synchronized KeyPair signingKey() throws GeneralSecurityException {
        // The key is a fresh RSA pair made once per process and certified by nothing, so a JWS
        // from attest verifies only against this key's public half, not against Google's
        // attestation certificate.
        if (signingKey == null) signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        return signingKey;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
