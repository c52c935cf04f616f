package com.melridex.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegacyCallerInfoServiceTest {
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

    private void phone(int state, String number) {
        TelephonyManager tm = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state, number);
    }

    private View card() {
        LegacyCallerInfoService s = h.runningService(LegacyCallerInfoService.class);
        return s == null ? null : (View) AppHarness.get(s, "mPopupView");
    }

    @Test
    public void ringingCellularCallShowsTheCallersCardUntilTheCallEnds() {
        phone(TelephonyManager.CALL_STATE_RINGING, "010-2345-2002");
        assertTrue(h.waitFor(() -> card() != null && card().isAttachedToWindow(), 3000));
        View card = card();
        assertEquals("장민호 사원", ((TextView) card.findViewById(R.id.legacy_caller_name)).getText().toString());
        assertEquals("영업팀", ((TextView) card.findViewById(R.id.legacy_caller_divname)).getText().toString());

        phone(TelephonyManager.CALL_STATE_OFFHOOK, "");
        h.idle(500);
        assertTrue(card.isAttachedToWindow());
        phone(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(h.waitFor(() -> h.runningService(LegacyCallerInfoService.class) == null, 3000));
        assertTrue(!card.isAttachedToWindow());
    }
}
