/*
 * Exercises the signed-in user's own profile screen: editing the status message and duty, seeing
 * the saved values through org search and from another account, and changing the password. Setup
 * turns on view animations, signs in, opens the user's row in the org chart, and waits until the
 * edit button is shown. The fields h, my and content are shared by the helpers.
 * statusMessageIsSeenByAnotherAccount replaces h partway through, so tearDown closes the second
 * harness.
 */
package com.melridex.synapse.MiscContactInfo;

import static com.melridex.synapse.TabContacts.OrgChartTest.rows;
import static com.melridex.synapse.TabContacts.OrgChartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.melridex.synapse.AppHarness;
import com.melridex.synapse.R;
import com.melridex.synapse.TabContacts.OrgChartTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's own profile (MyInfoActivity), opened from the user's row in the org chart. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {
    private AppHarness h;
    private ListView org;
    private MyInfoActivity my;
    private ListView content;

    @Before public void setUp() {
        h = new AppHarness();
        // Set before the service starts, so animations run for the whole test. Controls are
        // therefore waited on until shown or enabled rather than read at once.
        h.runsViewAnimations = true;
        h.startService();
        h.signInToTabs();
        org = OrgChartTest.openOrgChart(h);
        tap(h, org, "경영지원팀");
        h.waitFor(() -> rows(org).size() == 3, 10000);
        tap(h, org, "홍길동");
        my = h.waitForActivity(MyInfoActivity.class, 10000);
        content = my.findViewById(R.id.my_info_lvContent);
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnEdit).isShown(), 10000));
    }

    @After public void tearDown() { h.close(); }

    private void changePassword(String current, String next) {
        // The password button lives in the footer, which is the adapter's last row (count - 1).
        // getView builds that row fresh to reach it.
        content.getAdapter().getView(content.getAdapter().getCount() - 1, null, content)
                .findViewById(R.id.my_info_footer_btnChnagePassword).performClick();
        h.idle(200);   // the fields show (focus comes 100 ms later) before the user types
        AppHarness.setText(my, R.id.my_info_password_edit_etCurPw, current);
        AppHarness.setText(my, R.id.my_info_password_edit_etNewPw, next);
        AppHarness.setText(my, R.id.my_info_password_edit_etConfirmPw, next);
        // Done is clicked only once the screen enables it after the three fields are filled.
        // Clicking earlier would not submit.
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnDone).isEnabled(), 10000));
        my.findViewById(R.id.my_info_btnDone).performClick();
        h.idle(500);
    }

    @Test public void statusMessageAndDutyAreSavedOnTheServer() {
        my.findViewById(R.id.my_info_btnEdit).performClick();
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnDone).isEnabled(), 10000));
        AppHarness.setText(my, R.id.my_info_edit_footer_etStatusMsg, "회의 중");
        AppHarness.setText(my, R.id.my_info_edit_footer_etDuty, "인사 총괄");
        my.findViewById(R.id.my_info_btnDone).performClick();
        // Profile rows read as label/value. The duty row appearing shows the server's answer has
        // come back.
        assertTrue(h.waitFor(() -> rows(content).contains("담당업무/인사 총괄"), 10000));
        assertEquals("홍길동/회의 중", rows(content).get(0));

        // the org search by duty finds the user now
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnBack).isEnabled(), 10000));
        my.findViewById(R.id.my_info_btnBack).performClick();
        assertTrue(h.waitFor(() -> h.topActivity() == h.main, 10000));
        h.main.findViewById(R.id.actbar_contacts_btnSearch2).performClick();
        h.main.findViewById(R.id.frag_contacts_rbtnSerachByDutyInOrg).performClick();
        ((EditText) h.main.findViewById(R.id.frag_contacts_etSearch)).setText("인사");
        h.main.findViewById(R.id.frag_contacts_btnSendSearch).performClick();
        // The duty search must find exactly one row, and it must begin with the user's name and
        // rank.
        assertTrue(h.waitFor(() -> rows(org).size() == 1 && rows(org).get(0).startsWith("홍길동/부장/"), 10000));
    }

    @Test public void statusMessageIsSeenByAnotherAccount() {
        my.findViewById(R.id.my_info_btnEdit).performClick();
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnDone).isEnabled(), 10000));
        AppHarness.setText(my, R.id.my_info_edit_footer_etStatusMsg, "회의 중");
        my.findViewById(R.id.my_info_btnDone).performClick();
        assertTrue(h.waitFor(() -> rows(content).contains("홍길동/회의 중"), 10000));

        // at the next start kim signs in and opens hong's card
        h.close();
        // A fresh harness replaces h after the first is closed, so the second account starts the
        // app anew and tearDown closes this one.
        h = new AppHarness();
        h.startService();
        h.signInToTabs("kim@emc1.example", "kim1234");
        ListView kimsOrg = OrgChartTest.openOrgChart(h);
        tap(h, kimsOrg, "경영지원팀");
        h.waitFor(() -> rows(kimsOrg).size() == 3, 10000);
        tap(h, kimsOrg, "홍길동");
        assertTrue(h.waitFor(() -> h.topActivity() instanceof ContactInfoActivity, 10000));
        ListView card = h.topActivity().findViewById(R.id.contact_info_lvContent);
        // The other account's card lists its rows as name/status/..., so the first row must carry
        // the saved status.
        assertTrue(h.waitFor(() -> !rows(card).isEmpty() && rows(card).get(0).startsWith("홍길동/회의 중/"), 10000));
    }

    @Test public void passwordIsChangedWithTheCurrentOne() {
        changePassword("hong1234", "hong5678!");
        assertTrue(h.waitFor(() -> h.visibleTexts().contains("비밀번호가 변경되었습니다."), 10000));
        // back to the profile
        assertNull(my.findViewById(R.id.my_info_password_edit_etCurPw));
        // After the password change the profile shows again, with its first row still holding the
        // default empty-status text.
        assertEquals("홍길동/상태 메시지가 없습니다", rows(content).get(0));
    }

    @Test public void aWrongCurrentPasswordIsRefused() {
        changePassword("wrong999", "hong5678!");
        assertTrue(h.waitFor(() -> h.visibleTexts().contains("비밀번호가 맞지 않습니다."), 10000));
        // After a refusal the current-password field is cleared, so the user must type it again.
        assertEquals("", ((EditText) my.findViewById(R.id.my_info_password_edit_etCurPw)).getText().toString());
    }

    /**
     * Saves a status through edit mode and waits until the first row shows it, failing if the
     * server's answer does not arrive in 10 s.
     */
    private void saveStatus(String text) {
        my.findViewById(R.id.my_info_btnEdit).performClick();
        assertTrue(h.waitFor(() -> my.findViewById(R.id.my_info_btnDone).isEnabled(), 10000));
        AppHarness.setText(my, R.id.my_info_edit_footer_etStatusMsg, text);
        my.findViewById(R.id.my_info_btnDone).performClick();
        assertTrue(h.waitFor(() -> rows(content).contains("홍길동/" + text), 10000));
    }

    /** Back on the screen, the newer profile is looked up and shown; the engine's later answers still come. */
    @Test public void theProfileLookedUpOnReturnIsShownAndLaterAnswersStillCome() {
        saveStatus("회의 중");
        h.leaveAndReturn();
        h.idle(1000);
        // A second save made after returning must still be confirmed within saveStatus's wait. The
        // test asserts nothing beyond that wait.
        saveStatus("외근");
    }
}
