/*
 * Robolectric tests of the guard SDK: first its licence refusal through VGuard, then, with a
 * pattern set written into the data folder and the engine marked loaded, the root check, a pattern
 * update, and the app scan's progress and result screens down to the uninstall request. setUp
 * writes a test APK and a base pattern set before each test and lets Robolectric create real
 * services on bind; tearDown clears that property so it doesn't carry into other tests.
 */
package com.branovex.sdk.vguard3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branovex.sdk.vguard3.exception.LicenseErrorException;
import com.branovex.sdk.vguard3.listener.ScanStateListener;
import com.melridex.synapse.R;
import com.melridex.vguard3.ProgressScanActivity;
import com.melridex.vguard3.ScanResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The guard SDK's licence refusal, then its checks and screens as they run once the licence check
 * has passed (it never does here: no key ships, so these begin behind it, through the SDK's own
 * classes over a pattern set in the data folder).
 */
@RunWith(RobolectricTestRunner.class)
public class GuardChecksTest {
    /**
     * dataDir is the folder CommUtil gives for this context, where the base pattern set is
     * written.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dataDir = new File(CommUtil.getDataDir(context));
    private File evil;

    @Before
    public void setUp() throws Exception {
        // The bytes are arbitrary; a pattern matches this file by its XCrypt.fileDigestHex value,
        // as the update test uses.
        evil = new File(context.getFilesDir(), "coupon.apk");
        Files.write(evil.toPath(), "evil payload".getBytes(StandardCharsets.UTF_8));
        // The base set names only the package com.evil.tracker, so the coupon file stays
        // undetected until an update adds its digest.
        PatternSet.write(dataDir, "2026.12.01", "Spyware.Tracker,com.evil.tracker");
        PatternSet.engineLoaded();
        // the system creates a declared service when it is bound
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Registers a fake package with Robolectric's package manager; sourceDir is the path the
     * result screen later shows for the app.
     */
    private void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.sourceDir = "/data/app/" + packageName + "-1/base.apk";
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    @Test
    public void withoutALicenceKeyTheSdkRefusesWithTheCodesMessage() {
        // Both initialisation and a scan through VGuard are refused with the same message.
        LicenseErrorException e = assertThrows(LicenseErrorException.class, () -> VGuard.getInstance().initialize(context));
        assertEquals("License key is not found", e.getMessage());
        e = assertThrows(LicenseErrorException.class, () -> VGuard.getInstance().startMalwareScan(context, evil.getPath()));
        assertEquals("License key is not found", e.getMessage());
    }

    @Test
    public void aRootManagerOnTheDeviceIsReportedByTheRootCheckService() throws Exception {
        VGuardFacade guard = new VGuardFacade();
        // 0 means nothing was found on the unmodified test device.
        assertEquals(0, rootCheck(guard));

        install("com.topjohnwu.magisk");
        // RTCheckService's bit 2 (rooting package) as RootCheckUtil codes it: "14", the bits, "0000"
        assertEquals(1420000, rootCheck(guard));
    }

    /** The check off the main thread, as the app runs it (VG3TaskRootScan); the main looper serves the bind. */
    private int rootCheck(VGuardFacade guard) throws Exception {
        // While the check waits on its own thread, this thread idles the main looper in 10 ms
        // steps for up to five seconds; get then throws a timeout if the check never finished.
        FutureTask<Integer> check = new FutureTask<>(() -> guard.scanRoot(context, null, VGuard.RootScanOpt.HIGH));
        new Thread(check).start();
        long deadline = System.currentTimeMillis() + 5000;
        while (!check.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return check.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void aDownloadedPatternSetIsInstalledAndItsNewPatternsScan() throws Exception {
        // The first scan runs against the base set from setUp, which has no entry for this file's
        // digest, so it returns null.
        FileManager files = new FileManager();
        MalwareScanner scanner = new MalwareScanner(new EngineController());
        assertNull(scanner.scanApp(context, files, evil.getPath()));

        // what PatternUpdateManager leaves in vg3updt once every download passed its hash
        PatternSet.write(new File(files.getUpdateDir(context)), "2026.12.08",
                "Spyware.Tracker,com.evil.tracker", "Trojan.Coupon," + XCrypt.fileDigestHex(evil.getPath()));
        // ensureUpdateFiles puts the update into use; afterwards both VGuard's reported version
        // and the same scanner see the new set.
        assertEquals(FileManager.RESULT_EXISTS, files.ensureUpdateFiles(context));

        assertEquals("2026.12.08", VGuard.getInstance().getLocalPatternVersion(context));
        assertEquals("Trojan.Coupon", scanner.scanApp(context, files, evil.getPath()).getDetectName());
    }

    @Test
    public void theProgressScanListsADetectedAppAndTheResultScreenOffersItsRemoval() throws Exception {
        install("com.evil.tracker");
        // setup drives the screen through create, start and resume; its scan listener is read from
        // a private field so the scan can report to it directly.
        ProgressScanActivity progress = Robolectric.buildActivity(ProgressScanActivity.class).setup().get();
        ScanStateListener screen = ReflectionHelpers.getField(progress, "mScanCallback");

        // The scan reports to the screen; idling the main looper runs the posted UI updates before
        // the list and toast are read.
        new MalwareScanner(new EngineController()).scanWithProgress(context, new FileManager(), VGuard.MalwareScanOpt.NORMAL_APP_SCAN, screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.evil.tracker", rowText(progress.findViewById(R.id.vg3_progress_list), 0, R.id.pkg));
        assertEquals("1개의 항목이 검출되었습니다.", ShadowToast.getTextOfLatestToast());

        // One more second of looper time lets the progress screen finish and start the result
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(progress.isFinishing());
        Intent next = shadowOf(progress).getNextStartedActivity();
        assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent, the result screen shows the detection name and the
        // sourceDir that install gave.
        ActivityController<ScanResultActivity> result = Robolectric.buildActivity(ScanResultActivity.class, next).setup();
        RecyclerView list = result.get().findViewById(R.id.vg3_result_list);
        assertEquals("Spyware.Tracker", rowText(list, 0, R.id.appDetectedName));
        assertEquals("/data/app/com.evil.tracker-1/base.apk", rowText(list, 0, R.id.appPath));

        // a tap opens the system's uninstall; once the app is gone the screen closes
        layout(list).getChildAt(0).performClick();
        // The uninstall request is started for a result, as an ACTION_DELETE on the package URI.
        Intent uninstall = shadowOf(result.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.evil.tracker", uninstall.getDataString());
        // The package is removed before RESULT_OK is delivered, so the screen finds it gone and
        // finishes.
        shadowOf(context.getPackageManager()).removePackage("com.evil.tracker");
        shadowOf(result.get()).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertTrue(result.get().isFinishing());
    }

    /**
     * A RecyclerView has no child rows until it is measured and laid out, so each read forces a
     * 480 by 800 layout first.
     */
    private static RecyclerView layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (RecyclerView) list;
    }

    /**
     * Row indices count laid-out children, so only rows that fit in the 800-pixel height can be
     * read.
     */
    private static String rowText(View list, int row, int id) {
        return ((TextView) layout(list).getChildAt(row).findViewById(id)).getText().toString();
    }
}
