/*
 * Checks that the tab set follows the signed-in org's spec: for the second org the chat tab id is
 * TAB_ID_NONE and a notice tab exists, and signing into the default account brings the chat tab
 * back. The first test posts a notice through the stub settings server bound to the engine, then
 * waits for its title on screen. The second test closes and recreates the harness to check that
 * the spec survives a saved-login restart and is replaced by the next sign-in.
 */
package com.melridex.synapse.TabNotice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.SnailPhoneManager;
import stub.SettingsServer;

/** The second org's spec gives a notice tab in place of the chat tab; the spec is the signed-in org's. */
@RunWith(RobolectricTestRunner.class)
public class NoticeFragmentTest {
    /**
     * Not final because the second test swaps in a new harness after closing the old one; tearDown
     * closes whichever one is current.
     */
    private AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void theSecondOrgsNoticeTabListsANoticeToEveryone() {
        h.startService();
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
        // The tab ids are read after sign-in, so they reflect the org's spec rather than fixed
        // values.
        assertEquals(MainActivity.TAB_ID_NONE, MainActivity.TAB_ID_IM);
        assertNotEquals(MainActivity.TAB_ID_NONE, MainActivity.TAB_ID_NOTICE);
        // The notice is posted before the tab is selected, so the listing has it when the tab
        // loads; its title is what the wait below looks for.
        SettingsServer.of(SnailPhoneManager.getInstance().engine).postNotice("jang@emc2.example", "general",
                "영업팀 주간 회의", "<p>월요일 오전 9시에 주간 회의가 있습니다.</p>", "dv1", "0");
        h.selectTab(MainActivity.TAB_ID_NOTICE);
        // The list fills asynchronously, so the title is polled for up to ten seconds.
        assertTrue(h.waitFor(() -> h.visibleTexts().contains("영업팀 주간 회의"), 10000));
        // emc1's notice to everyone is not the second org's
        assertTrue(!h.visibleTexts().contains("사내 보안 점검 안내"));
    }

    @Test
    public void theOrgsSpecStaysAtALaterStartAndChangesWithTheOrgSignedInTo() {
        h.startService();
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
        h.close();
        h = new AppHarness();
        h.startService();
        // This logs in with the saved account rather than fresh credentials, so the second org's
        // tab spec must come from what the first run stored.
        h.loginSavedToTabs();
        assertEquals(MainActivity.TAB_ID_NONE, MainActivity.TAB_ID_IM);
        assertNotEquals(MainActivity.TAB_ID_NONE, MainActivity.TAB_ID_NOTICE);

        h.close();
        h = new AppHarness();
        h.startService();
        // Signing in with the harness's default account switches the spec back, with chat present
        // and notice absent.
        h.signInToTabs();
        assertNotEquals(MainActivity.TAB_ID_NONE, MainActivity.TAB_ID_IM);
        assertEquals(MainActivity.TAB_ID_NONE, MainActivity.TAB_ID_NOTICE);
        // The app lock type also follows the default account's org once it is signed in.
        assertEquals("0", SnailPhoneManager.getInstance().config.parserHolder.getAppLockType());
    }
}
