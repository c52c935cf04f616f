package stub;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stand-in for the phone's shared storage layout (host side, not the app's): Robolectric's
 * Environment puts an app's external cache folder beside the storage root as "<package>-cache";
 * a phone keeps it at <storage>/Android/data/<package>/cache, as here. AppHarness mounts the
 * storage (ShadowEnvironment's state and directories); ShadowPhoneContext places the files folder.
 */
@Implements(Environment.class)
public class ShadowPhoneStorage extends ShadowEnvironment {
    @Implementation
    protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache");
        dir.mkdirs();
        return new File[] {dir};
    }
}
