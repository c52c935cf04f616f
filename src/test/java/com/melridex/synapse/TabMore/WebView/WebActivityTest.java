/*
 * Checks that the More tab's web button opens a WebActivity whose WebView loads the second org's
 * notice page with a signed suffix. The test signs in through AppHarness, finds the button by its
 * string and waits for the activity. It then splits the last loaded URL after a fixed prefix into
 * a timestamp and a digest, and recomputes the digest from the org, that timestamp and the user's
 * configured object passphrase.
 */
package com.melridex.synapse.TabMore.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.audio.SnailPhoneManager;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Each test gets its own harness, and tearDown closes it so the service and activities do not
     * carry over into the next test.
     */
    private final AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void webButtonOpensTheOrgsNoticePageSignedForTheAccount() throws Exception {
        h.startService();
        // the second org's spec names an in-app web page: its notice board
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
        // The manager is fetched after sign-in, so its config holds the signed-in user's authinfo
        // values read below.
        SnailPhoneManager m = SnailPhoneManager.getInstance();
        h.selectTab(MainActivity.TAB_ID_MORE);
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_web)).performClick();
        WebActivity w = h.waitForActivity(WebActivity.class, 10000);

        // <page>/<org>,<extension>@<realm>,<time>,md5(<org>:<time>:<object passphrase>)
        String url = shadowOf((WebView) w.findViewById(R.id.web_webView)).getLastLoadedUrl();
        String prefix = "https://emc2.example:4001/notice/emc2,2001@emc1.example,";
        assertTrue(url, url.startsWith(prefix));
        // After the prefix the rest is "<time>,<digest>", so index 0 is the seconds timestamp and
        // index 1 the hex digest.
        String[] tsAndDigest = url.substring(prefix.length()).split(",");
        long ts = Long.parseLong(tsAndDigest[0]);
        // The URL time is in seconds, so the clock is divided by 1000 before comparing, and a
        // one-minute window allows for slow runs.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - ts) < 60);
        String passphrase = m.config.getConfigString(ConfigType.User, "authinfo", "obj_passphrase");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("emc2:" + ts + ":" + passphrase).getBytes(StandardCharsets.UTF_8));
        // Using %032x on a positive BigInteger keeps leading zeros, so a digest whose first byte
        // is 0x0a still gives 32 hex digits starting "0a" to match the URL.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), tsAndDigest[1]);
    }
}
