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

import com.melridex.neutron.android.SKVWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneManager2;

@RunWith(RobolectricTestRunner.class)
public class LegacyCallerInfoServiceTest {
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
        h.signInToTabs();
        // The org's spec turns the caller card on (the shipped spec leaves it off).
        SnailPhoneManager2 spec = SnailPhoneManager.getInstance().config.parserHolder;
        SKVWriter writer = new SKVWriter(spec.getSpec().getSKV());
        writer.setString("contacts", "li_call_info_popup", "1");
        spec.reloadSpec(writer.getDoc());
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
        phone(TelephonyManager.CALL_STATE_RINGING, "010-1234-1002");
        assertTrue(h.waitFor(() -> card() != null && card().isAttachedToWindow(), 3000));
        View card = card();
        assertEquals("김영희 사원", ((TextView) card.findViewById(R.id.legacy_caller_name)).getText().toString());
        assertEquals("경영지원팀", ((TextView) card.findViewById(R.id.legacy_caller_divname)).getText().toString());

        phone(TelephonyManager.CALL_STATE_OFFHOOK, "");
        h.idle(500);
        assertTrue(card.isAttachedToWindow());
        phone(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(h.waitFor(() -> h.runningService(LegacyCallerInfoService.class) == null, 3000));
        assertTrue(!card.isAttachedToWindow());
    }
}
