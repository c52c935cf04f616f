/*
 * Shows and edits the signed-in user's own account: profile fields, photo, status message and
 * numbers, plus password change, sign-out and account deletion. On create the activity registers
 * with the phone manager's listener list and the org database accessor, builds the local person
 * from the stored config and renders it into a list with a header and footer. Each resume asks the
 * server for account info until the numbers callback clears the sync flag. The screen has three
 * modes (view, profile edit and password change) that swap list headers, footers and top-bar
 * buttons, and Cancel and Done check password mode first. Blocking requests run on a private
 * handler thread behind a progress dialog, and their results come back through the callback
 * interfaces, which hand UI work to the main thread with runOnUiThread; deinitialize undoes the
 * registrations once, on destroy or before the app terminates.
 */
package com.melridex.synapse.MiscContactInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.melridex.neutron.android.SKVWriter;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseFragmentActivity;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscCommonView.AuthenticationDialogFragment;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.HangulUtils;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.audio.DeleteUserAccountCallback;
import app.audio.LogoutCallback;
import app.audio.SnailPhoneManager;
import app.audio.UserAccountCallback;
import app.audio.UserAccountInfoUpdateListener;
import com.melridex.synapse.ReqCode;

/**
 * Implements the engine's account, logout, update and delete callbacks and the org database
 * listener, so it must be added to and removed from both listener lists; onCreate adds it and
 * deinitialize removes it.
 */
public class MyInfoActivity extends BaseFragmentActivity implements View.OnClickListener, OrgDBAccessor.CallbackListener, UserAccountCallback, LogoutCallback, UserAccountInfoUpdateListener, DeleteUserAccountCallback, AuthenticationDialogFragment.AuthenticationDialogListener
{
    /**
     * Service singleton captured in onCreate; the activity finishes at once if it is null, so the
     * rest of the code can use it without checks.
     */
    private SynapseService mMainService;
    private ProgressDialog mPD; // for sign-out, account deletion and account update
    /**
     * Shared phone manager; its config holds the persisted copy of the user's person, photo and
     * c-numbers that this screen reads and refreshes.
     */
    private SnailPhoneManager mSPManager;
    private OrgDBAccessor mOrgDBAccessor;
    /**
     * Background looper for blocking engine calls (unregister, logout, delete, update), so they
     * never run on the main thread; it is quit in deinitialize.
     */
    private HandlerThread mHandlerThread;

    /**
     * The profile currently shown, built from the config in onCreate and replaced by mNewPerson
     * after a successful profile update.
     */
    private Person mPerson;
    /**
     * Candidate profile built when Done is pressed; doUpdateUserAccount reads it on the handler
     * thread and onUpdateUserAccountInfoSuccess promotes it to mPerson.
     */
    private Person mNewPerson;

    /**
     * List header with the thumbnail and name; it is removed while in password change mode and
     * added back when leaving it.
     */
    private ProfileHeader mProfileHeader;
    private ProfileEditFooter mProfileEditFooter;
    private View mFooterView;
    /**
     * Views of password change mode, inflated on entry and set back to null on exit, so the
     * password fields are only usable while mIsPasswordChangeMode is true.
     */
    private View mPasswordChangeAuthView = null;
    private View mPasswordChangeEditView = null;
    private EditText mEtCurPassword = null;
    private EditText mEtNewPassword = null;
    private EditText mEtConfirmPassword = null;

    private RelativeLayout mRlTopBar;
    private TextView mTvTitle;
    private ImageButton mIbtnBack;
    private ImageButton mBtnEdit;
    private CircularProgressView mCpvProgress;
    private Button mBtnRetry;
    private Button mBtnCancel;
    private Button mBtnDone;
    private ListView mLvContent;
    private Animation mAniShow;

    /**
     * Message for showToast, set just before each call.
     */
    private String mToastString = null;
    private Toast mToast = null;
    /**
     * Set by doUpdateUserAccount and read by the update callbacks to choose between the
     * password-change path and the profile path.
     */
    private boolean mIsUpdatingWithPassword = false;
    /**
     * Picks which part of the password auth layout is shown and whether the current-password field
     * gets focus and the keyboard on entry.
     */
    private boolean mIsPasswordChangeAuthUsed;
    /**
     * True until the c-numbers callback arrives; while true, each resume and Retry request account
     * info again.
     */
    private boolean mIsSyncNeeded;

    /**
     * Order of this list is the display order of the info rows built in fillInfoWithPerson.
     */
    private ArrayList<String> mMetaTagList = null;
    /**
     * Maps a tag to the row action type stored under the type key of each row map; a tag with no
     * entry gives a null type.
     */
    private Map<String, String> mMetaTypeMap = null;
    private ProfileInfoAdapter mProfileInfoAdapter = null;

    /**
     * Guards deinitialize so its cleanup runs once even though it is called from onDestroy and
     * from the logout and delete-success paths.
     */
    private boolean mIsDeinitialized = false;
    /**
     * Profile edit mode flag; while set, fillInfoWithPerson does nothing so server refreshes
     * cannot overwrite the rows while editing.
     */
    private boolean mIsEditable = false;
    private boolean mIsPasswordChangeMode = false;
    /**
     * Blocks a second photo viewer launch from repeated thumbnail taps; cleared again in onResume.
     */
    private boolean mDoPreventDoubleTouch = false;

    /**
     * Synchronized with the flag check so two callers cannot both run the cleanup.
     */
    private synchronized void deinitialize()
    {
        if (mIsDeinitialized) return;
        mIsDeinitialized = true;
        // Listener removal and request cancelling are deferred until the service is ready, so they
        // run even if the service is still starting.
        SynapseService.runIfServiceIsReady(new Runnable() {
            public void run() {
                SnailPhoneManager.getInstance().uamHelper.cancelAllRequests(0);
                SnailPhoneManager.getInstance().engineListener.removeListener(MyInfoActivity.this);
                SynapseService.getInstance().getOrgDBAccessor().unsubscribe(MyInfoActivity.this);
            }
        });
        // Header and handler thread are released directly; quitSafely lets work already posted to
        // the looper finish before it stops.
        if (mProfileHeader != null) mProfileHeader.destroy();
        if (mHandlerThread != null) mHandlerThread.quitSafely();
    }

    /**
     * Exits early with RESULT_CANCELED when the service is dead or missing, before any listener is
     * registered, so deinitialize then has nothing registered to remove.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // use the dark layout in night mode
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits; only UI_MODE_NIGHT_YES
        // picks the v2 layout.
        boolean IS_NIGHTMODE = currentNightMode == Configuration.UI_MODE_NIGHT_YES;

        if (!IS_NIGHTMODE)
            setContentView(R.layout.my_info);
        else
            setContentView(R.layout.my_info_v2);

        if (SynapseService.doCheckDead(this))
        {
            setResult(BaseFragmentActivity.RESULT_CANCELED);
            finish();
            return;
        }

        mMainService = SynapseService.getInstance();
        if (mMainService == null)
        {
            setResult(BaseFragmentActivity.RESULT_CANCELED);
            finish();
            return;
        }

        // Registration here is paired with removeListener in deinitialize; without it the account
        // info callbacks never reach this screen.
        mSPManager = SnailPhoneManager.getInstance();
        mSPManager.engineListener.addListener(this);

        // Subscribed so org info updates re-render the rows through onOrgDBEvent.
        mOrgDBAccessor = mMainService.getOrgDBAccessor();
        mOrgDBAccessor.subscribe(this);

        // Started here, before any request can be posted, because doSignOut, doDeleteUserAccount
        // and doUpdateUserAccount all need its looper.
        mHandlerThread = new HandlerThread("my-info-requests");
        mHandlerThread.start();

        // The person is built from the stored config and its object name set, so the screen shows
        // cached data before the server answers.
        mPerson = new Person(mSPManager.config.getMyPerson());
        mPerson.setOnlyOneObjectName(mSPManager.config.getObjName());

        // One 300 ms fade-in shared by every mode switch; each switch sets its own listener on it
        // before starting it.
        mAniShow = new AlphaAnimation(0.0f, 1.0f);
        mAniShow.setDuration(300);

        mRlTopBar = findViewById(R.id.my_info_rlTopBar);
        mTvTitle = findViewById(R.id.my_info_tvTitle);
        mIbtnBack = findViewById(R.id.my_info_btnBack);
        mBtnEdit = findViewById(R.id.my_info_btnEdit);
        mCpvProgress = findViewById(R.id.my_info_cpvProgress);
        mBtnRetry = findViewById(R.id.my_info_btnRetry);
        mBtnCancel = findViewById(R.id.my_info_btnCancel);
        mBtnDone = findViewById(R.id.my_info_btnDone);
        mLvContent = findViewById(R.id.my_info_lvContent);

        // Header goes in before the first setAdapter in fillInfoWithPerson and the footer carries
        // the change-password button wired to onClick.
        mProfileHeader = new ProfileHeader(this, mLvContent, true, false, null, this);
        mProfileEditFooter = new ProfileEditFooter(this, mLvContent, 1);
        mFooterView = getLayoutInflater().inflate(R.layout.my_info_footer, mLvContent, false);
        mFooterView.findViewById(R.id.my_info_footer_btnChnagePassword).setOnClickListener(this);
        mLvContent.addHeaderView(mProfileHeader.getView());
        mLvContent.addFooterView(mFooterView);

        mIbtnBack.setOnClickListener(this);
        mBtnEdit.setOnClickListener(this);
        mBtnRetry.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);

        // Fresh state for each activity: the password auth layout is not used and a server sync is
        // due on the first resume.
        mIsPasswordChangeAuthUsed = false;
        mIsSyncNeeded = true;

        // Tags looked up in the person's data maps, in the order the rows appear.
        mMetaTagList = new ArrayList<String>(Arrays.asList("emailAddr",
                                                           "objid",
                                                           "fext",
                                                           "legf",
                                                           "legm",
                                                           "did",
                                                           "rid",
                                                           "duty",
                                                           "jobTitle",
                                                           "workType",
                                                           "companyName",
                                                           "homepage",
                                                           "address",
                                                           "group"));
        // Type per tag; the number tags map to two-action rows, e-mail to one action and the rest
        // to no action.
        mMetaTypeMap = new HashMap<String, String>();

        mMetaTypeMap.put("emailAddr", "type_one_action");
        mMetaTypeMap.put("objid", "type_no_action");
        mMetaTypeMap.put("fext", "type_two_action");
        mMetaTypeMap.put("legf", "type_two_action");
        mMetaTypeMap.put("legm", "type_two_action");
        mMetaTypeMap.put("did", "type_no_action");
        mMetaTypeMap.put("rid", "type_no_action");
        mMetaTypeMap.put("duty", "type_no_action");
        mMetaTypeMap.put("jobTitle", "type_no_action");
        mMetaTypeMap.put("workType", "type_no_action");
        mMetaTypeMap.put("companyName", "type_no_action");
        mMetaTypeMap.put("homepage", "type_no_action");
        mMetaTypeMap.put("address", "type_no_action");

        // Renders the cached person right away; the server sync in onResume may refresh it later.
        fillInfoWithPerson();

        Log.i("BaseFragmentActivity", "[MyinfoActivity.onCreate]" );

    }

    /**
     * Each resume clears the double-tap guard, so the photo viewer can be opened again after
     * returning, and retries the sync while it is still needed.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        mDoPreventDoubleTouch = false;
        syncMyAccountInfo();

        Log.i("BaseFragmentActivity", "[MyinfoActivity.onResume]" );

    }

    /**
     * Cleanup runs after super.onDestroy; the flag in deinitialize makes a second call from a
     * terminate path harmless.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        deinitialize();
    }

    /**
     * Rebuilds the info rows from mPerson: for each tag in mMetaTagList it gathers every value
     * found under that tag in the person's data maps and turns each into a row map, then sets a
     * fresh adapter. Called from many threads' callbacks but always through runOnUiThread or from
     * the main thread.
     */
    private synchronized void fillInfoWithPerson()
    {
        // Skipped in edit mode so the edit footer and the list are not replaced while the user is
        // typing.
        if (mIsEditable) return;

        mProfileHeader.update(mPerson, null);

        // arrayData holds one map per item; a tag may appear in several maps, giving several rows
        // for one tag.
        ArrayList<Map<String, Object>> arrayData = mPerson.arrayData(this);
        ArrayList<Map<String, Object>> infoData = new ArrayList<Map<String, Object>>();

        for (String tag : mMetaTagList)
        {
            ArrayList<Object> metaValue = new ArrayList<Object>();

            // Values are collected in arrayData order, so rows for the same tag keep the person's
            // item order.
            for (Map<String, Object> data : arrayData)
            {
                if (data.containsKey(tag)) metaValue.add(data.get(tag));
            }

            for (Object obj : metaValue)
            {
                Map<String, Object> dstMap = new HashMap<String, Object>();

                // String example: tag "duty" with value "Lead" becomes a row {duty: "Lead", type
                // key: "type_no_action", tag key: "duty"}.
                if (obj instanceof String)
                {
                    String text = "";

                    if (tag.equals("did"))
                    {
                        if (obj == null) text = "-";
                    }
                    else if (tag.equals("rid"))
                    {
                        if (obj == null) text = "-";
                    }

                    // text stays empty unless set above, so the string value itself is used.
                    if (text.length() == 0) text = (String)obj;

                    dstMap.put(tag, text);
                    // The bracketed keys hold the row metadata beside the value, read by the row
                    // adapter.
                    dstMap.put("!@_<type>_@!", mMetaTypeMap.get(tag));
                    dstMap.put("!@_<tag>_@!", tag);
                }
                else if (obj instanceof PersonItem.CNumber)
                {
                    PersonItem.CNumber cnumObj = (PersonItem.CNumber)obj;

                    dstMap.put(cnumObj.type, cnumObj.cnumber);
                    dstMap.put("!@_<type>_@!", mMetaTypeMap.get(cnumObj.type));
                    dstMap.put("!@_<tag>_@!", cnumObj.type);

                    // Known types get a localized title; any other type keeps the number's own
                    // title.
                    if (cnumObj.type.equals("mobi"))
                        dstMap.put("!@_<title>_@!", getString(R.string.text_mobile));
                    else if (cnumObj.type.equals("home"))
                        dstMap.put("!@_<title>_@!", getString(R.string.text_home));
                    else if (cnumObj.type.equals("fax"))
                        dstMap.put("!@_<title>_@!", getString(R.string.text_fax));
                    else if (cnumObj.type.equals("work"))
                        dstMap.put("!@_<title>_@!", getString(R.string.text_work));
                    else if (cnumObj.type.equals("page"))
                        dstMap.put("!@_<title>_@!", getString(R.string.text_pager));
                    else
                        dstMap.put("!@_<title>_@!", cnumObj.title);
                }

                infoData.add(dstMap);
            }
        }

        // A new adapter is built on every refresh rather than updating the old one.
        mProfileInfoAdapter = new ProfileInfoAdapter(this, mPerson, (ArrayList) infoData);

        mLvContent.setAdapter(mProfileInfoAdapter);
        mProfileInfoAdapter.notifyDataSetChanged();
    }

    /**
     * Only the org info/root update event matters here; the refresh is posted to the main thread
     * because the event may arrive on another thread.
     */
    @Override // from OrgDBAccessor.CallbackListener
    public void onOrgDBEvent(OrgDBAccessor.OrgDBEventID eventID, int req_id, int code, int errno, int type, Object obj)
    {
        switch (eventID)
        {
            case ORG_INFO_OR_ROOT_CNL_UPDATED: // to refresh Profile contents
                runOnUiThread(new Runnable() {
                    public void run() {
                        fillInfoWithPerson();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Reveals the edit button once the engine has picked a server for the request.
     */
    @Override
    public void onGetUserAccountInfoTargetDetermined(int requestId, long objectID, String targetName, String targetAddress, int port)
    {
        Log.i("MyInfoActivity", "MyInfo onGetUserAccountInfoTargetDetermined : " + targetName + " : " + targetAddress);
        setBtnEditVisible();
    }

    /**
     * Handles the profile part of the account info reply; replies for any other object id are only
     * logged.
     */
    @Override
    public void onGetUserAccountInfoProfileSuccess(int requestId, long objectID, int profileVersion, byte[] profile)
    {
        // This fixed object id is the same one passed to uamGetUserAccountInfo in
        // syncMyAccountInfo, so only replies to that request are applied.
        if (objectID == 2097217536L)
        {
            mPerson.getStatusMsg();

            // An empty profile means nothing new is sent; the cached one is kept.
            if (profile.length > 0)
            {
                Log.i("MyInfoActivity", "[MyInfo.onGetUserAccountInfoProfileSuccess] Profile " );
                // Config and mPerson are updated together so the stored copy and the shown copy
                // carry the same version and bytes.
                mSPManager.config.refreshMyProfile(profile);
                mPerson.setVersion(profileVersion);
                mPerson.setProfile(profile);
                runOnUiThread(new Runnable() {
                    public void run() {
                        mProfileHeader.update(mPerson, null);
                    } });
            } else {
                Log.i("MyInfoActivity", "[MyInfo.onGetUserAccountInfoProfileSuccess] No Profile" );
            }
            // Called in both branches, so the edit button appears even when no profile bytes came
            // back.
            setBtnEditVisible();
        }
        else
        {
            Log.i("MyInfoActivity", "[onGetUserAccountInfoProfileSuccess]" + objectID + " != 2097217536");
        }
    }

    /**
     * Applies the photo part of the reply, updating only the images that came back and the version
     * when it differs.
     */
    @Override
    public void onGetUserAccountInfoPhotoSuccess(int requestId, long objectID, int photoVersion, byte[] thumbnail, byte[] photo)
    {
        if (objectID == 2097217536L)
        {
            // doUpdate turns true if any image or the version changed; only then is the photo
            // saved and the main screen's button refreshed.
            boolean doUpdate = false;

            if (photo != null) {
                doUpdate = true;
                mPerson.getPhoto().setLargeImage(photo);
            }

            if (thumbnail != null) {
                doUpdate = true;
                mPerson.getPhoto().setSmallImage(thumbnail);
                Log.i("BaseFragmentActivity", "[MyInfo.onGetUserAccountInfoPhotoSuccess] " + thumbnail );
            }

            // A version change alone is enough to save, even when neither image was sent.
            if (mPerson.getPhoto().getVersion() != photoVersion) {
                doUpdate = true;
                mPerson.getPhoto().setVersion(photoVersion);
            }

            // Both images are saved together, so a side not sent is saved with the value mPerson
            // already held.
            if (doUpdate) {
                mSPManager.config.saveMyPhoto(mPerson.getPhoto().getSmallImage(), mPerson.getPhoto().getLargeImage());

                runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity activity = MainActivity.getInstance();
                        if (activity != null) activity.getMoreFragment().updateMyInfoButton();
                    } });
            }

            setBtnEditVisible();
        }
        else
        {
            Log.i("MyInfoActivity", "[onGetUserAccountInfoPhotoSuccess]" + objectID + " != 2097217536");
        }
    }


    /**
     * Applies the c-numbers part of the reply and ends the sync cycle.
     */
    @Override
    public void onGetUserAccountInfoCNumbersSuccess(int requestId, long objectID, int cnumbersVersion, byte[] cnumbers)
    {
        if (objectID == 2097217536L)
        {
            // The numbers are replaced only when the version differs, so a reply with the same
            // version leaves mPerson untouched.
            if (mPerson.getCNumbersVersion() != cnumbersVersion) {
                Log.i("MyInfoActivity", "[MyInfoActivity.java onGetUserAccountInfoCNumbersSuccess] version " + mPerson.getCNumbersVersion() + " --> " + cnumbersVersion);
                mPerson.setCNumbersVersion( cnumbersVersion);

                mPerson.setCNumbers(cnumbers);
                mSPManager.config.refreshMyCNumbers(cnumbers);
            }
            // The config's person is written to the person database on every reply, changed or
            // not.
            mMainService.getPersonDBAccessor().insertPerson(mSPManager.config.getMyPerson());
            // Clearing the flag stops later resumes from requesting account info again for this
            // activity.
            mIsSyncNeeded = false;
            setBtnEditVisible();
        }
        else
        {
            Log.i("MyInfoActivity", "[onGetUserAccountInfoCNumbersSuccess]" + objectID + " != 2097217536");
        }
    }

    /**
     * The objects part is ignored apart from showing the edit button.
     */
    @Override
    public void onGetUserAccountInfoObjectsSuccess(int requestId, long objectID, int objectVersion, byte[] objects){
        setBtnEditVisible();   // objects are not used here
    }


    /**
     * Applies to the account info request only; replies for other ids and aborted requests change
     * nothing.
     */
    @Override
    public void onGetUserAccountInfoFailure(int requestId, long objectID, SnailPhoneEngine.ErrorType etype, SnailPhoneEngine.ReasonType rtype, String description)
    {
        if (objectID != 2097217536L)
        {
            // mismatch
            return;
        }

        // Aborted covers requests cancelled by cancelAllRequests in deinitialize, so no error UI
        // shows while the screen is closing.
        if (rtype == SnailPhoneEngine.ReasonType.Aborted)
        {
            // ignore aborted requests
            return;
        }

        // Incompatible and certificate failures get dedicated dialogs; Unauthorized shows nothing;
        // any other reason shows Retry, which calls syncMyAccountInfo.
        runOnUiThread(new Runnable() {
            public void run() {
                mProfileHeader.setThumbnailButtonEnabled(true);
                mCpvProgress.setVisibility(View.INVISIBLE);

                if (rtype == SnailPhoneEngine.ReasonType.Incompatible)
                    mMainService.getCADManager().showIncompatibleError(MyInfoActivity.this);
                else if (rtype == SnailPhoneEngine.ReasonType.CertVerifyFailed)
                    mMainService.getCADManager().showCertVerifyFailed(MyInfoActivity.this);
                else if (rtype != SnailPhoneEngine.ReasonType.Unauthorized)
                    mBtnRetry.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs the first-time reveal only while the edit button is hidden or the progress view is
     * shown, so later callbacks of the same reply do not rebuild the list again.
     */
    private void setBtnEditVisible()
    {
        // Visibility is read on the calling thread and the change is posted to the main thread, so
        // two callbacks close together may both post the refresh.
        if ((mBtnEdit.getVisibility() != View.VISIBLE)||(mCpvProgress.getVisibility()==View.VISIBLE)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    fillInfoWithPerson();
                    mProfileHeader.setThumbnailButtonEnabled(true);
                    mBtnEdit.setVisibility(View.VISIBLE);
                    mCpvProgress.setVisibility(View.INVISIBLE);
                } });
        }
    }

    /**
     * Dispatches by view id: the top bar buttons, the header thumbnail and the footer's
     * change-password button.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.my_info_btnBack:
                onBackButtonClick();
                break;
            case R.id.my_info_btnEdit:
                onEditButtonClick();
                break;
            case R.id.my_info_btnRetry:
                syncMyAccountInfo();
                break;
            case R.id.my_info_btnCancel:
                onCancelButtonClick();
                break;
            case R.id.my_info_btnDone:
                onDoneButtonClick();
                break;
            // The photo viewer opens only when there is a small image to show.
            case R.id.profile_header_ibtnThumbnail:
                if (mPerson.getPhoto().getSmallImage() == null) return;
                // Second tap is ignored until onResume clears the flag after the viewer closes.
                if (mDoPreventDoubleTouch) return;
                mDoPreventDoubleTouch = true;
                SynapseApp.startPhotoViewActivity(this, mPerson);
                break;
            // Enters password change mode, which swaps the list header and footer for the password
            // views.
            case R.id.my_info_footer_btnChnagePassword:
                setPasswordChangeMode(true);
                break;
            default:
                break;
        }
    }

    /**
     * Leaving the screen from view mode reports RESULT_CANCELED.
     */
    private synchronized void onBackButtonClick()
    {
        setResult(BaseFragmentActivity.RESULT_CANCELED);
        finish();
    }

    /**
     * Enters profile edit mode; the spec lookup here does not affect that.
     */
    private synchronized void onEditButtonClick()
    {
        String useBtnDel = mSPManager.config.parserHolder.getSpec().getString("myinfo", "use_btn_del");
        if (useBtnDel != null) {
            useBtnDel.equals("0");
        }

        setEditable(true);
    }

    /**
     * Asks for confirmation before signing out; the dialog's title text and divider are then
     * recoloured with the app colour.
     */
    private void onSignOutButtonClick()
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_title_sign_out))
                .setMessage(getString(R.string.alert_msg_sign_out)).setPositiveButton(getString(R.string.button_signout), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        doSignOut();
                    }
                }).setNegativeButton(getString(R.string.button_cancel), null).show();

        // getIdentifier returns 0 when the platform has no such id, and findViewById may return
        // null on some dialog themes, so both are checked before styling.
        int dlgTitleId = dlg.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null);

        if (dlgTitleId != 0) {
            TextView tvDialogTitle = (TextView) dlg.findViewById(dlgTitleId);

            if (tvDialogTitle != null) {
                tvDialogTitle.setTextColor(this.getResources().getColor(R.color.mainAppColor));
            }
        }

        // Same lookup for the title divider, which also may not exist.
        int dividerId = dlg.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null);
        if (dividerId != 0) {
            View divider = dlg.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(this.getResources().getColor(R.color.mainAppColor));
            }
        }
    }

    /**
     * Signs out on the handler thread: it stops the registration worker, unregisters audio with a
     * blocking call, then asks the engine to log out. Success arrives later through
     * onLogoutSuccess; only an immediate failure is handled here.
     */
    private void doSignOut()
    {
        // Indeterminate, non-cancelable progress dialog so the user cannot act while sign-out
        // runs; the callbacks dismiss it.
        mPD = ProgressDialog.show(this, "", getString(R.string.progress_signingout), true, false);

        // A new Handler on the shared looper; work posted by sign-out, delete and update runs one
        // at a time in post order.
        Handler requestHandler = new Handler(mHandlerThread.getLooper());
        requestHandler.post(new Runnable() {
            public void run() {
                // Registration worker is disabled first so it cannot re-register while
                // unregistering and logging out; every failure path enables it again.
                mMainService.disableRegWorker();

                // Blocking call, which is why this runs off the main thread.
                mSPManager.audioHelper.unregisterBlocking(4000);

                // The device key is passed as the account name, and the logout type removes only
                // the stored password.
                String accountName = SynapseUtils.getDevKey(MyInfoActivity.this);
                SnailPhoneEngine.RetVal result = mSPManager.uamHelper.manager.engine.uamLogout(SnailPhoneEngine.LogoutType.RemovePasswordOnly, accountName);

                // Immediate failure means no logout callback will come, so this path restores the
                // worker and the UI itself.
                if (result.isFail()) {
                    mMainService.enableRegWorker();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mPD != null) {
                                mPD.dismiss();
                            }

                            mMainService.getCADManager().showServerConnFailure(MyInfoActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks for confirmation, then an authentication dialog collects the password; its positive
     * click lands in onDialogPositiveClick.
     */
    private void onDeleteButtonClick()
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_title_delete_user_account))
                .setMessage(getString(R.string.alert_msg_delete_user_account))
                .setPositiveButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment reports back through the AuthenticationDialogListener
                        // methods this activity implements.
                        DialogFragment newFragment = new AuthenticationDialogFragment();
                        newFragment.show(getSupportFragmentManager(), "authentication_dialog_fragment");
                    }
                }).setNegativeButton(getString(R.string.button_cancel), null).show();

        // Same title and divider recolouring as the sign-out dialog, with the same 0 and null
        // checks.
        int dlgTitleId = dlg.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null);

        if (dlgTitleId != 0) {
            TextView tvDialogTitle = (TextView) dlg.findViewById(dlgTitleId);

            if (tvDialogTitle != null) {
                tvDialogTitle.setTextColor(this.getResources().getColor(R.color.mainAppColor));
            }
        }

        int dividerId = dlg.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null);
        if (dividerId != 0) {
            View divider = dlg.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(this.getResources().getColor(R.color.mainAppColor));
            }
        }
    }

    /**
     * The password typed in the authentication dialog goes straight to the delete request.
     */
    @Override // from AuthenticationDialogFragment.AuthenticationDialogListener
    public void onDialogPositiveClick(DialogFragment dialog, String password)
    {
        doDeleteUserAccount(password);
    }

    /**
     * Cancelling authentication does nothing, leaving the account as is.
     */
    @Override // from AuthenticationDialogFragment.AuthenticationDialogListener
    public void onDialogNegativeClick(DialogFragment dialog)
    {
    }

    /**
     * Deletes the account on the handler thread with the same steps as sign-out: stop the
     * registration worker, unregister audio, then call the engine with the password. The outcome
     * arrives through onDeleteUserAccountSuccess or onDeleteUserAccountFailure.
     */
    private void doDeleteUserAccount(String password)
    {
        // The dialog stays until a delete callback or the failure path below dismisses it.
        mPD = ProgressDialog.show(this, "", getString(R.string.progress_deleting_account), true, false);

        Handler requestHandler = new Handler(mHandlerThread.getLooper());
        requestHandler.post(new Runnable() {
            public void run() {
                mMainService.disableRegWorker();

                mSPManager.audioHelper.unregisterBlocking(4000);

                // The password is captured by the runnable and sent as given; no local check is
                // made here.
                SnailPhoneEngine.RetVal result = mSPManager.uamHelper.manager.engine.uamDeleteUserAccount(password);

                // Immediate failure: re-enable registration and show a connection failure dialog.
                if (result.isFail()) {
                    mMainService.enableRegWorker();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mPD != null) {
                                mPD.dismiss();
                            }

                            mMainService.getCADManager().showServerConnFailure(MyInfoActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancel leaves whichever mode is active; password mode is checked first because it replaces
     * the edit UI.
     */
    private synchronized void onCancelButtonClick()
    {
        // Leaving password mode restores the profile header, rows and footer.
        if (mIsPasswordChangeMode) // in password change mode
        {
            setPasswordChangeMode(false);
        }
        else
        {
            // finish(true) discards the edits, then the list is rebuilt in view mode.
            mProfileEditFooter.finish(true);
            setEditable(false);
        }
    }

    /**
     * Done validates and submits: in password mode it checks the three fields before a password
     * update; in edit mode it collects the edited person and submits only if something changed.
     */
    private synchronized void onDoneButtonClick()
    {
        if (mIsPasswordChangeMode) // in password change mode
        {
            // Password fields exist only in password mode, which is why this branch is guarded by
            // mIsPasswordChangeMode.
            String curPassword = mEtCurPassword.getText().toString();
            String newPassword = mEtNewPassword.getText().toString();
            String newConfirmPassword = mEtConfirmPassword.getText().toString();

            // A copy of the current person is used for the password update, so the profile fields
            // sent with it stay as they are.
            mNewPerson = new Person(mPerson);

            // Empty current password: show a toast and focus the field without clearing anything.
            if (curPassword.length() == 0)
            {
                mToastString = getString(R.string.toast_invalid_password);
                showToast();

                mEtCurPassword.requestFocus();

                return;
            }

            int result;

            // A negative result means the new password is rejected; zero or more lets the flow
            // continue.
            result = SynapseUtils.checkPassword(newPassword, newConfirmPassword);

            // -2 and -3 clear only the confirmation field; any other negative code clears both new
            // fields and focuses the new password.
            if (result < 0) {
                switch (result) {
                    case -3:
                    case -2:
                        mToastString = getString(R.string.toast_password_confirm_fail);
                        showToast();

                        mEtConfirmPassword.getText().clear();
                        mEtConfirmPassword.requestFocus();

                        break;
                    default:
                        mToastString = getString(R.string.toast_invalid_password);
                        showToast();

                        mEtNewPassword.getText().clear();
                        mEtConfirmPassword.getText().clear();
                        mEtNewPassword.requestFocus();

                        break;
                }

                return;
            }

            // A new password equal to the current one is refused before any request is made.
            if (curPassword.equals(newPassword)) {
                mToastString = getString(R.string.toast_cur_password_equal_to_new_password);
                showToast();

                mEtNewPassword.getText().clear();
                mEtConfirmPassword.getText().clear();
                mEtNewPassword.requestFocus();

                return;
            }

            // Both passwords given, so doUpdateUserAccount takes the password path.
            doUpdateUserAccount(curPassword, newPassword);
        }
        else
        {
            // finish(false) returns the edited person; an empty name keeps the user in edit mode
            // with focus on the name field.
            mNewPerson = mProfileEditFooter.finish(false);

            // Example: clearing the name gives length 0, so the toast asks for the full name and
            // nothing is sent.
            if (mNewPerson.getName().length() == 0) {
                ProfileEditFooter.MyInfoContext context = (ProfileEditFooter.MyInfoContext) mProfileEditFooter.getContext();
                context.etName.requestFocus();
                mToastString = getString(R.string.toast_fullname_must_be_filled);
                showToast();
            }
            else
            {
                mProfileEditFooter.hideSoftKeyboard();

                // The header's photo selector holds the chosen images, copied into the new person
                // so photo changes are compared and sent.
                mNewPerson.getPhoto().setSmallImage(mProfileHeader.getPhotoSelector().getThumbnailByteArray());
                mNewPerson.getPhoto().setLargeImage(mProfileHeader.getPhotoSelector().getPhotoByteArray());

                // No difference from the shown person is handled as Cancel, with no request.
                if (mNewPerson.personEquals(mPerson))
                {
                    onCancelButtonClick(); //triger to be out of editmode
                }
                else
                {
                    // Null passwords select the profile path in doUpdateUserAccount.
                    doUpdateUserAccount(null, null);
                }
            }
        }
    }

    /**
     * Switches between view and profile edit: swaps the footer, hides or shows the top bar buttons
     * and fades in the buttons of the new mode, keeping them disabled until the fade ends.
     */
    private synchronized void setEditable(boolean isEditable)
    {
        // Set before the list work so the fillInfoWithPerson call in the view branch sees edit
        // mode already off.
        mIsEditable = isEditable;
        Log.i("MyInfoActivity", "setEditable : isEditable = " +isEditable);
        if (isEditable)
        {
            mIbtnBack.setEnabled(false);
            mBtnEdit.setEnabled(false);
            mIbtnBack.setVisibility(View.INVISIBLE);
            mBtnEdit.setVisibility(View.INVISIBLE);
            mRlTopBar.setBackgroundResource(R.color.commonGrayBackground);
            mProfileHeader.setEditable(true);
            // Clearing the adapter hides the info rows while the edit footer is shown.
            mLvContent.setAdapter(null);
            mLvContent.removeFooterView(mFooterView);

            // The edit footer is filled from the shown person before it is added to the list.
            mProfileEditFooter.update(mPerson);
            mLvContent.addFooterView(mProfileEditFooter.getView());
            mBtnCancel.setAnimation(mAniShow);
            mBtnDone.setAnimation(mAniShow);
            mBtnCancel.setVisibility(View.VISIBLE);
            mBtnDone.setVisibility(View.VISIBLE);

            // The shared animation gets a new listener on each switch, which replaces the previous
            // mode's listener.
            mAniShow.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation)
                {
                    mBtnCancel.setEnabled(false);
                    mBtnDone.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mBtnCancel.setEnabled(true);
                    mBtnDone.setEnabled(true);
                }

            });

            mAniShow.start();
        }
        else
        {
            // Edit buttons are disabled before hiding so a tap during the switch cannot reach
            // them.
            mBtnCancel.setEnabled(false);
            mBtnDone.setEnabled(false);
            mBtnCancel.setVisibility(View.INVISIBLE);
            mBtnDone.setVisibility(View.INVISIBLE);
            mRlTopBar.setBackgroundResource(R.color.actionBarNormal);
            mProfileHeader.setEditable(false);

            // The rows are rebuilt first, then the edit footer is replaced by the normal footer.
            fillInfoWithPerson();
            mLvContent.removeFooterView(mProfileEditFooter.getView());
            mLvContent.addFooterView(mFooterView);

            // Back and Edit fade in and stay disabled until the animation ends.
            mIbtnBack.setAnimation(mAniShow);
            mBtnEdit.setAnimation(mAniShow);
            mIbtnBack.setVisibility(View.VISIBLE);
            mBtnEdit.setVisibility(View.VISIBLE);

            mAniShow.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation)
                {
                    mIbtnBack.setEnabled(false);
                    mBtnEdit.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mIbtnBack.setEnabled(true);
                    mBtnEdit.setEnabled(true);
                }

            });

            mAniShow.start();
        }
    }

    /**
     * Switches between the normal list and the password change form; entering removes the profile
     * header and footer and adds freshly inflated auth and edit views, leaving restores them.
     */
    private synchronized void setPasswordChangeMode(boolean isPasswordChange)
    {
        mIsPasswordChangeMode = isPasswordChange;

        // Title and Cancel/Done replace Back and Edit; the top bar turns gray as in edit mode.
        if (isPasswordChange) // normal -> password change mode
        {
            mTvTitle.setVisibility(View.VISIBLE);
            mIbtnBack.setVisibility(View.INVISIBLE);
            mBtnEdit.setVisibility(View.INVISIBLE);
            mRlTopBar.setBackgroundResource(R.color.commonGrayBackground);

            // The adapter is cleared and the profile header and footer removed, so only the
            // password views stay in the list.
            mLvContent.setAdapter(null);
            mLvContent.removeHeaderView(mProfileHeader.getView());
            mLvContent.removeFooterView(mFooterView);

            // Inflated anew on each entry, so fields start empty every time.
            mPasswordChangeAuthView = getLayoutInflater().inflate(R.layout.my_info_password_auth, mLvContent, false);
            // Shows either the auth layout or its empty placeholder, depending on
            // mIsPasswordChangeAuthUsed.
            if (mIsPasswordChangeAuthUsed) {
                mPasswordChangeAuthView.findViewById(R.id.my_info_password_auth_layout).setVisibility(View.VISIBLE);
                mPasswordChangeAuthView.findViewById(R.id.my_info_password_auth_null).setVisibility(View.GONE);
            }
            else {
                mPasswordChangeAuthView.findViewById(R.id.my_info_password_auth_layout).setVisibility(View.GONE);
                mPasswordChangeAuthView.findViewById(R.id.my_info_password_auth_null).setVisibility(View.VISIBLE);
            }
            mLvContent.addHeaderView(mPasswordChangeAuthView);

            // The field references are taken from this view and remain valid until exit sets them
            // to null.
            mPasswordChangeEditView = getLayoutInflater().inflate(R.layout.my_info_password_edit, mLvContent, false);
            mEtCurPassword = (EditText)mPasswordChangeEditView.findViewById(R.id.my_info_password_edit_etCurPw);
            mEtNewPassword = (EditText)mPasswordChangeEditView.findViewById(R.id.my_info_password_edit_etNewPw);
            mEtConfirmPassword = (EditText)mPasswordChangeEditView.findViewById(R.id.my_info_password_edit_etConfirmPw);
            mLvContent.addFooterView(mPasswordChangeEditView);

            // Focus and the soft keyboard are requested after 100 ms, once the footer has been
            // attached to the list.
            if (mIsPasswordChangeAuthUsed == false)
            {
                // A Handler made on the main thread, so the delayed focus runs on it.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEtCurPassword.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mEtCurPassword, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            }

            // Cancel and Done fade in and are disabled until the fade ends.
            mBtnCancel.setAnimation(mAniShow);
            mBtnDone.setAnimation(mAniShow);
            mBtnCancel.setVisibility(View.VISIBLE);
            mBtnDone.setVisibility(View.VISIBLE);

            mAniShow.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation)
                {
                    mBtnCancel.setEnabled(false);
                    mBtnDone.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mBtnCancel.setEnabled(true);
                    mBtnDone.setEnabled(true);
                }
            });

            mAniShow.start();
        }
        else // password change -> normal mode
        {
            // The keyboard is hidden through the confirm field's window token, which must happen
            // before the field references are set to null below.
            InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEtConfirmPassword.getWindowToken(), 0);

            mTvTitle.setVisibility(View.INVISIBLE);
            mBtnCancel.setVisibility(View.INVISIBLE);
            mBtnDone.setVisibility(View.INVISIBLE);
            mRlTopBar.setBackgroundResource(R.color.actionBarNormal);

            // Password views are removed and released, so later Done presses cannot reach stale
            // fields.
            mLvContent.removeHeaderView(mPasswordChangeAuthView);
            mPasswordChangeAuthView = null;
            mLvContent.removeFooterView(mPasswordChangeEditView);
            mPasswordChangeEditView = null;
            mEtCurPassword = null;
            mEtNewPassword = null;
            mEtConfirmPassword = null;

            // The profile header returns before fillInfoWithPerson sets the adapter, then the
            // normal footer is added.
            mLvContent.addHeaderView(mProfileHeader.getView());
            fillInfoWithPerson();
            mLvContent.addFooterView(mFooterView);

            mIbtnBack.setAnimation(mAniShow);
            mBtnEdit.setAnimation(mAniShow);
            mIbtnBack.setVisibility(View.VISIBLE);
            mBtnEdit.setVisibility(View.VISIBLE);

            mAniShow.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation)
                {
                    mIbtnBack.setEnabled(false);
                    mBtnEdit.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mIbtnBack.setEnabled(true);
                    mBtnEdit.setEnabled(true);
                }
            });

            mAniShow.start();
        }
    }

    /**
     * Shows mToastString as a long toast; callers set the string just before calling.
     */
    private void showToast()
    {
        mToast = Toast.makeText(this, mToastString, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * Sends a profile or password update from the handler thread. A null passwordToChange means a
     * profile update; otherwise both passwords are sent. The result arrives through
     * onUpdateUserAccountInfoSuccess or onUpdateUserAccountInfoFailure, which read
     * mIsUpdatingWithPassword.
     */
    private void doUpdateUserAccount(final String passwordToAuthenticate, final String passwordToChange)
    {
        String message;
        // The flag is set on the main thread before the work is posted, so the callbacks see the
        // mode of this request.
        if (passwordToChange == null)
        {
            mIsUpdatingWithPassword = false;
            message = getString(R.string.progress_modifying_my_profile);
        }
        else
        {
            mIsUpdatingWithPassword = true;
            message = getString(R.string.progress_changing_password);
        }
        // Progress text follows the chosen path; the dialog is dismissed by the callbacks or the
        // failure path.
        mPD = ProgressDialog.show(this, "", message, true, false);

        Handler requestHandler = new Handler(mHandlerThread.getLooper());
        requestHandler.post(new Runnable() {
            public void run() {
                Log.i("BaseFragmentActivity", "[doUpdateUserAccount] mNewPerson.getStatusMsg() =  " + mNewPerson.getStatusMsg()+" vs " +mPerson.getStatusMsg());

                // Fields go into an SKV document under section "up", written from mNewPerson.
                SKVWriter doc = new SKVWriter();

                doc.setString("up", "n", mNewPerson.getDispName());
                // The "cs" value is derived from the display name by the Hangul utility, alongside
                // the name itself under "n".
                doc.setString("up", "cs", HangulUtils.convertHangulJamoChoseongIgnoringFortisWithString(mNewPerson.getDispName(), true, true));
                doc.setString("up", "sm", mNewPerson.getStatusMsg());
                doc.setString("up", "dt", mNewPerson.getDuty());

                // 3 is the change mask without the photo; 15 keeps those two low bits and sets two
                // more.
                int changeFlags = 3;
                if (mNewPerson.photoEquals(mPerson) == false) {
                    // include the photo in the update
                    changeFlags = 15;
                }

                // Photo bytes are passed every time; the mask decides whether they are part of the
                // change.
                SnailPhoneEngine.RetVal result = mSPManager.uamHelper.updateUserAccountInfo(passwordToAuthenticate, passwordToChange, doc.getDoc(), mNewPerson.getPhoto().getSmallImage(), mNewPerson.getPhoto().getLargeImage(), changeFlags);

                // The document is released right after the call that used it.
                doc.destroy();

                // NoChanges counts as a failure here but is handled as a Cancel; any other failure
                // shows a connection failure dialog.
                if (result.isFail()) {
                    // The registration worker is enabled again only for the password path.
                    if (mIsUpdatingWithPassword) {
                        mMainService.enableRegWorker();
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mPD != null) {
                                mPD.dismiss();
                            }
                            if (result == SnailPhoneEngine.RetVal.NoChanges)
                            { // when no changes, just close the edit UI
                                onCancelButtonClick();
                            }
                            else
                            {
                                mMainService.getCADManager().showServerConnFailure(MyInfoActivity.this);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * On success, the password path leaves password mode and confirms the change; the profile path
     * promotes mNewPerson, updates the stored copies and main screen, and leaves edit mode.
     */
    @Override
    public void onUpdateUserAccountInfoSuccess()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag set by doUpdateUserAccount picks the path here.
                if (mIsUpdatingWithPassword)
                {
                    if (mPD != null) {
                        mPD.dismiss();
                    }

                    // Leaving password mode rebuilds the profile list before the success dialog
                    // shows.
                    setPasswordChangeMode(false);
                    SynapseService.getInstance().getCADManager().showChangePasswordSuccess(MyInfoActivity.this);
                }
                else {
                    // From here on mNewPerson is the shown person, and the stored config is
                    // brought in line with it.
                    mPerson = mNewPerson;

                    // update the locally cached status message
                    mSPManager.config.getMyPerson().setStatusMsg(mPerson.getStatusMsg());

                    // Null numbers delete the stored file; otherwise it is rewritten with the new
                    // numbers.
                    byte[] cnum = mPerson.getCNumbersSKV();
                    if (cnum != null) {
                        mSPManager.config.refreshMyCNumbers(cnum);
                    } else {
                        mSPManager.config.deleteCNumbersFile();
                    }

                    // The main screen may not exist, in which case its button is not refreshed.
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null) activity.getMoreFragment().updateMyInfoButton();

                    Log.i("MyInfoActivity", "[MyInfoActivity.java onUpdateUserAccountInfoSuccess] mMainService.getPersonDBAccessor().insertPerson");
                    // The config's person, now carrying the new status message and numbers, is
                    // written to the person database.
                    mMainService.getPersonDBAccessor().insertPerson(mSPManager.config.getMyPerson());

                    fillInfoWithPerson();

                    if (mPD != null) {
                        mPD.dismiss();
                    }

                    // Leaving edit mode rebuilds the rows from the new mPerson and restores Back
                    // and Edit.
                    setEditable(false);
                }
            }
        });
    }

    /**
     * Dismisses the progress dialog and shows a dialog by reason; other reasons only dismiss it.
     */
    @Override
    public void onUpdateUserAccountInfoFailure(SnailPhoneEngine.ErrorType etype, SnailPhoneEngine.ReasonType rtype, String desc)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPD != null) {
                    mPD.dismiss();
                }

                // Incompatible and certificate failures get the service's dedicated dialogs.
                if (rtype == SnailPhoneEngine.ReasonType.Incompatible)
                    mMainService.getCADManager().showIncompatibleError(MyInfoActivity.this);
                else if (rtype == SnailPhoneEngine.ReasonType.CertVerifyFailed)
                    mMainService.getCADManager().showCertVerifyFailed(MyInfoActivity.this);
                else if (rtype == SnailPhoneEngine.ReasonType.Unauthorized) {
                    // Only Unauthorized with this exact description shows the auth failure dialog;
                    // other descriptions show nothing.
                    if (desc.equals("Unauthorized locally")) {
                        AlertDialog dlg = new AlertDialog.Builder(MyInfoActivity.this).setTitle(getString(R.string.alert_title_auth_failed)).setMessage(getString(R.string.alert_msg_auth_failed)).setPositiveButton(getString(R.string.button_ok), null).show();

                        int dlgTitleId = dlg.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null);

                        if (dlgTitleId != 0) {
                            TextView tvDialogTitle = (TextView) dlg.findViewById(dlgTitleId);
                            if (tvDialogTitle != null)
                                tvDialogTitle.setTextColor(MyInfoActivity.this.getResources().getColor(R.color.mainAppColor));
                        }

                        int dividerId = dlg.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null);
                        if (dividerId != 0) {
                            View divider = dlg.findViewById(dividerId);
                            if (divider != null)
                                divider.setBackgroundColor(MyInfoActivity.this.getResources().getColor(R.color.mainAppColor));
                        }

                        // In password mode the wrong current password is cleared and refocused for
                        // another try.
                        if (mIsUpdatingWithPassword) {
                            mEtCurPassword.getText().clear();
                            mEtCurPassword.requestFocus();
                        }
                    }
                }
                else if (rtype == SnailPhoneEngine.ReasonType.DuplicatePassphrase) {
                    // DuplicatePassphrase gets its own alert with the same title and divider
                    // styling.
                    AlertDialog dlg = new AlertDialog.Builder(MyInfoActivity.this).setTitle(getString(R.string.alert_title_alert)).setMessage(getString(R.string.alert_msg_auth_duplicate_passphrase)).setPositiveButton(getString(R.string.button_ok), null).show();

                    int dlgTitleId = dlg.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null);

                    if (dlgTitleId != 0) {
                        TextView tvDialogTitle = (TextView) dlg.findViewById(dlgTitleId);
                        if (tvDialogTitle != null)
                            tvDialogTitle.setTextColor(MyInfoActivity.this.getResources().getColor(R.color.mainAppColor));
                    }

                    int dividerId = dlg.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null);
                    if (dividerId != 0) {
                        View divider = dlg.findViewById(dividerId);
                        if (divider != null)
                            divider.setBackgroundColor(MyInfoActivity.this.getResources().getColor(R.color.mainAppColor));
                    }
                }
            }
        });
    }

    /**
     * After deletion the stored profile data is reset, and the OK button cleans up and terminates
     * the app.
     */
    @Override
    public void onDeleteUserAccountSuccess()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset happens before the dialog, so the data is gone even if the dialog is never
                // confirmed.
                mSPManager.config.resetProfileData();

                if (mPD != null) {
                    mPD.dismiss();
                }

                // Confirmation dialog; its OK handler is the only path here that terminates the
                // app.
                AlertDialog dlg = new AlertDialog.Builder(MyInfoActivity.this)
                        .setTitle(getString(R.string.alert_title_delete_user_account))
                        .setMessage(getString(R.string.alert_msg_delete_user_account_success))
                        .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // deinitialize runs first so listeners are removed and the handler
                                // thread quits before the app terminates.
                                deinitialize();
                                ((SynapseApp) getApplicationContext()).terminate();
                            }
                        }).show();

                int dlgTitleId = dlg.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null);

                if (dlgTitleId != 0) {
                    TextView tvDialogTitle = (TextView) dlg.findViewById(dlgTitleId);
                    if (tvDialogTitle != null)
                        tvDialogTitle.setTextColor(MyInfoActivity.this.getResources().getColor(R.color.mainAppColor));
                }

                int dividerId = dlg.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null);
                if (dividerId != 0) {
                    View divider = dlg.findViewById(dividerId);
                    if (divider != null)
                        divider.setBackgroundColor(MyInfoActivity.this.getResources().getColor(R.color.mainAppColor));
                }
            }
        });
    }

    /**
     * Re-enables registration, then shows a reason-specific dialog on the main thread.
     */
    @Override
    public void onDeleteUserAccountFailure(SnailPhoneEngine.ErrorType etype, final SnailPhoneEngine.ReasonType rtype, final String desc)
    {
        // Enabled on the callback's own thread, before the UI work is posted.
        mMainService.enableRegWorker();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPD != null) {
                    mPD.dismiss();
                }

                if (rtype == SnailPhoneEngine.ReasonType.Incompatible)
                    mMainService.getCADManager().showIncompatibleError(MyInfoActivity.this);
                else if (rtype == SnailPhoneEngine.ReasonType.CertVerifyFailed)
                    mMainService.getCADManager().showCertVerifyFailed(MyInfoActivity.this);
                else if (rtype == SnailPhoneEngine.ReasonType.Unauthorized) {
                    // As in the update failure, only this exact description shows the auth failure
                    // dialog.
                    if (desc.equals("Unauthorized locally")) {
                        AlertDialog dlg = new AlertDialog.Builder(MyInfoActivity.this).setTitle(getString(R.string.alert_title_auth_failed)).setMessage(getString(R.string.alert_msg_auth_failed)).setPositiveButton(getString(R.string.button_ok), null).show();

                        int dlgTitleId = dlg.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null);

                        if (dlgTitleId != 0) {
                            TextView tvDialogTitle = (TextView) dlg.findViewById(dlgTitleId);
                            if (tvDialogTitle != null)
                                tvDialogTitle.setTextColor(MyInfoActivity.this.getResources().getColor(R.color.mainAppColor));
                        }

                        int dividerId = dlg.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null);
                        if (dividerId != 0) {
                            View divider = dlg.findViewById(dividerId);
                            if (divider != null)
                                divider.setBackgroundColor(MyInfoActivity.this.getResources().getColor(R.color.mainAppColor));
                        }
                    }
                }
            }
        });
    }

    /**
     * Dismisses progress, cleans up and terminates the app after a logout.
     */
    @Override
    public void onLogoutSuccess()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPD != null) {
                    mPD.dismiss();
                }

                // deinitialize before terminate removes this activity from the listener lists
                // first.
                deinitialize();
                ((SynapseApp) getApplicationContext()).terminate();
            }
        });
    }

    /**
     * Restores registration and reports incompatible or certificate failures; other reasons only
     * dismiss the progress dialog.
     */
    @Override
    public void onLogoutFailure(SnailPhoneEngine.ErrorType etype, final SnailPhoneEngine.ReasonType rtype, final String desc)
    {
        // The worker disabled by doSignOut is enabled again since the account stays signed in.
        mMainService.enableRegWorker();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPD != null) {
                    mPD.dismiss();
                }

                if (rtype == SnailPhoneEngine.ReasonType.Incompatible)
                    mMainService.getCADManager().showIncompatibleError(MyInfoActivity.this);
                else if (rtype == SnailPhoneEngine.ReasonType.CertVerifyFailed)
                    mMainService.getCADManager().showCertVerifyFailed(MyInfoActivity.this);
            }
        });
    }

    /**
     * Requests account info for the fixed object id while a sync is needed, sending the local
     * versions of profile, photo, objects and numbers; replies come through the
     * onGetUserAccountInfo callbacks.
     */
    private void syncMyAccountInfo()
    {
        // Once the numbers reply clears mIsSyncNeeded, resumes and Retry do nothing.
        if (mIsSyncNeeded)
        {
            // Thumbnail button state follows the config parser's photo-editable setting.
            if (mSPManager.config.parserHolder.isPhotoEditable())
            {
                mProfileHeader.setThumbnailButtonEnabled(true);
            }
            else
            {
                mProfileHeader.setThumbnailButtonEnabled(false);
            }

            // Retry is hidden while a request is in flight and shown again on failure.
            mBtnRetry.setVisibility(View.INVISIBLE);

		    Log.i("BaseFragmentActivity", "[syncMyAccountInfo] -> mSPManager.getUAMHandler().getUserAccountInfo(); "+ mPerson.getPhoto().getSmallImage());

            // The versions come from mPerson, so updates from earlier replies are sent back in
            // later requests.
            SnailPhoneEngine.RetVal result = mSPManager.uamHelper.manager.engine.uamGetUserAccountInfo(0, 2097217536L, null, null,
                                                                                                      mPerson.getVersion(),
                                                                                                      mPerson.getPhoto().getVersion(),
                                                                                                      mPerson.getObjectsVersion(),
                                                                                                      mPerson.getCNumbersVersion(),
                                                                                                      110);
            // An immediate failure means no callback will come, so the retry UI and connection
            // failure dialog are shown here.
            if (result.isFail())
            {
                mCpvProgress.setVisibility(View.INVISIBLE);
                mBtnRetry.setVisibility(View.VISIBLE);
                mMainService.getCADManager().showServerConnFailure(this);
            }
        }
    }

    /**
     * Photo capture, pick and crop results go to the header's photo selector; other request codes
     * are ignored.
     */
    @Override // from BaseFragmentActivity
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            case ReqCode.CAPT_PHOTO:
            case ReqCode.PICK_PHOTO:
            case ReqCode.CROP_PHOTO:
                mProfileHeader.getPhotoSelector().onActivityResult(requestCode, resultCode, intent);
                break;
            default:
                break;
        }
    }
}
