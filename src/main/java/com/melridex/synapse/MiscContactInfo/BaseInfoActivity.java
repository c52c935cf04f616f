/*
 * Shows one contact's profile screen and keeps it in step with the local contact database and the
 * server. onCreate registers the activity with the engine and both database accessors, and
 * onDestroy removes those registrations. initialize builds the tag set and calls
 * fillInfoWithPerson, which turns mPerson into list rows and decides which top-bar buttons appear.
 * onResume calls syncPerson, whose results come back through onPersonDBEvent and are posted to the
 * UI thread to replace mPerson. setEditable switches between the info list and an edit footer, and
 * saved changes go out through SynapseApp.PersonChangeHandler.
 */
package com.melridex.synapse.MiscContactInfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabContacts.ContactsFragment;
import com.melridex.synapse.TabIM.IMFragment;
import com.melridex.synapse.TabKeypad.KeypadFragment;
import com.melridex.synapse.TabRecents.Recent;
import com.melridex.synapse.TabRecents.RecentItem;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.audio.CreateJContactInfoCallback;
import app.audio.DeleteJContactInfoCallback;
import app.audio.SnailPhoneManager;
import app.audio.GetAllStreamDataCallback;
import app.audio.SnailPhoneConfig;
import app.audio.UpdateContactInfoListener;
import com.melridex.synapse.ReqCode;

/**
 * Implements the org, person, stream-data and contact create, update and delete callbacks, so the
 * registrations made in onCreate deliver every one of these events to this activity.
 */
public class BaseInfoActivity extends BaseActivity
        implements OrgDBAccessor.CallbackListener,
        PersonDBAccessor.CallbackListener,
        GetAllStreamDataCallback,
        CreateJContactInfoCallback,
        UpdateContactInfoListener,
        DeleteJContactInfoCallback {
    protected RelativeLayout mRlTopBar;

    protected ImageButton mBtnBack;
    protected ImageButton mBtnFavorite;
    protected ImageButton mBtnEdit;
    protected Button mBtnRetry;
    protected View mFooterView;
    protected ListView mLvContent;
    /**
     * Stays null until assigned elsewhere; onDestroy checks it before destroying, but the refresh
     * and edit paths use it directly.
     */
    protected ProfileHeader mProfileHeader = null;
    protected ProfileEditFooter mProfileEditFooter;
    /**
     * Created on the first entry to edit mode while mIsJCotanct is true, then reused on later
     * entries so its state carries over.
     */
    private JContactEditFooter mJContactEditFooter = null;
    protected Button mBtnCancel;
    protected Button mBtnDone;
    protected CircularProgressView mCpvProgress;
    protected ImageButton mBtnAdd;

    /**
     * The contact being shown. Edits, syncs and result intents usually swap in a new Person object
     * rather than changing this one, so a reference kept by other code may go stale.
     */
    protected Person mPerson = null;
    /**
     * When set, the first Recent's session type decides button visibility, and a successful sync
     * moves the last Recent to the new contact ID.
     */
    protected RecentItem mRecentItem = null;
    /**
     * While true, fillInfoWithPerson keeps the edit button hidden and syncPerson sends a request;
     * a DONE event or a NotFound failure clears it.
     */
    protected boolean mIsSyncNeeded;
    /**
     * Caller-supplied screen options; fillInfoWithPerson, the button handlers and the sensor code
     * all read it without a null check, so it must be set first.
     */
    protected Customizer mCustomizer = null;

    /**
     * Favorite state shown on the button. For device contacts it can run ahead of mPerson until
     * processFavorite writes the difference on leaving.
     */
    private boolean mIsFavorite = false;
    /**
     * One 300 ms fade shared by both directions of setEditable; each call replaces its listener
     * before starting it.
     */
    protected Animation mAniShow;
    /**
     * Result code that returns a Person extra to the caller when the call button acts as transfer
     * or add-call; onActivityResult also accepts it from the photo view.
     */
    public static final int RESULT_CALL_TRANSFER = 1;

    protected SnailPhoneManager mSPManager;
    protected SnailPhoneConfig mCfgHandler;
    protected OrgDBAccessor mOrgDBAccessor;
    protected PersonDBAccessor mPersonDBAccessor;
    /**
     * Saving dialog; each dismissal path nulls it, so later paths skip it. setEditable(false)
     * dismisses it when its fade ends, and the JContact failure callbacks dismiss it as well.
     */
    private ProgressDialog mPD = null;
    /**
     * Selects the JContact footer and its create and update requests in place of the local
     * ProfileEditFooter path in edit, done and cancel.
     */
    protected boolean mIsJCotanct = false;

    /**
     * Set in initialize. The list order fixes row order on screen, and the map gives each tag its
     * action type string for the adapter.
     */
    private ArrayList<String> mMetaTagList = null;
    private Map<String, String> mMetaTypeMap = null;

    /**
     * Rebuilt on every refill; kept so an app-spec update from the stream can redraw the current
     * rows.
     */
    private ProfileInfoAdapter mProfileInfoAdapter = null;

    /**
     * True between setEditable(true) and setEditable(false). Org events and sync results that call
     * fillInfoWithPerson during that time leave the list and edit footer alone.
     */
    private boolean mIsEditable = false;
    /**
     * Computed once in initialize from the person's domain. It sends chat to SMS and takes part in
     * deciding whether onResume syncs.
     */
    private boolean mIsExternalSIPDomain;
    /**
     * Blocks repeat taps on call, chat and thumbnail. It is cleared in onResume, and on the chat
     * path when no object name exists.
     */
    private boolean mDoPreventDoubleTouch = false;

    /**
     * Exists only while resumed and only when the customizer asks for proximity screen control;
     * onPause stops it and drops it.
     */
    private SynapseUtils.ProximitySensor mProximitySenser = null;

    /**
     * Set when an app-spec section arrives on stream 0 and consumed by that stream's success or
     * failure callback.
     */
    private boolean mIsAppSpecUpdated = false;

    /**
     * Serializable so it can travel in an Intent extra. Its fields switch buttons on or off, set
     * the call button's label and behavior, and hold the group for a new JContact.
     */
    public static class Customizer implements Serializable {
        public boolean isChatButtonUsed;
        public boolean isCallButtonUsed;
        public String callButtonTitle;
        public boolean isScreenOnOffByProximitySensorUsed;
        public boolean isShowOnly;
        public boolean isNewJContact;
        public String jContactGroupName;
        public int jContactGroupDid;

        private static final long serialVersionUID = 1L;

        /**
         * Defaults show chat and call with the plain call label, so onCallButtonClick places a
         * call. No group is set: name null, id -1.
         */
        public Customizer(Context context) {
            this.isChatButtonUsed = true;
            this.isCallButtonUsed = true;
            this.callButtonTitle = context.getString(R.string.button_call);
            this.isScreenOnOffByProximitySensorUsed = false;
            this.isShowOnly = false;
            this.isNewJContact = false;
            this.jContactGroupName = null;
            this.jContactGroupDid = -1;
        }
    }

    /**
     * Writes a pending favorite toggle. If mIsFavorite differs from the stored flag, a copy
     * carrying the new flag goes to updatePerson with mPerson as the old value, and mPerson itself
     * stays unchanged. The favorite list is refreshed either way.
     */
    private void processFavorite() {
        if (mIsFavorite != mPerson.getFavorite()) {
            Person person = new Person(mPerson);
            person.setFavorite(mIsFavorite);

            SynapseApp.PersonChangeHandler.updatePerson(person, mPerson, false);
        }

        SynapseApp.PersonChangeHandler.updateFavoritePerson();
    }

    public synchronized void fillInfoWithPerson() {
        // Will not update while in edit mode
        if (mIsEditable) {
            return;
        }

        // The header is updated before the edit-mode guard's list work, so it always reflects
        // mPerson's current state.
        mProfileHeader.update(mPerson, mCustomizer);

        // arrayData yields maps that may hold any of the tags. The loop below collects values tag
        // by tag in mMetaTagList order, so rows are grouped by tag, and tags missing from the list
        // never appear.
        ArrayList<Map<String, Object>> metaTagList = mPerson.arrayData(this);
        // ListView에서 사용할 map들을 만든다.
        ArrayList<Map<String, Object>> aData = new ArrayList<>();
        for (String tag : mMetaTagList) {
            // 동일한 TAG에 대한 것들을 모아서 저장한다.
            ArrayList aItems = new ArrayList();
            for (Map<String, Object> map : metaTagList) {
                if (map.containsKey(tag)) {
                    aItems.add(map.get(tag));
                }
            }
            // 하나씩 꺼내서 꼭 있어야 할 항목들을 기입해 준다.
            for (Object objItem : aItems) {
                // Each row map holds its value under its own tag key, plus marker keys for the
                // action type and the tag. Number rows also get a title.
                Map<String, Object> aItem = new HashMap<>();
                if (objItem instanceof String) {
                    String value = "";
                    if (tag.equals("did")) {
                        if (objItem == null) {
                            value = "-";
                        }
                    } else if (tag.equals("rid")) {
                        if (objItem == null) {
                            value = "-";
                        }
                    }
                    // null값이 아니면 넣어준다.
                    if (value.length() == 0) {
                        value = (String) objItem;
                    }
                    aItem.put(tag, value);
                    // Both tag lists in initialize have a matching map entry for every tag, so
                    // string rows always get a type.
                    aItem.put("!@_<type>_@!", mMetaTypeMap.get(tag));
                    aItem.put("!@_<tag>_@!", tag);
                } else if (objItem instanceof PersonItem.CNumber) {
                    PersonItem.CNumber objCNum = (PersonItem.CNumber) objItem;
                    aItem.put(objCNum.type, objCNum.cnumber);
                    aItem.put("!@_<type>_@!", mMetaTypeMap.get(objCNum.type));
                    aItem.put("!@_<tag>_@!", objCNum.type);
                    // The five known type codes get localized titles; any other code keeps the
                    // number's own title. For example, type "fax" gets text_fax.
                    if (objCNum.type.equals("mobi")) {
                        aItem.put("!@_<title>_@!", getString(R.string.text_mobile));
                    } else if (objCNum.type.equals("home")) {
                        aItem.put("!@_<title>_@!", getString(R.string.text_home));
                    } else if (objCNum.type.equals("fax")) {
                        aItem.put("!@_<title>_@!", getString(R.string.text_fax));
                    } else if (objCNum.type.equals("work")) {
                        aItem.put("!@_<title>_@!", getString(R.string.text_work));
                    } else if (objCNum.type.equals("page")) {
                        aItem.put("!@_<title>_@!", getString(R.string.text_pager));
                    } else {
                        aItem.put("!@_<title>_@!", objCNum.title);
                    }
                }
                aData.add(aItem);
            }
        }
        // A new adapter is built on each refill instead of updating the old one, so the field
        // always points at the rows now on screen.
        mProfileInfoAdapter = new ProfileInfoAdapter(this, mPerson, (ArrayList) aData);
        mLvContent.setAdapter(mProfileInfoAdapter);
        mProfileInfoAdapter.notifyDataSetChanged();

        // Resets the pending favorite flag to the stored one, so the button image matches mPerson
        // after every refill.
        mIsFavorite = mPerson.getFavorite();
        mBtnFavorite.setImageResource(mIsFavorite ? R.drawable.nav_icn_fav_press : R.drawable.button_common_favorite_off);

        // With no recent item, visibility depends on where the contact lives: the local DB, the
        // device address book, CNL type 1, or anywhere else.
        if (mRecentItem == null) {
            if (mPerson.isStoredInLocalDB()) {
                // While a sync is pending, favorite is allowed but edit stays hidden until fresh
                // data arrives.
                if (mIsSyncNeeded) {
                    mBtnFavorite.setVisibility(View.VISIBLE);
                    mBtnEdit.setVisibility(View.INVISIBLE);
                } else {
                    // The first object name is compared with a fixed string; a match or a null
                    // name hides favorite.
                    String adminAccount = mPerson.getObjectName(0);
                    if (adminAccount != null) {
                        if (adminAccount.equals("****")) {
                            mBtnFavorite.setVisibility(View.INVISIBLE);
                        } else {
                            mBtnFavorite.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mBtnFavorite.setVisibility(View.INVISIBLE);
                    }

                    // The eMC flavor never offers edit here, even for stored contacts.
                    if (SynapseUtils.isFlavorname_eMC()) {
                        mBtnEdit.setVisibility(View.INVISIBLE);
                    } else {
                        mBtnEdit.setVisibility(View.VISIBLE);
                    }
                }
            } else if (mPerson.isDevContact()) {
                // Device contacts get buttons only when config enables device contacts and the
                // contact is stored; otherwise both stay hidden.
                if (mCfgHandler.isDevContactsUsed()) {
                    if (mPerson.isStoredDevContact()) {
                        // DB에 저장된 Dev Contact
                        mBtnFavorite.setVisibility(View.VISIBLE);
                        if (SynapseUtils.isFlavorname_eMC()) {
                            mBtnEdit.setVisibility(View.INVISIBLE);
                        } else {
                            mBtnEdit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mBtnFavorite.setVisibility(View.INVISIBLE);
                        mBtnEdit.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // 기기 주소록을 사용하지 않으면 즐겨찾기와 편집 버튼을 숨긴다
                    mBtnFavorite.setVisibility(View.INVISIBLE);
                    mBtnEdit.setVisibility(View.INVISIBLE);
                }
            } else if (mPerson.getCNLType() == 1) {
                mBtnFavorite.setVisibility(View.VISIBLE);
                mBtnEdit.setVisibility(View.VISIBLE);
            } else {
                // For any other contact edit stays hidden, and favorite ends up hidden while a
                // sync is pending and visible once it is not.
                mBtnFavorite.setVisibility(View.INVISIBLE);
                if (mIsSyncNeeded) {
                    mBtnEdit.setVisibility(View.INVISIBLE);
                } else {
                    mBtnFavorite.setVisibility(View.VISIBLE);
                    mBtnEdit.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // The first Recent's session type decides. Type 0 follows the local-DB rules, type 1
            // allows favorite only for a stored device contact, and type 2 or any other value
            // hides both buttons.
            Recent recent = mRecentItem.get(0);
            if (recent.getSessionType() == 0) {
                if (mIsSyncNeeded) {
                    mBtnFavorite.setVisibility(View.VISIBLE);
                    mBtnEdit.setVisibility(View.INVISIBLE);
                } else {
                    String adminAccount = mPerson.getObjectName(0);
                    if (adminAccount != null) {
                        if (adminAccount.equals("****")) {
                            mBtnFavorite.setVisibility(View.INVISIBLE);
                        } else {
                            mBtnFavorite.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mBtnFavorite.setVisibility(View.INVISIBLE);
                    }

                    if (SynapseUtils.isFlavorname_eMC()) {
                        mBtnEdit.setVisibility(View.INVISIBLE);
                    } else {
                        mBtnEdit.setVisibility(View.VISIBLE);
                    }
                }
            } else if (recent.getSessionType() == 2) {
                mBtnFavorite.setVisibility(View.INVISIBLE);
                mBtnEdit.setVisibility(View.INVISIBLE);
            } else if (recent.getSessionType() == 1) {
                if (mPerson.isStoredDevContact()) {
                    mBtnFavorite.setVisibility(View.VISIBLE);
                    mBtnEdit.setVisibility(View.INVISIBLE);
                } else {
                    mBtnFavorite.setVisibility(View.INVISIBLE);
                    mBtnEdit.setVisibility(View.INVISIBLE);
                }
            } else {
                mBtnFavorite.setVisibility(View.INVISIBLE);
                mBtnEdit.setVisibility(View.INVISIBLE);
            }
        }

        // These two checks run last and override every branch above, so show-only screens and
        // configs with contact editing disabled never show favorite or edit.
        if (mCustomizer.isShowOnly) {
            mBtnFavorite.setVisibility(View.INVISIBLE);
            mBtnEdit.setVisibility(View.INVISIBLE);
        }

        if (!mCfgHandler.parserHolder.isContactEditEnabled()) {
            mBtnFavorite.setVisibility(View.INVISIBLE);
            mBtnEdit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must run after the views, mPerson, mCustomizer and mCfgHandler are set. It builds the
     * footers and the tag set, then fills the screen once.
     */
    public void initialize() {
        mIsExternalSIPDomain = mCfgHandler.isExternalSipDomain(mPerson.getDomain());

        // Created up front even outside edit mode, because setEditable and the cancel and done
        // handlers call it directly.
        mProfileEditFooter = new ProfileEditFooter(this, mLvContent, 0);
        mFooterView = getLayoutInflater().inflate(R.layout.base_info_footer, mLvContent, false);
        mLvContent.addFooterView(mFooterView);

        // Device contacts list phone-style number tags, while other contacts list directory
        // fields. In both cases the list order is the on-screen row order.
        if (mPerson.isDevContact()) {
            mMetaTagList = new ArrayList<>(Arrays.asList("emailAddr", "fext", "legf", "legm", "mobi", "home", "fax", "work", "page", "gene", "group"));
            mMetaTypeMap = new HashMap<String, String>() {
                {
                    // The three type strings pass to ProfileInfoAdapter through each row's type
                    // key; the tag-to-type pairing here is the only place they are assigned.
                    put("emailAddr", "type_one_action");
                    put("fext", "type_two_action");
                    put("legf", "type_two_action");
                    put("legm", "type_two_action");
                    put("mobi", "type_two_action");
                    put("home", "type_two_action");
                    put("fax", "type_two_action");
                    put("work", "type_two_action");
                    put("page", "type_two_action");
                    put("gene", "type_two_action");
                    put("group", "type_no_action");
                }
            };
        } else {
            mMetaTagList = new ArrayList<>(Arrays.asList("emailAddr",
                    "objid",
                    "fext", "legf", "legm",
                    "did", "rid", "duty", "jobTitle",
                    "workType", "companyName", "homepage",
                    "address", "group"));
            mMetaTypeMap = new HashMap<String, String>() {
                {
                    put("emailAddr", "type_one_action");
                    put("objid", "type_no_action");
                    put("fext", "type_two_action");
                    put("legf", "type_two_action");
                    put("legm", "type_two_action");
                    put("did", "type_no_action");
                    put("rid", "type_no_action");
                    put("duty", "type_no_action");
                    put("jobTitle", "type_no_action");
                    put("workType", "type_no_action");
                    put("companyName", "type_no_action");
                    put("homepage", "type_no_action");
                    put("address", "type_no_action");
                    put("group", "type_no_action");
                }
            };
        }
        fillInfoWithPerson();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ReqCode.CAPT_PHOTO:
            case ReqCode.PICK_PHOTO:
            case ReqCode.CROP_PHOTO:
                // Photo capture, pick and crop results all belong to the header's photo selector,
                // which handles the whole chain.
                mProfileHeader.getPhotoSelector().onActivityResult(requestCode, resultCode, data);
                break;
            // On OK with device contacts enabled, a fresh Person is loaded from the returned URI
            // and shown. Edit becomes visible on any OK result.
            case ReqCode.INSERT_CONTACT:
                if (resultCode == RESULT_OK) {
                    if (mCfgHandler.isDevContactsUsed()) {
                        mPerson = new Person();
                        Uri uri = data.getData();
                        SynapseService synapseSvc = SynapseService.getInstance();
                        synapseSvc.getDevContactsDBHelper().setNewPerson(uri, mPerson);
                        fillInfoWithPerson();
                    }

                    mBtnEdit.setVisibility(View.VISIBLE);
                }
                break;
            // The snapshot is taken first, carrying the unsaved favorite toggle. setRenewPerson
            // refills mPerson from the URI, then the old group and favorite are put back before
            // the change is pushed with the snapshot as the old value.
            case ReqCode.EDIT_CONTACT:
                if (resultCode == RESULT_OK) {
                    Person oldPerson = new Person(mPerson);
                    oldPerson.setFavorite(mIsFavorite); // favorite도 감안해서

                    Uri uri = data.getData();
                    SynapseService.getInstance().getDevContactsDBHelper().setRenewPerson(uri, mPerson);

                    mPerson.setGroup(oldPerson.getGroup());
                    mPerson.setFavorite(oldPerson.getFavorite());
                    fillInfoWithPerson();
                    SynapseApp.PersonChangeHandler.updatePerson(mPerson, oldPerson, true);

                    SynapseApp.PersonChangeHandler.updateOrgChart();
                    SynapseApp.PersonChangeHandler.updateRecents(null);
                }
                break;
            // A different Person from the photo view replaces mPerson. The local DB is written
            // only if the current person is stored, but the org chart and recents refresh either
            // way.
            case ReqCode.PHOTOVIEW_ACTIVITY:
                if (resultCode == RESULT_CALL_TRANSFER && data != null) {
                    Person person = (Person) data.getSerializableExtra("com.melridex.synapse.Person");
                    if (person != null && !person.personEquals(mPerson)) {
                        if (mPerson.isStoredInLocalDB()) {
                            SynapseApp.PersonChangeHandler.updatePerson(person, mPerson, true);
                        }

                        SynapseApp.PersonChangeHandler.updateOrgChart();
                        SynapseApp.PersonChangeHandler.updateRecents(null);
                        mPerson = person;
                        fillInfoWithPerson();
                    }
                }
                break;
            // On OK, the saved Person replaces mPerson and the keypad search runs again if the
            // main screen and keypad exist. Any other result only restores the favorite button to
            // the stored flag.
            case ReqCode.NEWCONTACT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    mPerson = (Person) data.getSerializableExtra("com.melridex.synapse.Person");
                    fillInfoWithPerson();

                    SynapseApp.PersonChangeHandler.updateOrgChart();
                    SynapseApp.PersonChangeHandler.updateRecents(null);

                    MainActivity main = MainActivity.getInstance();
                    if (main != null) {
                        KeypadFragment keypad = main.getKeypadFragment();
                        if( keypad != null ) {
                            keypad.tryToSearchPerson();
                        }
                    }

                    mBtnEdit.setVisibility(View.VISIBLE);
                } else {
                    mIsFavorite = mPerson.getFavorite();
                    mBtnFavorite.setImageResource(mIsFavorite ? R.drawable.nav_icn_fav_press : R.drawable.button_common_favorite_off);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Non-device contacts and stored device contacts open the app's new-contact screen, which
     * returns as NEWCONTACT_ACTIVITY. An unstored device contact goes to the platform insert
     * screen, which returns as INSERT_CONTACT. The finish-on-save extra is added only on API 15
     * and above.
     */
    public synchronized void onAddButtonClick() {
        if (!mPerson.isDevContact() || mPerson.isStoredDevContact()) {
            SynapseApp.startNewContactActivity(this, mPerson);
        } else {
            Intent intent = new AddContactIntentBuilder(mPerson).build();
            if (SystemInfo.Version.sdkAboveOrEqual(15))
                intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivityForResult(intent, ReqCode.INSERT_CONTACT);
        }
    }

    /**
     * Writes the pending favorite before returning OK, so the caller sees the final state.
     */
    public synchronized void onBackButtonClick() {
        processFavorite();
        setResult(RESULT_OK);
        finish();
    }

    public synchronized void onCallButtonClick() {
        if (mDoPreventDoubleTouch) {
            return;
        }
        // This flag is reset in onResume, so further presses are ignored until the activity
        // comes back to the foreground. A title matching none of the three strings still sets it.
        mDoPreventDoubleTouch = true;

        // The title chooses the action. The plain call label starts an outgoing call view. The
        // transfer and add-call labels send mPerson back with RESULT_CALL_TRANSFER and close.
        if (mCustomizer.callButtonTitle.equals(getString(R.string.button_call))) {
            SynapseService.getInstance().startOutgoingCallViewWithPerson(this, mPerson);
        } else if (mCustomizer.callButtonTitle.equals(getString(R.string.button_call_transfering))
                || mCustomizer.callButtonTitle.equals(getString(R.string.button_addcall))) {
            // 선택된 Person을 호출한 쪽으로 반환한다
            setResult(RESULT_CALL_TRANSFER, new Intent().putExtra("com.melridex.synapse.Person", mPerson));
            finish();
        }
    }

    /**
     * A new JContact has no saved state to return to, so cancel leaves the screen. Otherwise the
     * edit footer is closed and edit mode is left, which refills the screen from the unchanged
     * mPerson.
     */
    public synchronized void onCancelButtonClick() {
        if (mCustomizer.isNewJContact) {
            onBackButtonClick();
        } else {
            mProfileEditFooter.finish(true);
            if (mIsJCotanct) {
                mJContactEditFooter.hideKeyboard();
            }
            setEditable(false);
        }
    }

    public synchronized void onChatButtonClick() {
        if (mPerson.isDevContact() || mIsExternalSIPDomain) {
            // Device contacts and external SIP domains go to the platform SMS app with the
            // highest-priority number. A null number falls through to the toast below.
            PersonItem.CNumber cnumber = mPerson.getCNumberByPriority();
            if (cnumber != null) {
                SynapseUtils.openAndroidSMS(this, cnumber.cnumber);
                return;
            }
        } else {
            if (mDoPreventDoubleTouch) {
                return;
            }
            mDoPreventDoubleTouch = true;

            ArrayList<String> aObjName = mPerson.getObjectArray();
            // ObjectArray가 null이거나 비어 있을 수 있으므로 Null --> Size 체크를 한다
            if (aObjName != null) {
                if (aObjName.size() > 0) {
                    ArrayList<PersonItem> personItemList = new ArrayList<PersonItem>();
                    personItemList.add(mPerson);

                    // If the main screen's IM tab exists, the room opens there directly; otherwise
                    // the room list activity starts with the one-person list.
                    MainActivity main = MainActivity.getInstance();
                    if (main != null) {
                        IMFragment imFragment = main.getIMFragment();
                        if (imFragment != null) {
                            imFragment.openRoom(personItemList);
                            return;
                        }
                    }

                    SynapseApp.startIMRoomListActivity(main, null, personItemList);
                    return;
                }
            }
            // Reached only when there is no object name, so the tap guard is released before the
            // toast.
            mDoPreventDoubleTouch = false;
        }

        Toast.makeText(this, getString(R.string.toast_no_contact_number), Toast.LENGTH_SHORT).show();
    }

    /**
     * Finishes with RESULT_CANCELED when the service is dead or missing. Otherwise it takes the
     * manager, config and both DB accessors and registers for their events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SynapseService.doCheckDead(this) == true) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        SynapseService synapseSvc = SynapseService.getInstance();
        if (synapseSvc == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            mSPManager = SnailPhoneManager.getInstance();
            mCfgHandler = mSPManager.config;
            mPersonDBAccessor = synapseSvc.getPersonDBAccessor();
            mOrgDBAccessor = synapseSvc.getOrgDBAccessor();
            mSPManager.engineListener.addListener(this);
            mPersonDBAccessor.subscribe(this);
            mOrgDBAccessor.subscribe(this);

            // Fades from fully transparent to opaque over 300 ms; setEditable attaches it to
            // whichever buttons appear.
            mAniShow = new AlphaAnimation(0.0f, 1.0f);
            mAniShow.setDuration(300);
        }
    }

    /**
     * Engine callbacks touch dialogs and views only inside runOnUiThread. Here the saving dialog
     * is dropped and a connection error is shown.
     */
    @Override
    public void onCreateJContactInfoFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType rt, String detail) {
        Log.i("BaseActivity", "onCreateJContactInfoFailure >>> " + String.format("errorType: %s, rt: %s, det: %s", errorType, rt, detail));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPD != null) {
                    mPD.dismiss();
                    mPD = null;
                }

                SynapseService.getInstance().getCADManager().showServerConnFailure(BaseInfoActivity.this);
            }
        });
    }

    /**
     * Creation is the first of two requests. The footer then sends an update carrying the photo,
     * and the screen closes only when onUpdateJContactInfoSuccess sees isNewJContact. If that
     * update cannot be sent, the dialog is dropped and an error is shown.
     */
    @Override
    public void onCreateJContactInfoSuccess() {
        Log.i("BaseActivity", "onCreateJContactInfoSuccess");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When Creating Jcontact Success, Upload Image After Getting New Jcontact ID
                if (!mJContactEditFooter.updateJContact(mProfileHeader.getPhotoSelector())) {
                    if (mPD != null) {
                        mPD.dismiss();
                        mPD = null;
                    }
                    SynapseService.getInstance().getCADManager().showServerConnFailure(BaseInfoActivity.this);
                }
            }
        });
    }

    /**
     * The footer owns the delete progress dialog, so it is hidden through the footer rather than
     * through mPD.
     */
    @Override
    public void onDeleteJContactInfoFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType rt, String detail) {
        Log.i("BaseActivity", "onDeleteJContactInfoFailure >>> " + String.format("errorType: %s, rt: %s, det: %s", errorType, rt, detail));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mJContactEditFooter.hideProgressDialog();
                SynapseService.getInstance().getCADManager().showServerConnFailure(BaseInfoActivity.this);
            }
        });
    }

    /**
     * Refreshes the contacts tab's child list and removes the person from the pool. If mPerson has
     * a local DB row (ID above -1), that row is deleted too, and favorites are refreshed only when
     * it was a favorite. Then the screen closes.
     */
    @Override
    public void onDeleteJContactInfoSuccess() {
        Log.i("BaseActivity", "onDeleteJContactInfoSuccess >>> ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mJContactEditFooter.hideProgressDialog();
                MainActivity main = MainActivity.getInstance();
                ContactsFragment contactstab = main != null ? main.getContactsFragment() : null;
                if (contactstab != null) {
                    contactstab.requestJContactChildNodeList();
                }
                mPersonDBAccessor.deletePerson(mPerson.getEmailAddr(), mPerson.getDomain());
                if (mPerson.getLocalDBID() > -1) {
                    SynapseApp.PersonChangeHandler.deletePerson(mPerson);
                    if (mPerson.getFavorite()) {
                        SynapseApp.PersonChangeHandler.updateFavoritePerson();
                    }
                }
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The service is fetched fresh inside the runnable instead of reusing fields from
        // onCreate, and the same three registrations are removed.
        SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                SynapseService synapseSvc = SynapseService.getInstance();
                SnailPhoneManager.getInstance().engineListener.removeListener(BaseInfoActivity.this);
                synapseSvc.getPersonDBAccessor().unsubscribe(BaseInfoActivity.this);
                synapseSvc.getOrgDBAccessor().unsubscribe(BaseInfoActivity.this);
            }
        });

        if (mProfileHeader != null) {
            mProfileHeader.destroy();
        }
    }

    /**
     * On the JContact path, a new contact is created in the customizer's group and an existing one
     * is updated with the header's photo; the dialog shows only if the request was sent. On the
     * local path, only a real change is saved and propagated, and mPD is dismissed when
     * setEditable(false)'s fade ends.
     */
    public synchronized void onDoneButtonClick() {
        if (mIsJCotanct) {
            if (mCustomizer.isNewJContact) {
                if (mJContactEditFooter.createJContact(mCustomizer.jContactGroupDid)) {
                    mPD = ProgressDialog.show(BaseInfoActivity.this, "", getString(R.string.progress_saving_contact), true, false);
                } else {
                    SynapseService.getInstance().getCADManager().showServerConnFailure(this);
                }
            } else {
                if (mJContactEditFooter.updateJContact(mProfileHeader.getPhotoSelector())) {
                    mPD = ProgressDialog.show(BaseInfoActivity.this, "", getString(R.string.progress_saving_contact), true, false);
                } else {
                    Log.i("BaseActivity", "<<<<<<<<<<<<<<<<< onDoneButtonClink : showServerConnFailure>>>>>>>>>>>>>>");
                    SynapseService.getInstance().getCADManager().showServerConnFailure(this);
                }
            }
        } else {
            Person newPerson = mProfileEditFooter.finish(true);

            if (!newPerson.personEquals(mPerson)) {
                mPD = ProgressDialog.show(BaseInfoActivity.this, "", getString(R.string.progress_saving_contact), true, false);

                SynapseApp.PersonChangeHandler.updatePerson(newPerson, mPerson, false);

                SynapseApp.PersonChangeHandler.updateOrgChart();
                SynapseApp.PersonChangeHandler.updateRecents(null);

                // Swapped only after updatePerson and the refreshes, so those calls still see the
                // old mPerson as the reference.
                mPerson = newPerson;
            }

            setEditable(false);
        }
    }

    /**
     * Non-device contacts enter edit mode directly. Device contacts get a two-item chooser: item 0
     * edits in the app, and item 1 opens the platform contact editor, whose result returns as
     * EDIT_CONTACT.
     */
    public synchronized void onEditButtonClick() {
        if (!mPerson.isDevContact()) {
            setEditable(true);
            return;
        }

        // dev contact
        ArrayList<String> contents = new ArrayList<String>();
        contents.add(getString(R.string.button_edit));

        contents.add(
                mPerson.isDevContact() ? getString(R.string.button_edit_dev_contact) :
                        getString(R.string.button_delete));

        ArrayAdapter<String> aaChildItems = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, contents);

        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(null)
                .setAdapter(aaChildItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                setEditable(true);
                                break;

                            case 1:
                                if (mPerson.isDevContact()) {
                                    // The lookup URI is built from the device contact ID and the
                                    // lookup key, which lets the editor find the contact even if
                                    // its row ID has changed.
                                    Uri personUri = ContactsContract.Contacts.getLookupUri(mPerson.getDevContactID(), mPerson.getLookupKey());
                                    Intent intent = new Intent(Intent.ACTION_EDIT);
                                    intent.setDataAndType(personUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                    intent.putExtra("finishActivityOnSaveCompleted", true);
                                    startActivityForResult(intent, ReqCode.EDIT_CONTACT);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                })
                .show();

        // Colorize the AlertDialog
        int titleId = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        // getIdentifier returns 0 when the platform theme has no such view, and findViewById may
        // still return null, so both are checked before recoloring. The divider below gets the
        // same two checks.
        if (titleId != 0) {
            TextView title = (TextView) ad.findViewById(titleId);
            if (title != null) {
                title.setTextColor(this.getResources().getColor(R.color.mainAppColor));
            }
        }

        int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if (dividerId != 0) {
            View divider = ad.findViewById(dividerId);
            if (divider != null)
                divider.setBackgroundColor(this
                        .getResources().getColor(R.color.mainAppColor));
        }
    }

    /**
     * Device contacts only flip the pending flag, and processFavorite writes it when leaving. For
     * other contacts, adding inserts mPerson and stores the returned local DB ID. Removing keeps
     * the row if the person still has a group and deletes it otherwise, then clears the flag in
     * the person pool.
     */
    public synchronized void onFavoriteButtonClick() {
        if (mPerson.isDevContact()) {
            // 즐겨찾기를 토글한다. DB 반영은 화면을 나갈 때 한다
            mIsFavorite = !mIsFavorite;
            mBtnFavorite.setImageResource(mIsFavorite ? R.drawable.nav_icn_fav_press : R.drawable.button_common_favorite_off);
        } else {
            if (mIsFavorite == false) {
                // 즐겨찾기에 등록한다
                mPerson.setFavorite(true);

                int new_dbid = SynapseApp.PersonChangeHandler.insertPerson(mPerson);
                mPerson.setLocalDBID(new_dbid);

                SynapseApp.PersonChangeHandler.updateOrgChart();
                SynapseApp.PersonChangeHandler.updateRecents(null);

                mIsFavorite = mPerson.getFavorite();
                mBtnFavorite.setImageResource(mIsFavorite ? R.drawable.nav_icn_fav_press : R.drawable.button_common_favorite_off);
            } else {
                // 즐겨찾기에서 제거한다
                mPerson.setFavorite(false);

                mIsFavorite = mPerson.getFavorite();
                mBtnFavorite.setImageResource(mIsFavorite ? R.drawable.nav_icn_fav_press : R.drawable.button_common_favorite_off);

                // A CNL type 0 contact that is no longer a favorite loses the edit button at once.
                if (mPerson.getCNLType() == 0) {
                    mBtnEdit.setVisibility(View.INVISIBLE);
                }

                // 그룹이 있으면 갱신하고, 없으면 로컬 DB에서 삭제한다
                if (mPerson.getGroup().length() > 0) {
                    // The same object is passed as both new and old, so only the favorite flag set
                    // above differs from what is stored.
                    SynapseApp.PersonChangeHandler.updatePerson(mPerson, mPerson, false);
                } else {
                    SynapseApp.PersonChangeHandler.deletePerson(mPerson);
                }

                SynapseApp.PersonChangeHandler.updateOrgChart();
                SynapseApp.PersonChangeHandler.updateRecents(null);

                // The person pool is keyed by email and domain, separate from the local DB row
                // updated above, so it is cleared here as well.
                mPersonDBAccessor.setPersonPoolFavoriteWithEmailAddr(mPerson.getEmailAddr(), mPerson.getDomain(), false);
            }
        }
    }

    //<editor-fold desc="Implements OrgDBAccessor.CallbackListener">
    @Override
    public void onOrgDBEvent(OrgDBAccessor.OrgDBEventID evtID, int param1, int param2, int param3, int param4, Object extra) {
        // Only org-info or root-CNL updates matter here. The refill is posted to the UI thread and
        // is skipped while in edit mode.
        switch (evtID) {
            case ORG_INFO_OR_ROOT_CNL_UPDATED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillInfoWithPerson();
                    }
                });
                break;


            default:

                break;
        }
    }
    //</editor-fold>

    @Override
    public void onPause() {
        // The sensor is stopped and dropped on every pause, so onResume builds a fresh one.
        super.onPause();

        if (mCustomizer.isScreenOnOffByProximitySensorUsed) {
            if (mProximitySenser != null) {
                mProximitySenser.stop();
                mProximitySenser = null;
            }
        }
    }

    //<editor-fold desc="Implements PersonDBAccessor.CallbackListener">
    @Override
    public void onPersonDBEvent(PersonDBAccessor.PersonDBEventID evtID, int reqID, int senderHashCode,
                                int receiverHashCode, boolean isUpdated,
                                int reasonTypeValue, Object extraObj /* Person Object */) {
        // Only events carrying the request ID that syncPerson sends are handled; events for other
        // requests pass through untouched.
        if (reqID != 1014) // 1014 요청과 관련없는 event는 return
            return;

        if ((evtID == PersonDBAccessor.PersonDBEventID.REQUEST_PERSON_DONE)
                || (evtID == PersonDBAccessor.PersonDBEventID.REQUEST_JCPERSON_DONE)) {//using by 1014

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // When isUpdated, a copy of the returned Person replaces mPerson. The local DB
                    // is written only for stored persons, and a recent item is moved to the new
                    // cache DB ID both in memory and in the main DB. The sync flag is cleared and
                    // the screen refilled whether or not anything changed.
                    if (isUpdated) {
                        Person newPerson = new Person((Person) extraObj);

                        if (mPerson.isStoredInLocalDB()) {
                            SynapseApp.PersonChangeHandler.updatePerson(newPerson, mPerson, true);
                        }

                        SynapseApp.PersonChangeHandler.updateOrgChart();

                        if (mRecentItem != null) {
                            Recent recent = mRecentItem.getLast();
                            recent.setContactID(newPerson.getCacheDBID());

                            SynapseService.getInstance().getMainDBHelper().updateRecentContactID(recent.getID(), newPerson.getCacheDBID());
                            SynapseApp.PersonChangeHandler.updateRecents(recent);
                        } else
                            SynapseApp.PersonChangeHandler.updateRecents(null);

                        mPerson = newPerson;
                    }

                    mIsSyncNeeded = false;
                    fillInfoWithPerson();
                    mProfileHeader.setThumbnailButtonEnabled(true);
                    mCpvProgress.setVisibility(View.INVISIBLE);
                }
            });
        } else if ((evtID == PersonDBAccessor.PersonDBEventID.REQUEST_PERSON_FAILURE)
                || (evtID == PersonDBAccessor.PersonDBEventID.REQUEST_JCPERSON_FAILURE)) {
            // Aborted requests are dropped without any UI change, so the progress view and retry
            // button keep their state.
            if (reasonTypeValue == SnailPhoneEngine.ReasonType.Aborted.value()) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProfileHeader.setThumbnailButtonEnabled(true);
                    mCpvProgress.setVisibility(View.INVISIBLE);

                    // Each known reason gets its own notice. NotFound counts as a finished sync
                    // and refills the screen. Any other reason shows retry and a connection error.
                    if (reasonTypeValue == SnailPhoneEngine.ReasonType.Incompatible.value()) {
                        SynapseService.getInstance().getCADManager().showIncompatibleError(BaseInfoActivity.this);
                    } else if (reasonTypeValue == SnailPhoneEngine.ReasonType.CertVerifyFailed.value()) {
                        SynapseService.getInstance().getCADManager().showCertVerifyFailed(BaseInfoActivity.this);
                    } else if (reasonTypeValue == SnailPhoneEngine.ReasonType.Unauthorized.value()) {
                        SynapseService.getInstance().getCADManager().showUnauthorized(BaseInfoActivity.this);
                    } else if (reasonTypeValue == SnailPhoneEngine.ReasonType.NotFound.value()) {
                        // If not found data
                        mIsSyncNeeded = false;
                        fillInfoWithPerson();
                    } else if (reasonTypeValue == SnailPhoneEngine.ReasonType.OrgLicenseExpired.value()) {
                        SynapseService.getInstance().getCADManager().showBlockNotice(BaseInfoActivity.this,
                                SnailPhoneEngine.ReasonType.OrgLicenseExpired);
                    } else {
                        mBtnRetry.setVisibility(View.VISIBLE);
                        Log.i("BaseActivity", "<<<<<<<<<<<<<<<<< runOnUiThread : showServerConnFailure>>>>>>>>>>>>>>");
                        SynapseService.getInstance().getCADManager().showServerConnFailure(BaseInfoActivity.this);
                    }
                }
            });
        }
    }
    //</editor-fold>

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) writes the favorite, so holding the key does
        // not write it again. The event is still passed to super either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                processFavorite();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the guard here re-enables call, chat and thumbnail after a launched screen
        // returns.
        mDoPreventDoubleTouch = false;
        if (mCustomizer.isScreenOnOffByProximitySensorUsed) {
            if (mProximitySenser == null) {
                mProximitySenser = new SynapseUtils.ProximitySensor(this);
                mProximitySenser.start();
            }
        }

        // Profile Sync
        final String emailAddr = mPerson.getEmailAddr();
        // Sync runs for any non-device contact outside an external SIP domain, or for any contact
        // whose email is longer than 3 characters. syncPerson still does nothing unless
        // mIsSyncNeeded.
        if ((mPerson.isDevContact() == false && mIsExternalSIPDomain == false) || ((emailAddr != null) && (emailAddr.length() > 3)))
            syncPerson();
    }

    public synchronized void onThumbnailButtonClick() {
        // The photo view opens only when a small image exists, and the tap guard holds until the
        // next resume.
        if (mPerson.getPhoto().getSmallImage() != null) {
            if (mDoPreventDoubleTouch) {
                return;
            }
            mDoPreventDoubleTouch = true;

            SynapseApp.startPhotoViewActivity(this, mPerson);
        }
    }

    @Override
    public void onUpdateJContactInfoFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType rt, String detail) {
        Log.i("BaseActivity", "onUpdateJContactInfoFailure >>> " + String.format("errorType: %s, rt: %s, det: %s", errorType, rt, detail));
        // Same handling as create failure: drop the saving dialog on the UI thread, then show a
        // connection error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPD != null) {
                    mPD.dismiss();
                    mPD = null;
                }

                SynapseService.getInstance().getCADManager().showServerConnFailure(BaseInfoActivity.this);
            }
        });
    }

    @Override
    public void onUpdateJContactInfoSuccess() {
        Log.i("BaseActivity", "onUpdateJContactInfoSuccess >>> ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /* Person Update  */
                mJContactEditFooter.hideProgressDialog();
                // The footer's new Person is inserted into the pool first, on both the new and the
                // existing path.
                Person NewPerson = mJContactEditFooter.getNewPerson();
                mPersonDBAccessor.insertPerson(NewPerson);

                // A new JContact refreshes the contacts tab and closes, and mPD is dismissed here
                // because setEditable is not reached on this path.
                if (mCustomizer.isNewJContact) {
                    ContactsFragment contactstab = MainActivity.getInstance().getContactsFragment();
                    if (contactstab != null) {
                        contactstab.requestJContactChildNodeList();
                    }

                    if (mPD != null) {
                        mPD.dismiss();
                        mPD = null;
                    }
                    finish();
                } else {
                    // LocalDBID < 0 : Insert, LocalDBID > -1 : Update
                    if (NewPerson.getLocalDBID() < 0) {
                        // A negative local DB ID means no row exists yet, so a row is inserted
                        // only when the person has a group. Otherwise the existing row is updated
                        // against the old mPerson. Leaving edit mode then dismisses mPD when the
                        // fade ends.
                        if (NewPerson.getGroup().length() > 0) {
                            SynapseApp.PersonChangeHandler.insertPerson(NewPerson);
                        }
                    } else {
                        // UPDATE CASE
                        SynapseApp.PersonChangeHandler.updatePerson(NewPerson, mPerson, false);
                    }

                    mPerson = NewPerson;
                    setEditable(false);
                }
            }
        });
    }

    //<editor-fold desc="Implements GetAllStreamDataCallback">
    @Override
    public void onGetAllStreamDataUserProfile(long streamID, int sectionID, byte[] propertyValue) {
    }

    @Override
    public void onGetAllStreamDataAppSpec(long streamID, int sectionID, String appID, byte[] appSpec) {
        // Only stream 0 marks the app spec as updated; the flag waits for that stream's success or
        // failure.
        if (streamID == 0) {
            mIsAppSpecUpdated = true;
        }
    }

    /**
     * The remaining stream sections are accepted and ignored, since only app-spec data affects
     * this screen.
     */
    @Override
    public void onGetAllStreamDataPNumberList(long streamID, int totalNum, byte[] cNumberName) {
    }

    @Override
    public void onGetAllStreamDataCNumbers(long streamID, int number_num, byte[] extensionNum) {
    }

    @Override
    public void onGetAllStreamDataRootCNL(long streamID, int number_num, byte[] extensionNum) {
    }

    @Override
    public void onGetAllStreamDataServerInfo(long streamID, int number_num, byte[] extensionNum) {
    }

    @Override
    public void onGetAllStreamDataNotiBoardInfo(long streamID, int number_num, byte[] extensionNum) {
    }

    @Override
    public void onGetAllStreamDataUserImage(long streamID, int param1, boolean isLast, byte[] source, byte[] altimage) {
    }

    @Override
    public void onGetAllStreamDataObjects(long streamID, int objNum, byte[] objIDs) {
    }

    @Override
    public void onGetAllStreamDataRootJCNL(long streamID, int param1, byte[] groupNum) {
    }

    @Override
    public void onGetAllStreamDataJGroupTable(long streamID, int param1, byte[] table) {
    }

    @Override
    public void onGetAllStreamDataOrgTable(long streamID, int param1, byte[] table) {
    }

    @Override
    public void onGetAllStreamDataRankTable(long streamID, int param1, byte[] table) {
    }

    @Override
    public void onGetAllStreamDataExtSIPServerInfo(long streamID, int param1, byte[] table) {
    }

    @Override
    public void onGetAllStreamDataDivTable(long streamID, int param1, byte[] table) {
    }

    @Override
    public void onGetAllStreamDataOrg(long streamID, int param1, byte[] table) {
    }

    @Override
    public void onGetAllStreamDataSuccess(long streamID, boolean isLast) {
        // After stream 0 succeeds with a new app spec, the current rows are redrawn without
        // rebuilding them; isLast is not checked.
        if (streamID == 0 && mIsAppSpecUpdated) {
            mIsAppSpecUpdated = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProfileInfoAdapter != null) {
                        mProfileInfoAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onGetAllStreamDataFailure(long streamID, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String detail) {
        // A failed stream 0 clears the flag, so a later success on that stream cannot redraw from
        // a stale mark.
        if (streamID == 0) {
            mIsAppSpecUpdated = false;
        }
    }
    //</editor-fold>

    public synchronized void setEditable(boolean isEditable) {
        // The flag is set first. When leaving, fillInfoWithPerson below would return early if it
        // were still true.
        mIsEditable = isEditable;

        // fade-in layout
        if (isEditable) {
            // Buttons are disabled as well as hidden, so taps during the fade do nothing.
            mBtnBack.setEnabled(false);
            mBtnFavorite.setEnabled(false);
            mBtnEdit.setEnabled(false);

            mBtnBack.setVisibility(View.INVISIBLE);
            mBtnFavorite.setVisibility(View.INVISIBLE);
            mBtnEdit.setVisibility(View.INVISIBLE);

            mRlTopBar.setBackgroundResource(R.color.commonGrayBackground);
            mProfileHeader.setEditable(true);

            // The adapter is cleared and the info footer removed, so only the edit footer's rows
            // remain in the list.
            mLvContent.setAdapter(null);
            mLvContent.removeFooterView(mFooterView);

            mProfileEditFooter.update(mPerson);

            if (mIsJCotanct) {
                if(mJContactEditFooter == null) {
                    mJContactEditFooter = new JContactEditFooter(this, mLvContent, mCustomizer.isNewJContact);
                }
                mJContactEditFooter.update(mPerson, mCustomizer.jContactGroupName);
            }

            // Exactly one edit footer is added, and it is the same one the leave branch removes.
            mLvContent.addFooterView(mIsJCotanct ? mJContactEditFooter.getView() : mProfileEditFooter.getView());

            mBtnCancel.setAnimation(mAniShow);
            mBtnDone.setAnimation(mAniShow);

            mBtnCancel.setVisibility(View.VISIBLE);
            mBtnDone.setVisibility(View.VISIBLE);

            // The listener is replaced on every call because mAniShow is shared. Cancel and Done
            // stay disabled until the fade ends, then the list scrolls to the top.
            mAniShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mBtnCancel.setEnabled(false);
                    mBtnDone.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBtnCancel.setEnabled(true);
                    mBtnDone.setEnabled(true);

                    mLvContent.smoothScrollToPosition(0);
                }
            });

            mAniShow.start();
        } else {
            mBtnCancel.setEnabled(false);
            mBtnDone.setEnabled(false);

            mBtnCancel.setVisibility(View.INVISIBLE);
            mBtnDone.setVisibility(View.INVISIBLE);

            mRlTopBar.setBackgroundResource(R.color.actionBarNormal);
            mProfileHeader.setEditable(false);

            // The refill rebuilds the list and recomputes favorite visibility, which the check
            // below reads.
            fillInfoWithPerson();

            mLvContent.removeFooterView(mIsJCotanct ? mJContactEditFooter.getView() : mProfileEditFooter.getView());
            mLvContent.addFooterView(mFooterView);

            mBtnBack.setAnimation(mAniShow);
            mBtnEdit.setAnimation(mAniShow);

            mBtnBack.setVisibility(View.VISIBLE);
            mBtnEdit.setVisibility(View.VISIBLE);

            // Favorite is animated only if the refill left it visible, so a hidden button does not
            // flash in.
            if (mBtnFavorite.getVisibility() == View.VISIBLE)
                mBtnFavorite.setAnimation(mAniShow);

            mAniShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mBtnBack.setEnabled(false);
                    mBtnFavorite.setEnabled(false);
                    mBtnEdit.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end of this fade is where the saving dialog from onDoneButtonClick or
                    // from update success is dismissed.
                    if (mPD != null) {
                        mPD.dismiss();
                        mPD = null;
                    }
                    mBtnBack.setEnabled(true);
                    mBtnFavorite.setEnabled(true);
                    mBtnEdit.setEnabled(true);
                }
            });

            mAniShow.start();
        }
    }

    public synchronized void syncPerson() {
        // Does nothing once a sync has finished. Results for the requests below arrive in
        // onPersonDBEvent.
        if (mIsSyncNeeded) {
            // The thumbnail button is enabled only when config allows user photos to be displayed.
            if (mSPManager.config.parserHolder.isUserPhotoDisplayed()) {
                mProfileHeader.setThumbnailButtonEnabled(true);
            } else {
                mProfileHeader.setThumbnailButtonEnabled(false);
            }

            mBtnRetry.setVisibility(View.INVISIBLE);

            final String emailAddr = mPerson.getEmailAddr();
            final String domain = mPerson.getDomain();
            // An email of at least 3 characters is looked up directly; without one, the first
            // object name and the person's domain are used. A request that cannot be sent shows
            // retry and a connection error.
            if (emailAddr != null && emailAddr.length() >= 3) {
                if (mPersonDBAccessor.requestPerson(1014, 0, 0, mPerson, false, true) == null) {
                    mCpvProgress.setVisibility(View.INVISIBLE);
                    mBtnRetry.setVisibility(View.VISIBLE);
                    Log.i("BaseActivity", "[BaseInfoActivity] <<<<<<<<<<<<<<<<< syncPerson by Email " + mPerson.getEmailAddr() + ": showServerConnFailure>>>>>>>>>>>>>>");
                    SynapseService.getInstance().getCADManager().showServerConnFailure(this);
                }
                Log.i("BaseActivity", "[BaseInfoActivity] <<<<<<<<<<<<<<<<< syncPerson by Email " + mPerson.getEmailAddr() + ": Success>>>>>>>>>>>>>>");
            } else {
                ArrayList<String> aObjName = mPerson.getObjectArray();
                if (aObjName != null) {
                    if (aObjName.size() > 0) {
                        // Email 이 없는 경우 ObjectName 으로 조회한다
                        if (mPersonDBAccessor.requestPersonByObjName(1014, 0, 0, aObjName.get(0), domain, false) == false) {
                            mCpvProgress.setVisibility(View.INVISIBLE);
                            mBtnRetry.setVisibility(View.VISIBLE);
                            Log.i("BaseActivity", "[BaseInfoActivity] <<<<<<<<<<<<<<<<< syncPerson By Objname" + aObjName.get(0) + ": showServerConnFailure>>>>>>>>>>>>>>");
                            SynapseService.getInstance().getCADManager().showServerConnFailure(this);
                        }
                        Log.i("BaseActivity", "[BaseInfoActivity] <<<<<<<<<<<<<<<<< syncPerson By Objname " + aObjName.get(0) + " : Success>>>>>>>>>>>>>>");
                    }
                }
            }
        }
    }
}
