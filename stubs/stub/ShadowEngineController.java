package stub;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native half of the guard SDK's EngineController (its JNI library and the scan
 * engine it loads): malware scans match the files and apps they cover against the loaded pattern
 * files (see VgEngine) and report through the controller's own callbacks; the device check looks
 * for su, test-keys builds, root managers and busybox on this machine. Called members only.
 */
@Implements(className = "com.branovex.sdk.vguard3.EngineController")
public class ShadowEngineController {
    private static final int PAUSE = 0, RESUME = 1, CANCEL = 2; // VGuard.ScanStatus ordinals

    @RealObject private Object controller;
    private volatile boolean uiScanRunning;
    private volatile boolean paused;
    private volatile boolean canceled;

    /** "flag,a,b,c,d,e": a su present, b test-keys build, c root manager installed, d busybox, e su runs. */
    @Implementation
    protected String getRootedCheck(Context appContext, String ab, String r, int eu) {
        int[] found = {
                VgEngine.binaryExists("su") ? 1 : 0,
                VgEngine.testKeys() ? 1 : 0,
                VgEngine.rootingPackageInstalled(appContext) ? 1 : 0,
                VgEngine.binaryExists("busybox") ? 1 : 0,
                VgEngine.binaryExecutable("su") ? 1 : 0};
        int flag = 0;
        StringBuilder sb = new StringBuilder();
        for (int f : found) {
            flag |= f;
            sb.append(',').append(f);
        }
        return flag + sb.toString();
    }

    @Implementation
    protected int scanListCnt(Context appContext, int eu, String ab) {
        return VgEngine.targets(appContext, eu, ab).size();
    }

    /** Scans what option eu covers (lastPath: files or folders); each match goes to onDetected. */
    @Implementation
    protected int scanXEngine(int eu, Context appContext, String ab, String lastPath, String lastRoot) {
        Map<String, String> patterns = VgEngine.patterns(ab);
        int detected = 0;
        for (VgEngine.Target target : VgEngine.targets(appContext, eu, lastPath)) {
            String name = VgEngine.match(patterns, target);
            if (name != null) {
                callback("onDetected", target.path, name);
                detected++;
            }
        }
        ReflectionHelpers.callInstanceMethod(controller, "onScanFinished");
        return detected;
    }

    /** The progress scan: started, progress per target, detections, then finished or canceled. */
    @Implementation
    protected int scanXEngineForUI(int eu, Context appContext, String ab, String lastPath) {
        Map<String, String> patterns = VgEngine.patterns(ab);
        List<VgEngine.Target> targets = VgEngine.targets(appContext, eu, lastPath);
        paused = false;
        canceled = false;
        uiScanRunning = true;
        try {
            ReflectionHelpers.callInstanceMethod(controller, "onUIScanStarted", ClassParameter.from(int.class, targets.size()));
            for (int i = 0; i < targets.size(); i++) {
                while (paused && !canceled) {
                    Thread.sleep(20);
                }
                if (canceled) {
                    ReflectionHelpers.callInstanceMethod(controller, "onUIScanCanceled");
                    ReflectionHelpers.callInstanceMethod(controller, "onSDKUIProgressScanCanceled");
                    return i;
                }
                VgEngine.Target target = targets.get(i);
                ReflectionHelpers.callInstanceMethod(controller, "onUIScanProgress",
                        ClassParameter.from(int.class, i + 1), ClassParameter.from(String.class, target.path));
                String name = VgEngine.match(patterns, target);
                if (name != null) {
                    callback("onUIScanDetected", target.path, name);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ReflectionHelpers.callInstanceMethod(controller, "onSDKUIProgressScanErrorSend", ClassParameter.from(int.class, -1));
            return -1;
        } finally {
            uiScanRunning = false;
        }
        ReflectionHelpers.callInstanceMethod(controller, "onUIScanFinished");
        ReflectionHelpers.callInstanceMethod(controller, "onSDKUIProgressScanFinished");
        return targets.size();
    }

    /** Pause, resume or cancel the running progress scan; 1 when taken, 0 when no scan runs or the state is unknown. */
    @Implementation
    protected int setEngineState(int state) {
        if (!uiScanRunning) return 0;
        switch (state) {
            case PAUSE:
                paused = true;
                ReflectionHelpers.callInstanceMethod(controller, "onUIScanPaused");
                return 1;
            case RESUME:
                paused = false;
                ReflectionHelpers.callInstanceMethod(controller, "onUIScanResumed");
                return 1;
            case CANCEL:
                canceled = true;
                return 1;
            default:
                return 0;
        }
    }

    /** path = the remote-check folder + "/" + package id: 1 when that folder's patterns name the package. */
    @Implementation
    protected int loadRmcFile(String path) {
        int slash = path.lastIndexOf('/');
        Map<String, String> patterns = VgEngine.patterns(path.substring(0, slash));
        return patterns.containsKey(path.substring(slash + 1).toLowerCase()) ? 1 : 0;
    }

    private void callback(String method, String path, String name) {
        ReflectionHelpers.callInstanceMethod(controller, method, ClassParameter.from(String.class, path),
                ClassParameter.from(String.class, name), ClassParameter.from(String.class, VgEngine.ENGINE_NAME));
    }
}
