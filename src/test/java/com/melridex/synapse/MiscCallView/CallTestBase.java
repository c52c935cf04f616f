package com.melridex.synapse.MiscCallView;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.TabRecents.Recent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.audio.SnailPhoneManager;
import stub.ShadowSnailPhoneEngineImpl;
import stub.SipServer;
import stub.SpecServer;

/** Signed in to the tabs, with the missed call the server kept for hong already in the recents. */
public abstract class CallTestBase {
    protected AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        assertTrue(h.waitFor(() -> h.service.getMainDBHelper().getAllRecents().size() == 1, 10000));
    }

    @After
    public void tearDown() {
        h.close();
    }

    protected SipServer sip() {
        ShadowSnailPhoneEngineImpl shadow = Shadow.extract(SnailPhoneManager.getInstance().engine);
        return shadow.sipServer();
    }

    /**
     * The org's spec with the given "old=new" line changes, as its administrator changes it: the
     * server hands the new one in (for routing variants no org of the data file has).
     */
    protected void changeSpec(String... changes) throws Exception {
        SnailPhoneManager spm = SnailPhoneManager.getInstance();
        String spec = new String(Files.readAllBytes(new File(spm.config.dataDir, "app_spec.skv").toPath()), "UTF-8");
        for (String change : changes) {
            String[] c = change.split("\\|");
            spec = spec.replace(c[0], c[1]);
        }
        SpecServer.pushAppSpec(spm.engine, spec.getBytes("UTF-8"));
        h.idle(300);
    }

    /** Signed in instead to the second org, whose spec turns on what emc1's leaves off (jang, 2002, answers). */
    protected void signInToTheSecondOrg() {
        h.close();
        h = new AppHarness();
        h.startService();
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
    }

    protected void typeOnKeypad(String digits) {
        h.selectTab(MainActivity.TAB_ID_KEYPAD);
        int[] ids = {R.id.Digit0, R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4,
                R.id.Digit5, R.id.Digit6, R.id.Digit7, R.id.Digit8, R.id.Digit9};
        for (char c : digits.toCharArray()) {
            h.main.findViewById(c == '*' ? R.id.DigitStar : c == '#' ? R.id.DigitHash : ids[c - '0']).performClick();
        }
    }

    protected CallActivity dial(String digits) {
        typeOnKeypad(digits);
        h.main.findViewById(R.id.keypad_call_button).performClick();
        return h.waitForActivity(CallActivity.class, 10000);
    }

    /** Steps until the call screen's state line reads text; every text it showed goes into seen. */
    protected boolean waitForState(CallActivity call, String text, List<String> seen, long ms) {
        TextView state = call.findViewById(R.id.call_tvState);
        return h.waitFor(() -> {
            String now = state.getText().toString();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) seen.add(now);
            return now.equals(text);
        }, ms);
    }

    protected boolean waitForState(CallActivity call, String text, long ms) {
        return waitForState(call, text, new ArrayList<>(), ms);
    }

    /** Waits until the call's media runs: the running time shows. */
    protected boolean waitForTalking(CallActivity call) {
        return h.waitFor(() -> call.findViewById(R.id.call_tvRunningTime).getVisibility() == View.VISIBLE, 10000);
    }

    /** A call to kim (1002) from the keypad, answered and talking. */
    protected CallActivity talkToKim() {
        CallActivity call = dial("1002");
        assertTrue(waitForTalking(call));
        return call;
    }

    /** Signed in to the second org: a call to jang (2002), VoIP chosen from the offered routes, talking. */
    protected CallActivity talkToJang() {
        typeOnKeypad("2002");
        h.main.findViewById(R.id.keypad_call_button).performClick();
        ((AlertDialog) AppHarness.shownDialog()).getListView().performItemClick(null, 0, 0);
        CallActivity call = h.waitForActivity(CallActivity.class, 10000);
        assertTrue(waitForTalking(call));
        return call;
    }

    /** The recents rows of one user (the seeded missed call from lee is 1201). */
    protected List<Recent> recentsOf(String user) {
        List<Recent> rows = new ArrayList<>();
        for (Recent r : h.service.getMainDBHelper().getAllRecents()) {
            if (user.equals(r.getUsername())) rows.add(r);
        }
        return rows;
    }

    protected void endAndWaitClosed(CallActivity call) {
        call.findViewById(R.id.call_btnEndCall).performClick();
        assertTrue(h.waitFor(call::isDestroyed, 10000));
    }
}
