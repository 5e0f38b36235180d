/*
 * Stand-in for Google Play services on the device: a Robolectric shadow of ProviderInstaller that
 * answers from the device's Play services status (ShadowGoogleApiAvailability) instead of asking
 * Play services to install its security provider.
 */
package playservices;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProviderInstaller.class)
public class ShadowProviderInstaller {

    /** SUCCESS installs; a status is repairable only where the library has a resolution intent for it. */
    @Implementation
    protected static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        int status = ShadowGoogleApiAvailability.getStatus();
        if (status == ConnectionResult.SUCCESS) return;
        Intent resolution = GoogleApiAvailability.getInstance().getErrorResolutionIntent(context, status, "pi");
        if (resolution != null) {
            throw new GooglePlayServicesRepairableException(status, "Play services need attention", resolution);
        }
        throw new GooglePlayServicesNotAvailableException(status);
    }

    @Implementation
    protected static void installIfNeededAsync(Context context, ProviderInstaller.ProviderInstallListener listener) {
        try {
            installIfNeeded(context);
            listener.onProviderInstalled();
        } catch (GooglePlayServicesRepairableException e) {
            listener.onProviderInstallFailed(e.getConnectionStatusCode(), e.getIntent());
        } catch (GooglePlayServicesNotAvailableException e) {
            listener.onProviderInstallFailed(e.errorCode, null);
        }
    }
}
