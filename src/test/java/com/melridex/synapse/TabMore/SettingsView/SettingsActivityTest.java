/*
 * Robolectric tests of the Settings screen and the screens it opens. setUp signs in with the
 * default account. Some tests replace the harness to sign in to the second organisation, whose
 * spec turns on more rows. Others close the app and start it again with the saved login to see
 * what survives a restart. Each change is made through the views, then read back on a reopened
 * screen and in the engine's app settings parser, which the call and chat code read. Server-side
 * changes are awaited by polling the stub settings server, and its failure is simulated by making
 * it unreachable.
 */
package com.melridex.synapse.TabMore.SettingsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.DialogFragment;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.audio.HandoverPolicy;
import app.audio.SnailPhoneManager;
import stub.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The harness is not final because several tests replace it mid-test; helpers read the field,
     * so they always use the current harness.
     */
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** More tab → Settings, as the user taps it. */
    private SettingsActivity openSettings() {
        h.selectTab(MainActivity.TAB_ID_MORE);
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_settings)).performClick();
        return h.waitForActivity(SettingsActivity.class, 10000);
    }

    private void back(SettingsActivity s) {
        s.findViewById(R.id.settings_btnBack).performClick();
        // Waiting for destruction keeps a later reopening from racing the closing screen.
        assertTrue(h.waitFor(() -> s.isDestroyed(), 10000));
    }

    private static void tap(View row) {
        long t = System.currentTimeMillis();
        // A raw ACTION_UP at point (1,1) is dispatched instead of performClick, so the row is
        // reached through its touch handling.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static boolean checked(SettingsActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    @Test
    public void appSettingsRowsAreSavedAndReadBackOnReopen() {
        SettingsActivity s = openSettings();
        // Sound starts checked, so one click turns it off.
        assertTrue(checked(s, R.id.settings_call_cbSound));
        s.findViewById(R.id.settings_call_cbSound).performClick();
        s.findViewById(R.id.settings_call_cbEnableProximitySensor).performClick();
        back(s);

        s = openSettings();
        assertFalse(checked(s, R.id.settings_call_cbSound));
        assertFalse(checked(s, R.id.settings_call_cbEnableProximitySensor));
        // Vibration was never touched and stays checked, which shows that saving the changed rows
        // does not reset the others.
        assertTrue(checked(s, R.id.settings_call_cbVibes));
        // what the call screens read
        assertFalse(SnailPhoneManager.getInstance().config.getAppSettingsParser().getBoolean("call", "sound.b"));
    }

    @Test
    public void doNotDisturbIsSetOnTheServerAndShownOnTheMoreTab() {
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_call_cbDoNotDisturbMode).performClick();
        String notice = h.app.getString(R.string.alert_msg_settings_donotdisturb_mode_enabled_notice);
        assertTrue(h.waitFor(() -> h.visibleTexts().contains(notice), 10000));
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The week flag is set by the time the server's notice has been confirmed.
        assertTrue(SnailPhoneManager.getInstance().config.isTaficWeekFlagSet());
        back(s);

        s = openSettings();
        assertTrue(checked(s, R.id.settings_call_cbDoNotDisturbMode));
    }

    @Test
    public void allowedTimesAreChosenWithTheTimePickerAndKeepDoNotDisturb() {
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_call_cbDoNotDisturbMode).performClick();
        // Here the flag is polled first and the notice dialog is dismissed afterwards.
        assertTrue(h.waitFor(() -> SnailPhoneManager.getInstance().config.isTaficWeekFlagSet(), 10000));
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the account's allowed times are every day: all but Monday are taken off
        setAllowedTimesFrom0830(s, R.id.settings_tafic_btnTue, R.id.settings_tafic_btnWed, R.id.settings_tafic_btnThu,
                R.id.settings_tafic_btnFri, R.id.settings_tafic_btnSat, R.id.settings_tafic_btnSun);

        // back on Settings: Monday only, from 08:30, and do-not-disturb still on
        assertEquals(h.app.getString(R.string.text_settings_tafic_days_mo),
                ((TextView) s.findViewById(R.id.settings_call_tvTimeAllowedDate)).getText().toString());
        assertTrue(((TextView) s.findViewById(R.id.settings_call_tvTimeAllowedTime)).getText().toString().contains("08:30"));
        assertTrue(checked(s, R.id.settings_call_cbDoNotDisturbMode));
        // After Tuesday through Sunday are toggled off from every day, weeks.ui32 is expected to
        // hold 0xC0.
        assertEquals(0xC0, SnailPhoneManager.getInstance().config.getAppSettingsParser().getUInt32("tafic", "weeks.ui32"));
    }

    @Test
    public void changedAllowedTimesAreKeptAtTheNextStart() {
        SettingsActivity s = openSettings();
        // every day is allowed: all are taken off (the server takes it)
        setAllowedTimesFrom0830(s, R.id.settings_tafic_btnMon, R.id.settings_tafic_btnTue, R.id.settings_tafic_btnWed,
                R.id.settings_tafic_btnThu, R.id.settings_tafic_btnFri, R.id.settings_tafic_btnSat, R.id.settings_tafic_btnSun);
        back(s);
        startAgain();
        h.selectTab(MainActivity.TAB_ID_MORE);
        // The More tab's expected label is the do-not-disturb text with a leading sign and a
        // trailing (X) when no day is allowed.
        String notAllowed = "\u2706" + h.app.getString(R.string.text_settings_call_tafic) + "(X)";
        // Polled, because after the restart the More tab fills in once the settings have been
        // read.
        assertTrue(h.waitFor(() -> h.visibleTexts().contains(notAllowed), 10000));
        s = openSettings();
        assertEquals(h.app.getString(R.string.text_settings_tafic_days_not_used), text(s, R.id.settings_call_tvTimeAllowedDate));
        // The upper 16 bits of times.ui32 are compared with 0x081E: high byte 0x08 is 8 and low
        // byte 0x1E is 30, the hour and minute given to the picker.
        assertEquals(0x081E, SnailPhoneManager.getInstance().config.getAppSettingsParser().getUInt32("tafic", "times.ui32") >>> 16);
    }

    /** Closes the app and starts it again with the saved login. */
    private void startAgain() {
        h.close();
        h = new AppHarness();
        h.startService();
        h.loginSavedToTabs();
        h.closeSignInPopup();
    }

    /** Opens the allowed times, takes the given days off, sets the hours to start at 08:30 and goes back. */
    private void setAllowedTimesFrom0830(SettingsActivity s, int... daysOff) {
        s.findViewById(R.id.settings_call_rlTimeAllowed).performClick();
        SettingsTAFICActivity t = h.waitForActivity(SettingsTAFICActivity.class, 10000);
        for (int day : daysOff) {
            t.findViewById(day).performClick();
        }
        ((CheckBox) t.findViewById(R.id.settings_tafic_cbUseAllDay)).setChecked(false);
        tap(t.findViewById(R.id.settings_tafic_rlStartTime));
        // step lets the tap's work run, so the picker fragment exists before it is looked up by
        // tag.
        h.step();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) t.getSupportFragmentManager()
                .findFragmentByTag("timePickerForStart")).getDialog();
        // updateTime sets 8:30 directly, and the positive button then applies it as a user's OK
        // would.
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.findViewById(R.id.settings_tafic_btnBack).performClick();
        assertTrue(h.waitFor(() -> t.isDestroyed(), 10000));
    }

    private AlertDialog typeForwardNumber(SettingsActivity s, String number) {
        s.findViewById(R.id.settings_call_cbCallForwardMode).performClick();
        AlertDialog ask = (AlertDialog) AppHarness.shownDialog();
        // The number field is found as the view whose text is empty, so it must start empty to be
        // found.
        EditText field = (EditText) AppHarness.findViewWithText(ask.getWindow().getDecorView(), "");
        assertNotNull(field);
        field.setText(number);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ask;
    }

    @Test
    public void callForwardNumberIsSetAndReadBackOnReopen() {
        SettingsActivity s = openSettings();
        typeForwardNumber(s, "01098765432");
        // Success is judged by the toast text that the server's answer brings.
        assertTrue(h.waitFor(() -> "착신 전환 설정에 성공했습니다.".equals(AppHarness.lastToast()), 10000));
        h.idle(500);
        back(s);

        s = openSettings();
        assertTrue(checked(s, R.id.settings_call_cbCallForwardMode));
        assertEquals("01098765432", ((TextView) s.findViewById(R.id.settings_call_tvCallForwardNumber)).getText().toString());
    }

    @Test
    public void callForwardToAnOwnNumberIsRefusedAndUnchecksTheRow() {
        SettingsActivity s = openSettings();
        typeForwardNumber(s, "01012341001"); // hong's own mobile number
        assertTrue(h.waitFor(() -> "착신 전환 설정에 실패했습니다.".equals(AppHarness.lastToast()), 10000));
        h.idle(1000);
        // The refusal leaves the row unchecked, and the reopened screen confirms that this state
        // was saved.
        assertFalse(checked(s, R.id.settings_call_cbCallForwardMode));
        back(s);
        s = openSettings();
        assertFalse(checked(s, R.id.settings_call_cbCallForwardMode));
        // the refusal left the app talking to the server: another number is taken
        typeForwardNumber(s, "01098765432");
        assertTrue(h.waitFor(() -> "착신 전환 설정에 성공했습니다.".equals(AppHarness.lastToast()), 10000));
    }

    @Test
    public void updatesTheServerDoesNotAnswerAreUndoneWithoutRetrying() {
        SettingsActivity s = openSettings();
        SettingsServer server = SettingsServer.of(SnailPhoneManager.getInstance().engine);
        // With the server unreachable, every update sent from now on fails.
        server.setReachable(false);
        // do-not-disturb: the failure is shown once; its OK puts the box back
        s.findViewById(R.id.settings_call_cbDoNotDisturbMode).performClick();
        String failed = h.app.getString(R.string.alert_msg_update_failed);
        assertTrue(h.waitFor(() -> h.visibleTexts().contains(failed), 10000));
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle after OK gives the screen time to put the box back.
        h.idle(1000);
        assertFalse(checked(s, R.id.settings_call_cbDoNotDisturbMode));
        assertFalse(h.visibleTexts().contains(failed));
        assertFalse(SnailPhoneManager.getInstance().config.isTaficWeekFlagSet());

        // call forward: refused, the row unchecked; the clearing that follows is not sent again and again
        int toasts = ShadowToast.shownToastCount();
        typeForwardNumber(s, "01098765432");
        assertTrue(h.waitFor(() -> "착신 전환 설정에 실패했습니다.".equals(AppHarness.lastToast()), 10000));
        h.idle(1500);
        assertFalse(checked(s, R.id.settings_call_cbCallForwardMode));
        assertTrue(ShadowToast.shownToastCount() - toasts <= 2);
    }

    /** Signed in instead to the second org, whose spec turns on what emc1's leaves off. */
    private void signInToTheSecondOrg() {
        h.close();
        h = new AppHarness();
        h.startService();
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
    }

    /** A tap on a row of a shown multi-choice dialog; its rows are drawn first, with the stored ticks. */
    private static void tapItem(AlertDialog d, int position) {
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++) list.getAdapter().getView(i, null, list);
        // A null view is passed with the position as both position and id; the dialog's listener
        // toggles that row.
        list.performItemClick(null, position, position);
    }

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void popupsSwitchedOffStayOffAtTheNextOpening() throws Exception {
        signInToTheSecondOrg(); // its spec turns the caller card on
        SettingsActivity s = openSettings();
        assertTrue(checked(s, R.id.settings_misc_cbPushedIMInfoPopup));
        assertTrue(checked(s, R.id.settings_misc_cbLegacyIncomingCallInfoPopup));
        s.findViewById(R.id.settings_misc_cbPushedIMInfoPopup).performClick();
        s.findViewById(R.id.settings_misc_cbLegacyIncomingCallInfoPopup).performClick();
        back(s);

        s = openSettings();
        assertFalse(checked(s, R.id.settings_misc_cbPushedIMInfoPopup));
        assertFalse(checked(s, R.id.settings_misc_cbLegacyIncomingCallInfoPopup));
        // what the popups read
        assertFalse(SnailPhoneManager.getInstance().config.getAppSettingsParser().getBoolean("chatting", "im_info_popup.b", true));
        assertFalse(SnailPhoneManager.getInstance().config.getAppSettingsParser().getBoolean("contacts", "li_call_info_popup.b", true));
    }

    @Test
    public void dialogChoicesAreKeptOverARestart() throws Exception {
        signInToTheSecondOrg(); // decline messages, safe numbers, the caller card
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_call_rlDefaultVoiceMessageForDecliningIncomingCall).performClick();
        AlertDialog choose = (AlertDialog) AppHarness.shownDialog();
        // This list applies the tapped entry without an OK button, unlike the two multi-choice
        // dialogs that follow.
        choose.getListView().performItemClick(null, 3, 3);
        String third = h.app.getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_3);
        assertEquals(third, text(s, R.id.settings_call_tvDefaultVoiceMessageForDecliningIncomingCall));
        // safe-number call mode: "don't use" instead of "choose at each call"
        s.findViewById(R.id.settings_call_rlSafeNumberCallMode).performClick();
        choose = (AlertDialog) AppHarness.shownDialog();
        // Position 0 is the "don't use" entry; this dialog applies the choice only when OK is
        // pressed.
        choose.getListView().performItemClick(null, 0, 0);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.step(); // the dialog posts its button's click
        // popups for pushed messages: chat only
        s.findViewById(R.id.settings_misc_rlPushedIMInfoPopup).performClick();
        choose = (AlertDialog) AppHarness.shownDialog();
        // Tapping position 1 toggles that row off, after which the summary is expected to read
        // chat on and notice off.
        tapItem(choose, 1);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.step(); // the dialog posts its button's click
        String chatOnly = h.app.getString(R.string.text_settings_chat) + "(O) " + h.app.getString(R.string.text_settings_notice) + "(X)";
        assertEquals(chatOnly, text(s, R.id.settings_misc_tvPushedIMInfoPopup));
        // caller-info popup for phone calls: the first condition only (the third unticked)
        s.findViewById(R.id.settings_misc_rlLegacyIncomingCallInfoPopup).performClick();
        choose = (AlertDialog) AppHarness.shownDialog();
        // Tapping position 2 unticks the third condition, leaving only the first in the summary.
        tapItem(choose, 2);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.step(); // the dialog posts its button's click
        String firstOnly = h.app.getString(R.string.text_settings_legacy_incoming_call_info_coditin1);
        assertEquals(firstOnly, text(s, R.id.settings_misc_tvLegacyIncomingCallInfoPopup));
        back(s);
        // After the restart with the saved login, all four choices must come back from storage.
        startAgain();
        s = openSettings();
        assertEquals(third, text(s, R.id.settings_call_tvDefaultVoiceMessageForDecliningIncomingCall));
        assertEquals(h.app.getString(R.string.text_settings_call_safe_number_call_mode_0), text(s, R.id.settings_call_tvSafeCallingNumberMode));
        assertEquals(chatOnly, text(s, R.id.settings_misc_tvPushedIMInfoPopup));
        assertEquals(firstOnly, text(s, R.id.settings_misc_tvLegacyIncomingCallInfoPopup));
    }

    @Test
    public void bellSoundIsChosenAndSaved() {
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_call_rlBellSound).performClick();
        SettingsCallBellSoundActivity b = h.waitForActivity(SettingsCallBellSoundActivity.class, 10000);
        ((View) AppHarness.findViewWithText(b.getWindow().getDecorView(),
                h.app.getString(R.string.text_settings_call_bell_sound) + " 5 (음악)").getParent()).performClick();
        b.findViewById(R.id.settings_call_bell_sound_btnBack).performClick();
        assertTrue(h.waitFor(() -> b.isDestroyed(), 10000));
        // The saved summary drops the parenthesised suffix that the chooser row shows.
        assertEquals(h.app.getString(R.string.text_settings_call_bell_sound) + " 5",
                ((TextView) s.findViewById(R.id.settings_call_tvBellSound)).getText().toString());
        // The choice is stored as the string "5" under call/bell_sound.
        assertEquals("5", SnailPhoneManager.getInstance().config.getAppSettingsParser().getString("call", "bell_sound"));
    }
    @Test
    public void callNetworkModeIsChosenForCalls() throws Exception {
        signInToTheSecondOrg(); // the org lets users choose
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_call_rlCallNetMode).performClick();
        SettingsCallModeActivity m = h.waitForActivity(SettingsCallModeActivity.class, 10000);
        // The user-setting box is turned on before a mode is picked, and both are expected to
        // reach the config.
        m.findViewById(R.id.cb_call_mode_userSetting).performClick();
        m.findViewById(R.id.rl_call_mode_lteOnly).performClick();
        m.findViewById(R.id.settings_call_mode_btnBack).performClick();
        assertTrue(h.waitFor(m::isDestroyed, 10000));

        assertEquals(h.app.getString(R.string.text_settings_call_net_mode_lte_only), text(s, R.id.settings_call_tvCallNetModeContentForOn));
        // what a call reads
        assertTrue(SnailPhoneManager.getInstance().config.isUsrNetModeEnabled());
        // LTE only on the screen maps to HandoverPolicy.CELLULAR_ONLY in the config.
        assertEquals(HandoverPolicy.CELLULAR_ONLY, SnailPhoneManager.getInstance().config.getUsrNetMode());
    }

    @Test
    public void photoSizeForChatPhotosIsChosen() {
        SettingsActivity s = openSettings();
        // The chat section is hidden by the app whatever the spec says; its row's click opens the screen.
        assertEquals(View.GONE, s.findViewById(R.id.settings_im_rlAttPhotoSize).getVisibility());
        // performClick still fires on a view that is GONE, which is how this screen is reached
        // here.
        s.findViewById(R.id.settings_im_rlAttPhotoSize).performClick();
        SettingsAttPhotoSizeActivity p = h.waitForActivity(SettingsAttPhotoSizeActivity.class, 10000);
        p.findViewById(R.id.rl_img_original).performClick();
        // The chosen row's mark is VISIBLE, while the other's is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, p.findViewById(R.id.iv_img_original).getVisibility());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.iv_img_small).getVisibility());
        p.findViewById(R.id.settings_image_btnBack).performClick();
        assertTrue(h.waitFor(p::isDestroyed, 10000));

        assertEquals(h.app.getString(R.string.text_settings_chat_att_photo_original), text(s, R.id.settings_im_tvAttPhotoSize));
        // what the chat room reads when it sends a photo
        assertEquals(2, SnailPhoneManager.getInstance().config.getAppSettingsParser().getInt8("chatting", "att_photo_size.i8"));
    }

    @Test
    public void privacyPolicyShowsTheOrganisationsText() throws Exception {
        signInToTheSecondOrg(); // its spec names a privacy-policy version
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_misc_rlShowPrivacyPolicy).performClick();
        SettingsShowPrivacyPolicyActivity p = h.waitForActivity(SettingsShowPrivacyPolicyActivity.class, 10000);
        WebView page = p.findViewById(R.id.settings_show_privacypolicy_webView);
        // The page loads asynchronously, so the last loaded data stays null until the text
        // arrives.
        assertTrue(h.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("개인정보 처리방침"), 10000));
    }

    private long cachedPersons() {
        // The cache database file is opened read-only and directly, and try-with-resources closes
        // it on each call.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(h.app.getDatabasePath("person_cache.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "person_cache");
        }
    }

    @Test
    public void clearCacheEmptiesThePersonCache() {
        h.selectTab(MainActivity.TAB_ID_CONTACTS); // the org chart brings people into the cache
        assertTrue(h.waitFor(() -> cachedPersons() > 0, 10000));
        // the look-ups of the sign-in (room members, the org chart's rows) are answered first
        assertTrue(h.waitFor(() -> {
            // The count is sampled a second apart until two readings match, so the cache has
            // stopped growing before it is cleared and later lookups cannot refill it.
            long before = cachedPersons();
            h.idle(1000);
            return cachedPersons() == before;
        }, 10000));
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_misc_rlClearCache).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // step runs the clearing, so the count is read after it.
        h.step();
        assertEquals(0, cachedPersons());
    }

    @Test
    public void sendLogAsksFirstThenOpensTheMailApp() {
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_misc_rlSendLog).performClick();
        AlertDialog ask = (AlertDialog) AppHarness.shownDialog();
        assertTrue(h.visibleTexts().contains("로그를 이메일로 보내겠습니까?"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the log is dumped by the phone's logcat (stubs/logcat here), then mailed
        assertTrue(h.waitFor(() -> h.otherAppIntent() != null, 10000));
        assertFalse(ask.isShowing());
    }
}
