package com.melridex.synapse.SignView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.TabMore.SettingsView.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.melridex.snailphone.SnailPhoneEngine;

import app.audio.SnailPhoneManager;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    private AppHarness h;

    @Before
    public void setUp() {
        h = new AppHarness();
        h.startService();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Signs up 정다은 (jeong@emc1.example, object 1301) from the sign-in screen, up to the tabs. */
    private void signUp() {
        signUp(AppHarness.ORG, "jeong@emc1.example", "1301");
    }

    /** The same in org with the address email and object objName. */
    private void signUp(String org, String email, String objName) {
        h.deliverPushToken("push-token-1");
        SignInActivity signIn = h.openSignIn();
        signIn.findViewById(R.id.signin_btnSignUp).performClick();
        SignUpActivity signUp = h.waitForActivity(SignUpActivity.class, 10000);
        AppHarness.setText(signUp, R.id.signup_etFullName, "정다은");
        AppHarness.setText(signUp, R.id.signup_etOrgCode, org);
        AppHarness.setText(signUp, R.id.signup_etEmail, email);
        AppHarness.setText(signUp, R.id.signup_etPassword, "jeong1234");
        AppHarness.setText(signUp, R.id.signup_etConfirmation, "jeong1234");
        signUp.findViewById(R.id.signup_btnNext).performClick();
        assertTrue(h.waitFor(() -> signUp.findViewById(R.id.signup_svCreateObjectAccount).getVisibility() == View.VISIBLE, 10000));
        AppHarness.setText(signUp, R.id.signup_etObjName, objName);
        signUp.findViewById(R.id.signup_btnDone).performClick();
        assertTrue(h.waitFor(() -> h.main != null && h.main.isInitialized(), 10000));
    }

    /** Signs up and agrees to the privacy policy that the new account's first login asks for. */
    private void signUpAndConsent() {
        signUp();
        AlertPrivacyPolicyActivity alert = h.waitForActivity(AlertPrivacyPolicyActivity.class, 10000);
        ((CheckBox) alert.findViewById(R.id.alert_privacy_policy_cbAgree)).setChecked(true);
        alert.findViewById(R.id.alert_privacy_policy_btnNext).performClick();
        assertTrue(h.waitFor(alert::isDestroyed, 10000));
    }

    @Test
    public void signUpCreatesUserAndObjectAccountsAndBringsUpTheTabs() {
        signUp();
        SnailPhoneManager m = SnailPhoneManager.getInstance();
        assertFalse(m.hasAuthInfoNeeded());
        assertEquals("jeong@emc1.example", m.config.getEmailAddr());
        assertEquals("정다은", m.config.getMyPerson().getName());
    }

    @Test
    public void signUpInTheSecondOrgLogsInToIt() {
        signUp(AppHarness.ORG2, "han@emc2.example", "2301");
        SnailPhoneManager m = SnailPhoneManager.getInstance();
        assertEquals("han@emc2.example", m.config.getEmailAddr());
        assertEquals(AppHarness.ORG2, m.config.getConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "org_code"));
    }

    @Test
    public void aNewAccountMayTakeCallsAllDayEveryDay() {
        signUpAndConsent();
        h.selectTab(MainActivity.TAB_ID_MORE);
        AppHarness.findViewWithText(h.main.getWindow().getDecorView(), h.app.getString(R.string.button_more_settings)).performClick();
        SettingsActivity s = h.waitForActivity(SettingsActivity.class, 10000);
        // Settings → 통화 가능 시간 lists the days (none: "not used") and the hours
        TextView time = s.findViewById(R.id.settings_call_tvTimeAllowedTime);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(s.getString(R.string.text_settings_tafic_one_day), time.getText().toString());
    }

    @Test
    public void privacyConsentIsAskedOnceAndRememberedAtTheNextStart() {
        signUpAndConsent();
        // two more starts: the app reads the profile that the login of the start before saved
        for (int start = 0; start < 2; start++) {
            h.close();
            h = new AppHarness();
            h.startService();
            h.loginSavedToTabs();
            h.idle(2000); // the consent check runs 1 s after the object login
            assertTrue(h.main.isInitialized());
            assertFalse(h.topActivity() instanceof AlertPrivacyPolicyActivity);
        }
    }

    @Test
    public void consentTakesThePolicyOffTheProfile() {
        signUpAndConsent();
        // What the consent check at each object login reads.
        assertNull(SnailPhoneManager.getInstance().config.getProfileParser().getString("up", "picont"));
    }

    @Test
    public void signUpBeforeThePhoneHasAPushTokenSaysSoAndTakesTheProgressAway() {
        // push is on (spec net/gcm unset), but Play services have not handed the app a token yet
        SignInActivity signIn = h.openSignIn();
        signIn.findViewById(R.id.signin_btnSignUp).performClick();
        SignUpActivity signUp = h.waitForActivity(SignUpActivity.class, 10000);
        AppHarness.setText(signUp, R.id.signup_etFullName, "정다은");
        AppHarness.setText(signUp, R.id.signup_etOrgCode, AppHarness.ORG);
        AppHarness.setText(signUp, R.id.signup_etEmail, "jeong@emc1.example");
        AppHarness.setText(signUp, R.id.signup_etPassword, "jeong1234");
        AppHarness.setText(signUp, R.id.signup_etConfirmation, "jeong1234");
        signUp.findViewById(R.id.signup_btnNext).performClick();
        String failure = signUp.getString(R.string.alert_msg_gcm_failure);
        assertTrue(h.waitFor(() -> {
            Dialog d = AppHarness.shownDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            return message != null && failure.equals(message.getText().toString());
        }, 10000));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void anonymousSignUpWithPushReachesTheTabs() {
        // A device the org's app came to with its org code (launcher/use_anonymous_id); push is on
        // (spec net/gcm unset) and the phone's Play services hold its push token.
        h.deliverPushToken("push-token-2");
        SnailPhoneManager.getInstance().config.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "org_code", AppHarness.ORG);
        new AnonymousSignUp(h.launchMainBehindCheck()).start();
        // Signed up, the FCM token fetched, the object account made and logged in: the tabs.
        assertTrue(h.waitFor(() -> h.main.isInitialized(), 10000));
        assertNull(AppHarness.shownDialog());
        assertTrue(SnailPhoneManager.getInstance().config.getEmailAddr().startsWith("_A_N_O_N"));
        assertFalse(SnailPhoneManager.getInstance().hasAuthInfoNeeded());
    }

    @Test
    public void theNewAccountLogsInAtTheNextStart() {
        signUp();
        h.close();
        h = new AppHarness();
        h.startService();
        h.loginSavedToTabs();
        assertTrue(h.waitFor(() -> "on".equals(SnailPhoneManager.getInstance().config.getConfigString(
                SnailPhoneEngine.ConfigType.User, "authinfo", "obj_status")), 10000));
        assertEquals("jeong@emc1.example", SnailPhoneManager.getInstance().config.getEmailAddr());
    }
}
