package stub;

import com.elnoto.nart.NART;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Map;

/**
 * Stand-in for libnart, the native root checks that RTCheckService runs through NART: root
 * managers among the installed packages, installed APKs that the root-check patterns (the SDK's
 * vg3root folder, see VgEngine) name, and an executable su on this machine. Called members only.
 */
@Implements(NART.class)
public class ShadowNART {

    @Implementation
    protected boolean isRootingPackageInstalled(String[] packageNames) {
        return VgEngine.anyRootingPackage(packageNames);
    }

    @Implementation
    protected boolean isMalwareExists(String[] apkAbsPaths) {
        String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
        Map<String, String> patterns = VgEngine.patterns(dataDir + File.separator + "vg3root");
        for (String apk : apkAbsPaths) {
            if (apk != null && VgEngine.match(patterns, new VgEngine.Target(apk, null)) != null) return true;
        }
        return false;
    }

    @Implementation
    protected boolean isRootingBinaryExec() {
        return VgEngine.binaryExecutable("su");
    }
}
