package com.melridex.synapse.SignView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void signUpCreatesUserAndObjectAccountsAndBringsUpTheTabs() {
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
        System.out.println("DBG after next: " + h.visibleTexts());
        assertTrue(h.waitFor(() -> signUp.findViewById(R.id.signup_svCreateObjectAccount).getVisibility() == View.VISIBLE, 5000));
        AppHarness.setText(signUp, R.id.signup_etObjName, "1301");
        signUp.findViewById(R.id.signup_btnDone).performClick();
        assertTrue(h.waitFor(() -> h.main != null && h.main.isInitialized(), 10000));

        SnailPhoneManager m = SnailPhoneManager.getInstance();
        assertFalse(m.hasAuthInfoNeeded());
        assertEquals("jeong@emc1.example", m.config.getEmailAddr());
        assertEquals("정다은", m.config.getMyPerson().getName());
    }
}
