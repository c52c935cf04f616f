/*
 * Process-wide application object that keeps a registry of live activities and launches the app's
 * screens. Activities register through addActivityRef and removeActivityRef, so the static linked
 * list holds the newest first. The static helpers scan this list by each entry's toString to tell
 * whether the chat room or room list screen is open. The many start methods build intents, choose
 * the launching context (the current activity, the service, or MainActivity's application context)
 * and log rather than throw when the target activity cannot be found. PersonChangeHandler sends
 * contact edits to the contacts tab when it exists, and otherwise to the database or nowhere. The
 * static state is shared: the list exists only after onCreate, and the delayed finish acts only
 * once notifyServiceDestroyed has set its flag.
 */
package com.melridex.synapse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

import base.BaseApplication;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.MiscCallView.CallActivity;
import com.melridex.synapse.MiscCommonView.PasscodeActivity;
import com.melridex.synapse.MiscContactInfo.BaseInfoActivity;
import com.melridex.synapse.MiscContactInfo.ContactInfoActivity;
import com.melridex.synapse.MiscContactInfo.MyInfoActivity;
import com.melridex.synapse.MiscContactInfo.NewContactActivity;
import com.melridex.synapse.MiscContactInfo.RecentInfoActivity;
import com.melridex.synapse.MiscIMRoom.IMRoomActivity;
import com.melridex.synapse.SignView.AlertPrivacyPolicyActivity;
import com.melridex.synapse.SignView.SignInActivity;
import com.melridex.synapse.SignView.SignUpActivity;
import com.melridex.synapse.TabContacts.ContactsFragment;
import com.melridex.synapse.TabMore.IMView.IMRoomListActivity;
import com.melridex.synapse.TabMore.NoticeView.NoticeListActivity;
import com.melridex.synapse.TabMore.RecordsView.RecordsActivity;
import com.melridex.synapse.TabMore.SettingsView.DeveloperOptionsActivity;
import com.melridex.synapse.TabMore.SettingsView.SettingsActivity;
import com.melridex.synapse.TabMore.WebView.WebActivity;
import com.melridex.synapse.TabRecents.Recent;
import com.melridex.synapse.TabRecents.RecentItem;
import com.melridex.synapse.TabRecents.RecentsFragment;
import com.melridex.synapse.Utilities.MediaViewer.PhotoViewActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class SynapseApp extends BaseApplication {
    public static final String LOGTAG = "SynapseApp";
    /**
     * Room ID of the chat room most recently opened through startIMRoomActivity.
     * isIMRoomActivityActivated compares against it, and it is cleared in onCreate and when a chat
     * room activity is removed while MainActivity has no IM fragment.
     */
    public static String mActiveRID = null;
    // Initialized in onCreate()
    public static LinkedList<FragmentActivity> mCreatedActivityStack = null;
    private FragmentActivity mCurActivatedActivity;
    /**
     * Activity used as the launch context by startAlertActivity and startCallActivity. When it is
     * null, those methods launch from the service with NEW_TASK instead.
     */
    private FragmentActivity mCurActivity;
    /**
     * Set to true by startCallActivity. While it is true, startPasscodeActivity schedules no
     * passcode screen, so an incoming call is not covered by the lock.
     */
    private boolean mIsCallActivityTriggered;
    /**
     * onCreate sets this to true, so the app counts as inactive until setInactive(false) is
     * called.
     */
    private boolean mIsInactive;
    /**
     * One-way flag set by notifyServiceDestroyed and not reset anywhere in this class. Only the
     * delayed check in finishIfServiceDestroyed reads it.
     */
    private static boolean serviceDestroyed = false;

    /**
     * Static forwarders for contact changes. Each one looks up the MainActivity singleton and its
     * contacts fragment, and does nothing (or returns a sentinel) when either is missing. The
     * exception is updatePerson(PersonItem, boolean), which falls back to a direct database write.
     */
    public static final class PersonChangeHandler {

        public static void deletePerson(Person person) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                if (contactsFragment != null) {
                    contactsFragment.deletePerson(person);
                }
            }
        }

        /**
         * Returns null when MainActivity or its contacts fragment is absent, so callers must
         * handle a missing group list.
         */
        public static String[] getGroupStrings() {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                if (contactsFragment != null) {
                    return contactsFragment.getGroupStrings();
                }
            }

            return null;
        }

        /**
         * Returns -1 as a "not inserted" sentinel when no contacts fragment is available.
         * Otherwise it passes on whatever the fragment returns.
         */
        public static int insertPerson(Person person) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                if (contactsFragment != null) {
                    return contactsFragment.insertPerson(person);
                }
            }

            return -1;
        }

        public static void updateFavoritePerson() {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                if (contactsFragment != null) {
                    contactsFragment.updateFavoritPerson();
                }
            }
        }

        public static void updateOrgChart() {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                if (contactsFragment != null) {
                    contactsFragment.updateOrgChart();
                }
            }
        }

        /**
         * When isSameType is true, the local DB id, group and favorite flag are copied from
         * person2, the stored entry, onto person, so the update keeps the row identity and user
         * settings. This copy changes person even when the fragment is missing, but only if
         * MainActivity exists.
         */
        public static void updatePerson(Person person, Person person2, boolean isSameType) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                if (isSameType) {
                    person.setLocalDBID(person2.getLocalDBID());
                    person.setGroup(person2.getGroup());
                    person.setFavorite(person2.getFavorite());
                }

                ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                if (contactsFragment != null) {
                    contactsFragment.updatePerson(person, person2);
                }
            }
        }

        /**
         * Finds the stored contact by the item's e-mail address and does nothing if there is no
         * match. It goes through the contacts fragment when possible so the list refreshes.
         * Without MainActivity or the fragment, it writes straight to the database under the
         * stored row's local id.
         */
        public static void updatePerson(PersonItem src_personitem, boolean isSameType) {
            SynapseService mainService = SynapseService.getInstance();
            if (mainService != null) {
                // Converts the item into a Person so it can be compared with and written over the
                // stored contact.
                Person src_person = new Person(src_personitem);
                Person person_in_db = mainService.getPersonDBAccessor().getPersonByEmailAddrFromContacts(src_person.getEmailAddr());
                if (person_in_db != null) {
                    if (isSameType) {
                        src_person.setLocalDBID(person_in_db.getLocalDBID());
                        src_person.setGroup(person_in_db.getGroup());
                        src_person.setFavorite(person_in_db.getFavorite());
                    }

                    MainActivity mainActivity = MainActivity.getInstance();
                    if (mainActivity == null) {
                        // With no MainActivity, the UI has nothing to refresh, so the row is
                        // updated in place by its existing local id.
                        mainService.getMainDBHelper().updatePerson(person_in_db.getLocalDBID(), src_person);
                        return;
                    }

                    ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                    if (contactsFragment != null) {
                        contactsFragment.updatePerson(src_person, person_in_db);
                    } else {
                        mainService.getMainDBHelper().updatePerson(person_in_db.getLocalDBID(), src_person);
                    }
                }
            }
        }

        public static void updateRecents(Recent recent) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                RecentsFragment recentsFragment = mainActivity.getRecentsFragment();
                if (recentsFragment != null) {
                    recentsFragment.updateRecents(recent);
                }
            }
        }
    }

    /**
     * Unsynchronized variant used by the delayed static path. It calls finish only on activities
     * not already finishing, so each one is finished at most once per pass.
     */
    private static void finishAllCreatedActivitiesInternal() {
        Iterator localIterator = mCreatedActivityStack.iterator();
        while (localIterator.hasNext()) {
            FragmentActivity localActivity = (FragmentActivity) localIterator.next();
            if (!localActivity.isFinishing()) {
                localActivity.finish();
                Log.i(LOGTAG, "[SynapseApp finishAllCreatedActivities] + finish activity: " + localActivity.toString());
            }
        }
    }

    public static void finishAllCreatedActivitiesSafely() {
        // Posts to the main looper and checks 1500 ms later. Activities are finished only if
        // notifyServiceDestroyed was called before that check runs. If it was called within those
        // 1.5 s, the finish still happens; if it comes later, this call has no effect.
        new Handler(Looper.getMainLooper()).postDelayed(() -> finishIfServiceDestroyed(), (long) 1500);
    }

    /**
     * True when some registered activity's toString contains "IMRoomActivity" and either the
     * argument is null or it equals mActiveRID. For example, with a room activity open and
     * mActiveRID "r1": "r1" gives true, "r2" gives false and null gives true. With no room
     * activity registered, the result is false.
     */
    public static boolean isIMRoomActivityActivated(String activeIMRoomID) {
        Log.i(LOGTAG, "[SynapseApp isIMRoomActivityActivated]  MainActivity.getInstance().mTargetRID = " + (MainActivity.getInstance() != null ? MainActivity.getInstance().mTargetRID : null) + " roomID=" + activeIMRoomID);

        // Only the sign of this index is used, as a found flag. Because the list is newest first,
        // the last match recorded is the oldest one.
        int findIMRoomActivityIndex = -1;
        int index = 0;

        Iterator localIterator = mCreatedActivityStack.iterator();
        while (localIterator.hasNext()) {
            FragmentActivity localActivity = (FragmentActivity) localIterator.next();
            // The match is a substring test on toString, so it depends on toString containing the
            // class name. "IMRoomListActivity" does not contain "IMRoomActivity", so the two
            // screens are told apart.
            if (localActivity.toString().indexOf("IMRoomActivity") >= 0) {
                findIMRoomActivityIndex = index;
            }
            index += 1;
        }
        if (findIMRoomActivityIndex >= 0) {
            if (activeIMRoomID != null && activeIMRoomID.equals(SynapseApp.mActiveRID)) {
                return true;
            }

            if(activeIMRoomID == null){
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any registered activity's toString contains "IMRoomListActivity". The index
     * is only a found marker.
     */
    public static boolean isIMRoomListActivityActivated() {
        int index = -1;
        int tempIndex = 0;

        Iterator localIterator = mCreatedActivityStack.iterator();
        while (localIterator.hasNext()) {
            FragmentActivity localActivity = (FragmentActivity) localIterator.next();
            Log.i(LOGTAG, "[SynapseApp isIMRoomActivityActivated]  " + localActivity.toString());
            if (localActivity.toString().indexOf("IMRoomListActivity") >= 0) {
                index = tempIndex;
            }

            tempIndex += 1;
        }

        if (index >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isServiceDestroyed() {
        return serviceDestroyed;
    }

    /**
     * Runs on the main thread from the delayed post in finishAllCreatedActivitiesSafely.
     */
    private static void finishIfServiceDestroyed() {
        if (serviceDestroyed) {
            Log.i(LOGTAG, "[finishAllCreatedActivitiesSafely] Executing after service destroy");
            finishAllCreatedActivitiesInternal();
        }
    }

    /**
     * The package-private "Now" launchers run from runOnUiThread wrappers. The result comes back
     * to the parent's onActivityResult under the given ReqCode.
     */
    static void startMyInfoActivityNow(FragmentActivity parentActivity) {
        parentActivity.startActivityForResult(new Intent().setClass(parentActivity, MyInfoActivity.class), ReqCode.MYINFO_ACTIVITY);
    }

    static void startNewContactActivityNow(FragmentActivity parentActivity,
                                                   Person person) {
        parentActivity.startActivityForResult(new Intent().setClass(parentActivity, NewContactActivity.class).putExtra("com.melridex.synapse.Person", person), ReqCode.NEWCONTACT_ACTIVITY);
    }

    static void startPhotoViewActivityNow(FragmentActivity parentActivity,
                                                  Person person) {
        parentActivity.startActivityForResult(new Intent().setClass(parentActivity, PhotoViewActivity.class).putExtra("com.melridex.synapse.Person", person), ReqCode.PHOTOVIEW_ACTIVITY);
    }

    static void startSignUpActivityNow(FragmentActivity parentActivity) {
        parentActivity.startActivityForResult(new Intent().setClass(parentActivity, SignUpActivity.class), ReqCode.SIGNUP_ACTIVITY);
    }

    /**
     * Arms the delayed finish scheduled by finishAllCreatedActivitiesSafely. Nothing here clears
     * it again.
     */
    public static void notifyServiceDestroyed() {
        serviceDestroyed = true;
    }

    /**
     * Launches CallActivity from the given activity with the flag set in the intent. A missing
     * activity is logged and the method returns normally.
     */
    public static void reorderCallActivity(FragmentActivity fragmentactivity) {
        try {
            fragmentactivity.startActivity((new Intent(fragmentactivity, CallActivity.class)).setFlags(131072));
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp reorderCallActivity] Target Activity not found!", e);
        }
    }

    /**
     * s becomes the Type extra, s1 the Content and integer the Content_idx. Nothing happens when
     * the service is not running. Without a current activity, the launch goes through the service
     * with NEW_TASK, because a non-activity context needs a new task to start an activity.
     */
    public static void startAlertActivity(String s, String s1, Integer integer) {
        SynapseService mainService = SynapseService.getInstance();
        if (mainService != null) {
            SynapseApp mainApp = (SynapseApp) mainService.getApplicationContext();
            FragmentActivity curActivity = mainApp.getCurActivity();
            if (curActivity == null) {
                mainService.startActivity(new Intent().setClass(mainService, AlertPrivacyPolicyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("com.melridex.synapse.AlertPrivacyPolicy.Type", s).putExtra("com.melridex.synapse.AlertPrivacyPolicy.Content_idx", integer).putExtra("com.melridex.synapse.AlertPrivacyPolicy.Content", s1));
            } else {
                curActivity.startActivity(new Intent().setClass(curActivity, AlertPrivacyPolicyActivity.class).putExtra("com.melridex.synapse.AlertPrivacyPolicy.Type", s).putExtra("com.melridex.synapse.AlertPrivacyPolicy.Content_idx", integer).putExtra("com.melridex.synapse.AlertPrivacyPolicy.Content", s1));
            }

        }
    }

    public static void startCallActivity(boolean isReorderToFront) {
        SynapseService mainService = SynapseService.getInstance();
        if (mainService != null) {
            SynapseApp mainApp = (SynapseApp) mainService.getApplicationContext();
            // Set before launching, so a passcode request arriving while the call screen opens is
            // skipped by startPasscodeActivity.
            mainApp.setCallActivityTriggered(true);
            FragmentActivity curActivity = mainApp.getCurActivity();

            if (curActivity == null) {
                try {
                    Log.i(LOGTAG, "[SynapseApp startCallActivity] curActivity = NULL -> Intent(mainService, CallActivity.class)");

                    Intent intent = new Intent(mainService, CallActivity.class);

                    // Both branches use SINGLE_TOP and NEW_TASK. REORDER_TO_FRONT is added only
                    // when the caller asks to bring an existing call screen forward.
                    if(isReorderToFront)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    else
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainService.startActivity(intent);

                    return;
                } catch (ActivityNotFoundException e) {
                    Log.e(LOGTAG, "[SynapseApp startCallActivity] Target Activity not found!", e);
                    return;
                }
            }

            try {
                Log.i(LOGTAG, "[SynapseApp startCallActivity] curActivity != NULL -> Intent(mainService, CallActivity.class)");
                // The same flag choice as the service branch, but launched from the current
                // activity.
                Intent intent = new Intent(curActivity, CallActivity.class);
                if(isReorderToFront)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                else
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                curActivity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                Log.e(LOGTAG, "[SynapseApp startCallActivity] Target Activity not found!", e);
            }

        }
    }

    /**
     * Sets ContactInfoActivity.PERSON_OBJECT right away, including to null. The intent itself is
     * built and started on the UI thread. A photo larger than 1000 bytes, with an e-mail longer
     * than one character, sends only e-mail and domain so the receiver can look the person up. For
     * example, a 5000-byte photo with "a@b" sends e-mail and domain, while 800 bytes sends the
     * whole Person.
     */
    public static void startContactInfoActivity(final FragmentActivity parentActivity,
                                                final Person person,
                                                final boolean isSyncNeeded,
                                                final BaseInfoActivity.Customizer customizer) {
        try {
            ContactInfoActivity.PERSON_OBJECT = person;

            parentActivity.runOnUiThread(() -> {
                Intent intent = new Intent().setClass(parentActivity, ContactInfoActivity.class)
                        .putExtra("com.melridex.synapse.BaseInfo.IsSyncNeeded", isSyncNeeded)
                        .putExtra("com.melridex.synapse.BaseInfo.Customizer", customizer);

                // If a ContactInfoActivity is already in the task, the activities above it are
                // cleared, and the existing one is reached instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (person != null) {
                    byte[] photoBytes = person.getPhoto().getLargeImage();
                    // A missing large image counts as size 0, so the whole Person is sent.
                    int photoSize = photoBytes != null ? photoBytes.length : 0;

                    Log.i(LOGTAG, "[SynapseApp startContactInfoActivity] Intent Photo size = " + photoSize + " bytes");

                    // Large photos are not passed in the intent; the receiver looks the person up by e-mail instead
                    if (photoSize > 1000 && person.getEmailAddr() != null && person.getEmailAddr().length() > 1) {
                        intent.putExtra("com.melridex.synapse.PersonEmail", person.getEmailAddr());
                        intent.putExtra("com.melridex.synapse.PersonDomain", person.getDomain());
                    } else {
                        intent.putExtra("com.melridex.synapse.Person", person);
                    }
                }

                // Parcel 크기 계산
                Bundle bundle = intent.getExtras();
                // Only measures and logs the extras' parcel size; the launch is unchanged by it.
                // getExtras is non-null here because IsSyncNeeded is always put. The parcel is
                // recycled back to the pool after the size is read.
                Parcel parcel = Parcel.obtain();
                bundle.writeToParcel(parcel, 0);
                int size = parcel.dataSize();
                Log.e(LOGTAG, "[SynapseApp startContactInfoActivity] Intent bundle size = " + size + " bytes");
                parcel.recycle();

                Log.i(LOGTAG, "[SynapseApp startContactInfoActivity] parentActivity.startActivityForResult(intent, ReqCode.CONTACTINFO_ACTIVITY)");
                parentActivity.startActivityForResult(intent, ReqCode.CONTACTINFO_ACTIVITY);
            });
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startContactInfoActivity] Target Activity not found!", e);
        }
    }

    public static void startDeveloperOptionsActivity(FragmentActivity parentActivity) {
        try {
            parentActivity.startActivity(new Intent().setClass(parentActivity, DeveloperOptionsActivity.class));
            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startDeveloperOptionsActivity] Target Activity not found!", e);
        }
    }

    /**
     * A null room is ignored. mActiveRID is updated only after startActivity returns, so a failed
     * launch leaves the previous room ID in place.
     */
    public static void startIMRoomActivity(FragmentActivity parentActivity, IMRoom imRoom, boolean flowFlag) {

        if (imRoom != null) {
            try {
                Log.i(LOGTAG, "[SynapseApp.startIMRoomActivity] IMRoom ");
                String roomID = imRoom.getRoomID();
                if (SynapseApp.mActiveRID != null && roomID != null && !SynapseApp.mActiveRID.equals(roomID)) {
                    SynapseService mainService = SynapseService.getInstance();
                    if (mainService != null) {
                        mainService.stopService(new Intent(mainService, IMRoomActivity.class));
                    }
                }

                // flowFlag reaches the room screen as the IsNewRoom extra.
                parentActivity.startActivity(new Intent().setClass(parentActivity, IMRoomActivity.class).putExtra("com.melridex.synapse.IM.Room", imRoom).putExtra("com.melridex.synapse.IM.IsNewRoom", flowFlag));
                SynapseApp.mActiveRID = roomID;
            } catch (ActivityNotFoundException e) {
                Log.e(LOGTAG, "[SynapseApp startIMRoomActivity] Target Activity not found!", e);
            }
        }
    }

    /**
     * Scans the registry for both IM screens and acts in one of three ways. With no room list
     * open, it switches MainActivity to the More tab and starts a fresh list. With a list open but
     * no room, it relaunches the list with IsNewRoom false. With both open, it does nothing. The
     * first case expects MainActivity to exist.
     */
    public static void startIMRoomListActivity(FragmentActivity parentActivity,
                                               String beginRoomID,
                                               ArrayList<PersonItem> birPersonItemArrayList) {

        int indexOfIMRoomActivity = -1;
        int indexOfIMRoomListActivity = -1;
        int tempIdx = 0;

        Iterator localIterator1 = mCreatedActivityStack.iterator();
        while (localIterator1.hasNext()) {
            FragmentActivity localActivity = (FragmentActivity) localIterator1.next();

            Log.i(LOGTAG, "[SynapseApp startIMRoomListActivity]  " + localActivity.toString());
            if (localActivity.toString().indexOf("IMRoomListActivity") >= 0) {
                indexOfIMRoomListActivity = tempIdx;
            }
            if (localActivity.toString().indexOf("IMRoomActivity") >= 0) {
                indexOfIMRoomActivity = tempIdx;
            }
            tempIdx++;
        }
        Log.i(LOGTAG, "[SynapseApp.startIMRoomListActivity] mCreatedActivityStack.indexOf(\"IMRoomListActivity\") = " + indexOfIMRoomListActivity + " mCreatedActivityStack.indexOf(\"IMRoomActivity\") = " + indexOfIMRoomActivity);

        // The tab switch comes first so that returning from the list lands on the More tab.
        if (indexOfIMRoomListActivity < 0) {
            MainActivity.getInstance().setCurrentTab(MainActivity.TAB_ID_MORE);
            try {
                Intent intent = new Intent().setClass(parentActivity, IMRoomListActivity.class);
                if (beginRoomID != null)
                    intent.putExtra("com.melridex.synapse.IM.RoomID", beginRoomID);
                if (birPersonItemArrayList != null) {
                    intent.putExtra("com.melridex.synapse.IM.PersonItemArrayInRoom", birPersonItemArrayList);
                }
                parentActivity.startActivity(intent);

                return;
            } catch (ActivityNotFoundException e) {
                Log.e(LOGTAG, "[SynapseApp startIMRoomListActivity] Target Activity not found!", e);
            }

        } else if (indexOfIMRoomActivity < 0) {
            try {
                Intent intent = new Intent(parentActivity, IMRoomListActivity.class);
                if (beginRoomID != null)
                    intent.putExtra("com.melridex.synapse.IM.RoomID", beginRoomID);
                if (birPersonItemArrayList != null) {
                    intent.putExtra("com.melridex.synapse.IM.PersonItemArrayInRoom", birPersonItemArrayList);
                }

                intent.putExtra("com.melridex.synapse.IM.IsNewRoom", false);
                // SINGLE_TOP with CLEAR_TOP reuses the existing list instance: it receives the new
                // intent, and anything stacked above it is removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                parentActivity.startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Log.e(LOGTAG, "[SynapseApp startIMRoomListActivity] Target Activity not found!", e);
            }
        }

    }

    /**
     * Brings an existing MainActivity to the top, clearing what is above it. The parent's intent
     * data URI is forwarded so MainActivity can act on it.
     */
    public static void startMainActivity(FragmentActivity parentActivity) {
        try {
            parentActivity.startActivity(new Intent(parentActivity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setData(parentActivity.getIntent().getData()) );
            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startMainActivity] Target Activity not found!", e);
        }

    }

    /**
     * rowID is sent as the BadgeNum extra next to the room ID. The IsIMNotifPendingIntent flag
     * tells MainActivity which notification it came from.
     */
    public static void startMainActivityForIMNotif(FragmentActivity parentActivity,
                                                   String roomID,
                                                   int rowID) {
        try {
            parentActivity.startActivity((new Intent(parentActivity, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("com.melridex.synapse.IM.IsIMNotifPendingIntent", true).putExtra("com.melridex.synapse.IM.RoomID", roomID).putExtra("com.melridex.synapse.IM.BadgeNum", rowID));
            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startMainActivityForIMNotif] Target Activity not found!", e);
        }

    }

    /**
     * Only the missed-call marker is sent; MainActivity decides where to go from there.
     */
    public static void startMainActivityForMissedCallNotif(FragmentActivity parentActivity) {
        try {
            parentActivity.startActivity((new Intent(parentActivity, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("com.melridex.synapse.IsMissedCallNotifPendingIntent", true));
            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startMainActivityForMissedCallNotif] Target Activity not found!", e);
        }
        
    }

    /**
     * noticeIDX is sent as MsgIdx and rowID as BadgeNum, with the notice marker set to true.
     */
    public static void startMainActivityForNoticeNotif(FragmentActivity parentActivity,
                                                       int noticeIDX,
                                                       int rowID) {
        try {
            parentActivity.startActivity((new Intent(parentActivity, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("com.melridex.synapse.IM.IsNoticeNotifPendingIntent", true).putExtra("com.melridex.synapse.IM.MsgIdx", noticeIDX).putExtra("com.melridex.synapse.IM.BadgeNum", rowID));
            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startMainActivityForNoticeNotif] Target Activity not found!", e);
        }

    }

    /**
     * The runOnUiThread wrappers here and below hand the launch to the UI thread. The catch covers
     * only exceptions thrown while this call is running.
     */
    public static void startMyInfoActivity(FragmentActivity parentActivity) {
        try {
            parentActivity.runOnUiThread(() -> startMyInfoActivityNow(parentActivity));
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startMyInfoActivity] Target Activity not found!", e);
        }
    }

    public static void startNewContactActivity(FragmentActivity parentActivity, Person person) {
        try {
            parentActivity.runOnUiThread(() -> startNewContactActivityNow(parentActivity, person));
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startNewContactActivity] Target Activity not found!", e);
        }

    }

    /**
     * idx is passed as the MsgIdx extra to select a notice in the list.
     */
    public static void startNoticeListActivity(FragmentActivity parentActivity, int idx) {
        try {
            parentActivity.startActivity((new Intent()).setClass(parentActivity, NoticeListActivity.class).putExtra("com.melridex.synapse.IM.MsgIdx", idx));
            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startNoticeListActivity] Target Activity not found!", e);
        }

    }

    /**
     * Finishes any passcode screen that is already showing, then, unless a call was triggered,
     * posts a mode-0 launch 1800 ms later. The no-argument Handler uses the calling thread's
     * Looper, so this must be called on a thread that has one, normally the main thread.
     */
    public static void startPasscodeActivity(final FragmentActivity parentActivity) {
        if (PasscodeActivity.getInstance() != null) {
            PasscodeActivity.getInstance().finish();
        }

        SynapseApp mainApp = (SynapseApp) parentActivity.getApplicationContext();
        if (!mainApp.isCallActivityTriggered()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent().setClass(parentActivity, PasscodeActivity.class).putExtra("com.melridex.synapse.Passcode.Mode", 0).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    parentActivity.startActivity(intent);
                }
            }, (long) 1800);
        }

    }

    /**
     * Mode 0 is the lock-screen mode used by startPasscodeActivity, so this settings flow ignores
     * it. Any other mode starts for a result under PASSCODE_ACTIVITY.
     */
    public static void startPasscodeActivityForSetting(FragmentActivity parentActivity, int mode) {
        if (mode != 0) {
            try {
                parentActivity.startActivityForResult((new Intent()).setClass(parentActivity, PasscodeActivity.class).putExtra("com.melridex.synapse.Passcode.Mode", mode), ReqCode.PASSCODE_ACTIVITY);
                return;
            } catch (ActivityNotFoundException e) {
                Log.e(LOGTAG, "[SynapseApp startPasscodeActivityForSetting] Target Activity not found!", e);
            }

        }
    }

    public static void startPhotoViewActivity(FragmentActivity parentActivity,
                                              Person person) {
        try {
            // Runs on the calling thread before the launch is posted, so the viewer is reset
            // before it starts.
            PhotoViewActivity.initialize();
            parentActivity.runOnUiThread(() -> startPhotoViewActivityNow(parentActivity, person));
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startPhotoViewActivity] Target Activity not found!", e);
        }

    }

    /**
     * Applies the same 1000-byte photo rule as startContactInfoActivity. It differs by starting on
     * the calling thread, without CLEAR_TOP and without a result. person is dereferenced
     * unconditionally, so it must be non-null.
     */
    public static void startRecentInfoActivity(final FragmentActivity parentActivity,
                                               final Person person,
                                               final boolean isSyncNeeded,
                                               final BaseInfoActivity.Customizer customizer,
                                               final RecentItem recentItem) {
        try {
            Intent intent = new Intent().setClass(parentActivity, RecentInfoActivity.class)
                    .putExtra("com.melridex.synapse.BaseInfo.IsSyncNeeded", isSyncNeeded)
                    .putExtra("com.melridex.synapse.BaseInfo.Customizer", customizer)
                    .putExtra("com.melridex.synapse.RecentInfo.RecentItem", recentItem);

            byte[] photoBytes = person.getPhoto().getLargeImage();
            int photoSize = photoBytes != null ? photoBytes.length : 0;

            Log.i(LOGTAG, "[SynapseApp startRecentInfoActivity] Intent Photo size = " + photoSize + " bytes");

            if (photoSize > 1000 && person.getEmailAddr() != null && person.getEmailAddr().length() > 1) {
                intent.putExtra("com.melridex.synapse.PersonEmail", person.getEmailAddr());
                intent.putExtra("com.melridex.synapse.PersonDomain", person.getDomain());
            } else {
                intent.putExtra("com.melridex.synapse.Person", person);
            }

            parentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startRecentInfoActivity] Target Activity not found!", e);
        }
    }

    public static void startRecordsActivity(FragmentActivity parentActivity) {
        try {
            parentActivity.startActivity((new Intent()).setClass(parentActivity, RecordsActivity.class));
            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startRecordsActivity] Target Activity not found!", e);
        }
    }

    public static void startSettingsActivity(FragmentActivity parentActivity) {
        try {

            parentActivity.startActivity((new Intent()).setClass(parentActivity, SettingsActivity.class));


            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startSettingsActivity] Target Activity not found!", e);
        }
    }

    public static void startSignInActivity(FragmentActivity parentActivity) {
        try {
            Log.e(LOGTAG, "[SynapseApp startSignInActivity] startActivityForResult(intent, ReqCode.SIGNIN_ACTIVITY)");
            // A null parent returns silently, before any launch is attempted.
            if (parentActivity == null) return;
            Intent intent = new Intent().setClass(parentActivity, SignInActivity.class);
            // A finishing or destroyed parent cannot take a result. The launch then goes through
            // MainActivity's application context with NEW_TASK, so no result with code 100
            // returns. With MainActivity already gone (e.g. finished on a licence error) nothing starts.
            if (parentActivity.isFinishing() || parentActivity.isDestroyed()) {
                Log.w(LOGTAG, "[startSignInActivity] parentActivity is null or destroyed. Using NEW_TASK flag.");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                com.melridex.synapse.MainActivity mainActivity = com.melridex.synapse.MainActivity.getInstance();
                if (mainActivity == null) return;
                mainActivity.getApplicationContext().startActivity(intent);
                return;
            }

            // A live parent gets the sign-in result back under SIGNIN_ACTIVITY.
            parentActivity.startActivityForResult(intent, ReqCode.SIGNIN_ACTIVITY);
            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startSignInActivity] Target Activity not found!", e);
        }
    }

    /**
     * Like the other wrappers, the launch runs on the UI thread through startSignUpActivityNow, so
     * the result returns under SIGNUP_ACTIVITY.
     */
    public static void startSignUpActivity(FragmentActivity parentActivity) {
        try {
            parentActivity.runOnUiThread(() -> startSignUpActivityNow(parentActivity));
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startSignUpActivity] Target Activity not found!", e);
        }
    }

    /**
     * The URL is passed through as an extra without any checks.
     */
    public static void startWebActivity(FragmentActivity parentActivity, String url) {
        try {
            parentActivity.startActivity(new Intent().setClass(parentActivity, WebActivity.class).putExtra("com.melridex.synapse.WebView.Url", url));
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startWebActivity] Target Activity not found!", e);
        }
    }

    public static void startWifiSettinsActivity(FragmentActivity parentActivity) {
        try {
            // NEW_TASK opens the system Wi-Fi settings in their own task rather than on top of
            // this app's stack.
            parentActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startWifiSettinsActivity] Target Activity not found!", e);
        }
    }

    /**
     * Sends the raw bytes as an extra, so the size of data directly sets the size of the intent.
     */
    public static void startPhotoViewActivity(FragmentActivity parentActivity, byte[] data) {

        PhotoViewActivity.initialize();
        try {
            parentActivity.startActivity(new Intent().setClass(parentActivity, PhotoViewActivity.class).putExtra("com.melridex.synapse.PhotoView.PhotoByteArray", data));
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "[SynapseApp startPhotoViewActivity] Target Activity not found!", e);
        }
    }

    /**
     * Instance methods synchronize on this application object. The static scanners above read the
     * list without that lock.
     */
    public synchronized void addActivityRef(FragmentActivity fragmentActivity) {
        mCreatedActivityStack.addFirst(fragmentActivity);
    }

    /**
     * Does the same as the static internal variant, but holds the application lock while
     * iterating.
     */
    public synchronized void finishAllCreatedActivities() {
        Iterator localIterator = mCreatedActivityStack.iterator();
        while (localIterator.hasNext()) {
            FragmentActivity localActivity = (FragmentActivity) localIterator.next();
            if (!localActivity.isFinishing()) {
                localActivity.finish();
                Log.i(LOGTAG, "[SynapseApp finishAllCreatedActivities] + finish activity: " + localActivity.toString());
            }
        }
    }

    public synchronized int getCreatedActivityCount() {
        return mCreatedActivityStack.size();
    }

    public synchronized FragmentActivity getCurActivatedActivity() {
        return mCurActivatedActivity;
    }

    public synchronized FragmentActivity getCurActivity() {
        return mCurActivity;
    }

    public synchronized boolean isActive() {
        return !mIsInactive;
    }

    public synchronized boolean isCallActivityTriggered() {
        return mIsCallActivityTriggered;
    }

    public synchronized boolean isInactive() {
        return mIsInactive;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resets all shared state on process start, including the static fields, so nothing from
        // an earlier process life is reused.
        mCreatedActivityStack = new LinkedList<>();
        mCurActivity = null;
        mCurActivatedActivity = null;
        mIsInactive = true;
        mIsCallActivityTriggered = false;
        mActiveRID = null;
    }

    /**
     * Removes the activity by equality; an empty or null registry is only logged. When a chat room
     * screen goes away while MainActivity has no IM fragment, the active room is cleared and the
     * room list is reopened from MainActivity. Because the removal has already happened, the list
     * scan no longer sees the closed room. It then asks the service to enable its registration
     * worker when the config reports GCM disabled.
     */
    public synchronized void removeActivityRef(FragmentActivity fragmentActivity) {

        if (mCreatedActivityStack == null || mCreatedActivityStack.size() <= 0) {
            Log.i(LOGTAG, "[SynapseApp removeActivityRef] + mCreatedActivityStack is NULL + remove activity ref: " + fragmentActivity.toString());
        } else {
            mCreatedActivityStack.remove(fragmentActivity);
            Log.i(LOGTAG, "[SynapseApp removeActivityRef] + getCreatedActivityCount() = " + getCreatedActivityCount() + " remove activity ref: " + fragmentActivity.toString());
        }

        if (fragmentActivity.toString().indexOf("IMRoomActivity") >= 0) {
            if( MainActivity.getInstance() != null){
                if(MainActivity.getInstance().getIMFragment() == null){
                    SynapseApp.mActiveRID = null;
                    // Passing nulls opens the list without a starting room or participant list.
                    SynapseApp.startIMRoomListActivity(MainActivity.getInstance(), null,null);
                }
            }
        }

        // Without a SnailPhoneManager instance, no config can be read, so the registration step is
        // skipped.
        if( SnailPhoneManager.getInstance() == null ) return;
        SnailPhoneConfig config = SnailPhoneManager.getInstance().config;

        if (!config.parserHolder.isGcmEnabled()) {
            Log.w(LOGTAG, ">>>>>>>> [SynapseService removeActivityRef] orgCode:" + config.getOrgCode()+ " mCfgHandler.getMyAppSpecWrapper().isFCMUsed = False  >>>>>> mainService.runRegWorker()");
            // Deferred until the service reports it is ready, so this does not depend on the
            // service having started yet.
            SynapseService.runIfServiceIsReady(() -> SynapseService.getInstance().enableRegWorker());
        }
    }

    /**
     * Setting this back to false lets startPasscodeActivity schedule the lock screen again.
     */
    public synchronized void setCallActivityTriggered(boolean isTriggered) {
        mIsCallActivityTriggered = isTriggered;
    }

    public synchronized void setCurActivatedActivity(FragmentActivity fragmentActivity) {
        mCurActivatedActivity = fragmentActivity;
    }

    public synchronized void setCurActivity(FragmentActivity fragmentActivity) {
        mCurActivity = fragmentActivity;
    }

    public synchronized void setInactive(boolean isInactive) {
        mIsInactive = isInactive;
    }

    /**
     * Clears the stored network interface name with commit, which writes before returning; putting
     * null removes the key. It then stops the service, and finishes the registered activities here
     * only when SynapseService.stop() returns false.
     */
    public void terminate() {
        SharedPreferences.Editor editor = getSharedPreferences("generic", MODE_PRIVATE).edit();
        editor.putString("generic_mob_net_itf_name", null);
        editor.commit();
        if (!SynapseService.stop()) {
            finishAllCreatedActivities();
        }

    }
}
