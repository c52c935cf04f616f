package com.melridex.synapse.SignView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        h.deliverPushToken("push-token-1");
        SignInActivity signIn = h.openSignIn();
        signIn.findViewById(R.id.signin_btnSignUp).performClick();
        SignUpActivity signUp = h.waitForActivity(SignUpActivity.class, 2000);
        AppHarness.setText(signUp, R.id.signup_etFullName, "정다은");
        AppHarness.setText(signUp, R.id.signup_etOrgCode, AppHarness.ORG);
        AppHarness.setText(signUp, R.id.signup_etEmail, "jeong@emc1.example");
        AppHarness.setText(signUp, R.id.signup_etPassword, "jeong1234");
        AppHarness.setText(signUp, R.id.signup_etConfirmation, "jeong1234");
        signUp.findViewById(R.id.signup_btnNext).performClick();
        assertTrue(h.waitFor(() -> signUp.findViewById(R.id.signup_svCreateObjectAccount).getVisibility() == View.VISIBLE, 5000));
        AppHarness.setText(signUp, R.id.signup_etObjName, "1301");
        signUp.findViewById(R.id.signup_btnDone).performClick();
        assertTrue(h.waitFor(() -> h.main != null && h.main.isInitialized(), 10000));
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
    public void privacyConsentIsAskedOnceAndRememberedAtTheNextStart() {
        signUp();
        AlertPrivacyPolicyActivity alert = h.waitForActivity(AlertPrivacyPolicyActivity.class, 3000);
        ((CheckBox) alert.findViewById(R.id.alert_privacy_policy_cbAgree)).setChecked(true);
        alert.findViewById(R.id.alert_privacy_policy_btnNext).performClick();
        assertTrue(h.waitFor(alert::isDestroyed, 3000));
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
        signUp();
        AlertPrivacyPolicyActivity alert = h.waitForActivity(AlertPrivacyPolicyActivity.class, 3000);
        ((CheckBox) alert.findViewById(R.id.alert_privacy_policy_cbAgree)).setChecked(true);
        alert.findViewById(R.id.alert_privacy_policy_btnNext).performClick();
        assertTrue(h.waitFor(alert::isDestroyed, 3000));
        // What the consent check at each object login reads.
        assertNull(SnailPhoneManager.getInstance().config.getProfileParser().getString("up", "picont"));
    }

    @Test
    public void anonymousSignUpWithoutPlayServicesShowsTheirDialog() {
        // A device the org's app came to with its org code (launcher/use_anonymous_id).
        SnailPhoneManager.getInstance().config.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "org_code", AppHarness.ORG);
        new AnonymousSignUp(h.launchMainBehindCheck()).start();
        // Signed up and logged in; the phone has no Play services for push: their own dialog says so.
        assertTrue(h.waitFor(() -> AppHarness.shownDialog() != null, 5000));
        assertTrue(SnailPhoneManager.getInstance().config.getEmailAddr().startsWith("_A_N_O_N"));
    }

    @Test
    public void theNewAccountLogsInAtTheNextStart() {
        signUp();
        h.close();
        h = new AppHarness();
        h.startService();
        h.loginSavedToTabs();
        assertTrue(h.waitFor(() -> "on".equals(SnailPhoneManager.getInstance().config.getConfigString(
                SnailPhoneEngine.ConfigType.User, "authinfo", "obj_status")), 3000));
        assertEquals("jeong@emc1.example", SnailPhoneManager.getInstance().config.getEmailAddr());
    }
}
