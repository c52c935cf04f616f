/*
 * Robolectric test of the hidden developer options screen, which a long press on the My Info slot
 * of the More tab opens. A preference row is tapped through the list adapter as a user would tap
 * it. The change is then checked twice: in the engine's in-memory main config, and, after the
 * screen is finished, in the main.conf file it writes, parsed with SkvDoc.
 */
package com.melridex.synapse.TabMore.SettingsView;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.audio.SnailPhoneManager;
import stub.SkvDoc;

@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsActivityTest {
    private final AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        h.close();
    }

    /** Taps the row of the preference with that key, as the user does. */
    private static void tapPreference(DeveloperOptionsActivity d, String key) {
        // Preferences are found by key among the list's items; items that are not Preferences are
        // skipped.
        ListView list = d.getListView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
                // The click goes through the list with the row's view and item id, so it reaches
                // the preference the same way a real tap does.
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                return;
            }
        }
        // A key that no row carries fails the test, with the key as the message.
        throw new AssertionError(key);
    }

    @Test
    public void longPressOnMyInfoOpensTheHiddenOptionsWhoseChangesReachTheEngineConfig() throws Exception {
        h.startService();
        h.signInToTabs();
        h.selectTab(MainActivity.TAB_ID_MORE);
        h.main.findViewById(R.id.more_button1).performLongClick(); // My Info
        DeveloperOptionsActivity d = h.waitForActivity(DeveloperOptionsActivity.class, 10000);

        SnailPhoneManager m = SnailPhoneManager.getInstance();
        // The option starts off, so a single tap is expected to turn it on.
        assertFalse(m.config.getConfigBoolean(ConfigType.Main, "net", "enable_udp_hole_punching.b"));
        tapPreference(d, DeveloperOptionsActivity.KEY_NETWORK_ENABLE_UDP_HOLE_PUNCHING);
        assertTrue(m.config.getConfigBoolean(ConfigType.Main, "net", "enable_udp_hole_punching.b"));

        // leaving the screen saves the engine's main config
        d.finish();
        assertTrue(h.waitFor(d::isDestroyed, 10000));
        // A short idle after destruction lets the save finish before the file is read.
        h.idle(200);
        SkvDoc saved = SkvDoc.parse(Files.readAllBytes(new File(m.config.dataDir, "main.conf").toPath()));
        // The default of false means a key missing from the file also fails the check.
        assertTrue(saved.getBoolean("net", "enable_udp_hole_punching.b", false));
    }
}
