package com.melridex.synapse.TabMore.SettingsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.audio.SnailPhoneManager;
import stub.SkvDoc;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        h.closeSignInPopup();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** More tab → Settings, as the user taps it. */
    private SettingsActivity openSettings() {
        h.selectTab(MainActivity.TAB_ID_MORE);
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_settings)).performClick();
        return h.waitForActivity(SettingsActivity.class, 3000);
    }

    private void back(SettingsActivity s) {
        s.findViewById(R.id.settings_btnBack).performClick();
        assertTrue(h.waitFor(() -> s.isDestroyed(), 3000));
    }

    private static void tap(View row) {
        long t = System.currentTimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static boolean checked(SettingsActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    @Test
    public void appSettingsRowsAreSavedAndReadBackOnReopen() {
        SettingsActivity s = openSettings();
        assertTrue(checked(s, R.id.settings_call_cbSound));
        s.findViewById(R.id.settings_call_cbSound).performClick();
        s.findViewById(R.id.settings_call_cbEnableProximitySensor).performClick();
        back(s);

        s = openSettings();
        assertFalse(checked(s, R.id.settings_call_cbSound));
        assertFalse(checked(s, R.id.settings_call_cbEnableProximitySensor));
        assertTrue(checked(s, R.id.settings_call_cbVibes));
        // what the call screens read
        assertFalse(SnailPhoneManager.getInstance().config.getAppSettingsParser().getBoolean("call", "sound.b"));
    }

    @Test
    public void doNotDisturbIsSetOnTheServerAndShownOnTheMoreTab() {
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_call_cbDoNotDisturbMode).performClick();
        String notice = h.app.getString(R.string.alert_msg_settings_donotdisturb_mode_enabled_notice);
        assertTrue(h.waitFor(() -> h.visibleTexts().contains(notice), 3000));
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SnailPhoneManager.getInstance().config.isTaficWeekFlagSet());
        back(s);

        s = openSettings();
        assertTrue(checked(s, R.id.settings_call_cbDoNotDisturbMode));
    }

    @Test
    public void allowedTimesAreChosenWithTheTimePickerAndKeepDoNotDisturb() {
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_call_cbDoNotDisturbMode).performClick();
        assertTrue(h.waitFor(() -> SnailPhoneManager.getInstance().config.isTaficWeekFlagSet(), 3000));
        ((AlertDialog) AppHarness.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        s.findViewById(R.id.settings_call_rlTimeAllowed).performClick();
        SettingsTAFICActivity t = h.waitForActivity(SettingsTAFICActivity.class, 3000);
        t.findViewById(R.id.settings_tafic_btnMon).performClick();
        t.findViewById(R.id.settings_tafic_btnTue).performClick();
        t.findViewById(R.id.settings_tafic_btnTue).performClick(); // changed mind about Tuesday
        ((CheckBox) t.findViewById(R.id.settings_tafic_cbUseAllDay)).setChecked(false);
        tap(t.findViewById(R.id.settings_tafic_rlStartTime));
        h.step();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) t.getSupportFragmentManager()
                .findFragmentByTag("timePickerForStart")).getDialog();
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.findViewById(R.id.settings_tafic_btnBack).performClick();
        assertTrue(h.waitFor(() -> t.isDestroyed(), 3000));

        // back on Settings: Monday only, from 08:30, and do-not-disturb still on
        assertEquals(h.app.getString(R.string.text_settings_tafic_days_mo),
                ((TextView) s.findViewById(R.id.settings_call_tvTimeAllowedDate)).getText().toString());
        assertTrue(((TextView) s.findViewById(R.id.settings_call_tvTimeAllowedTime)).getText().toString().contains("08:30"));
        assertTrue(checked(s, R.id.settings_call_cbDoNotDisturbMode));
        assertEquals(0xC0, SnailPhoneManager.getInstance().config.getAppSettingsParser().getUInt32("tafic", "weeks.ui32"));
    }

    private AlertDialog typeForwardNumber(SettingsActivity s, String number) {
        s.findViewById(R.id.settings_call_cbCallForwardMode).performClick();
        AlertDialog ask = (AlertDialog) AppHarness.shownDialog();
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
        assertTrue(h.waitFor(() -> "착신 전환 설정에 성공했습니다.".equals(AppHarness.lastToast()), 3000));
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
        assertTrue(h.waitFor(() -> "착신 전환 설정에 실패했습니다.".equals(AppHarness.lastToast()), 3000));
        h.idle(1000);
        assertFalse(checked(s, R.id.settings_call_cbCallForwardMode));
        back(s);
        s = openSettings();
        assertFalse(checked(s, R.id.settings_call_cbCallForwardMode));
    }

    /** The organisation's app spec as the server updates it, with one more call item. */
    private static void specSets(String item, String value) throws Exception {
        SnailPhoneManager m = SnailPhoneManager.getInstance();
        SkvDoc spec = SkvDoc.parse(Files.readAllBytes(new File(m.config.dataDir, "app_spec.skv").toPath()));
        spec.set("call", item, "s", value);
        m.config.parserHolder.reloadSpec(spec.toBytes());
    }

    @Test
    public void declineMessageIsChosenAndKeptOverARestart() throws Exception {
        specSets("failure_res_moh", "1");
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_call_rlDefaultVoiceMessageForDecliningIncomingCall).performClick();
        AlertDialog choose = (AlertDialog) AppHarness.shownDialog();
        choose.getListView().performItemClick(null, 3, 3);
        String third = h.app.getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_3);
        assertEquals(third, ((TextView) s.findViewById(R.id.settings_call_tvDefaultVoiceMessageForDecliningIncomingCall)).getText().toString());
        back(s);

        h.close();
        h = new AppHarness();
        h.startService();
        h.loginSavedToTabs();
        h.closeSignInPopup();
        s = openSettings();
        assertEquals(third, ((TextView) s.findViewById(R.id.settings_call_tvDefaultVoiceMessageForDecliningIncomingCall)).getText().toString());
    }

    @Test
    public void bellSoundIsChosenAndSaved() {
        SettingsActivity s = openSettings();
        s.findViewById(R.id.settings_call_rlBellSound).performClick();
        SettingsCallBellSoundActivity b = h.waitForActivity(SettingsCallBellSoundActivity.class, 3000);
        ((View) AppHarness.findViewWithText(b.getWindow().getDecorView(),
                h.app.getString(R.string.text_settings_call_bell_sound) + " 5 (음악)").getParent()).performClick();
        b.findViewById(R.id.settings_call_bell_sound_btnBack).performClick();
        assertTrue(h.waitFor(() -> b.isDestroyed(), 3000));
        assertEquals(h.app.getString(R.string.text_settings_call_bell_sound) + " 5",
                ((TextView) s.findViewById(R.id.settings_call_tvBellSound)).getText().toString());
        assertEquals("5", SnailPhoneManager.getInstance().config.getAppSettingsParser().getString("call", "bell_sound"));
    }
}
