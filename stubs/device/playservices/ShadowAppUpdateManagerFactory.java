/*
 * Stand-in for the Play Store on the device: a Robolectric shadow of AppUpdateManagerFactory whose
 * managers are all one FakeAppUpdateManager, app-update's own test double. Callers drive it as the
 * Play Store and the user would (setUpdateAvailable, userAcceptsUpdate, downloadStarts, ...).
 */
package playservices;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    private static FakeAppUpdateManager playStore;

    public static synchronized FakeAppUpdateManager playStore() {
        if (playStore == null) playStore = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        return playStore;
    }

    @Implementation
    protected static AppUpdateManager create(Context context) {
        return playStore();
    }
}
