/*
 * Stand-in for Google Play services on the device: a Robolectric shadow of GoogleApiAvailability
 * that answers from the device's Play services state: a status (a ConnectionResult code) and an
 * installed version, the library's GOOGLE_PLAY_SERVICES_VERSION_CODE. Everything else in
 * GoogleApiAvailability stays the real library.
 */
package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static int status = ConnectionResult.SUCCESS;

    public static int getStatus() {
        return status;
    }

    public static void setStatus(int connectionResultCode) {
        status = connectionResultCode;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // The installed version is the library's own, read here: GoogleApiAvailability's static
        // initialiser may still be running when this shadow's class is first loaded.
        if (status == ConnectionResult.SUCCESS && minApkVersion > GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) {
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
        return status;
    }
}
