package stub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the work of the guard SDK's native scan engine and of libnart (the device's root
 * checks), shared by ShadowEngineController and ShadowNART.
 *
 * Patterns: the engine reads the pattern files of the folder the SDK hands it, i.e. those that the
 * SDK verified and listed in that folder's hash list (VgResources.decodeG(), "name,sha256" lines).
 * A pattern file holds one "detectName,target" line per pattern; target is the SHA-256 (hex) of a
 * malicious file's content, or the package name of a malicious app.
 */
final class VgEngine {
    static final String ENGINE_NAME = "XEngine";

    /** Where su and busybox are found on a rooted device. */
    private static final String[] BIN_DIRS = {"/sbin/", "/system/bin/", "/system/xbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/su/bin/"};
    /** Root managers and root-hiding tools. */
    private static final String[] ROOTING_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.noshufou.android.su", "com.thirdparty.superuser",
            "com.yellowes.su", "com.kingroot.kinguser", "com.kingo.root", "com.zhiqupk.root.global",
            "com.devadvance.rootcloak", "de.robv.android.xposed.installer"};

    private VgEngine() {}

    /** target (sha-256 hex or package name) → detect name, from the verified pattern files of dir. */
    static Map<String, String> patterns(String dir) {
        Map<String, String> patterns = new HashMap<>();
        if (dir == null) return patterns;
        String hashList = ReflectionHelpers.callStaticMethod(sdkClass("VgResources"), "decodeG");
        for (String listed : lines(new File(dir, hashList))) {
            String name = listed.split(",")[0].trim();
            if (name.isEmpty() || name.equals(hashList)) continue;
            for (String line : lines(new File(dir, name))) {
                int comma = line.indexOf(',');
                if (comma > 0 && !line.startsWith("#")) {
                    patterns.put(line.substring(comma + 1).trim().toLowerCase(), line.substring(0, comma).trim());
                }
            }
        }
        return patterns;
    }

    /** The detect name of a file (by its content) or of an installed app (by its package), else null. */
    static String match(Map<String, String> patterns, Target target) {
        String name = target.packageName == null ? null : patterns.get(target.packageName.toLowerCase());
        return name != null ? name : patterns.get(sha256(new File(target.path)));
    }

    /** One thing to scan: a file, or an installed app's APK (with its package). */
    static final class Target {
        final String path;
        final String packageName;

        Target(String path, String packageName) {
            this.path = path;
            this.packageName = packageName;
        }
    }

    /**
     * What a scan with option eu (the MalwareScanOpt ordinal) covers: APP options the given files
     * (an installed app's APK path counts as that app), or every installed app when none are given;
     * SD options the files under the given folders; TOTAL both the installed apps and the folders.
     * paths is a comma-separated list.
     */
    static List<Target> targets(Context context, int eu, String paths) {
        List<Target> targets = new ArrayList<>();
        int kind = eu % 3; // 0 APP, 1 SD, 2 TOTAL (NORMAL_* then DETAIL_*)
        boolean noPaths = paths == null || paths.replace(",", "").trim().isEmpty();
        if (kind == 2 || (kind == 0 && noPaths)) {
            for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                targets.add(new Target(app.sourceDir == null ? "" : app.sourceDir, app.packageName));
            }
        }
        if (!noPaths) {
            for (String path : paths.split(",")) {
                path = path.trim();
                if (path.isEmpty()) continue;
                String app = installedPackageAt(context, path);
                if (app != null) targets.add(new Target(path, app));
                else walk(new File(path), targets);
            }
        }
        return targets;
    }

    /** The installed package whose APK (sourceDir) is at path, else null. */
    private static String installedPackageAt(Context context, String path) {
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            if (path.equals(app.sourceDir)) return app.packageName;
        }
        return null;
    }

    private static void walk(File file, List<Target> targets) {
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) targets.add(new Target(file.getAbsolutePath(), null));
            return;
        }
        for (File child : children) walk(child, targets);
    }

    // ---- root checks

    static boolean binaryExists(String name) {
        for (String dir : BIN_DIRS) {
            if (new File(dir + name).exists()) return true;
        }
        return false;
    }

    static boolean binaryExecutable(String name) {
        for (String dir : BIN_DIRS) {
            File file = new File(dir + name);
            if (file.isFile() && file.canExecute()) return true;
        }
        return false;
    }

    static boolean testKeys() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    static boolean anyRootingPackage(String[] packageNames) {
        for (String name : packageNames) {
            for (String rooting : ROOTING_PACKAGES) {
                if (rooting.equals(name)) return true;
            }
        }
        return false;
    }

    static boolean rootingPackageInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String rooting : ROOTING_PACKAGES) {
            try {
                pm.getPackageInfo(rooting, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    // ---- helpers

    static Class<?> sdkClass(String simpleName) {
        try {
            return Class.forName("com.branovex.sdk.vguard3." + simpleName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    static String sha256(File file) {
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) md.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
