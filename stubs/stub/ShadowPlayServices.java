package stub;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services being installed on the phone (host side): the library's
 * check asks the package manager for the Play services package and its signature, which the host
 * has not. Every availability check of the library ends here (GooglePlayServicesUtil,
 * GoogleApiAvailability and its makeGooglePlayServicesAvailable), and the phone answers that Play
 * services are installed and up to date.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServices {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
