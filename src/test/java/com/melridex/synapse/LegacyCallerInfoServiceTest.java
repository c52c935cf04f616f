/*
 * Drives a simulated incoming cellular call through Robolectric's telephony shadow and checks the
 * caller card that LegacyCallerInfoService shows. It then follows the card's info button, and
 * separately the org chart, to the same contact detail. Each test starts with the app's service
 * running and signed in to the second org, and tearDown closes the harness. phone() changes the
 * shadowed call state, and card() reads the running service's popup view. card() returns null
 * while no service runs, so the tests poll until the card exists and is attached.
 */
package com.melridex.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melridex.synapse.TabContacts.OrgChartTest.rows;
import static com.melridex.synapse.TabContacts.OrgChartTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melridex.synapse.MiscContactInfo.ContactInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegacyCallerInfoServiceTest {
    /**
     * Built fresh in setUp and closed in tearDown, so no service or sign-in state carries from one
     * test to the next.
     */
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        // The second org's spec turns the caller card on (the shipped spec leaves it off).
        h.signInToTabs(AppHarness.ORG2, AppHarness.USER2, AppHarness.PASSWORD2);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Sets both the call state and the number on the shadow TelephonyManager; the tests then wait
     * for the app to react to the change.
     */
    private void phone(int state, String number) {
        TelephonyManager tm = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state, number);
    }

    /**
     * Reads the service's popup field by name. The result is null both when no service runs and
     * when the field is unset, so callers check for null before asking isAttachedToWindow.
     */
    private View card() {
        LegacyCallerInfoService s = h.runningService(LegacyCallerInfoService.class);
        return s == null ? null : (View) AppHarness.get(s, "mPopupView");
    }

    @Test
    public void ringingCellularCallShowsTheCallersCardUntilTheCallEnds() {
        phone(TelephonyManager.CALL_STATE_RINGING, "010-2345-2002");
        // The service starts asynchronously, so this polls for up to 10 s before reading the
        // card's name and division fields.
        assertTrue(h.waitFor(() -> card() != null && card().isAttachedToWindow(), 10000));
        View card = card();
        assertEquals("장민호 사원", ((TextView) card.findViewById(R.id.legacy_caller_name)).getText().toString());
        assertEquals("영업팀", ((TextView) card.findViewById(R.id.legacy_caller_divname)).getText().toString());

        // Answering the call must leave the card up: after half a second of idling it is still
        // attached.
        phone(TelephonyManager.CALL_STATE_OFFHOOK, "");
        h.idle(500);
        assertTrue(card.isAttachedToWindow());
        // Only the idle state ends it: the service stops, and the card view held from before is no
        // longer attached.
        phone(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(h.waitFor(() -> h.runningService(LegacyCallerInfoService.class) == null, 10000));
        assertTrue(!card.isAttachedToWindow());
    }

    @Test
    public void theCardOfACallFromAColleaguesMobileShowsTheNumber() {
        phone(TelephonyManager.CALL_STATE_RINGING, "010-2345-2002");
        assertTrue(h.waitFor(() -> card() != null && card().isAttachedToWindow(), 10000));
        // The number field may be filled after the card appears, so its visibility and text are
        // polled rather than read once.
        assertTrue(h.waitFor(() -> {
            TextView number = card().findViewById(R.id.legacy_caller_phonenumber);
            return number.getVisibility() == View.VISIBLE && number.getText().toString().equals("010-2345-2002");
        }, 10000));

        // The card's info button opens the colleague's detail with the number plain.
        card().findViewById(R.id.legacy_caller_btnInfo).performClick();
        ContactInfoActivity fromCard = h.waitForActivity(ContactInfoActivity.class, 10000);
        ListView numbers = fromCard.findViewById(R.id.contact_info_lvContent);
        // The rows are given as the failure message, and a row's text joins the label and the
        // number with a slash.
        assertTrue(rows(numbers).toString(), h.waitFor(() -> rows(numbers).contains("휴대전화/010-2345-2002"), 10000));
        fromCard.finish();
        h.step();

        // So does the detail from the org chart.
        h.selectTab(MainActivity.TAB_ID_CONTACTS);
        ListView org = h.main.findViewById(R.id.frag_contacts_lvOrgChart);
        // Each org-chart level loads asynchronously: wait for the division row, tap it, then wait
        // for the person's row.
        assertTrue(h.waitFor(() -> rows(org).stream().anyMatch(r -> r.startsWith("영업팀")), 10000));
        tap(h, org, "영업팀");
        assertTrue(h.waitFor(() -> rows(org).stream().anyMatch(r -> r.startsWith("장민호")), 10000));
        tap(h, org, "장민호");
        ContactInfoActivity info = h.waitForActivity(ContactInfoActivity.class, 10000);
        ListView content = info.findViewById(R.id.contact_info_lvContent);
        assertTrue(rows(content).toString(), h.waitFor(() -> rows(content).contains("휴대전화/010-2345-2002"), 10000));
    }
}
