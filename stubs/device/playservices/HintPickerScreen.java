/*
 * Stand-in for Google Play services on the device: the hint picker screen's answer. What the user
 * picks comes back as the activity result's data, a Credential under Credential.EXTRA_KEY. The
 * Credential is read from its own parcel form, since Credential.Builder sets no given or family name.
 */
package playservices;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class HintPickerScreen {
    private HintPickerScreen() {
    }

    public static Intent pick(String id, String fullName, String givenName, String familyName, Uri picture) {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, id, false);
        SafeParcelWriter.writeString(parcel, 2, fullName, false);
        SafeParcelWriter.writeParcelable(parcel, 3, picture, 0, false);
        SafeParcelWriter.writeString(parcel, 9, givenName, false);
        SafeParcelWriter.writeString(parcel, 10, familyName, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        Credential credential = new Credential.Builder(Credential.CREATOR.createFromParcel(parcel)).build();
        parcel.recycle();
        return new Intent().putExtra(Credential.EXTRA_KEY, credential);
    }
}
