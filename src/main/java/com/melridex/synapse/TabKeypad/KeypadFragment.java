/*
 * Drives the dial-pad tab: typed digits are matched against stored contacts on a background
 * HandlerThread, and the call, mobile-call and add buttons turn those digits into an outgoing
 * call, a contact lookup or a maintenance action. Each text change calls tryToSearchPerson, which
 * picks a search kind from the call-matching mode and the prefix patterns and posts a Message. The
 * handler for that Message sets the shared mSelectedPerson and refreshes the name label on the UI
 * thread. onCallButtonClick routes the same digits through the enabled call methods to helpers
 * that open the service's call screens, sometimes after an account or method picker dialog. Name
 * lookups finish asynchronously in onPersonDBEvent, matched by task cookie. The activity-taking
 * constructor must build the fragment before its view is created, and onActivityDestroy stops the
 * search thread and unsubscribes.
 */
package com.melridex.synapse.TabKeypad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseFragment;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscCallView.VideoCallActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.SynapseValues;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.TabContacts.ContactsFragment;
import com.melridex.synapse.TabRecents.Recent;
import com.melridex.synapse.TabRecents.RecentsFragment;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.DigitsEditText;

import java.util.ArrayList;

import app.util.CallMethodMapper;

import app.audio.AccountInfo;
import app.audio.AudioRouteManager;
import app.audio.FinishAecCalibrationTask;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneAppSpec;
import app.audio.SnailPhoneConfig;
import app.audio.StartAecCalibrationTask;
import com.melridex.synapse.ReqCode;

/**
 * Dialer screen state and button handling, registered as both the keypad's listener and a
 * person-store subscriber. The activity-taking constructor wires every dependency; the empty
 * constructor sets nothing, and onCreateView then dismisses the activity and returns no view.
 */
@SuppressLint("ValidFragment")
public class KeypadFragment extends BaseFragment implements KeypadListener, PersonDBAccessor.CallbackListener {
    public static final String LOGTAG = "KeypadFragment";

    /**
     * Host activity, used for dialogs, for starting screens and for posting to the UI thread; null
     * only when the no-argument constructor was used.
     */
    private MainActivity mActivity;

    private Resources mRes;
    /**
     * Service and config handles are captured once in the constructor and reused by every call and
     * search path.
     */
    private SynapseService mMainService;
    private SnailPhoneManager mSPManager;
    private SnailPhoneConfig mCfgHandler;
    /**
     * Person store that the constructor subscribes to; its results arrive in onPersonDBEvent and
     * it is unsubscribed in onActivityDestroy.
     */
    private PersonDBAccessor mPersonDBAccessor;

    /**
     * Action-bar title, set in onCreateActionBar and null until then, which is why
     * setTvTitle4DndCallfwd checks it first.
     */
    private TextView mTvTitle;
    /**
     * Name label under the digits, written on the UI thread by updateFullName and by a long press
     * on delete.
     */
    private TextView mTvFullName;
    /**
     * Digit entry field whose text drives the background search through the TextWatcher that
     * onCreateView adds.
     */
    private DigitsEditText mDetDigits;
    private KeypadLayout mKeypadLayout;
    private AddButton mAddButton;
    private CallButton mCallButton;
    private MobileCallButton mMobileCallButton;
    private DelButton mDelButton;
    /**
     * Non-null while a name lookup started by the add button is pending; the null check lets show
     * and hide pair up without stacking dialogs.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Match for the current digits, written on the search thread and read on the UI thread by the
     * add, call and status paths. Null means no match, and it can lag behind the field until the
     * queued search has run.
     */
    private Person mSelectedPerson = null;

    /**
     * When true, the mobile-call recall hyphenates the recalled number before any prefix is added.
     */
    private boolean mIsHyphenInserted = false;

    /**
     * Safe-call modes compared with getSafeCallMode() in onCreateView and onActivityResume to
     * choose which call buttons show.
     */
    private static final Integer FMC_CALL_ONLY = 0;     // 교환망 SAFE 번호와 관계없이, FMC통화만 가능
    private static final Integer FMC_CALL_PLUS_SAFE_NUMBER_CALL = 1; //FMC통화 + SAFE번호, 일반번호 그대로 통화
    private static final Integer SAFE_NUMBER_CALL_ONLY = 2; //SAFE번호, 일반번호 그대로 통화

    /**
     * Leaves every field unset; onCreateView detects the null activity and builds no view.
     */
    public KeypadFragment() {
    }

    /**
     * Captures services, subscribes for person events and starts the search thread. This
     * constructor is the only place these are set up, so the fragment must be built through it
     * before any other method runs.
     */
    public KeypadFragment(MainActivity activity) {
        super();
        mActivity = activity;
        mRes = activity.getResources();
        mMainService = SynapseService.getInstance();
        mSPManager = SnailPhoneManager.getInstance();
        mCfgHandler = mSPManager.config;
        mPersonDBAccessor = mMainService.getPersonDBAccessor();
        // Registers for onPersonDBEvent callbacks; the matching unsubscribe is in
        // onActivityDestroy.
        mPersonDBAccessor.subscribe(this);

        /* Create a thread for searching person */
        mSearchPersonThread = new HandlerThread("SearchPersonThread");
        // The thread must be started before its looper is taken at the end of the constructor,
        // since getLooper on a thread that is not running returns null.
        mSearchPersonThread.start();
        // Runs on the search thread, one message at a time in send order. arg1 holds the search
        // kind set by tryToSearchPerson and obj the digits with any matched prefix removed. Each
        // path ends by setting mSelectedPerson and refreshing the label; returning false lets the
        // Handler's own handleMessage run, which does nothing for a plain Handler.
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                /* Search person in a background thread */
                String digits = (String) msg.obj;
                // Empty digits skip every lookup and fall through to the clearing at the end.
                if (digits.length() > 0) {
                    // Kind 0: lookup by object ID, first with the getSipRealm value and then with
                    // the getSipDomain value.
                    if (msg.arg1 == 0) {
                        String realm = mCfgHandler.getSipDomain();
                        String domain = mCfgHandler.getSipRealm();
                        Person person = mPersonDBAccessor.getPersonByObjID(digits, domain);
                        if (person == null) {
                            person = mPersonDBAccessor.getPersonByObjID(digits, realm);
                        }
                        if (person != null) {
                            mSelectedPerson = person;
                            updateFullName();
                            return false;
                        }
                    } else if (msg.arg1 == 1) {
                        String realm = mCfgHandler.getSipDomain();
                        String domain = mCfgHandler.getSipRealm();
                        Person person = mPersonDBAccessor.getPersonByObjID(digits, domain);
                        if (person == null) {
                            person = mPersonDBAccessor.getPersonByObjID(digits, realm);
                        }
                        if (person == null) {
                            person = mPersonDBAccessor.getPersonByObjNameFromContacts(digits, realm);
                        }
                        if (person != null) {
                            mSelectedPerson = person;
                            updateFullName();
                            return false;
                        }
                    } else if (msg.arg1 == 2) {
                        // no search for this type
                    } else if (msg.arg1 == 3) {
                        // try to find the Person by phone number
                        Person person = null;
                        // Kind 3 searches only the device contacts, and only when the config
                        // enables them; a contact ID below zero counts as no hit.
                        if (mCfgHandler.isDevContactsUsed()) {
                            DevContactsDBHelper devContactsDBHelper = mMainService.getDevContactsDBHelper();
                            long contactID = devContactsDBHelper.searchFirstContactIDByPhoneNumber(digits, true);
                            if (contactID >= 0) {
                                person = devContactsDBHelper.getSimplePerson(contactID);
                            }
                        }
                        if (person != null) {
                            mSelectedPerson = person;
                            updateFullName();
                            return false;
                        }
                    }
                }
                // Reached for empty digits, for a kind with no hit, for kind 2 and for any other
                // arg1, such as the 4 that tryToSearchPerson sends for the L2 pattern, so the
                // selection and the label are cleared in each of these cases.
                mSelectedPerson = null;
                updateFullName();
                return false;
            }
        };
        // Bound to the search thread's looper, so every search runs off the UI thread and searches
        // are serialized.
        mSPTHandler = new Handler(mSearchPersonThread.getLooper(), handlerCallback);
    }

    /* Information from Synapse */
    private String mDigitsForSynapse;

    /* For searching person from contacts background thread */
    private HandlerThread mSearchPersonThread;
    /**
     * Handler on the search thread that tryToSearchPerson sends to; once onActivityDestroy quits
     * the thread, further sends are not delivered.
     */
    private Handler mSPTHandler;

    /**
     * Dismisses and forgets the dialog so showProgressDialog can create a new one; with no dialog
     * open this does nothing.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Shows one status in the action-bar title, in priority order: a forwarding number, then the
     * week flag, then being outside the Tafic time, each drawn red on white. With none of these
     * set, the title is blanked only if it still holds a ✆ status, so titles set elsewhere are
     * left alone.
     */
    private void setTvTitle4DndCallfwd()
    {
        if( mTvTitle != null )
        {
            // Forward number for the user's own object name; null or empty means no forwarding
            // status is shown.
            String strForwardNumber = mCfgHandler.getFwdNumber(mCfgHandler.getObjName());       // 착신전환
            // Read before any change so that the last branch can tell whether a status text is
            // still showing.
            String strTvTitle = mTvTitle.getText().toString();

            if( strForwardNumber != null && strForwardNumber.length() > 0 )
            {
                mTvTitle.setText(getString(R.string.alert_title_call_forward) + "✆" + strForwardNumber);// 착신전환
                // ARGB values: opaque white background and opaque red text.
                mTvTitle.setBackgroundColor(0xffffffff);
                mTvTitle.setTextColor(0xffff0000);
            }
            else
            {   if( mCfgHandler.isTaficWeekFlagSet() )   // 방해금지
                {
                    mTvTitle.setText("✆"+getString(R.string.text_settings_call_donotdisturb_mode));     // 모바일 방해금지모드
                    mTvTitle.setBackgroundColor(0xffffffff);
                    mTvTitle.setTextColor(0xffff0000);
                }
                else if( !mCfgHandler.isInTaficTime() )
                {
                    mTvTitle.setText("✆"+getString(R.string.text_settings_call_tafic)+"(X)");
                    mTvTitle.setBackgroundColor(0xffffffff);
                    mTvTitle.setTextColor(0xffff0000);
                }
                else
                {
                    if( strTvTitle.contains("✆" ) )
                    {
                        mTvTitle.setText("");
                        // Fully transparent, undoing the white status background.
                        mTvTitle.setBackgroundColor(0x00000000);
                    }
                }
            }
        }
    }

    /**
     * Indeterminate, non-cancelable dialog; an open one is reused, so repeated lookups never show
     * two.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(mActivity, "", mRes.getString(R.string.progress_processing), true, false, null);
        }
    }

    /**
     * Places a call of type gene through an external SIP server. With two or more enabled outbound
     * accounts the user picks one from a list of account IDs; with zero or one, the service is
     * called with null label and ID.
     */
    private void startOutgoingCallForExt(String digits) {
        ArrayList<AccountInfo> accounts = mCfgHandler.getEnabledOutboundServers();
        if (accounts.size() > 1) {
            final ArrayList<String> callSelectItemArray = new ArrayList<>();
            for (AccountInfo accountInfo : accounts)
                callSelectItemArray.add(accountInfo.id);
            final String finalDigits = digits;
            android.app.AlertDialog dlg = new AlertDialog.Builder(mActivity)
                    .setAdapter(new ArrayAdapter<>(mActivity,
                                    android.R.layout.select_dialog_item, callSelectItemArray),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The account list is read again at click time and the index
                                    // is bounds-checked, because the list can differ from the one
                                    // shown; an out-of-range choice places no call.
                                    ArrayList<AccountInfo> accounts = mCfgHandler.getEnabledOutboundServers();
                                    if (which >= 0 &&
                                            which < accounts.size()) {
                                        AccountInfo account = accounts.get(which);
                                        mMainService.startOutgoingCallViewForExtSIPServer(mActivity, finalDigits, "gene", account.label, account.id);
                                    }
                                }
                            }).show();
            // Looks up the platform title view by resource name; getIdentifier returns 0 when the
            // name is unknown and findViewById can return null, so each step is guarded before
            // recoloring to the app color.
            int textViewId = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            if (textViewId != 0) {
                TextView tv = (TextView) dlg.findViewById(textViewId);
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color.mainAppColor));
                }
            }
            // Same guarded lookup and recolor for the title divider.
            int dividerId = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            if (dividerId != 0) {
                View divider = dlg.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                }
            }
        } else {
            mMainService.startOutgoingCallViewForExtSIPServer(mActivity, digits, "gene", null, null);
        }
    }
    /**
     * Same account selection as startOutgoingCallForExt, but with a caller-given call type and
     * without recoloring the dialog.
     */
    private void startOutgoingCallForExtWithCNumberType(String type, String digits) {
        ArrayList<AccountInfo> accounts = mCfgHandler.getEnabledOutboundServers();
        if (accounts.size() > 1) {
            final ArrayList<String> callSelectItemArray = new ArrayList<>();
            for (AccountInfo accountInfo : accounts)
                callSelectItemArray.add(accountInfo.id);
            final String finalDigits = digits;
            final String finalType = type;
            new AlertDialog.Builder(mActivity)
                    .setAdapter(new ArrayAdapter<>(mActivity,
                                    android.R.layout.select_dialog_item, callSelectItemArray),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ArrayList<AccountInfo> accounts = mCfgHandler.getEnabledOutboundServers();
                                    if (which >= 0 &&
                                            which < accounts.size()) {
                                        AccountInfo account = accounts.get(which);
                                        mMainService.startOutgoingCallViewForExtSIPServer(mActivity, finalDigits, finalType, account.label, account.id);
                                    }
                                }
                            }).show();
        } else {
            mMainService.startOutgoingCallViewForExtSIPServer(mActivity, digits, type, null, null);
        }
    }



    /**
     * Places a call of type fext. Unlike the gene path, zero accounts places no call at all, and a
     * single account is passed with its own label and ID instead of nulls.
     */
    private void startOutgoingCallForFExt(String digits) {
        ArrayList<AccountInfo> accounts = mCfgHandler.getEnabledOutboundServers();
        if(accounts.size() == 0)
        {
            // 계정이 없으므로 전화연결을 하지 않고 그냥 함수 return한다.
        }
        else if (accounts.size() == 1) {
            AccountInfo account = accounts.get(0);
            mMainService.startOutgoingCallViewForExtSIPServer(mActivity, digits, "fext", account.label, account.id);
        } else {
            // Two or more accounts: pick from a list of account IDs; the click handler re-reads
            // and bounds-checks the list as in the gene path.
            final ArrayList<String> callSelectItemArray = new ArrayList<>();
            for (AccountInfo accountInfo : accounts)
                callSelectItemArray.add(accountInfo.id);
            final String finalDigits = digits;
            android.app.AlertDialog dlg = new AlertDialog.Builder(mActivity)
                    .setAdapter(new ArrayAdapter<>(mActivity,
                                    android.R.layout.select_dialog_item, callSelectItemArray),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ArrayList<AccountInfo> accounts = mCfgHandler.getEnabledOutboundServers();
                                    if (which >= 0 &&
                                            which < accounts.size()) {
                                        AccountInfo account = accounts.get(which);
                                        mMainService.startOutgoingCallViewForExtSIPServer(mActivity, finalDigits, "fext", account.label, account.id);
                                    }
                                }
                            }).show();
            // Recolors the dialog title and divider with the same guards as
            // startOutgoingCallForExt.
            int textViewId = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            if (textViewId != 0) {
                TextView tv = (TextView) dlg.findViewById(textViewId);
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color.mainAppColor));
                }
            }
            int dividerId = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            if (dividerId != 0) {
                View divider = dlg.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                }
            }
        }
    }

    /**
     * Opens the service's Synapse call screen for non-empty digits; empty digits place no call.
     * Without a match a bare Person is built from the digits and passed with 0; with a match the
     * matched person is passed together with the typed digits.
     */
    private void startOutgoingCallForSynapse(String digits) {
        if (digits.length() > 0) {
            if (mSelectedPerson == null) {
                mMainService.startOutgoingCallViewForSynapse(mActivity,
                        new Person("", digits, null, 0), 0);
            } else {
                mMainService.startOutgoingCallViewForSynapse(mActivity, mSelectedPerson, digits);
            }
        }
    }

    /**
     * Called from the search thread, so the label update is posted to the UI thread;
     * mSelectedPerson is read when the Runnable runs, so the label shows the latest selection, not
     * the one at posting time.
     */
    private void updateFullName() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvFullName.setText(mSelectedPerson != null ? mSelectedPerson.getDispName() : "");
            }
        });
    }

    /**
     * Empties the field and hides the delete button at once.
     */
    public void clearDigits() {
        mDetDigits.clearDigits();
        mDelButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Raw field text, special characters included; the search and retry paths strip them
     * separately.
     */
    public String getDigits() {
        return mDetDigits.getDigits();
    }

    /**
     * Closes the contact screens that may have been started for a result, stops the search thread
     * and unsubscribes from person events once the service is ready.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        mActivity.finishActivity(ReqCode.NEWCONTACT_ACTIVITY);
        mActivity.finishActivity(ReqCode.CONTACTINFO_ACTIVITY);
        mActivity.finishActivity(ReqCode.CONTACTSELECT_ACTIVITY);
        // Queued searches still pending are dropped, and later sends from tryToSearchPerson are
        // not delivered.
        mSearchPersonThread.quit();
        SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                mPersonDBAccessor.unsubscribe(KeypadFragment.this);
            }
        });
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    /**
     * Recomputes button visibility from the current safe-number settings, using the same rules as
     * onCreateView, then refreshes the title status.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();

        // Call button: hidden only when safe numbers are on and the mode is SAFE_NUMBER_CALL_ONLY;
        // shown in every other case.
        if( mCfgHandler.parserHolder.isSafeNumberEnabled() && mCfgHandler.parserHolder.getSafeCallMode() != SAFE_NUMBER_CALL_ONLY )
        {
            mCallButton.setVisibility(View.VISIBLE);
        }
        else if( mCfgHandler.parserHolder.isSafeNumberEnabled() )
        {
            mCallButton.setVisibility(View.GONE);
        }
        else
        {
            mCallButton.setVisibility(View.VISIBLE);
        }

        // Mobile button: shown only when safe numbers are on and the mode is not FMC_CALL_ONLY.
        // Example: mode 1 shows both buttons, mode 0 only the call button, mode 2 only the mobile
        // button.
        if( mCfgHandler.parserHolder.isSafeNumberEnabled() && mCfgHandler.parserHolder.getSafeCallMode() != FMC_CALL_ONLY )
        {
            mMobileCallButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mMobileCallButton.setVisibility(View.GONE);
        }

        // With both call buttons showing, the add button gives up its slot (GONE); otherwise it
        // keeps its space but is not drawn (INVISIBLE).
        if( mCallButton.getVisibility() == View.VISIBLE && mMobileCallButton.getVisibility() == View.VISIBLE ) {
            mAddButton.setVisibility(View.GONE);
        }else {
            mAddButton.setVisibility(View.INVISIBLE);
        }

        setTvTitle4DndCallfwd();
    }

    /* Implement KeypadListener */

    @Override
    public void onAddButtonClick(String digits, boolean isLongClick) {
        // Add button: with no digits it opens contact selection; exact service codes run
        // maintenance actions; otherwise it shows the matched person or looks the digits up by
        // name.
        int nDigitsLength = digits.length();

        if(nDigitsLength == 0) {
            // Started for a result under CONTACTSELECT_ACTIVITY, the same request code
            // onActivityDestroy finishes.
            Intent intent = new Intent().setClass(mActivity, ContactSelectActivity.class).putExtra("com.melridex.synapse.ContactSelect.ViewMode", ContactSelectActivity.ViewMode.NORMAL_FLOATING).putExtra("com.melridex.synapse.ContactSelect.SelectionContactsType", ContactsFragment.ContactsType.Default).putExtra("com.melridex.synapse.ContactSelect.ExcludeDevContactsByForce", false);
            mActivity.startActivityForResult(intent, ReqCode.CONTACTSELECT_ACTIVITY);
        }
        else {

            // Only these exact strings act as codes, and they are checked before the person
            // branches, so a typed code never triggers a lookup.
            if(digits.equals("*#14842")) {
                AudioRouteManager callSession = mSPManager.callSession;
                // Posts the start task to the call session's handler while holding the session's
                // lock; the call button with this same code posts the finish task.
                synchronized(callSession) {
                    callSession.context.handler.post(new StartAecCalibrationTask(callSession));
                }
            }
            else if(digits.equals("*#14844")) {
                Intent intent = new Intent().setClass(mActivity, VideoCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mActivity.startActivity(intent);

            }
            else if(digits.equals("*#14845")) {
                ((SynapseApp)mActivity.getApplicationContext()).terminate();

            }
            else if(digits.equals("*#14846")) {
                SynapseService.stop();

            }
            else if(digits.equals("*#00000")) {
                // Empties the person and status pools, the person cache and the org caches, so
                // later lookups start from empty caches.
                mPersonDBAccessor.clearPersonPool();
                mPersonDBAccessor.clearStatusPool();
                mPersonDBAccessor.clearPersonCache();
                mCfgHandler.resetOrgVersions(false);
                mMainService.getOrgDBAccessor().clearOrgInfoCache(false);
                mMainService.getOrgDBAccessor().clearCNLCache();
            }
            else if(digits.equals("*#14847")) {
                // Two numeric fields; each field's tag, 0 or 1, tells the OK handler which setting
                // it holds, independent of child order.
                final LinearLayout layout = new LinearLayout(mActivity);
                layout.setOrientation(LinearLayout.VERTICAL);

                EditText et1 = new EditText(mActivity);
                et1.setInputType(InputType.TYPE_CLASS_NUMBER);
                et1.setHint("Refresh SIPReg Expires,현재 설정값: " + SynapseService.REFRESH_REGISTERTERING_EXPRIRES);
                et1.setTag(0);
                layout.addView(et1);

                EditText et2 = new EditText(mActivity);
                et2.setInputType(InputType.TYPE_CLASS_NUMBER);
                et2.setHint("Unregister In Minutes,현재 설정값: " + SynapseService.SIP_UNREGISTERING_MINUTES_IN_INACTIVE);
                et2.setTag(1);
                layout.addView(et2);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("SIP Registration");
                builder.setMessage("SIP Registation 설정 값을 입력하세요.");
                builder.setView(layout);
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts from the current values, so an empty or unparsable field leaves
                        // that setting unchanged.
                        int refresh_expires = SynapseService.REFRESH_REGISTERTERING_EXPRIRES;
                        int unreg_in_minutes = SynapseService.SIP_UNREGISTERING_MINUTES_IN_INACTIVE;
                        for(int i = 0; i < layout.getChildCount(); i++) {
                            EditText et = (EditText) layout.getChildAt(i);
                            int tag = (Integer)et.getTag();
                            switch(tag) {
                                case 0:
                                    if(et.getText().toString().length() > 0) {
                                        try {
                                            refresh_expires = Integer.valueOf(et.getText().toString());
                                        } catch (NumberFormatException e) {
                                            // out of range: the current value is kept
                                        }
                                    }
                                    break;
                                case 1:
                                    if(et.getText().toString().length() > 0) {
                                        try {
                                            unreg_in_minutes = Integer.valueOf(et.getText().toString());
                                        } catch (NumberFormatException e) {
                                            // out of range: the current value is kept
                                        }
                                    }
                                    break;
                            }
                        }
                        SynapseService.REFRESH_REGISTERTERING_EXPRIRES = refresh_expires;
                        SynapseService.SIP_UNREGISTERING_MINUTES_IN_INACTIVE = unreg_in_minutes;
                        // Also stored in milliseconds: 30 minutes gives 30 * 60 * 1000 =
                        // 1,800,000.
                        SynapseService.SIP_UNREGISTERING_TIME_STAMP = unreg_in_minutes * 60 * 1000;
                    }
                });

                builder.setNegativeButton(getString(R.string.button_cancel), null);
                builder.show();

            }
            else if(digits.equals("*#14848")) {
                final LinearLayout layout = new LinearLayout(mActivity);
                layout.setOrientation(LinearLayout.VERTICAL);

                EditText et1 = new EditText(mActivity);
                et1.setInputType(InputType.TYPE_CLASS_NUMBER);
                et1.setHint("0: 비활성화, 1: 활성화");
                et1.setTag(0);
                layout.addView(et1);
                final EditText et = et1;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("Low Delay Hack");
                builder.setMessage("Low Delay Hack 설정 값을 입력하세요."+"(0: 비활성화, 1: 활성화)");
                builder.setView(layout);
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the current flag first; only an exact 0 or 1 changes it, so any
                        // other input writes back the old value.
                        boolean enable_renderer_low_delay_hack = mCfgHandler.getConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_renderer_low_delay_hack.b");
                        if(et.getText().toString().equals("0")) {
                            enable_renderer_low_delay_hack = false;
                        }
                        else if(et.getText().toString().equals("1")) {
                            enable_renderer_low_delay_hack = true;
                        }
                        mCfgHandler.setConfigBoolean(SnailPhoneEngine.ConfigType.Main, "audio", "enable_renderer_low_delay_hack.b", enable_renderer_low_delay_hack);
                    }
                });

                builder.setNegativeButton(getString(R.string.button_cancel), null);
                builder.show();


            }else if(digits.equals("*#14849")) {
                final LinearLayout layout = new LinearLayout(mActivity);
                layout.setOrientation(LinearLayout.VERTICAL);

                EditText et1 = new EditText(mActivity);
                et1.setInputType(InputType.TYPE_CLASS_NUMBER);
                et1.setHint("int value");
                et1.setTag(0);
                layout.addView(et1);
                final EditText et = et1;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("DRC Master Volume Level SPEAKER");
                builder.setMessage("설정 값을 입력하세요.");
                builder.setView(layout);
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field leaves the level unchanged.
                        String value = et.getText().toString();
                        if(value.length() > 0) {
                            SynapseValues.DRC_MASTER_LEVEL_SPEAKER = Integer.valueOf(value);
                        }
                    }
                });

                builder.setNegativeButton(getString(R.string.button_cancel), null);
                builder.show();


            }
            else if(mSelectedPerson != null) {
                // An identity match with the user's own person opens the own-info screen;
                // otherwise contact info opens with true, where the looked-up result in
                // onPersonDBEvent passes false.
                if (mSelectedPerson.identityEquals(mSPManager.config.getMyPerson()))
                    SynapseApp.startMyInfoActivity(mActivity);
                else
                    SynapseApp.startContactInfoActivity(mActivity, mSelectedPerson, true, null);
            }
            else {
                // No local match: show the progress dialog and ask the store by object name with
                // cookie 1000; onPersonDBEvent closes the dialog and opens the result or an alert.
                showProgressDialog();
                Log.i(LOGTAG, "[KeypadFragment.java onAddButtonClick]  mPersonDBAccessor.requestPersonByObjName digits = " + digits+" domain=null");
                mPersonDBAccessor.requestPersonByObjName(1000, 0, 0, digits, null, false);
            }
        }
    }

    @Override
    public void onCallButtonClick(String digits, boolean isLongClick) {
        // Call button: empty digits recall the latest outgoing recent into the field instead of
        // calling; emergency numbers go to the system dialer; the code *#14842 finishes
        // calibration; anything else is routed by the enabled call methods and the call-matching
        // mode.
        final String finalDigits = digits;
        if (finalDigits.length() == 0) {
            // Pressing call button with no dialing digit
            RecentsFragment recentsFragment = mActivity.getRecentsFragment();
            if (recentsFragment != null) {
                Recent recentCall = recentsFragment.getLatestOutgoingRecent();
                if (recentCall != null) {
                    String username = recentCall.getUsername();
                    SnailPhoneAppSpec mgr = mCfgHandler.parserHolder;
                    // In Ocmst mode 1 the recalled username gets the prefix pattern of the session
                    // type it used: type 1 gets L, type 2 gets F, type 0 gets V, and any other
                    // type gets no prefix.
                    if (mgr.getOcmstMode() == 1) {
                        switch (recentCall.getSessionType()) {
                            case 1:
                                mDetDigits.setDigits(mgr.getPatternL() + username);
                                break;
                            case 2:
                                mDetDigits.setDigits(mgr.getPatternF() + username);
                                break;
                            case 0:
                                mDetDigits.setDigits(mgr.getPatternV() + username);
                                break;
                            default:
                                mDetDigits.setDigits(username);
                        }
                    } else {
                        // Other modes show the number without a prefix, hyphenated when long
                        // enough. By default the threshold is 5 and the skip prefix is !!; when
                        // the default_org_code resource is cb21 they are 9 and 00. Example:
                        // 0212345678 has 10 characters, so it is hyphenated by default, while
                        // 00123456789 is left as is under cb21.
                        int nNamberLength = 5;
                        String sDefaultCode = "!!";
                        String defaultOrgCode = getString(R.string.default_org_code);
                        if(defaultOrgCode != null) {
                            if (defaultOrgCode.equals("cb21")) {
                                sDefaultCode = "00";
                                nNamberLength = 9;
                            }
                        }

                        if (username.length() >= nNamberLength && !username.startsWith(sDefaultCode)) {
                            username = SynapseUtils.PhoneNumber.insertHyphen(username);
                        }

                        mDetDigits.setDigits(username);
                    }
                }
            }
        } else if (SynapseUtils.checkEmergencyCallNumber(mActivity, finalDigits)) {
            SynapseUtils.openAndroidCall(mActivity, finalDigits);
        } else if(finalDigits.equals("*#14842")) {
            AudioRouteManager callSession = mSPManager.callSession;
            synchronized(callSession) {
                callSession.context.handler.post(new FinishAecCalibrationTask(callSession));
            }
        } else {
            // Routing: with exactly one of enableVoip, enableFext and enableLeg set and enableGene
            // off, that method is used directly; with none of the three, the system dialer is used
            // whatever enableGene says; any other mix falls to the matching mode.
            SnailPhoneAppSpec mgr = mCfgHandler.parserHolder;
            boolean enableVoip = mgr.isVoipEnabled();
            boolean enableFext = mgr.isFextEnabled();
            boolean enableLeg = mgr.isLegEnabled();
            boolean enableGene = mgr.isDefEnabled();

            if (enableVoip && !enableFext && !enableLeg && !enableGene) {
                startOutgoingCallForSynapse(finalDigits);
            } else if (!enableVoip && enableFext && !enableLeg && !enableGene) {
                startOutgoingCallForFExt(finalDigits);
            } else if (!enableVoip && !enableFext && enableLeg && !enableGene) {
                startOutgoingCallForExt(finalDigits);
            } else if (!enableVoip && !enableFext && !enableLeg) {
                SynapseUtils.openAndroidCall(mActivity, finalDigits);
            } else {
                // Mode ordinal from CallMethodMapper; an ordinal other than 0, 1 or 2 matches no
                // case and places no call.
                int nCallMachingMethod = CallMethodMapper.toOrdinal(mgr.getOcmstMode());

                switch (nCallMachingMethod) {
                    // Auto: the first enabled method whose pattern matches wins, in order L, L2,
                    // F, V, and the prefix length is cut before dialing. Example: if the L pattern
                    // 9 matches 9021234567, the external call gets 021234567. Failing that, an
                    // enabled method with an empty pattern takes the digits whole, else the system
                    // dialer.
                    case 0:     // Auto
                        String patternVoip = mgr.getPatternV();
                        String patternFMC = mgr.getPatternF();
                        String patternLandline = mgr.getPatternL();
                        String patternLandline2 = mgr.getPatternL2();
                        if (mgr.matchesPatternL(1, finalDigits) && enableLeg) {
                            startOutgoingCallForExt(finalDigits.substring(patternLandline.length()));
                        } else if (mgr.matchesPatternL2(1, finalDigits) && enableLeg) {
                            startOutgoingCallForExt(finalDigits.substring(patternLandline2.length()));
                        } else if (mgr.matchesPatternF(1, finalDigits) && enableFext) {
                            startOutgoingCallForFExt(finalDigits.substring(patternFMC.length()));
                        } else if (mgr.matchesPatternV(1, finalDigits) && enableVoip) {
                            startOutgoingCallForSynapse(finalDigits.substring(patternVoip.length()));
                        } else if (patternVoip.length() == 0 && enableVoip) {
                            startOutgoingCallForSynapse(finalDigits);
                        } else if (patternFMC.length() == 0 && enableFext) {
                            startOutgoingCallForFExt(finalDigits);
                        } else if (patternLandline.length() == 0 && enableLeg) {
                            startOutgoingCallForExt(finalDigits);
                        } else if (patternLandline2.length() == 0 && enableLeg) {
                            startOutgoingCallForExt(finalDigits);
                        } else
                            SynapseUtils.openAndroidCall(mActivity, finalDigits);
                        break;
                    // Manual: the same order with match type 2, but the digits keep their prefix;
                    // with no match, the Synapse path takes the call if enableVoip is set, else
                    // the system dialer.
                    case 1:     // Manual
                        if (mgr.matchesPatternL(2, finalDigits) && enableLeg) {
                            startOutgoingCallForExt(finalDigits);
                        } else if (mgr.matchesPatternL2(2, finalDigits) && enableLeg) {
                            startOutgoingCallForExt(finalDigits);
                        } else if (mgr.matchesPatternF(2, finalDigits) && enableFext) {
                            startOutgoingCallForFExt(finalDigits);
                        } else if (mgr.matchesPatternV(2, finalDigits) && enableVoip) {
                            startOutgoingCallForSynapse(finalDigits);
                        } else if (enableVoip) {
                            startOutgoingCallForSynapse(finalDigits);
                        } else {
                            SynapseUtils.openAndroidCall(mActivity, finalDigits);
                        }
                        break;
                    case 2:     // Manual select
                        // Only enabled methods are listed, so a click is mapped back by comparing
                        // the item text with the resource strings, not by position.
                        final ArrayList<String> callMethodSelectItemArray = new ArrayList<>();
                        if (enableVoip) {
                            callMethodSelectItemArray.add(mRes.getString(R.string.alert_item_call_method_1));
                        }
                        if (enableFext) {
                            callMethodSelectItemArray.add(mRes.getString(R.string.alert_item_call_method_2));
                        }
                        if (enableLeg) {
                            callMethodSelectItemArray.add(mRes.getString(R.string.alert_item_call_method_3));
                        }
                        if (enableGene) {
                            callMethodSelectItemArray.add(mRes.getString(R.string.alert_item_call_method_4));
                        }

                        AlertDialog dlg = new AlertDialog.Builder(mActivity)
                                .setTitle(mRes.getString(R.string.alert_title_call_method))
                                .setAdapter(new ArrayAdapter<>(mActivity,
                                                android.R.layout.select_dialog_item, callMethodSelectItemArray),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The fourth label hands the digits to the system
                                                // dialer; a label matching none places no call.
                                                String item = callMethodSelectItemArray.get(which);
                                                if (item.equals(mRes.getString(R.string.alert_item_call_method_1))) {
                                                    startOutgoingCallForSynapse(finalDigits);
                                                } else if (item.equals(mRes.getString(R.string.alert_item_call_method_2))) {
                                                    startOutgoingCallForFExt(finalDigits);
                                                } else if (item.equals(mRes.getString(R.string.alert_item_call_method_3))) {
                                                    startOutgoingCallForExt(finalDigits);
                                                } else if (item.equals(mRes.getString(R.string.alert_item_call_method_4))) {
                                                    SynapseUtils.openAndroidCall(mActivity, finalDigits);
                                                }
                                            }
                                        }).show();
                        // Recolors title and divider through the dialog's own context, guarded as
                        // in the account pickers.
                        int textViewId = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                        if( textViewId != 0 ) {
                            TextView tv = (TextView) dlg.findViewById(textViewId);
                            if (tv != null) {
                                tv.setTextColor(dlg.getContext().getResources().getColor(R.color.mainAppColor));
                            }
                        }
                        int dividerId = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                        if( dividerId != 0 ){
                            View divider = dlg.findViewById(dividerId);
                            if( divider != null){
                                divider.setBackgroundColor(dlg.getContext().getResources().getColor(R.color.mainAppColor));
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateActionBar(View rootView) {
        // Runs with the action-bar view; until then mTvTitle is null and title updates are
        // skipped.
        mTvTitle = (TextView) rootView.findViewById(R.id.actbar_keypad_tvTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Only the no-argument constructor leaves this null; with no services wired, the activity
        // is dismissed and no view is returned.
        if (mActivity == null) {
            MainActivity.dismiss();
            return null;
        }

        // Inflates the dial pad and hands KeypadLayout the field and this fragment as its
        // listener, so button presses arrive in the KeypadListener methods below.
        View rootView = inflater.inflate(R.layout.frag_keypad, container, false);

        mDetDigits = (DigitsEditText) rootView.findViewById(R.id.maintab_keypad_detDigits);
        mTvFullName = (TextView) rootView.findViewById(R.id.maintab_keypad_tvFullNameBelowDigitsEditText);

        mKeypadLayout = (KeypadLayout) rootView.findViewById(R.id.maintab_keypad_layout);
        mKeypadLayout.setDigitsEditTextAndListener(mDetDigits, this);

        mAddButton = (AddButton) mKeypadLayout.findViewById(R.id.keypad_add_button);
        ImageView addIcon = (ImageView) mAddButton.findViewById(R.id.button_keypad_add);

        mCallButton = (CallButton) mKeypadLayout.findViewById(R.id.keypad_call_button);

        mMobileCallButton = (MobileCallButton) mKeypadLayout.findViewById(R.id.keypad_mobile_call_button);

        mDelButton = (DelButton) mKeypadLayout.findViewById(R.id.keypad_del_button);
        mDelButton.setVisibility(View.INVISIBLE);
        ImageView delIcon = (ImageView) mDelButton.findViewById(R.id.keypad_del_button_img);
        // Night mode picks the white delete icon.
        if ((mActivity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            delIcon.setImageResource(R.drawable.keypad_delw);
        } else {
            delIcon.setImageResource(R.drawable.keypad_del);
        }
        // Padding in pixels: 40 left and right, 8 top and bottom.
        mDelButton.setPadding(40, 8, 40, 8);

        // Same visibility rules as onActivityResume, applied once when the view is built.
        if (mCfgHandler.parserHolder.isSafeNumberEnabled() && mCfgHandler.parserHolder.getSafeCallMode() != SAFE_NUMBER_CALL_ONLY) {
            mCallButton.setVisibility(View.VISIBLE);
        }else if(mCfgHandler.parserHolder.isSafeNumberEnabled()){
            mCallButton.setVisibility(View.GONE);
        }else{
            mCallButton.setVisibility(View.VISIBLE);
        }

        if (mCfgHandler.parserHolder.isSafeNumberEnabled() && mCfgHandler.parserHolder.getSafeCallMode() != FMC_CALL_ONLY) {
            mMobileCallButton.setVisibility(View.VISIBLE);
        }else{
            mMobileCallButton.setVisibility(View.GONE);
        }

        if( mCallButton.getVisibility() == View.VISIBLE && mMobileCallButton.getVisibility() == View.VISIBLE ) {
            mAddButton.setVisibility(View.GONE);
        }else {
            mAddButton.setVisibility(View.INVISIBLE);
        }

        // Keeps the delete button hidden while the field is empty and starts a search after every
        // change.
        mDetDigits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    mDelButton.setVisibility(View.INVISIBLE);
                } else {
                    mDelButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // One search is queued per change; the search thread handles them in order, so the
                // last one decides the label.
                tryToSearchPerson();
            }
        });

        return rootView;
    }

    @Override
    public void onDelButtonClick(boolean isLongClick) {
        // Only a long press is handled here: the name label is cleared at once instead of waiting
        // for the next search result.
        if (isLongClick)
        {
            mTvFullName.setText("");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onMobileCallButtonClick(String digits, boolean isLongClick) {
        // Mobile button: empty digits recall the latest outgoing recent like the call button, but
        // without the length-based hyphen rule. Non-empty digits either go to the system dialer as
        // an emergency number or go through the user's own legm number; with no legm number
        // nothing happens.
        final String finalDigits = digits;
        if (finalDigits.length() == 0) {
            // Pressing Mobile call button with no dialing digit
            RecentsFragment recentsFragment = mActivity.getRecentsFragment();
            if (recentsFragment != null) {
                Recent recentCall = recentsFragment.getLatestOutgoingRecent();
                if (recentCall != null) {
                    String username = recentCall.getUsername();

                    // Hyphenation here depends only on mIsHyphenInserted and happens before any
                    // prefix is added.
                    if (mIsHyphenInserted)
                        username = SynapseUtils.PhoneNumber.insertHyphen(username);

                    SnailPhoneAppSpec mgr = mCfgHandler.parserHolder;
                    // Same per-session-type prefixing as the call button in Ocmst mode 1.
                    if (mgr.getOcmstMode() == 1) {
                        switch (recentCall.getSessionType()) {
                            case 1:
                                mDetDigits.setDigits(mgr.getPatternL() + username);
                                break;
                            case 2:
                                mDetDigits.setDigits(mgr.getPatternF() + username);
                                break;
                            case 0:
                                mDetDigits.setDigits(mgr.getPatternV() + username);
                                break;
                            default:
                                mDetDigits.setDigits(username);
                        }
                    } else {
                        mDetDigits.setDigits(username);
                    }
                }
            }
        }else {
            if (SynapseUtils.checkEmergencyCallNumber(mActivity, finalDigits)) {
                SynapseUtils.openAndroidCall(mActivity, finalDigits);
            } else {
                // The legm number only gates this path; its value is not used further.
                final Person myself = mSPManager.config.getMyPerson();
                String legmNumber = myself.getCNumberStringWithType("legm");
                if (legmNumber != null) {
                    // Sends smt followed by the digits as a call-forward update; the dial below
                    // runs 500 ms after this update.
                    String dummyCallMessage = "smt" + finalDigits;
                    mSPManager.uamHelper.updateCallForwardNumber(dummyCallMessage);
                    // Handler on the calling thread's looper; it runs the delayed task and later
                    // the recent insertion.
                    Handler networkCallHandler = new Handler();
                    networkCallHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Person person = new Person("", finalDigits, null, 0);
                            String networkCallStart = mSPManager.config.getSipSncc();
                            // The Sncc value is dialed when it has 5 or more characters; otherwise
                            // the user's own legf number is dialed.
                            if (networkCallStart != null && networkCallStart.length() >= 5) {
                                SynapseUtils.openAndroidCall(mActivity, networkCallStart);
                            } else {
                                String legfNumber = myself.getCNumberStringWithType("legf");
                                SynapseUtils.openAndroidCall(mActivity, legfNumber);
                            }

                            String name = person.getName();
                            // Recent's name: the bare Person's name when not null, else the
                            // digits.
                            String username = name != null ? name : finalDigits;
                            boolean hasSpecialCharacters = false;
                            String sDefaultCode = "!!";
                            int nNamberLength = 5;

                            String defaultOrgCode = mCfgHandler.getConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "org_code");
                            if (defaultOrgCode != null) {
                                if (defaultOrgCode.equals("cb21")) {
                                    sDefaultCode = "00";
                                    nNamberLength = 9;
                                }
                            }

                            // Flag set for digits that start with 0, do not start with the skip
                            // prefix and reach the threshold. Threshold and prefix come from the
                            // org_code server config here, while the call button reads a resource.
                            // Example: 01012345678 gives 1 by default; under cb21, 0012345678
                            // gives 0.
                            if ((finalDigits.startsWith("0") && !finalDigits.startsWith(sDefaultCode)) && (finalDigits.length() >= nNamberLength)) {
                                hasSpecialCharacters = true;
                            }

                            // Time is stored in whole seconds derived from the millisecond clock.
                            final Recent recent = new Recent(-1, finalDigits, username, person.getDomain(),
                                    person.getPort(), person.getEmailAddr(), hasSpecialCharacters ? 1 : 0, -1L, false, 9,
                                    true, (int) (SynapseUtils.getCurrentTimestampInMillis() / 1000L), 0);

                            // Inserted only when the main activity exists and is initialized;
                            // posting to the same handler runs the insertion after this task
                            // returns.
                            final MainActivity mainActivity = MainActivity.getInstance();
                            if (mainActivity != null && mainActivity.isInitialized()) {
                                Handler handler = networkCallHandler;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecentsFragment recentsFragment = mainActivity.getRecentsFragment();
                                        if (recentsFragment != null) {
                                            recentsFragment.insertRecent(recent);
                                        }
                                    }
                                });
                            }
                            // Digits are cleared once dialing and the recent are handled, 500 ms
                            // after the press.
                            clearDigits();
                        }
                    }, 500);
                }
            }
        }
    }

    @Override
    public void onKeyButtonClick(CharSequence digit, boolean isLongClick) {
        // do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPersonDBEvent(PersonDBAccessor.PersonDBEventID eventID, int taskCookie, int statusCode, int retryAfterSeconds, boolean maybeBlocked, int reasonType, Object extra) {
        // Person-store events; each UI action is posted with runOnUiThread. Cookie 1000 answers
        // the add-button name lookup, cookie 2002 carries a status result used to start a call for
        // mDigitsForSynapse, and other cookies are ignored.
        if (taskCookie == 1000) {
            // Success: close the progress dialog and open own info or contact info for the
            // returned person.
            if (eventID == PersonDBAccessor.PersonDBEventID.REQUEST_PERSON_DONE) {
                final Person person = (Person) extra;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        if (person.identityEquals(mSPManager.config.getMyPerson()))
                            SynapseApp.startMyInfoActivity(mActivity);
                        else
                            SynapseApp.startContactInfoActivity(mActivity, person, false, null);
                    }
                });
            }
            else if (eventID == PersonDBAccessor.PersonDBEventID.REQUEST_PERSON_FAILURE) {
                // An aborted request only closes the dialog, with no alert.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        if (reasonType == SnailPhoneEngine.ReasonType.Aborted.value())
                            return;
                        // Not-found shows a plain notice; any other reason offers a retry that
                        // reissues the cookie-1000 lookup for the field's current digits with
                        // special characters removed.
                        if (reasonType == SnailPhoneEngine.ReasonType.NotFound.value()) {
                            (new android.app.AlertDialog.Builder(mActivity))
                                    .setMessage(mRes.getString(R.string.alert_msg_unknown_number))
                                    .setCancelable(false)
                                    .setPositiveButton(mRes.getString(R.string.button_ok), null)
                                    .show();
                        } else {
                            (new android.app.AlertDialog.Builder(mActivity))
                                    .setMessage(mRes.getString(R.string.alert_msg_server_conn_failure))
                                    .setCancelable(false)
                                    .setNegativeButton(mRes.getString(R.string.button_cancel), null)
                                    .setPositiveButton(mRes.getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            String digits = mDetDigits.getDigits();
                                            digits = SynapseUtils.removeSpecialCharactersInPhoneNumber(digits);
                                            Log.i(LOGTAG, "[KeypadFragment.java onPersonDBEvent]  mPersonDBAccessor.requestPersonByObjName digits = " + digits+" domain=null");
                                            mPersonDBAccessor.requestPersonByObjName(1000, 0, 0, digits, null, false);
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        } else if (taskCookie == 2002) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success the status ID is set on the person before the call starts: the
                    // matched person if there is one, otherwise a bare one built from
                    // mDigitsForSynapse.
                    if (eventID == PersonDBAccessor.PersonDBEventID.REQUEST_STATUS_DONE) {
                        String statusID = (String) extra;
                        Log.i(LOGTAG, "onPersonDBEvent >>> mDigitsForSynapse: " + mDigitsForSynapse);
                        Log.i(LOGTAG, "onPersonDBEvent >>> statusID: " + statusID);
                        if (mDigitsForSynapse.length() > 0) {
                            if (mSelectedPerson == null) {
                                Person person = new Person("", mDigitsForSynapse, null, 0);
                                person.setStatusID(statusID);
                                mMainService.startOutgoingCallViewForSynapse(mActivity,
                                        person, 0);
                            } else {
                                mSelectedPerson.setStatusID(statusID);
                                mMainService.startOutgoingCallViewForSynapse(mActivity,
                                        mSelectedPerson, mDigitsForSynapse);
                            }
                        }
                    }
                    else if (eventID == PersonDBAccessor.PersonDBEventID.REQUEST_STATUS_FAILURE) {
                        // On failure the call starts the same way but without a status ID.
                        if (mDigitsForSynapse.length() > 0) {
                            if (mSelectedPerson == null) {
                                mMainService.startOutgoingCallViewForSynapse(mActivity,
                                        new Person("", mDigitsForSynapse, null, 0), 0);
                            } else {
                                mMainService.startOutgoingCallViewForSynapse(mActivity,
                                        mSelectedPerson, mDigitsForSynapse);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the search so the label reflects the store's current data for the digits.
        tryToSearchPerson();
    }

    @Override
    public void onTabSelected() {
        super.onTabSelected();
    }

    @Override
    public void onTabSettled() {
        super.onTabSettled();
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();
    }

    /**
     * Picks a search kind for the current digits and posts it to the search thread: arg1 1 for V,
     * 2 for F, 3 for L, 4 for L2, 0 when nothing else applies. Called on every edit and on resume,
     * and returns early before the view exists.
     */
    public void tryToSearchPerson() {
        if (mDetDigits == null) return;
        String digits = mDetDigits.getDigits();
        // Special characters are stripped before matching, so hyphens shown in the field do not
        // affect pattern matching or the search key.
        digits = SynapseUtils.removeSpecialCharactersInPhoneNumber(digits);
        Message msg = new Message();
        SnailPhoneAppSpec mgr = mCfgHandler.parserHolder;
        boolean enableVoip = mgr.isVoipEnabled();
        boolean enableFext = mgr.isFextEnabled();
        boolean enableLeg = mgr.isLegEnabled();
        int nCallMachingMethod = CallMethodMapper.toOrdinal(mgr.getOcmstMode());

        // An ordinal other than 0, 1 or 2 sends nothing, so the label keeps its last value.
        switch (nCallMachingMethod) {
            case 0:
                // Auto: as in call routing, but V is tried before F here, and the matched prefix
                // is cut from the search key. Example: if the V pattern 8 matches 81234, arg1 is 1
                // and the key is 1234.
                String patternVoip = mgr.getPatternV();
                String patternFMC = mgr.getPatternF();
                String patternLandline = mgr.getPatternL();
                String patternLandline2 = mgr.getPatternL2();
                if (mgr.matchesPatternL(1, digits) && enableLeg) {
                    msg.arg1 = 3;
                    msg.obj = digits.substring(patternLandline.length());
                } else if (mgr.matchesPatternL2(1, digits) && enableLeg) {
                    msg.arg1 = 4;
                    msg.obj = digits.substring(patternLandline2.length());
                } else if (mgr.matchesPatternV(1, digits) && enableVoip) {
                    msg.arg1 = 1;
                    msg.obj = digits.substring(patternVoip.length());
                } else if (mgr.matchesPatternF(1, digits) && enableFext) {
                    msg.arg1 = 2;
                    msg.obj = digits.substring(patternFMC.length());
                } else if (patternVoip.length() == 0 && enableVoip) {
                    msg.arg1 = 1;
                    msg.obj = digits;
                } else if (patternFMC.length() == 0 && enableFext) {
                    msg.arg1 = 2;
                    msg.obj = digits;
                } else if (patternLandline.length() == 0 && enableLeg) {
                    msg.arg1 = 3;
                    msg.obj = digits;
                } else if (patternLandline2.length() == 0 && enableLeg) {
                    msg.arg1 = 4;
                    msg.obj = digits;
                } else {
                    msg.arg1 = 0;
                    msg.obj = digits;
                }
                mSPTHandler.sendMessage(msg);
                break;
            case 1:
                // Manual: match type 2 picks the kind, but the key keeps all the digits.
                if (mgr.matchesPatternL(2, digits) && enableLeg) {
                    msg.arg1 = 3;
                } else if (mgr.matchesPatternL2(2, digits) && enableLeg) {
                    msg.arg1 = 4;
                } else if (mgr.matchesPatternV(2, digits) && enableVoip) {
                    msg.arg1 = 1;
                } else if (mgr.matchesPatternF(2, digits) && enableFext) {
                    msg.arg1 = 2;
                } else {
                    msg.arg1 = 0;
                }
                msg.obj = digits;
                mSPTHandler.sendMessage(msg);
                break;
            case 2:
                // Manual select: always an ID lookup of the whole digits.
                msg.arg1 = 0;
                msg.obj = digits;
                mSPTHandler.sendMessage(msg);
                break;
        }
    }
}
