package stub;

import android.content.Context;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Stand-in for where a phone puts an app's external files folder (host side): Robolectric's
 * context gives <public dir>/Android/data/<package>; a phone gives
 * <storage>/Android/data/<package>/files (and a subfolder of it for a type), as here.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowPhoneContext extends ShadowContextImpl {
    @RealObject private Context context;

    @Implementation
    protected File getExternalFilesDir(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + context.getPackageName() + "/files");
        if (type != null) dir = new File(dir, type);
        dir.mkdirs();
        return dir;
    }

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        return new File[] {getExternalFilesDir(type)};
    }
}
