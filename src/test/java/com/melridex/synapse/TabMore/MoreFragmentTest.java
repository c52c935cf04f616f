/*
 * Robolectric tests of the More tab. Before each test, AppHarness starts the service, signs in
 * with the default account and selects the More tab; after each test the harness is closed. The
 * helpers walk the seven button slots and the seven badge views by the same index, which lets a
 * test read the shown labels in order, find a visible button by its label, and read a slot's badge
 * text. The tests check which slots the organisation's spec shows and how the notice and settings
 * badges count. They also check sign-out, where a fresh harness stands in for the next app start
 * and shows what stayed stored.
 */
package com.melridex.synapse.TabMore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.audio.SnailPhoneManager;
import stub.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {
    /**
     * The two arrays are paired by index: BUTTONS[i] and BADGES[i] must belong to the same slot,
     * because badgeOf reads the badge at the index where it found the label.
     */
    private static final int[] BUTTONS = {R.id.more_button1, R.id.more_button2, R.id.more_button3,
            R.id.more_button4, R.id.more_button5, R.id.more_button6, R.id.more_button7};
    private static final int[] BADGES = {R.id.more_tvBadgeNum1, R.id.more_tvBadgeNum2, R.id.more_tvBadgeNum3,
            R.id.more_tvBadgeNum4, R.id.more_tvBadgeNum5, R.id.more_tvBadgeNum6, R.id.more_tvBadgeNum7};

    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        h.selectTab(MainActivity.TAB_ID_MORE);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The labels of the slots shown, in order ("" for My Info, which shows the photo). */
    private List<String> shownButtons() {
        List<String> labels = new ArrayList<>();
        for (int id : BUTTONS) {
            Button b = h.main.findViewById(id);
            // Visibility is read from the button's parent, the slot container, so a hidden slot is
            // skipped even while its button view itself reports VISIBLE.
            if (((View) b.getParent()).getVisibility() == View.VISIBLE) labels.add(b.getText().toString());
        }
        return labels;
    }

    private Button button(String label) {
        for (int id : BUTTONS) {
            Button b = h.main.findViewById(id);
            // Only a visible slot matches, so a label that a hidden slot also carries still
            // resolves to the shown button; when nothing matches, the result is null and the
            // caller's click throws.
            if (label.contentEquals(b.getText()) && ((View) b.getParent()).getVisibility() == View.VISIBLE) return b;
        }
        return null;
    }

    private String badgeOf(String label) {
        for (int i = 0; i < BUTTONS.length; i++) {
            Button b = h.main.findViewById(BUTTONS[i]);
            // Unlike button, this also matches hidden slots. The badge text is returned only while
            // the badge is visible, so a zero or hidden count reads as null rather than as text.
            if (label.contentEquals(b.getText())) {
                TextView badge = h.main.findViewById(BADGES[i]);
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
            }
        }
        // A label that no slot carries fails the test, with the label as the message.
        throw new AssertionError(label);
    }

    @Test
    public void buttonsFollowTheSpecAndTheNoticeBadgeCountsUnreadNotices() {
        // spec: My Info on, no web URL, notices without a tab of their own, IM has its tab, no
        // recording; Settings and Sign-out always
        assertEquals(List.of("", h.app.getString(R.string.button_more_notice), h.app.getString(R.string.button_more_settings),
                h.app.getString(R.string.button_signout)), shownButtons());
        // a notice to everyone is posted: the app fetches what waits for hong (경영지원팀): the
        // three notices of the server for his division plus the new one, none read yet
        SettingsServer.of(SnailPhoneManager.getInstance().engine).postNotice("kim@emc1.example", "general",
                "긴급 공지", "<p>오늘 정전이 예정되어 있습니다.</p>", "dv1", "0");
        // The badge is polled because the fetch runs after the post; "4" is the three notices
        // already waiting for the division plus the new one, with none read.
        assertTrue(h.waitFor(() -> "4".equals(badgeOf(h.app.getString(R.string.button_more_notice))), 10000));

        // 1500 is above what the badge shows, and the expectation is that it displays the cap
        // "999".
        h.main.updateNoticeBadgeNum(1500);
        assertEquals("999", badgeOf(h.app.getString(R.string.button_more_notice)));
        h.main.updateNewVersionBadgeNum(1);
        assertEquals("1", badgeOf(h.app.getString(R.string.button_more_settings)));
    }

    @Test
    public void signOutLogsOutThroughTheServerAndEndsTheApp() {
        button(h.app.getString(R.string.button_signout)).performClick();
        AlertDialog confirm = (AlertDialog) AppHarness.shownDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sign-out finishes asynchronously, so the test waits for isReady to drop before checking
        // that MainActivity cleared its instance.
        assertTrue(h.waitFor(() -> !SynapseService.isReady(), 10000));
        h.idle(2000);
        assertNull(MainActivity.getInstance());
        // RemovePasswordOnly: the account stays, its password is gone, so the next start signs in again
        h.close();
        h = new AppHarness();
        h.startService();
        assertTrue(SnailPhoneManager.getInstance().hasAuthInfoNeeded());
        assertEquals(AppHarness.USER, SnailPhoneManager.getInstance().config.getConfigString(ConfigType.User, "authinfo", "email_addr"));
    }

    @Test
    public void anotherAccountSignedInAfterSignOutGetsItsOwnExtension() {
        button(h.app.getString(R.string.button_signout)).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.waitFor(() -> !SynapseService.isReady(), 10000));
        h.close();
        h = new AppHarness();
        h.startService();
        // After the first account signed out, the second account signed in on the same device is
        // expected to get its own extension, read back as the config's object name.
        h.signInToTabs("kim@emc1.example", "kim1234");
        assertEquals("1002", SnailPhoneManager.getInstance().config.getObjName());
    }
}
