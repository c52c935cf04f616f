package com.branovex.sdk.vguard3;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.branovex.sdk.vguard3.data.DetectInfo;
import com.melridex.synapse.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The SD-card scan over the phone's shared storage (AppHarness mounts it), as VGuard runs it once
 * its licence check has passed (behind it, with the scanner the SDK builds).
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardScanTest {
    @Test
    public void sdCardScanFindsAFileInTheSharedStorage() throws Exception {
        AppHarness h = new AppHarness();
        Context context = h.app;
        File evil = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "coupon.apk");
        Files.write(evil.toPath(), "evil payload".getBytes(StandardCharsets.UTF_8));
        PatternSet.write(new File(CommUtil.getDataDir(context)), "2026.12.01", "Trojan.Coupon," + XCrypt.fileDigestHex(evil.getPath()));
        PatternSet.engineLoaded();

        List<DetectInfo> found = new MalwareScanner(new EngineController()).scanList(context, new FileManager(), VGuard.MalwareScanOpt.NORMAL_SD_SCAN);

        assertEquals(1, found.size());
        assertEquals("Trojan.Coupon", found.get(0).getDetectName());
        assertEquals(evil.getPath(), found.get(0).getFilePath());
    }
}
