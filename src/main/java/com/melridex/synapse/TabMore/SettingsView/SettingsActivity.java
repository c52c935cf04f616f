/*
 * Android settings screen that shows the app's settings, writes each change to the app settings
 * store and sends the account-side ones to the phone engine. onCreate picks a layout by night
 * mode, registers the screen as an engine listener, fills the check boxes, and only then attaches
 * the check listeners so the initial fill writes nothing. Clicks go through onClick and check
 * changes through onCheckedChanged. Do-not-disturb, call forwarding and the decline message go to
 * the engine, whose callbacks arrive here and are posted to the UI thread before touching views.
 * onResume rereads every summary line through the load* methods. The one-shot flag
 * mIgnoreCheckedChangedListener lets the code change a box without running its handler.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import androidx.appcompat.app.AppCompatDelegate;

import com.melridex.neutron.android.SKVParser;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseFragmentActivity;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscCommonView.AuthenticationDialogFragment;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabContacts.ContactsFragment;
import com.melridex.synapse.TabKeypad.KeypadFragment;
import com.melridex.synapse.TabRecents.RecentsFragment;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.contactSync.ContactSyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.audio.CallForwardCallback;
import app.audio.GetAllStreamDataCallback;
import app.audio.HandoverPolicy;
import app.audio.SnailPhoneAppSpec;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import app.audio.UserAccountTAFICListener;
import com.melridex.synapse.ReqCode;

public class SettingsActivity extends BaseFragmentActivity implements
View.OnClickListener,
CompoundButton.OnCheckedChangeListener,
AuthenticationDialogFragment.AuthenticationDialogListener,
        GetAllStreamDataCallback,
        CallForwardCallback,
        UserAccountTAFICListener
{
    /**
     * Progress dialog shown while an engine request for do-not-disturb or the call-forward number
     * is pending. The engine success and failure callbacks dismiss it when it is not null.
     */
    ProgressDialog mPD;

    /**
     * Request code passed to requestPermissions for READ_CONTACTS and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    private SynapseService mMainService;

    private ImageButton mBtnBack;
    private LinearLayout mLlSectionGeneric;

    private CheckBox mCbCallSound;
    private CheckBox mCbCallVibes;
    private CheckBox mCbCallEnableProximitySensor;
    private CheckBox mCbCallEnableMobileTransfer;
    private CheckBox mCbCallExtraIncomingCallAlram;
    private RelativeLayout mRlCallNetMode;
    private TextView mTvCallModeContentForOn;
    private TextView mTvCallModeContentForOff;
    private TextView mTvSafeCallingNumberMode;
    private CheckBox mCbChatSound;
    private CheckBox mCbChatVibes;
    private RelativeLayout mRlContactsMainScreen;
    private TextView mTvContactsMainScreen;
    private RelativeLayout mRlOrgContactsMainScreen;
    private TextView mTvOrgContactsMainScreen;
    private CheckBox mCbNoticeSound;
    private CheckBox mCbNoticeVibes;
    private RelativeLayout mRlImportDevContacts;
    private CheckBox mCbImportDevContacts;
    private CheckBox mCbCallDirectory;
    private CheckBox mCbUsePasscode;

    private RelativeLayout mRlShowPrivacyPolicy;

    private CheckBox mCbDoNotDisturbMode;
    private TextView mTvTimeAllowedDate;
    private TextView mTvTimeAllowedTime;

    CheckBox mCbCallForwardMode;
    TextView mTvCallForwardNumber;
    private TextView mTvSmsForDeclingIncomingLegacyCall;
    private TextView mTvDefaultMsgForDecliningIncomingCall;
    private TextView mTvLegacyIncomingCallInfoPopup;
    private CheckBox mCbLegacyIncomingCallInfoPopup;
    private TextView mTvPushedIMInfoPopup;
    private CheckBox mCbPushedIMInfoPopup;


    private TextView mTvAppThemeMode;

    private TextView mTvBellSound;
    private TextView mTvAttPhotoSize;

    /**
     * The config object of the SnailPhoneManager singleton. It is the source of the app settings
     * parser and writer, the spec holder and the forward number, and saveAppSettingsFile persists
     * what the writer holds.
     */
    SnailPhoneConfig mCfgHandler;

    /**
     * SnailPhoneManager singleton, set in onCreate. This activity is added to its engineListener
     * there and removed in onDestroy or deinitialize.
     */
    SnailPhoneManager mSPManager;

    /**
     * Device contact sync that is running, or null. Each sync's finish callback sets it back to
     * null, and onDestroy cancels it if it is still set.
     */
    private ContactSyncTask mDevContactSyncTask = null;

    /**
     * One-shot guard: set it to true right before a programmatic setChecked, and the next
     * onCheckedChanged call clears it and returns without acting. CompoundButton calls the
     * listener only when the state really changes, so the flag must be set only when the
     * setChecked will flip the box, or a later user tap is the event that gets swallowed.
     */
    private boolean mIgnoreCheckedChangedListener = false;

    /**
     * Makes deinitialize remove the engine listener at most once. It is read and written inside
     * the synchronized method.
     */
    private boolean mIsDeinitialized = false;

    /**
     * Click dispatch for the rows wired in onCreate, loadCallNetMode and loadSettingsTable. Rows
     * whose listener is never set can't reach their case. The local dialog, title and divider
     * variables are reused by every case that tints its AlertDialog.
     */
    @Override
    public void onClick(View view) {

        Dialog dialog;

        TextView tvTitle;

        int identifier, dividerId;
        View divider;

        switch (view.getId()) {

            // Software update row. It uses the same version comparison as loadSettingsTable, which
            // shows this section only when the installed version compares as older.
            case R.id.settings_section_generic_rlSoftUpdate:
                SKVParser spec = mSPManager.config.parserHolder.getSpec();
                String appVersionOfInstalledPackage = SynapseUtils.getAppVersionString(this);
                if (appVersionOfInstalledPackage == null || appVersionOfInstalledPackage.length() == 0) {
                    appVersionOfInstalledPackage = getString(R.string.text_unknown);
                }
                String latestAppVersionOfServer = spec.getString("generic", "app_version");
                if (latestAppVersionOfServer == null || latestAppVersionOfServer.length() == 0) {
                    latestAppVersionOfServer = getString(R.string.text_unknown);
                }
                // If the server version string holds a slash, only the part before the first slash
                // is compared. An empty or missing string on either side is replaced by the
                // text_unknown string before the comparison.
                int result = SynapseUtils.compareAppVersionToSSM(appVersionOfInstalledPackage, latestAppVersionOfServer.split("/")[0]);
                // Only a result of -1 opens the update prompt through the service's CAD manager,
                // with the full server string, slash part included.
                if(result == -1) {
                    SynapseService.getInstance().getCADManager().showNewUpdate(this,latestAppVersionOfServer);
                }
                break;

                case R.id.settings_btnBack:
                    finish();
                    break;

                case R.id.settings_misc_rlSendLog:
                    SynapseUtils.showSendLogByEmailAlertDialog(this);
                    break;

                // Bell sound and the rows below it open their own settings activities. onResume
                // reloads their summaries when the user comes back.
                case R.id.settings_call_rlBellSound:
                    Intent intent;
                    intent = new Intent().setClass(this, SettingsCallBellSoundActivity.class);
                    startActivity(intent);
                    break;

                case R.id.settings_call_rlCallNetMode:
                    intent = new Intent().setClass(this, SettingsCallModeActivity.class);
                    startActivity(intent);
                    break;

                case R.id.settings_call_rlSafeNumberCallMode:
                    // Labels for the safe number call mode. The stored index selects which one is
                    // shown as chosen.
                    final String[] safe_number_call_modes = new String[] {
                            getString(R.string.text_settings_call_safe_number_call_mode_0),
                            getString(R.string.text_settings_call_safe_number_call_mode_1),
                            getString(R.string.text_settings_call_safe_number_call_mode_2)
                    };

                    // One-element array so that the anonymous listeners can change the chosen
                    // index. A tap only records it, and the stored value changes on OK.
                    final int[] safe_number_call_mode_idx = new int[] {
                            mCfgHandler.getAppSettingsParser().getInt32("call", "safe_call_mode_idx.i32", 1)
                    };

                    if (safe_number_call_mode_idx[0] < 0 || safe_number_call_mode_idx[0] > 3)
                        safe_number_call_mode_idx[0] = 0;

                    // Single-choice dialog. Cancel leaves the stored index and the summary as they
                    // were, and OK writes the index under call/safe_call_mode_idx.i32 and saves
                    // the file.
                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.text_settings_call_safe_number_call_mode))
                            .setSingleChoiceItems(safe_number_call_modes, safe_number_call_mode_idx[0], new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i("BaseFragmentActivity", "safe_number_call_mode_idx = " + which);
                                    safe_number_call_mode_idx[0] = which;
                                }
                            }).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i("BaseFragmentActivity", "[safe_number_call_mode_idx] OK which + " + safe_number_call_mode_idx[0]);

                                    mTvSafeCallingNumberMode.setText(safe_number_call_modes[safe_number_call_mode_idx[0]]);
                                    // set safe_number_call_mode_idx
                                    mCfgHandler.getAppSettingsWriter().setInt32("call", "safe_call_mode_idx.i32", safe_number_call_mode_idx[0]);
                                    mCfgHandler.saveAppSettingsFile();
                                }
                            }).setNegativeButton(getString(R.string.button_cancel), null).show();

                    // Tints the framework alert title with the app colour. getIdentifier returns 0
                    // when the id is unknown, and findViewById returns null when the dialog layout
                    // has no such view, so either case simply skips the tint. The same block
                    // follows every dialog in this class.
                    identifier = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null,
                            null);
                    if (identifier != 0) {
                        tvTitle = (TextView) dialog.findViewById(identifier);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    // Same tint for the title divider, which some dialog layouts don't have.
                    dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    if (dividerId != 0) {
                        divider = dialog.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    break;

                case R.id.settings_misc_rlShowPrivacyPolicy:
                    intent = new Intent().setClass(this, SettingsShowPrivacyPolicyActivity.class);
                    startActivity(intent);
                    break;

                case R.id.settings_im_rlAttPhotoSize:
                    intent = new Intent().setClass(this, SettingsAttPhotoSizeActivity.class);
                    startActivity(intent);
                    break;

                case R.id.settings_contacts_rlContactsMainScreen:
                    intent = new Intent().setClass(this, SettingsContactsMainScreenActivity.class);
                    startActivity(intent);
                    break;

                case R.id.settings_contacts_rlOrgContactsMainScreen:
                    intent = new Intent().setClass(this, SettingsOrgContactsMainScreenActivity.class);
                    startActivity(intent);
                    break;

                // Default voice message for declining an incoming call. This row only gets a
                // listener in onCreate when isMohOnFailure is true.
                case R.id.settings_call_rlDefaultVoiceMessageForDecliningIncomingCall:
                    final String[] decline_msgs = new String[] {
                            getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_0),
                            getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_1),
                            getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_2),
                            getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_3),
                            getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_4),
                            getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_5),
                            getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_6) };

                    // Read without an explicit default, so the value for a missing key comes from
                    // the parser.
                    int idx0 = mCfgHandler.getAppSettingsParser().getInt32("call", "decline_msg_idx.i32");

                    if (idx0 < 0 || idx0 > 7)
                        idx0 = 0;

                    // The dialog has no OK button: tapping an item applies it at once. The tap
                    // updates the summary, stores and saves the index, pushes it to the engine,
                    // then cancels the dialog to close it.
                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call))
                            .setSingleChoiceItems(decline_msgs, idx0, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i("BaseFragmentActivity", "default_decline_voice_msg [" + which + "] = " + decline_msgs[which]);
                                    mTvDefaultMsgForDecliningIncomingCall.setText(decline_msgs[which]);
                                    mCfgHandler.getAppSettingsWriter().setInt32("call", "decline_msg_idx.i32", which);
                                    mCfgHandler.saveAppSettingsFile();
                                    mSPManager.uamHelper.manager.engine.uamUpdateObjectDeclineMsgIdx(which);
                                    dialog.cancel();
                                }
                            }).setNegativeButton(getString(R.string.button_cancel), null).show();

                    identifier = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    if (identifier != 0) {
                        tvTitle = (TextView) dialog.findViewById(identifier);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    if (dividerId != 0) {
                        divider = dialog.findViewById(dividerId);
                        if(divider != null) {
                            divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    break;

                case R.id.settings_call_rlSmsForDeclingIncomingLegacyCall:
                    intent = new Intent().setClass(this, SettingsSmsForDeclingIncomingLegacyCallActivity.class);
                    startActivity(intent);
                    break;

                case R.id.settings_call_rlTimeAllowed:
                    intent = new Intent().setClass(this, SettingsTAFICActivity.class);
                    startActivity(intent);
                    break;

                // Tapping the shown forward number opens an editor prefilled with the current
                // number. The soft keyboard is forced up first because the EditText lives inside a
                // dialog.
                case R.id.settings_call_tvCallForwardNumber:
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    final EditText edittext = new EditText(this);
                    edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
                    edittext.setText(mTvCallForwardNumber.getText().toString());

                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getString(R.string.alert_title_call_forward));
                    alert.setMessage(getString(R.string.alert_msg_settings_enter_the_forwarded_number));
                    // Set an EditText view to get user input
                    alert.setView(edittext);
                    alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        // On OK, a number that passes verifyPhoneNumber and is not empty is sent
                        // to the engine, shown, stored under call/call_fwd_number and saved. A
                        // progress dialog then waits for onUpdateObjectCallForwardNumberSuccess or
                        // Failure to dismiss it.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(edittext != null) {
                                String value = edittext.getText().toString();
                                boolean isValid = SynapseUtils.verifyPhoneNumber(SettingsActivity.this, value, null);
                                if (isValid && !value.equals("")) {
                                    mSPManager.uamHelper.updateCallForwardNumber(value);
                                    mTvCallForwardNumber.setText(value);
                                    Log.i("BaseFragmentActivity", "Registering Call Forward Number >>>>>>>>>> value : " + value);
                                    mCfgHandler.getAppSettingsWriter().setString("call", "call_fwd_number", value);
                                    mCfgHandler.saveAppSettingsFile();

                                    mPD = ProgressDialog.show(SettingsActivity.this, " ", getString(R.string.progress_processing), true, false);
                                } else {
                                    // A rejected or empty entry restores the last stored number.
                                    // The box is checked when a stored number exists and unchecked
                                    // otherwise, and unchecking runs the clearing branch of
                                    // onCheckedChanged.
                                    String orgCFN = mCfgHandler.getAppSettingsParser().getString("call", "call_fwd_number");
                                    if (orgCFN != null && orgCFN.length() > 0) {
                                        int tvLen = orgCFN.length();
                                        if (tvLen > 0) {
                                            mTvCallForwardNumber.setText(orgCFN);
                                            mCbCallForwardMode.setChecked(true);
                                        }
                                        else {
                                            mCbCallForwardMode.setChecked(false);
                                        }
                                    } else {
                                        mCbCallForwardMode.setChecked(false);
                                    }
                                }
                            }

                            // Hides the keyboard that was forced up when the dialog opened.
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        }
                    });

                    alert.setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                // Cancel does the same restore from the stored number as a
                                // rejected entry.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String orgCFN = mCfgHandler.getAppSettingsParser().getString("call", "call_fwd_number");
                                    if (orgCFN != null && orgCFN.length() > 0) {
                                        int tvLen = orgCFN.length();
                                        if (tvLen > 0) {
                                            mTvCallForwardNumber.setText(orgCFN);
                                            mCbCallForwardMode.setChecked(true);
                                        }
                                        else {
                                            mCbCallForwardMode.setChecked(false);
                                        }
                                    } else {
                                        mCbCallForwardMode.setChecked(false);
                                    }

                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                }
                            }).show();
                    break;

                case R.id.settings_misc_rlClearCache:
                    // Clear cache asks for confirmation, then empties the person pool, the status
                    // pool and the person cache through the service. Nothing is cleared when the
                    // service instance is null.
                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.text_settings_misc_clear_cache))
                            .setMessage(getString(R.string.alert_msg_are_you_sure)).setCancelable(true)
                            .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SynapseService synapseService = SynapseService.getInstance();
                                    if (synapseService != null) {
                                        synapseService.getPersonDBAccessor().clearPersonPool();
                                        synapseService.getPersonDBAccessor().clearStatusPool();
                                        synapseService.getPersonDBAccessor().clearPersonCache();
                                    }
                                }
                            }).setNegativeButton(getString(R.string.button_cancel), null).show();

                    identifier = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null,
                            null);
                    if (identifier != 0) {
                        tvTitle = (TextView) dialog.findViewById(identifier);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }

                    dividerId = dialog.getContext().getResources()
                            .getIdentifier("android:id/titleDivider", null, null);
                    if (dividerId != 0) {
                        divider = dialog.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    break;

                case R.id.settings_misc_rlEraseAll:
                    // Erase all needs two steps. This confirmation opens the password fragment,
                    // and its result arrives in onDialogPositiveClick or onDialogNegativeClick.
                    // loadSettingsTable hides this row.
                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.text_settings_misc_erase_all))
                            .setMessage(getString(R.string.alert_msg_erase_all)).setCancelable(true)
                            .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    AuthenticationDialogFragment authenticationDialogFragement = new AuthenticationDialogFragment();
                                    authenticationDialogFragement.show(getSupportFragmentManager(),
                                            "authentication_dialog_fragment");
                                }
                            }).setNegativeButton(getString(R.string.button_cancel), null).show();

                    identifier = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null,
                            null);
                    if (identifier != 0) {
                        tvTitle = (TextView) dialog.findViewById(identifier);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    dividerId = dialog.getContext().getResources()
                            .getIdentifier("android:id/titleDivider", null, null);
                    if (dividerId != 0) {
                        divider = dialog.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    break;

                // The import row always opens the refresh dialog; its check box is hidden by
                // initCheckBoxes.
                case R.id.settings_contacts_llImportDevContacts:
                    refreshDevContacts();
                    break;

                case R.id.settings_misc_rlLegacyIncomingCallInfoPopup:
                    // Legacy incoming call info conditions. Item i matches bit legacy_flags[i], so
                    // the stored mode is a bitmask with a value from 0 to 7.
                    final String[] legacy_items = new String[] {
                            getString(R.string.text_settings_legacy_incoming_call_info_coditin1),
                            getString(R.string.text_settings_legacy_incoming_call_info_coditin2),
                            getString(R.string.text_settings_legacy_incoming_call_info_coditin4)
                    };
                    final int[] legacy_flags = new int[] { 0x00000001, 0x00000002, 0x00000004 };
                    final boolean[] legacy_booleans = new boolean[] {true, false, true};
                    final ArrayList<Integer> selectedList = new ArrayList<Integer>();

                    // Turning the popup off makes the dialog open with nothing selected, whatever
                    // mask is stored.
                    int legacy_incoming_call_info_popup_mode = mCfgHandler.getAppSettingsParser().getInt32("contacts", "li_call_info_popup_mode.i32");

                    if (mCfgHandler.getAppSettingsParser().getBoolean("contacts", "li_call_info_popup.b", true) == false)
                        legacy_incoming_call_info_popup_mode = 0;

                    Log.i("BaseFragmentActivity", "[_rlLegacyIncomingCallInfoPopup] read legacy_incoming_call_info_popup_mode = " + legacy_incoming_call_info_popup_mode + " : " + selectedList.size());

                    // Builds the initial ticks and selection from the mask. For example mode 5
                    // (0b101) ticks items 0 and 2, so selectedList is [0, 2].
                    for(int i = 0; i < 3; i++)
                    {
                        if ((legacy_flags[i] & legacy_incoming_call_info_popup_mode) > 0)
                        {
                            legacy_booleans[i] = true;
                            selectedList.add(i);
                        }
                        else
                            legacy_booleans[i] = false;
                    }

                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.text_settings_legacy_incoming_call_info_condition_title))
                            .setMultiChoiceItems(legacy_items, legacy_booleans, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // Tracks the ticked items. A duplicate index does no harm
                                    // because the OK handler ORs the flags together.
                                    if(isChecked){
                                        selectedList.add(which);
                                    }
                                    else if (selectedList.contains(which)){
                                        // Else, if the item is already in the array, remove it
                                        selectedList.remove(Integer.valueOf(which));
                                    }
                                }
                            }).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rebuilds the mask from the selection. For example, a selection of
                            // [1, 2] gives 0x2 | 0x4 = 6.
                            int legacy_incoming_call_info_popup_mode = 0;
                            for(int i = 0; i < selectedList.size(); i++)
                            {
                                int conditionValue = legacy_flags[selectedList.get(i)];
                                legacy_incoming_call_info_popup_mode = legacy_incoming_call_info_popup_mode | conditionValue;
                            }

                            Log.i("BaseFragmentActivity", "[_rlLegacyIncomingCallInfoPopup] OK legacy_incomding_call_info_mode =  " + legacy_incoming_call_info_popup_mode + " : " + selectedList.size());
                            mCfgHandler.getAppSettingsWriter().setInt32("contacts", "li_call_info_popup_mode.i32", legacy_incoming_call_info_popup_mode);
                            // An empty selection turns the popup off: the box is disabled and the
                            // enable flag is stored as false.
                            if(legacy_incoming_call_info_popup_mode == 0)
                            {
                                mCbLegacyIncomingCallInfoPopup.setEnabled(false);
                                mCfgHandler.getAppSettingsWriter().setBoolean("contacts", "li_call_info_popup.b", false);
                            }
                            else
                            {
                                mCbLegacyIncomingCallInfoPopup.setEnabled(true);
                            }
                            mCfgHandler.saveAppSettingsFile();

                            // Refreshes the summary line and the box. With mode 0 and the popup
                            // flag false, the load hides the summary.
                            loadLegacyIncomingCallInfoMode();
                        }
                    }).setNegativeButton(R.string.button_cancel, null).show();

                    identifier = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    if (identifier != 0) {
                        tvTitle = (TextView) dialog.findViewById(identifier);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    break;

                case R.id.settings_misc_rlPushedIMInfoPopup:
                    // Pushed IM popup conditions: the chat item is bit 0x1 and the notice item is
                    // bit 0x2. The stored mask defaults to 3, meaning both.
                    final String[] im_items = new String[] {
                            getString(R.string.text_settings_chat),
                            getString(R.string.text_settings_notice)
                    };
                    final int[] im_flags = new int[] { 0x00000001, 0x00000002 };
                    final boolean[] im_booleans = new boolean[] {true, true};
                    final ArrayList<Integer> selectedImList = new ArrayList<Integer>();

                    // As for the legacy popup, a false im_info_popup.b makes the dialog open with
                    // nothing ticked.
                    int im_info_popup_mode = mCfgHandler.getAppSettingsParser().getInt32("chatting", "im_info_popup_mode.i32", 3);
                    if(mCfgHandler.getAppSettingsParser().getBoolean("chatting", "im_info_popup.b", true) == false)
                    {
                        im_info_popup_mode = 0;
                    }
                    for(int i = 0; i < 2; i++)
                    {
                        if ((im_flags[i] & im_info_popup_mode) > 0)
                        {
                            im_booleans[i] = true;
                            selectedImList.add(i);
                        }
                        else
                            im_booleans[i] = false;
                    }
                    Log.i("BaseFragmentActivity", "[_rlLegacyIncomingCallInfoPopup] read legacy_incoming_call_info_popup_mode = " + im_info_popup_mode + " : " + selectedImList.size());

                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.text_settings_pushed_im_info_condition_title))
                            .setMultiChoiceItems(im_items, im_booleans, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    if(isChecked){
                                        selectedImList.add(which);
                                    }
                                    else if (selectedImList.contains(which)){
                                        // Else, if the item is already in the array, remove it
                                        selectedImList.remove(Integer.valueOf(which));
                                    }
                                }
                            }).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ORs the ticked flags; both ticked gives 3. An empty selection stores
                            // 0, disables the box and writes false to im_info_popup.b.
                            int im_info_popup_mode = 0;
                            for(int i = 0; i < selectedImList.size(); i++)
                            {
                                int conditionValue = im_flags[selectedImList.get(i)];
                                im_info_popup_mode = im_info_popup_mode | conditionValue;
                            }

                            Log.i("BaseFragmentActivity", "[_rlPushedIMInfoPopup] OK legacy_incomding_call_info_mode =  " + im_info_popup_mode + " : " + selectedImList.size());
                            mCfgHandler.getAppSettingsWriter().setInt32("chatting", "im_info_popup_mode.i32", im_info_popup_mode);
                            if(im_info_popup_mode == 0)
                            {
                                mCbPushedIMInfoPopup.setEnabled(false);
                                mCfgHandler.getAppSettingsWriter().setBoolean("chatting", "im_info_popup.b", false);
                            }
                            else
                            {
                                mCbPushedIMInfoPopup.setEnabled(true);
                            }
                            mCfgHandler.saveAppSettingsFile();
                            loadPushedIMInfoMode();
                        }
                    }).setNegativeButton(R.string.button_cancel, null).show();

                    identifier = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    if (identifier != 0) {
                        tvTitle = (TextView) dialog.findViewById(identifier);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    break;

                case R.id.settings_etc_rlAppThemeMode:
                    // App theme row. loadSettingsTable hides it, so this case runs only if that
                    // row is made visible again.
                    final String[] app_theme_modes = new String[] {
                            getString(R.string.text_settings_etc_app_theme_mode_0),
                            getString(R.string.text_settings_etc_app_theme_mode_1),
                            getString(R.string.text_settings_etc_app_theme_mode_2)
                    };

                    int app_theme_mode = mCfgHandler.getAppSettingsParser().getInt32("etc", "app_theme_mode.i32");
                    if (app_theme_mode < 0 || app_theme_mode > 3)
                        app_theme_mode = 0;

                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.text_settings_etc_app_theme_mode))
                            .setSingleChoiceItems(app_theme_modes, app_theme_mode, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i("BaseFragmentActivity", "app theme mode [" + which + "] = " + app_theme_modes[which]);
                                    mTvAppThemeMode.setText(app_theme_modes[which]);
                                    // Item 1 maps to AppCompatDelegate.MODE_NIGHT_NO (1) and item
                                    // 2 to MODE_NIGHT_YES (2). Any other item maps to
                                    // MODE_NIGHT_FOLLOW_SYSTEM (-1).
                                    if (which == 1) {
                                        changeAppThemeMode(1);
                                    } else if (which == 2) {
                                        changeAppThemeMode(2);
                                    } else {
                                        changeAppThemeMode(-1);
                                    }

                                    // Writes the item index under etc/app_theme_mode.i32, not the
                                    // AppCompatDelegate mode, and this handler makes no save call.
                                    mCfgHandler.getAppSettingsWriter().setInt32("etc", "app_theme_mode.i32", which);
                                    dialog.cancel();
                                }
                            }).setNegativeButton(getString(R.string.button_cancel), null).show();

                    identifier = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    if (identifier != 0) {
                        tvTitle = (TextView) dialog.findViewById(identifier);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }

                    dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    if (dividerId != 0) {
                        divider = dialog.findViewById(dividerId);
                        if(divider != null) {
                            divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    break;

                default:
                    break;
        }
    }

    /**
     * Handles the check boxes that onCreate gives this listener, and do-not-disturb, whose
     * listener loadTAFIC attaches. The call directory, do-not-disturb, forwarding, passcode and
     * import boxes each have their own branch. The plain flag boxes share the last branch, which
     * saves once at the end.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Swallows exactly one programmatic change and re-arms the handler for the next one.
        if (mIgnoreCheckedChangedListener) {
            mIgnoreCheckedChangedListener = false;
            return;
        }

        if (buttonView.equals(mCbUsePasscode)) {
            // Both directions go through the passcode activity. Its result comes back in
            // onActivityResult, which re-sets the box silently when the result is 2 or 3.
            if (isChecked) {
                SynapseApp.startPasscodeActivityForSetting(this, 1);
            } else {
                SynapseApp.startPasscodeActivityForSetting(this, 2);
            }
        } else if (buttonView.equals(mCbImportDevContacts)) {
            if (isChecked) {
                // Runtime permission applies only from Android M. Without the permission, the
                // request's result arrives in onRequestPermissionsResult, which opens the same
                // import dialog on grant.
                if (SystemInfo.Version.sdkAboveOrEqual(Build.VERSION_CODES.M)) {
                    if(checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = { Manifest.permission.READ_CONTACTS };
                        requestPermissions(permissions, PERMISSIONS_REQUEST_READ_CONTACTS);
                    } else {
                        enableImportDevContacts();
                    }
                } else {
                    enableImportDevContacts();
                }
            } else {
                disableImportDevContacts();
            }
        } else if (buttonView.equals(mCbCallDirectory)) {
            mCfgHandler.getAppSettingsWriter().setBoolean("contacts", "use_call_directory_popup.b", isChecked);
            mCfgHandler.saveAppSettingsFile();
        } else if (buttonView.equals(mCbDoNotDisturbMode)) {
            // The progress dialog waits for onUpdateUserAccountTAFICSuccess or Failure. Nothing is
            // written to the settings file here; the success callback writes it.
            mPD = ProgressDialog.show(SettingsActivity.this, "", getString(R.string.progress_processing), true, false);

            int weeks = mCfgHandler.getAppSettingsParser().getUInt32("tafic", "weeks.ui32");
            int times = mCfgHandler.getAppSettingsParser().getUInt32("tafic", "times.ui32");

            // Bit 7 (0x80) of weeks carries do-not-disturb, and the lower 7 bits hold the days.
            // For example weeks 0x7C becomes 0xFC when checked, and 0xFC & 0x7F gives back 0x7C
            // when unchecked.
            if (mCbDoNotDisturbMode.isChecked()) {
                weeks = weeks | 0x00000080;
            } else {
                weeks = weeks & 0x0000007F;
            }

            mSPManager.uamHelper.manager.engine.uamUpdateUserAccountTAFIC(weeks, times);
        } else if (buttonView.equals(mCbCallForwardMode)) {
            if (mCbCallForwardMode.isChecked()) {
                // Asks for a number only when none is shown yet. With a number already present,
                // checking the box just shows it again.
                if (mTvCallForwardNumber.getText().toString().length() == 0) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    final EditText edittext = new EditText(this);
                    edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
                    edittext.setText(mTvCallForwardNumber.getText().toString());

                    // Hides the keyboard once the editor loses focus, since it was forced up
                    // above.
                    edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        }
                    });

                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getString(R.string.alert_title_call_forward));
                    alert.setMessage(getString(R.string.alert_msg_settings_enter_the_forwarded_number));
                    // Set an EditText view to get user input
                    alert.setView(edittext);
                    alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = edittext.getText().toString();
                            boolean isValid = SynapseUtils.verifyPhoneNumber(SettingsActivity.this, value, null);
                            // A valid, non-empty number goes to the engine and the settings file,
                            // with the same progress dialog as the onClick editor.
                            if (isValid && !value.equals("")) {
                                mSPManager.uamHelper.updateCallForwardNumber(value);
                                mTvCallForwardNumber.setText(value);
                                Log.i("BaseFragmentActivity", "mCbCallForwardMode.isChecked >>>>>>>>>> value : " + value);
                                mCfgHandler.getAppSettingsWriter().setString("call", "call_fwd_number", value);
                                mCfgHandler.saveAppSettingsFile();

                                mPD = ProgressDialog.show(SettingsActivity.this, " ", getString(R.string.progress_processing), true, false);
                            } else {
                                // Unchecking here runs onCheckedChanged again through its
                                // unchecked branch, which clears the number on the engine and in
                                // the settings.
                                mCbCallForwardMode.setChecked(false);
                            }

                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        }
                    });

                    AlertDialog ad = alert.setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel reverts the box the same way, through the unchecked
                                    // branch.
                                    mCbCallForwardMode.setChecked(false);

                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                }
                            }).show();

                    int identifier = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    if (identifier != 0) {
                        TextView tvTitle = (TextView) ad.findViewById(identifier);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                    int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    if (dividerId != 0) {
                        View divider = ad.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                }

                // AlertDialog.show does not block, so the number view is made visible while the
                // editor is still open.
                mTvCallForwardNumber.setVisibility(View.VISIBLE);
            } else {
                // Unchecking clears the number on the engine, in the view and in the settings, and
                // hides the view. No progress dialog is shown for this request.
                mSPManager.uamHelper.updateCallForwardNumber("");
                mTvCallForwardNumber.setText("");
                Log.i("BaseFragmentActivity", "mCbCallForwardMode.isUnChecked >>>>>>>>>> value : ''");
                mCfgHandler.getAppSettingsWriter().setString("call", "call_fwd_number", "");
                mTvCallForwardNumber.setVisibility(View.GONE);
                mCfgHandler.saveAppSettingsFile();
            }
        } else {
            // Plain flags: each box writes its key directly, and the single save below persists
            // whichever one changed.
            if (buttonView.equals(mCbCallSound)) {
                mCfgHandler.getAppSettingsWriter().setBoolean("call", "sound.b", isChecked);
            } else if (buttonView.equals(mCbCallVibes)) {
                mCfgHandler.getAppSettingsWriter().setBoolean("call", "vibration.b", isChecked);
            } else if (buttonView.equals(mCbCallEnableProximitySensor)) {
                mCfgHandler.getAppSettingsWriter().setBoolean("call", "enable_prxms.b", isChecked);
            } else if (buttonView.equals(mCbCallEnableMobileTransfer)) {
                mCfgHandler.getAppSettingsWriter().setBoolean("call", "enable_mtransfer.b", isChecked);
            } else if (buttonView.equals(mCbCallExtraIncomingCallAlram)) {
                mCfgHandler.getAppSettingsWriter().setBoolean("call", "extra_call_alarm.b", isChecked);
            } else if (buttonView.equals(mCbLegacyIncomingCallInfoPopup)) {

                // The legacy popup switch stores only the enable flag. Turning it on reloads the
                // summary from the stored mask, with mode 5 used when the mask is 0.
                mCfgHandler.getAppSettingsWriter().setBoolean("contacts", "li_call_info_popup.b", isChecked);
                Log.i("BaseFragmentActivity", "mCbLegacyIncomingCallInfoPopup.isChecked >>>>>>>>>> value : " + isChecked);
                if(isChecked == false)
                {
                    mTvLegacyIncomingCallInfoPopup.setVisibility(View.GONE);
                }
                else
                {
                    loadLegacyIncomingCallInfoMode();
                }
            } else if (buttonView.equals(mCbPushedIMInfoPopup)) {

                // Same pattern for the pushed IM popup, with mode 3 used when the mask is 0.
                mCfgHandler.getAppSettingsWriter().setBoolean("chatting", "im_info_popup.b", isChecked);
                Log.i("BaseFragmentActivity", "mCbPushedIMInfoPopup.isChecked >>>>>>>>>> value : " + isChecked);
                if(isChecked == false)
                {
                    mTvPushedIMInfoPopup.setVisibility(View.GONE);
                }
                else
                {
                    loadPushedIMInfoMode();
                }
            } else if (buttonView.equals(mCbChatSound)) {
                mCfgHandler.getAppSettingsWriter().setBoolean("chatting", "sound.b", isChecked);
            } else if (buttonView.equals(mCbChatVibes)) {
                mCfgHandler.getAppSettingsWriter().setBoolean("chatting", "vibration.b", isChecked);
            } else if (buttonView.equals(mCbNoticeSound)) {
                mCfgHandler.getAppSettingsWriter().setBoolean("notice", "sound.b", isChecked);
            } else if (buttonView.equals(mCbNoticeVibes)) {
                mCfgHandler.getAppSettingsWriter().setBoolean("notice", "vibration.b", isChecked);
            }

            mCfgHandler.saveAppSettingsFile();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Detects night mode from the configuration's uiMode bits.
        super.onCreate(savedInstanceState);

        boolean isDarkMode = false;
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES: // Is night mode on?
                isDarkMode = true;
                break;

            case Configuration.UI_MODE_NIGHT_NO: // Using light mode
            case Configuration.UI_MODE_NIGHT_UNDEFINED: // We don't know what mode we're in, assume light
            default:
                isDarkMode = false;
        }

        // Night mode uses the settings_v2 layout; day and undefined modes use settings.
        if(!isDarkMode) {
            setContentView(R.layout.settings);
        } else {
            setContentView(R.layout.settings_v2);
        }

        // When doCheckDead reports true, the screen finishes with RESULT_CANCELED before any view
        // is looked up and before any engine listener is added.
        if (SynapseService.doCheckDead(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Register for engine events.
        mSPManager = SnailPhoneManager.getInstance();
        mCfgHandler = mSPManager.config;
        // Adds this activity as an engine listener for the stream data, do-not-disturb and call
        // forward callbacks below. The listener is removed in onDestroy or deinitialize.
        mSPManager.engineListener.addListener(this);

        mBtnBack = (ImageButton) findViewById(R.id.settings_btnBack);
        mLlSectionGeneric = (LinearLayout)findViewById(R.id.settings_section_generic);
        RelativeLayout rlSoftUpdate = (RelativeLayout) findViewById(R.id.settings_section_generic_rlSoftUpdate);

        mCbCallSound = (CheckBox) findViewById(R.id.settings_call_cbSound);
        mCbCallVibes = (CheckBox) findViewById(R.id.settings_call_cbVibes);
        mCbCallEnableProximitySensor = (CheckBox) findViewById(R.id.settings_call_cbEnableProximitySensor);
        mCbCallEnableMobileTransfer = (CheckBox) findViewById(R.id.settings_call_cbEnableMobileTransfer);
        mCbCallExtraIncomingCallAlram = (CheckBox) findViewById(R.id.settings_call_cbExtraIncomingCallAlram);
        mRlCallNetMode = (RelativeLayout)findViewById(R.id.settings_call_rlCallNetMode);
        mTvCallModeContentForOn = (TextView)findViewById(R.id.settings_call_tvCallNetModeContentForOn);
        mTvCallModeContentForOff = (TextView)findViewById(R.id.settings_call_tvCallNetModeContentForOff);
        mCbDoNotDisturbMode = (CheckBox)findViewById(R.id.settings_call_cbDoNotDisturbMode);
        RelativeLayout rlCallForwardMode = (RelativeLayout) findViewById(R.id.settings_call_rlCallForwardMode);
        mCbCallForwardMode = (CheckBox) findViewById(R.id.settings_call_cbCallForwardMode);
        RelativeLayout rlTimeAllowed = (RelativeLayout)findViewById(R.id.settings_call_rlTimeAllowed);
        mTvCallForwardNumber = (TextView)findViewById(R.id.settings_call_tvCallForwardNumber);
        mTvTimeAllowedDate = (TextView)findViewById(R.id.settings_call_tvTimeAllowedDate);
        mTvTimeAllowedTime = (TextView)findViewById(R.id.settings_call_tvTimeAllowedTime);
        RelativeLayout rlSmsForDeclingIncomingLegacyCall = (RelativeLayout)findViewById(R.id.settings_call_rlSmsForDeclingIncomingLegacyCall);
        RelativeLayout rlDefaultDeclineVoiceMsg = (RelativeLayout)findViewById(R.id.settings_call_rlDefaultVoiceMessageForDecliningIncomingCall);
        mTvSmsForDeclingIncomingLegacyCall = (TextView)findViewById(R.id.settings_call_tvSmsForDeclingIncomingLegacyCall);
        mTvDefaultMsgForDecliningIncomingCall = (TextView)findViewById(R.id.settings_call_tvDefaultVoiceMessageForDecliningIncomingCall);
        mTvSafeCallingNumberMode = (TextView)findViewById(R.id.settings_call_tvSafeCallingNumberMode);
        mTvLegacyIncomingCallInfoPopup = (TextView)findViewById(R.id.settings_misc_tvLegacyIncomingCallInfoPopup);
        mCbLegacyIncomingCallInfoPopup = (CheckBox) findViewById(R.id.settings_misc_cbLegacyIncomingCallInfoPopup);
        mTvPushedIMInfoPopup = (TextView)findViewById(R.id.settings_misc_tvPushedIMInfoPopup);
        mCbPushedIMInfoPopup = (CheckBox) findViewById(R.id.settings_misc_cbPushedIMInfoPopup);

        mTvAppThemeMode = (TextView)findViewById(R.id.settings_etc_tvAppThemeMode);

        mTvBellSound = (TextView)findViewById(R.id.settings_call_tvBellSound);
        mCbChatSound = (CheckBox) findViewById(R.id.settings_im_cbSound);
        mCbChatVibes = (CheckBox) findViewById(R.id.settings_im_cbVibes);
        RelativeLayout rlBellSound = (RelativeLayout)findViewById(R.id.settings_call_rlBellSound);
        RelativeLayout rlAttPhotoSize = (RelativeLayout)findViewById(R.id.settings_im_rlAttPhotoSize);
        mTvAttPhotoSize = (TextView)findViewById(R.id.settings_im_tvAttPhotoSize);

        mRlContactsMainScreen = (RelativeLayout)findViewById(R.id.settings_contacts_rlContactsMainScreen);
        mTvContactsMainScreen = (TextView)findViewById(R.id.settings_contacts_tvContactsMainScreen);
        mRlOrgContactsMainScreen = (RelativeLayout)findViewById(R.id.settings_contacts_rlOrgContactsMainScreen);
        mTvOrgContactsMainScreen = (TextView)findViewById(R.id.settings_contacts_tvOrgContactsMainScreen);

        mCbNoticeSound = (CheckBox) findViewById(R.id.settings_notice_cbSound);
        mCbNoticeVibes = (CheckBox) findViewById(R.id.settings_notice_cbVibes);
        mRlImportDevContacts = (RelativeLayout)findViewById(R.id.settings_contacts_llImportDevContacts);
        mCbImportDevContacts = (CheckBox) findViewById(R.id.settings_contacts_cbImportDevContacts);
        mCbCallDirectory = (CheckBox) findViewById(R.id.settings_contacts_cbCallDirectory);
        mCbUsePasscode = (CheckBox) findViewById(R.id.settings_misc_cbUsePasscode);

        RelativeLayout rlClearCache = (RelativeLayout) findViewById(R.id.settings_misc_rlClearCache);
        RelativeLayout rlEraseAll = (RelativeLayout) findViewById(R.id.settings_misc_rlEraseAll);

        mRlShowPrivacyPolicy = (RelativeLayout) findViewById(R.id.settings_misc_rlShowPrivacyPolicy);
        // The privacy policy row appears only when the spec holder has a PI version.
        // loadSettingsTable repeats this check on each refresh.
        if (mCfgHandler.parserHolder.getPiVersion() == null) {
            mRlShowPrivacyPolicy.setVisibility(View.GONE);
        } else {
            mRlShowPrivacyPolicy.setVisibility(View.VISIBLE);
        }

        RelativeLayout rlSendLog = (RelativeLayout) findViewById(R.id.settings_misc_rlSendLog);


        mBtnBack.setOnClickListener(this);
        rlSoftUpdate.setOnClickListener(this);
        rlBellSound.setOnClickListener(this);

        rlTimeAllowed.setOnClickListener(this);
        rlSmsForDeclingIncomingLegacyCall.setOnClickListener(this);
        rlAttPhotoSize.setOnClickListener(this);
        mRlContactsMainScreen.setOnClickListener(this);
        mRlOrgContactsMainScreen.setOnClickListener(this);
        mRlImportDevContacts.setOnClickListener(this);
        rlCallForwardMode.setOnClickListener(this);
        rlClearCache.setOnClickListener(this);
        rlEraseAll.setOnClickListener(this);
        mRlShowPrivacyPolicy.setOnClickListener(this);
        rlSendLog.setOnClickListener(this);

        // The decline voice message row is shown and clickable only when isMohOnFailure is true.
        if (!mSPManager.config.parserHolder.isMohOnFailure()) {
            Log.i("BaseFragmentActivity", "[SettingsActivity.java onCreate] rlDefaultDeclineVoiceMsg  GONE. ");
            rlDefaultDeclineVoiceMsg.setVisibility(View.GONE);
        } else {
            rlDefaultDeclineVoiceMsg.setOnClickListener(this);
        }

        // Boxes are filled and visibility is set before the listeners below are attached, so these
        // initial setChecked calls write nothing and send nothing to the engine.
        initCheckBoxes();
        loadSettingsTable();

        // UI Event Callback Handling
        mCbCallSound.setOnCheckedChangeListener(this);
        mCbCallVibes.setOnCheckedChangeListener(this);
        mCbCallEnableProximitySensor.setOnCheckedChangeListener(this);
        mCbCallEnableMobileTransfer.setOnCheckedChangeListener(this);
        mCbCallExtraIncomingCallAlram.setOnCheckedChangeListener(this);
        mCbChatSound.setOnCheckedChangeListener(this);
        mCbChatVibes.setOnCheckedChangeListener(this);
        mCbImportDevContacts.setOnCheckedChangeListener(this);
        mCbCallDirectory.setOnCheckedChangeListener(this);
        mCbNoticeSound.setOnCheckedChangeListener(this);
        mCbNoticeVibes.setOnCheckedChangeListener(this);
        mCbUsePasscode.setOnCheckedChangeListener(this);
        mCbCallForwardMode.setOnCheckedChangeListener(this);
        mTvCallForwardNumber.setOnClickListener(this);
        // Shows the forward number view only when the box is checked. loadCallForward in onResume
        // sets both again from the stored forward number.
        if(mCbCallForwardMode.isChecked()) {
            mTvCallForwardNumber.setVisibility(View.VISIBLE);
        } else {
            mTvCallForwardNumber.setVisibility(View.GONE);
        }
        mCbLegacyIncomingCallInfoPopup.setOnCheckedChangeListener(this);
        mCbPushedIMInfoPopup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running contact sync before the activity goes away. The engine listener is then
        // removed through runIfServiceIsReady, on the manager instance fetched at that time.
        if (mDevContactSyncTask != null) {
            mDevContactSyncTask.cancel();
        }

        super.onDestroy();

        // Unregister from engine events.
        SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                SnailPhoneManager.getInstance().engineListener.removeListener(SettingsActivity.this);
            }
        });
    }

    /**
     * Removes the engine listener at most once. It is used before the app terminates after erase
     * all, where onDestroy's removal may not run.
     */
    private synchronized void deinitialize() {
        if (!mIsDeinitialized) {
            mSPManager.engineListener.removeListener(this);
            mIsDeinitialized = true;
        }
    }

    /**
     * Cancelling the password fragment for erase all does nothing.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String password) {
        // The engine checks the password. On success all personal data is removed through the
        // service, and a dialog that can't be cancelled leads to app termination.
        if (mSPManager.engine.checkUserPassword(password)) {
            SynapseService.getInstance().removeAllMyPersonalData();

            AlertDialog ad = new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(getString(R.string.alert_title_erase_all_success)).setMessage(getString(R.string.alert_msg_erase_all_success))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Leaves the engine listener list before SynapseApp.terminate.
                            deinitialize();
                            ((SynapseApp) getApplicationContext()).terminate();
                        }
                    }).show();

            int identifier = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            if (identifier != 0) {
                TextView tvTitle = (TextView) ad.findViewById(identifier);
                if (tvTitle != null) {
                    tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                }
            }

            int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            if (dividerId != 0) {
                View divider = ad.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                }
            }
        } else {
            // Wrong password: only a failure alert, and nothing is erased.
            AlertDialog ad = new AlertDialog.Builder(SettingsActivity.this).setTitle(getString(R.string.alert_title_auth_failed)).setMessage(getString(R.string.alert_msg_auth_failed))
                    .setPositiveButton(getString(R.string.button_ok), null).show();

            int identifier = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            if (identifier != 0) {
                TextView tvTitle = (TextView) ad.findViewById(identifier);
                if (tvTitle != null) {
                    tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                }
            }

            int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            if (dividerId != 0) {
                View divider = ad.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                }
            }
        }
    }

    /**
     * GetAllStreamDataCallback requires every one of these handlers. This screen acts only on the
     * objects data and on overall success; the others are empty.
     */
    @Override
    public void onGetAllStreamDataAppSpec(long arg0, int arg1, String arg2, byte[] arg3) {
    }

    @Override
    public void onGetAllStreamDataCNumbers(long arg0, int arg1, byte[] arg2) {
    }

    @Override
    public void onGetAllStreamDataDivTable(long streamId, int total, byte[] divTbl) {
    }

    @Override
    public void onGetAllStreamDataExtSIPServerInfo(long arg0, int arg1, byte[] arg2) {
    }

    @Override
    public void onGetAllStreamDataFailure(long arg0, SnailPhoneEngine.ErrorType arg1, SnailPhoneEngine.ReasonType arg2, String arg3) {
    }

    @Override
    public void onGetAllStreamDataJGroupTable(long arg0, int arg1, byte[] arg2) {
    }

    @Override
    public void onGetAllStreamDataNotiBoardInfo(long arg0, int arg1, byte[] arg2) {
    }

    @Override
    public void onGetAllStreamDataObjects(long streamId, int total, byte[] data) {
        // The objects document asked for after a call-forward update: loadCallForward reads it.
        mCfgHandler.refreshMyObjects(data);
    }

    @Override
    public void onGetAllStreamDataOrg(long streamId, int total, byte[] data) {
    }

    @Override
    public void onGetAllStreamDataOrgTable(long streamId, int total, byte[] data) {
    }

    @Override
    public void onGetAllStreamDataPNumberList(long arg0, int arg1, byte[] arg2) {
    }

    @Override
    public void onGetAllStreamDataRankTable(long streamId, int total, byte[] rnkTbl) {
    }

    @Override
    public void onGetAllStreamDataRootCNL(long streamId, int total, byte[] data) {
    }

    @Override
    public void onGetAllStreamDataRootJCNL(long streamId, int total, byte[] data) {
    }

    @Override
    public void onGetAllStreamDataServerInfo(long arg0, int arg1, byte[] arg2) {
    }

    @Override
    public void onGetAllStreamDataUserImage(long arg0, int arg1, boolean arg2, byte[] arg3, byte[] arg4) {
    }

    @Override
    public void onGetAllStreamDataUserProfile(long arg0, int arg1, byte[] arg2) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableImportDevContacts();
                } else {
                    // A denial unchecks the import box without running its handler, so no disable
                    // dialog opens.
                    mIgnoreCheckedChangedListener = true;
                    mCbImportDevContacts.setChecked(false);
                }
            }
            break;
        }
    }

    @Override
    public void onResume() {
        loadBellSound();
        loadCallNetMode();
        loadTAFIC();
        loadSmsForDeclingIncomingLegacyCall();
        loadDefaultMessageForDecliningIncomingCall();
        loadSafeNumberCallMode();
        loadLegacyIncomingCallInfoMode();
        loadPushedIMInfoMode();
        loadAppThemeMode();
        loadAttPhotoSize();
        loadContactsMainScreen();
        loadOrgContactsMainScreen();
        loadCallForward();
        super.onResume();
    }

    @Override
    public void onGetAllStreamDataSuccess(long streamId, boolean lastOne) {
        // Stream 0 is the request that onUpdateObjectCallForwardNumberSuccess sends. The reload is
        // posted to the UI thread because it touches views.
        if (streamId == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadSettingsTable();
                    loadCallNetMode();
                    loadTAFIC();
                }
            });
        }
    }

    @Override
    public void onUpdateUserAccountTAFICFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String reason) {
        // Do-not-disturb update failed: dismisses the progress dialog and shows an alert. Its OK
        // button flips the box back without sending a new request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPD != null) {
                    mPD.dismiss();
                }

                AlertDialog ad = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getResources().getString(R.string.alert_title_update_failed))
                        .setMessage(getResources().getString(R.string.alert_msg_update_failed))
                        .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Revert the check state after the failed update, with the
                                // listener detached as in loadTAFIC, so no new request is sent.
                                mCbDoNotDisturbMode.setOnCheckedChangeListener(null);
                                mCbDoNotDisturbMode.setChecked(!mCbDoNotDisturbMode.isChecked());
                                mCbDoNotDisturbMode.setOnCheckedChangeListener(SettingsActivity.this);
                            }
                        }).create();
                ad.show();

                int identifier = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                if (identifier != 0) {
                    TextView tvTitle = (TextView) ad.findViewById(identifier);
                    if (tvTitle != null) {
                        tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                    }
                }
                int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                if (dividerId != 0) {
                    View divider = ad.findViewById(dividerId);
                    if (divider != null) {
                        divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                    }
                }
            }
        });
    }

    @Override
    public void onUpdateUserAccountTAFICSuccess() {
        // The engine accepted the do-not-disturb change, so it is now written to the settings
        // file.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPD != null) {
                    mPD.dismiss();
                }

                // Recomputes bit 7 of weeks from the current box state on top of the stored weeks,
                // with the same mask as onCheckedChanged. times is written back unchanged.
                int weeks = mCfgHandler.getAppSettingsParser().getUInt32("tafic", "weeks.ui32");
                int times = mCfgHandler.getAppSettingsParser().getUInt32("tafic", "times.ui32");

                if (mCbDoNotDisturbMode.isChecked()) {
                    weeks = weeks | 0x00000080;
                } else {
                    weeks = weeks & 0x0000007F;
                }

                SKVWriter skvWriter = mCfgHandler.getAppSettingsWriter();
                skvWriter.setUInt32("tafic", "weeks.ui32", weeks);
                skvWriter.setUInt32("tafic", "times.ui32", times);

                mCfgHandler.saveAppSettingsFile();

                // Enabling do-not-disturb also shows a notice alert.
                if (mCbDoNotDisturbMode.isChecked()) {
                    AlertDialog ad = new AlertDialog.Builder(SettingsActivity.this).setTitle(getString(R.string.alert_title_alert))
                            .setMessage(getString(R.string.alert_msg_settings_donotdisturb_mode_enabled_notice))
                            .setPositiveButton(getString(R.string.button_ok), null).show();

                    int identifier = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    if (identifier != 0) {
                        TextView tvTitle = (TextView) ad.findViewById(identifier);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }

                    int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    if (dividerId != 0) {
                        View divider = ad.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onUpdateObjectCallForwardNumberFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String reason) {
        // Dismisses the progress dialog shown by the forward number dialogs.
        if (mPD != null) {
            mPD.dismiss();
        }

        Log.i("BaseFragmentActivity", "onUpdateObjectCallForwardNumberFailure >>>>>>>>>> " + " ");
        runOnUiThread(() -> {
            showCallForwardFailureToast();
            // On failure the box is unchecked. If it was checked, unchecking runs the clearing
            // branch of onCheckedChanged, which sends the empty number once.
            mCbCallForwardMode.setChecked(false);
        });
    }

    @Override
    public void onUpdateObjectCallForwardNumberSuccess() {
        if (mPD != null) {
            mPD.dismiss();
        }

        Log.i("BaseFragmentActivity", "onUpdateObjectCallForwardNumberSuccess >>>>>>>>>> " + " ");

        String forwardNumber = mTvCallForwardNumber.getText().toString();
        if (forwardNumber != null && !forwardNumber.equals("")) {
            runOnUiThread(() -> showCallForwardSuccessToast());
        }

        // Requests the user objects again from stream 0, passing the current objects version under
        // vers/ol as an SKV document. onGetAllStreamDataObjects then refreshes the objects, and
        // onGetAllStreamDataSuccess reloads the screen.
        long objects_version = SynapseUtils.getUnsignedInt(mCfgHandler.getConfigUInt32(SnailPhoneEngine.ConfigType.User, "metadata", "objects_version.ui32"));
        SKVWriter aux_pb_wrt = new SKVWriter();
        aux_pb_wrt.setString("vers", "ol", "" + objects_version);
        mSPManager.uamHelper.manager.engine.uamGetAllStreamData(0, 0L, aux_pb_wrt.getDoc());
        // The request document is taken from the writer before the writer is destroyed.
        aux_pb_wrt.destroy();
    }

    /**
     * Passes modes 1, 2, -1 and 0 to AppCompatDelegate.setDefaultNightMode. For example 2
     * (MODE_NIGHT_YES) forces the dark theme, while 0 (MODE_NIGHT_AUTO_TIME) follows the time of
     * day. Any other value is only logged.
     */
    private void changeAppThemeMode(Integer mode) {
        switch (mode) {
            case 1:
            case 2:
            case -1:
            case 0:
                AppCompatDelegate.setDefaultNightMode(mode);
                break;
            default:
                Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode");
                break;
        }
    }

    /**
     * Shows the label of the stored theme index on the theme summary.
     */
    private void loadAppThemeMode() {
        final String[] app_theme_modes = new String[] {
                getString(R.string.text_settings_etc_app_theme_mode_0),
                getString(R.string.text_settings_etc_app_theme_mode_1),
                getString(R.string.text_settings_etc_app_theme_mode_2)
        };

        int app_theme_mode = mCfgHandler.getAppSettingsParser().getInt32("etc", "app_theme_mode.i32");

        if (app_theme_mode < 0 || app_theme_mode > 3)
            app_theme_mode = 0;

        mTvAppThemeMode.setText(app_theme_modes[app_theme_mode]);
    }

    /**
     * Fills the pushed IM summary and box from the stored mask and enable flag. The table is
     * indexed by mask: 1 is chat only, 2 is notice only and 3 is both, while index 0 is empty
     * because mask 0 hides the line.
     */
    private void loadPushedIMInfoMode() {
        final String[] im_info_mode_items = new String[] {
                "",
                getString(R.string.text_settings_chat) + "(O) " + getString(R.string.text_settings_notice) + "(X)",
                getString(R.string.text_settings_chat) + "(X) " + getString(R.string.text_settings_notice) + "(O)",
                getString(R.string.text_settings_chat) + "(O) " + getString(R.string.text_settings_notice) + "(O)"
        };

        int im_info_popup_mode = mCfgHandler.getAppSettingsParser().getInt32("chatting", "im_info_popup_mode.i32", 3);
        boolean isImInfoPopupUse = mCfgHandler.getAppSettingsParser().getBoolean("chatting", "im_info_popup.b", true);

        // A mask outside 0..3 counts as 0.
        if (im_info_popup_mode < 0 || im_info_popup_mode >= 4)
            im_info_popup_mode = 0;

        // Enabled with mask 0 counts as 3. For example a stored mask of 0 with the flag true shows
        // the both-items text.
        if (im_info_popup_mode == 0 && isImInfoPopupUse == true)
            im_info_popup_mode = 3;

        // The line is hidden and the box unchecked when the mask is 0 or the flag is false.
        if(im_info_popup_mode == 0 || !isImInfoPopupUse)
        {
            mTvPushedIMInfoPopup.setVisibility(View.GONE);
            mCbPushedIMInfoPopup.setChecked(false);
        }
        else
        {
            mTvPushedIMInfoPopup.setVisibility(View.VISIBLE);
            mTvPushedIMInfoPopup.setText(im_info_mode_items[im_info_popup_mode]);
            mCbPushedIMInfoPopup.setChecked(true);
        }
    }

    /**
     * Fills the legacy popup summary and box. The table is indexed by the three-bit mask: bit 1
     * adds coditin1, bit 2 adds coditin2 and bit 4 adds coditin4, joined with " / ". For example
     * mask 6 shows coditin2 / coditin4.
     */
    private void loadLegacyIncomingCallInfoMode() {
        final String[] call_info_mode_items = new String[] { "",
                getString(R.string.text_settings_legacy_incoming_call_info_coditin1),
                getString(R.string.text_settings_legacy_incoming_call_info_coditin2),
                getString(R.string.text_settings_legacy_incoming_call_info_coditin1) + " / " + getString(R.string.text_settings_legacy_incoming_call_info_coditin2),
                getString(R.string.text_settings_legacy_incoming_call_info_coditin4),
                getString(R.string.text_settings_legacy_incoming_call_info_coditin1) + " / " + getString(R.string.text_settings_legacy_incoming_call_info_coditin4),
                getString(R.string.text_settings_legacy_incoming_call_info_coditin2) + " / " + getString(R.string.text_settings_legacy_incoming_call_info_coditin4),
                getString(R.string.text_settings_legacy_incoming_call_info_coditin1) + " / " + getString(R.string.text_settings_legacy_incoming_call_info_coditin2) + " / " + getString(R.string.text_settings_legacy_incoming_call_info_coditin4)
        };

        int legacy_incoming_call_info_popup_mode = mCfgHandler.getAppSettingsParser().getInt32("contacts", "li_call_info_popup_mode.i32");
        boolean isCrashReportingUse = mCfgHandler.getAppSettingsParser().getBoolean("contacts", "li_call_info_popup.b", true);

        // A mask outside 0..7 counts as 0.
        if (legacy_incoming_call_info_popup_mode < 0 || legacy_incoming_call_info_popup_mode >= 8)
            legacy_incoming_call_info_popup_mode = 0;

        // Popup enabled without a stored mode: fall back to mode 5.
        if (legacy_incoming_call_info_popup_mode == 0 && isCrashReportingUse == true)
            legacy_incoming_call_info_popup_mode = 5;

        // A zero mask or a switched-off popup hides the summary and unchecks the box. The box
        // listener is attached by the end of onCreate, so from onResume or the dialog this
        // setChecked can run onCheckedChanged, which stores li_call_info_popup.b and saves.
        if (legacy_incoming_call_info_popup_mode == 0 || !isCrashReportingUse) {
            mTvLegacyIncomingCallInfoPopup.setVisibility(View.GONE);
            mCbLegacyIncomingCallInfoPopup.setChecked(false);
        } else {
            mTvLegacyIncomingCallInfoPopup.setVisibility(View.VISIBLE);
            mTvLegacyIncomingCallInfoPopup.setText(call_info_mode_items[legacy_incoming_call_info_popup_mode]);
            mCbLegacyIncomingCallInfoPopup.setChecked(true);
        }
    }

    /**
     * Shows the stored safe number call mode label, reading 1 when the key is missing.
     */
    private void loadSafeNumberCallMode() {
        final String[] call_modes_items = new String[] { getString(R.string.text_settings_call_safe_number_call_mode_0),
                getString(R.string.text_settings_call_safe_number_call_mode_1),
                getString(R.string.text_settings_call_safe_number_call_mode_2) };

        int safe_number_call_mode_idx = mCfgHandler.getAppSettingsParser().getInt32("call", "safe_call_mode_idx.i32", 1);
        if (safe_number_call_mode_idx < 0 || safe_number_call_mode_idx > 3)
            safe_number_call_mode_idx = 0;

        mTvSafeCallingNumberMode.setText(call_modes_items[safe_number_call_mode_idx]);
    }

    /**
     * Shows the handover policy and sets whether the row can be opened. When the spec lets users
     * pick a mode, the row is clickable and shows the user's mode if one is set, otherwise the
     * spec's. When it doesn't, the row is inert and always shows the spec's mode.
     */
    private void loadCallNetMode() {
        SnailPhoneAppSpec pbxSpec = mCfgHandler.parserHolder;
        ImageView tvCallNetModeAnchor = (ImageView) findViewById(R.id.settings_call_ivCallNetModeAnchor);

        HandoverPolicy handoverPolicy;

        boolean isEnabled = pbxSpec.isUserNmEnabled();
        if(isEnabled) {
            mRlCallNetMode.setOnClickListener(this);
            mRlCallNetMode.setBackgroundResource(R.drawable.list_item_bg_setting);
            mTvCallModeContentForOn.setVisibility(View.VISIBLE);
            mTvCallModeContentForOff.setVisibility(View.GONE);
            tvCallNetModeAnchor.setVisibility(View.VISIBLE);
            if(!mCfgHandler.isUsrNetModeEnabled()) {
                handoverPolicy = pbxSpec.getNetworkMode();
            } else {
                handoverPolicy = mCfgHandler.getUsrNetMode();
            }
        } else {
            mRlCallNetMode.setOnClickListener(null);
            mRlCallNetMode.setBackgroundResource(R.color.settingsCellBgNormal);
            mTvCallModeContentForOn.setVisibility(View.GONE);
            mTvCallModeContentForOff.setVisibility(View.VISIBLE);
            tvCallNetModeAnchor.setVisibility(View.GONE);

            handoverPolicy = pbxSpec.getNetworkMode();
        }

        String settings_call_mode;
        // Ordinals 0, 1 and 3 have their own labels, and any other ordinal, 2 included, shows the
        // generic label.
        switch (handoverPolicy.ordinal()) {
            case 0:
                settings_call_mode = getString(R.string.text_settings_call_net_mode_lte_only);
                break;
            case 1:
                settings_call_mode = getString(R.string.text_settings_call_net_mode_lte_wifi_auto_change);
                break;
            case 3:
                settings_call_mode = getString(R.string.text_settings_call_net_mode_lte_first);
                break;
            default:
                settings_call_mode = getString(R.string.text_settings_call_net_mode_generic);
                break;
        }

        // Both text views get the same label, and only the one matching the enabled state is
        // visible.
        mTvCallModeContentForOn.setText(settings_call_mode);
        mTvCallModeContentForOff.setText(settings_call_mode);
    }

    /**
     * Shows the allowed-time summary and the do-not-disturb box from the tafic settings. The
     * listener is detached while the box is set, so loading does not send an engine request.
     */
    private void loadTAFIC() {
        int weeks = mCfgHandler.getAppSettingsParser().getUInt32("tafic", "weeks.ui32");
        int times = mCfgHandler.getAppSettingsParser().getUInt32("tafic", "times.ui32");

        mCbDoNotDisturbMode.setOnCheckedChangeListener(null);

        if (((weeks & 0x00000080) >> 7) == 1) {
            mCbDoNotDisturbMode.setChecked(true);
        } else {
            mCbDoNotDisturbMode.setChecked(false);
        }

        mCbDoNotDisturbMode.setOnCheckedChangeListener(this);

        // Bits 6 down to 0 of weeks add the strings days_mo through days_su in that order, each
        // followed by a slash. For example 0x41 gives the mo and su strings joined by one slash,
        // after the trailing slash is cut below.
        String days = "";
        if (((weeks & 0x00000040) >> 6) == 1)
            days = days + getString(R.string.text_settings_tafic_days_mo) + "/";
        if (((weeks & 0x00000020) >> 5) == 1)
            days = days + getString(R.string.text_settings_tafic_days_tu) + "/";
        if (((weeks & 0x00000010) >> 4) == 1)
            days = days + getString(R.string.text_settings_tafic_days_we) + "/";
        if (((weeks & 0x00000008) >> 3) == 1)
            days = days + getString(R.string.text_settings_tafic_days_th) + "/";
        if (((weeks & 0x00000004) >> 2) == 1)
            days = days + getString(R.string.text_settings_tafic_days_fr) + "/";
        if (((weeks & 0x00000002) >> 1) == 1)
            days = days + getString(R.string.text_settings_tafic_days_sa) + "/";
        if (((weeks & 0x00000001) >> 0) == 1)
            days = days + getString(R.string.text_settings_tafic_days_su) + "/";
        if (days.length() != 0) {
            days = days.substring(0, days.length() - 1);
        }

        String times_string = "";
        // times 0 means the whole day. Otherwise it packs start hour, start minute, end hour and
        // end minute one per byte from the top. For example 0x09001200 gives 09:00 and 18:00.
        if (times == 0) {
            times_string = getString(R.string.text_settings_tafic_one_day);
        } else {
            String tStart = String.format(Locale.getDefault(), "%02d:%02d",
                    (times & 0xFF000000) >> 24, (times & 0x00FF0000) >> 16);
            String tEnd = String.format(Locale.getDefault(), "%02d:%02d",
                    (times & 0x0000FF00) >> 8, (times & 0x000000FF) >> 0);

            // Reparses the HH:mm text so it can be shown with an am/pm marker and a 12-hour clock
            // in the default locale.
            String inputPattern = "HH:mm";
            String outputPattern = "aa hh:mm";
            SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.getDefault());

            Date tStartTime = null;
            Date tEndTime = null;
            try {
                tStartTime = inputFormat.parse(tStart);
                tEndTime = inputFormat.parse(tEnd);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            times_string = outputFormat.format(tStartTime) + " - " + outputFormat.format(tEndTime);
        }

        // With no day bits, the date line reads not used and the time line is hidden.
        if (days.length() == 0) {
            mTvTimeAllowedDate.setText(getString(R.string.text_settings_tafic_days_not_used));
            mTvTimeAllowedTime.setVisibility(View.GONE);
        } else {
            mTvTimeAllowedDate.setText(days);
            mTvTimeAllowedTime.setText(times_string);
            mTvTimeAllowedDate.setVisibility(View.VISIBLE);
            mTvTimeAllowedTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows only the text before the first " - " of the legacy call text from the config.
     */
    private void loadSmsForDeclingIncomingLegacyCall() {
        String s = mCfgHandler.getLegacyCallText(this, true);
        mTvSmsForDeclingIncomingLegacyCall.setText(s.split(" - ")[0]);
    }

    /**
     * Shows the stored decline message. It also sends the index to the engine on each call, so
     * every onResume resends it.
     */
    private void loadDefaultMessageForDecliningIncomingCall() {
        final String[] decline_msgs = new String[] { getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_0),
                getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_1),
                getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_2),
                getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_3),
                getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_4),
                getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_5),
                getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_6) };

        int decline_msg_idx = mCfgHandler.getAppSettingsParser().getInt32("call", "decline_msg_idx.i32");
        // An index outside 0..6 counts as 0.
        if (decline_msg_idx < 0 || decline_msg_idx >= 7)
            decline_msg_idx = 0;

        mTvDefaultMsgForDecliningIncomingCall.setText(decline_msgs[decline_msg_idx]);
        mSPManager.uamHelper.manager.engine.uamUpdateObjectDeclineMsgIdx(decline_msg_idx);
    }

    /**
     * The bell sound is stored as a string that defaults to "2" and is parsed as an int. A value
     * of 0 adds the system suffix to the label, and any other value appends the stored string.
     */
    private void loadBellSound() {
        String bell_sound = mCfgHandler.getAppSettingsParser().getString("call", "bell_sound", "2");
        int tone_num = Integer.valueOf(bell_sound);
        if(tone_num == 0)
            mTvBellSound.setText(getString(R.string.text_settings_call_bell_sound) + " (System) ");
        else
            mTvBellSound.setText(getString(R.string.text_settings_call_bell_sound) + " " + bell_sound);
    }

    private void loadAttPhotoSize(){
        // Sizes 0, 1 and 2 map to small, medium and original. Any other value leaves the text
        // unchanged.
        int att_photo = mCfgHandler.getAppSettingsParser().getInt8("chatting", "att_photo_size.i8");
        switch (att_photo) {
            case 0:
                mTvAttPhotoSize.setText(getString(R.string.text_settings_chat_att_photo_small));
                break;
            case 1:
                mTvAttPhotoSize.setText(getString(R.string.text_settings_chat_att_photo_medium));
                break;
            case 2:
                mTvAttPhotoSize.setText(getString(R.string.text_settings_chat_att_photo_original));
                break;
        }
    }

    /**
     * Picks the default contacts view label, falling back when the stored view is disabled. Null
     * or org shows organisation if enabled, else personal. per shows personal if enabled, else
     * organisation. Any other value shows favorites if enabled, then organisation, then personal.
     */
    private void loadContactsMainScreen() {
        boolean isEnabledOrganization = mSPManager.config.parserHolder.isBizContactsEnabled();
        boolean isEnabledPerson  = mSPManager.config.parserHolder.isDevContactsEnabled();
        boolean isEnabledFavorites = mSPManager.config.parserHolder.isFavoritesEnabled();

        String contacts_main_screen = mCfgHandler.getAppSettingsParser().getString("contacts", "def_view_type");
        if (contacts_main_screen == null) {
            if (isEnabledOrganization) {
                mTvContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_view_type_org));
            } else {
                mTvContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_view_type_personal));
            }
        } else {
            if (contacts_main_screen.equals("org")) {
                if (isEnabledOrganization) {
                    mTvContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_view_type_org));
                } else {
                    mTvContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_view_type_personal));
                }
            } else if (contacts_main_screen.equals("per")) {
                if (isEnabledPerson) {
                    mTvContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_view_type_personal));
                } else {
                    mTvContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_view_type_org));
                }
            } else {
                // Favorites View
                if (isEnabledFavorites) {
                    mTvContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_view_type_favorites));
                } else if (isEnabledOrganization) {
                    mTvContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_view_type_org));
                } else {
                    mTvContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_view_type_personal));
                }
            }
        }
    }

    private void loadOrgContactsMainScreen() {
        // Null or root shows the root label, and any other stored value shows the my-division
        // label.
        String settings_org_contacts_mode = mCfgHandler.getAppSettingsParser().getString("contacts", "def_org_view_type");
        if (settings_org_contacts_mode != null) {
            if (settings_org_contacts_mode.equals("root")) {
                mTvOrgContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_org_view_type_root));
            } else {
                mTvOrgContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_org_view_type_my_div));
            }
        } else {
            mTvOrgContactsMainScreen.setText(getString(R.string.text_settings_contacts_default_org_view_type_root));
        }
    }

    /**
     * Sets the initial box states from the settings file before any listener is attached. Sound
     * and vibration for calls and chat are read without an explicit default, while the other flags
     * default to true.
     */
    private void initCheckBoxes() {
        SKVParser appSettingsParser = mCfgHandler.getAppSettingsParser();
        mCbCallSound.setChecked(appSettingsParser.getBoolean("call", "sound.b"));
        mCbCallVibes.setChecked(appSettingsParser.getBoolean("call", "vibration.b"));
        mCbCallEnableProximitySensor.setChecked(appSettingsParser.getBoolean("call", "enable_prxms.b", true));
        mCbCallEnableMobileTransfer.setChecked(appSettingsParser.getBoolean("call", "enable_mtransfer.b", true));
        mCbCallExtraIncomingCallAlram.setChecked(appSettingsParser.getBoolean("call", "extra_call_alarm.b", true));

        int legacy_incoming_call_info_popup_mode = mCfgHandler.getAppSettingsParser().getInt32("contacts", "li_call_info_popup_mode.i32");
        boolean isCrashReportingUse = mCfgHandler.getAppSettingsParser().getBoolean("contacts", "li_call_info_popup.b", true);

        // Popup enabled without a stored mode: store mode 5.
        if (legacy_incoming_call_info_popup_mode == 0 && isCrashReportingUse == true)
            mCfgHandler.getAppSettingsWriter().setInt32("contacts", "li_call_info_popup_mode.i32", 5);

        mCbLegacyIncomingCallInfoPopup.setChecked(isCrashReportingUse);
        mCbChatSound.setChecked(appSettingsParser.getBoolean("chatting", "sound.b"));
        mCbChatVibes.setChecked(appSettingsParser.getBoolean("chatting", "vibration.b"));
        mCbImportDevContacts.setChecked(appSettingsParser.getBoolean("contacts", "use_dev_contacts.b"));
        // The import box is hidden, and the import row's click opens refreshDevContacts instead.
        mCbImportDevContacts.setVisibility(View.GONE);
        mCbCallDirectory.setChecked(appSettingsParser.getBoolean("contacts", "use_call_directory_popup.b", true));
        mCbNoticeSound.setChecked(appSettingsParser.getBoolean("notice", "sound.b", true));
        mCbNoticeVibes.setChecked(appSettingsParser.getBoolean("notice", "vibration.b", true));
        // The passcode box is checked only when a non-empty security/passcode string is stored.
        String password = appSettingsParser.getString("security", "passcode");
        mCbUsePasscode.setChecked(password == null || password.length() <= 0 ? false
                : true);
    }

    /**
     * Sets the forwarding box from the forward number held for the user's object name. A number is
     * shown and checks the box, and none unchecks it. Unchecking a checked box runs the clearing
     * branch of onCheckedChanged.
     */
    private void loadCallForward() {
        String forwardNumber = mCfgHandler.getFwdNumber(mCfgHandler.getObjName());
        boolean hasForwardNumber = forwardNumber != null && forwardNumber.length() > 0;

        Log.i("BaseFragmentActivity", "loadCallForward >>>>>>>>>> forwardNumber =  " + forwardNumber);

        if (hasForwardNumber) {
            if (forwardNumber != null && forwardNumber.length() > 0) {
                mTvCallForwardNumber.setText(forwardNumber);
                mCbCallForwardMode.setChecked(true);
            } else {
                mCbCallForwardMode.setChecked(false);
            }
        } else {
            mCbCallForwardMode.setChecked(false);
        }
    }

    /**
     * Asks before re-importing device contacts. OK first deletes the stored device contacts from
     * the database and from the contacts fragment, then starts a sync whose Listener decides the
     * final state.
     */
    private void refreshDevContacts() {
        AlertDialog ad = new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title_refresh_dev_contacts))
                .setMessage(getString(R.string.alert_msg_refresh_dev_contacts)).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SynapseService.getInstance().getMainDBHelper().deleteAllDevContacts();
                        MainActivity mainActivity = MainActivity.getInstance();
                        if (mainActivity != null) {
                            ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                            if (contactsFragment != null) {
                                contactsFragment.deleteAllDevContacts();
                            }
                        }

                        try {
                            // Listener for the sync. insert does nothing, and finish either rolls
                            // the import back or turns device contacts on.
                            class CommandSync implements ContactSyncTask.Listener {
                                @Override
                                public void insert(PersonItem bpItem) {
                                }

                                @Override
                                public void finish(boolean cancelled) {
                                    if (cancelled) {
                                        SynapseService.getInstance().getMainDBHelper().deleteAllDevContacts();
                                        MainActivity mainActivity = MainActivity.getInstance();
                                        if (mainActivity != null) {
                                            ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                                            if (contactsFragment != null) {
                                                contactsFragment.deleteAllDevContacts();
                                            }
                                        }
                                        // A cancelled sync deletes the contacts again and unchecks
                                        // the box. The guard is set only when the box is checked,
                                        // because only then does setChecked(false) call the
                                        // listener and consume the flag.
                                        mIgnoreCheckedChangedListener = mCbImportDevContacts.isChecked();
                                        mCbImportDevContacts.setChecked(false);
                                    } else {
                                        // A finished sync stores use_dev_contacts.b as true and
                                        // refreshes the main tabs.
                                        useDevContacts(true);
                                    }

                                    mDevContactSyncTask = null;
                                }
                            }

                            mDevContactSyncTask = new ContactSyncTask(SettingsActivity.this, new CommandSync());
                            // Starts the task with argument 0; onDestroy cancels it if the
                            // activity goes away first.
                            mDevContactSyncTask.execute(0);
                        } catch (Exception e) {
                            Log.i("BaseFragmentActivity", "enableImportDevContacts >>>>>>>>>> Exception: " + e.toString());
                        }
                    }
                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // cancel() also triggers the OnCancelListener below, so the Cancel button
                        // and the back key both uncheck the box.
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIgnoreCheckedChangedListener = mCbImportDevContacts.isChecked();
                        mCbImportDevContacts.setChecked(false);
                    }
                }).show();

        int identifier = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if (identifier != 0) {
            TextView tvTitle = (TextView) ad.findViewById(identifier);
            if (tvTitle != null) {
                tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
            }
        }
        int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if (dividerId != 0) {
            View divider = ad.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
            }
        }
    }

    /**
     * Same sync as refreshDevContacts without deleting first. It runs after the box was checked
     * and the permission, if needed, is held.
     */
    private void enableImportDevContacts() {
        AlertDialog ad = new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title_import_dev_contacts))
                .setMessage(getString(R.string.alert_msg_import_dev_contacts)).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            class CommandSync implements ContactSyncTask.Listener {

                                public void insert(PersonItem bpItem) {
                                }

                                public void finish(boolean cancelled) {
                                    if (cancelled) {
                                        SynapseService.getInstance().getMainDBHelper().deleteAllDevContacts();
                                        MainActivity mainActivity = MainActivity.getInstance();
                                        if (mainActivity != null) {
                                            ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                                            if (contactsFragment != null) {
                                                contactsFragment.deleteAllDevContacts();
                                            }
                                        }
                                        // The box is checked at this point, so setChecked(false)
                                        // calls the listener and consumes the guard.
                                        mIgnoreCheckedChangedListener = true;
                                        mCbImportDevContacts.setChecked(false);
                                    } else {
                                        useDevContacts(true);
                                    }

                                    mDevContactSyncTask = null;
                                }
                            }

                            mDevContactSyncTask = new ContactSyncTask(SettingsActivity.this, new CommandSync());
                            mDevContactSyncTask.execute(0);
                        } catch (Exception e) {
                            Log.i("BaseFragmentActivity", "enableImportDevContacts >>>>>>>>>> Exception: " + e.toString());
                        }
                    }
                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the import unchecks the box silently, so the disable dialog
                        // does not open.
                        mIgnoreCheckedChangedListener = true;
                        mCbImportDevContacts.setChecked(false);
                    }
                }).show();

        int identifier = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if (identifier != 0) {
            TextView tvTitle = (TextView) ad.findViewById(identifier);
            if (tvTitle != null) {
                tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
            }
        }
        int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if (dividerId != 0) {
            View divider = ad.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
            }
        }
    }

    /**
     * Confirms turning device contacts off. OK calls useDevContacts(false), and Cancel or back
     * re-checks the box silently.
     */
    private void disableImportDevContacts() {
        AlertDialog ad = new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title_delete_contact))
                .setMessage(getString(R.string.alert_msg_import_turn_off_dev_contacts)).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        useDevContacts(false);
                    }
                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIgnoreCheckedChangedListener = true;
                        mCbImportDevContacts.setChecked(true);
                    }
                }).show();

        int identifier = ad.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if (identifier != 0) {
            TextView tvTitle = (TextView) ad.findViewById(identifier);
            if (tvTitle != null) {
                tvTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
            }
        }
        int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if (dividerId != 0) {
            View divider = ad.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
            }
        }
    }

    /**
     * Stores use_dev_contacts.b and saves, then updates MainActivity's tabs. Each fragment is
     * touched only if MainActivity and that fragment exist.
     */
    private void useDevContacts(boolean use) {
        mCfgHandler.getAppSettingsWriter().setBoolean("contacts", "use_dev_contacts.b", use);
        mCfgHandler.saveAppSettingsFile();

        // Turning on reloads device contacts in the contacts tab and refreshes recents and the
        // keypad search.
        if (use) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                RecentsFragment recentsFragment = mainActivity.getRecentsFragment();
                KeypadFragment keypadFragment = mainActivity.getKeypadFragment();

                if (contactsFragment != null) {
                    contactsFragment.refreshDevContacts();
                }
                if (recentsFragment != null) {
                    recentsFragment.updateRecents(null);
                }
                if (keypadFragment != null) {
                    keypadFragment.tryToSearchPerson();
                }
            }
        } else {
            // Turning off deletes device contacts from the database and the contacts tab before
            // refreshing recents and the keypad.
            SynapseService.getInstance().getMainDBHelper().deleteAllDevContacts();
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                ContactsFragment contactsFragment = mainActivity.getContactsFragment();
                RecentsFragment recentsFragment = mainActivity.getRecentsFragment();
                KeypadFragment keypadFragment = mainActivity.getKeypadFragment();

                if (contactsFragment != null) {
                    contactsFragment.deleteAllDevContacts();
                }
                if (recentsFragment != null) {
                    recentsFragment.updateRecents(null);
                }
                if (keypadFragment != null) {
                    keypadFragment.tryToSearchPerson();
                }
            }
        }
    }

    /**
     * Shows the fixed forwarding failure text as a short toast.
     */
    private void showCallForwardFailureToast() {
        Toast msg = Toast.makeText(this, "착신 전환 설정에 실패했습니다.", Toast.LENGTH_SHORT);
        msg.show();
    }

    /**
     * Shows the fixed forwarding success text as a short toast.
     */
    private void showCallForwardSuccessToast() {
        Toast msg = Toast.makeText(this, "착신 전환 설정에 성공했습니다.", Toast.LENGTH_SHORT);
        msg.show();
    }

    /**
     * Package-private static entry points to the private toast methods, for code in this package
     * that holds a SettingsActivity.
     */
    static void invokeCallForwardFailureToast(SettingsActivity activity) {
        activity.showCallForwardFailureToast();
    }

    static void invokeCallForwardSuccessToast(SettingsActivity activity) {
        activity.showCallForwardSuccessToast();
    }

    /**
     * Sets which rows are visible and enabled from the spec and the config. It is called from
     * onCreate and again when stream 0 data arrives.
     */
    private void loadSettingsTable() {
        SKVParser spec = mSPManager.config.parserHolder.getSpec();

        String appVersionOfInstalledPackage = SynapseUtils.getAppVersionString(this);
        if(appVersionOfInstalledPackage == null || appVersionOfInstalledPackage.length() == 0) {
            appVersionOfInstalledPackage = getString(R.string.text_unknown);
        }

        String latestAppVersionOfServer = spec.getString("generic", "app_version");
        if(latestAppVersionOfServer == null || latestAppVersionOfServer.length() == 0) {
            latestAppVersionOfServer = getString(R.string.text_unknown);
        }

        // The generic section is shown only when the comparison returns less than 0, that is, when
        // the installed version compares as older than the server's.
        int result = SynapseUtils.compareAppVersionToSSM(appVersionOfInstalledPackage, latestAppVersionOfServer.split("/")[0]);
        if(result > -1) {
            mLlSectionGeneric.setVisibility(View.GONE);
        } else {
            mLlSectionGeneric.setVisibility(View.VISIBLE);
        }

        if (mCfgHandler.parserHolder.getPiVersion() == null) {
            mRlShowPrivacyPolicy.setVisibility(View.GONE);
        } else {
            mRlShowPrivacyPolicy.setVisibility(View.VISIBLE);
        }

        boolean isVoipOrFext = mCfgHandler.parserHolder.isVoipOrFextOrLeg();
        int displayContactsViewType = 2;
        // When the spec is neither VoIP/FEXT/legacy nor safe-number enabled, the whole call
        // section is hidden.
        if(!isVoipOrFext && !mCfgHandler.parserHolder.isSafeNumberEnabled()) {
            findViewById(R.id.settings_call_llTitle).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlSound).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlVibes).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlBellSound).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlProximitySensor).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlCallMobileTransfer).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlSafeNumberCallMode).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlCallNetMode).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlDirsturbMode).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlExtraIncomingCallAlram).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlCallForwardMode).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlTimeAllowed).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlDefaultVoiceMessageForDecliningIncomingCall).setVisibility(View.GONE);
        } else {
            // Call forwarding needs a B2BUA server and the spec's call/ena_u_callfwd set to "1",
            // which it is by default; failing either hides the row.
            if(mSPManager.config.findB2buaServer() == null) {
                findViewById(R.id.settings_call_rlCallForwardMode).setVisibility(View.GONE);
            }

            SnailPhoneAppSpec pbxSpec = mCfgHandler.parserHolder;
            boolean isUserCallFwdEnabled;
            // Reads the spec while holding the spec object's monitor, so it does not interleave
            // with other code that synchronizes on the same object.
            synchronized (pbxSpec) {
                String enaUserCallFwd = pbxSpec.getSpec().getString("call", "ena_u_callfwd", "1");
                isUserCallFwdEnabled = enaUserCallFwd != null && enaUserCallFwd.equals("1");
            }
            if(!isUserCallFwdEnabled) {
                findViewById(R.id.settings_call_rlCallForwardMode).setVisibility(View.GONE);
            }

            RelativeLayout rlCallMobileTransfer = (RelativeLayout) findViewById(R.id.settings_call_rlCallMobileTransfer);
            // Mobile transfer is shown when the spec enables it, but the row is enabled only when
            // the user has a legm number and a B2BUA server exists.
            if(mCfgHandler.parserHolder.isMtransferEnabled()) {
                rlCallMobileTransfer.setVisibility(View.VISIBLE);
                if(mCfgHandler.getMyPerson().getCNumberStringWithType("legm") != null && mSPManager.config.findB2buaServer() != null) {
                    rlCallMobileTransfer.setEnabled(true);
                } else {
                    rlCallMobileTransfer.setEnabled(false);
                }
            } else {
                rlCallMobileTransfer.setVisibility(View.GONE);
            }

            RelativeLayout rlSafeNumberCallMode = (RelativeLayout) findViewById(R.id.settings_call_rlSafeNumberCallMode);
            if(mCfgHandler.parserHolder.isSafeNumberEnabled()) {
                rlSafeNumberCallMode.setVisibility(View.VISIBLE);
                rlSafeNumberCallMode.setOnClickListener(this);
                if(mCfgHandler.getMyPerson().getCNumberStringWithType("legm") != null && mSPManager.config.findB2buaServer() != null) {
                    rlSafeNumberCallMode.setEnabled(true);
                } else {
                    rlSafeNumberCallMode.setEnabled(false);
                }
                // Without VoIP/FEXT/legacy, safe number mode is fixed to index 2: the label is
                // set, the index is written and the row is disabled.
                if(!mCfgHandler.parserHolder.isVoipOrFextOrLeg()) {
                    Log.i("BaseFragmentActivity", "default_decline_voice_msg [" + Integer.valueOf(2) + "] = " + getString(R.string.text_settings_call_safe_number_call_mode_2));
                    mTvSafeCallingNumberMode.setText(getString(R.string.text_settings_call_safe_number_call_mode_2));
                    mCfgHandler.getAppSettingsWriter().setInt32("call", "safe_call_mode_idx.i32", 2);
                    rlSafeNumberCallMode.setEnabled(false);
                }
            } else {
                Log.i("BaseFragmentActivity", "[SettingsActivity.java onCreate] rlSafeCallingNumberMode  GONE. ");
                rlSafeNumberCallMode.setVisibility(View.GONE);
            }

            if (!mCfgHandler.parserHolder.isEicallAlarmEnabled()) {
                findViewById(R.id.settings_call_rlExtraIncomingCallAlram).setVisibility(View.GONE);
            } else {
                findViewById(R.id.settings_call_rlExtraIncomingCallAlram).setVisibility(View.VISIBLE);
            }

            RelativeLayout rlLegacyIncomingCallInfoPopup = (RelativeLayout) findViewById(R.id.settings_misc_rlLegacyIncomingCallInfoPopup);
            if (!mCfgHandler.parserHolder.isLiCallInfoPopupEnabled()) {
                rlLegacyIncomingCallInfoPopup.setVisibility(View.GONE);
            } else {
                rlLegacyIncomingCallInfoPopup.setVisibility(View.VISIBLE);
                rlLegacyIncomingCallInfoPopup.setOnClickListener(this);
            }

            RelativeLayout rlPushedIMInfoPopup = (RelativeLayout) findViewById(R.id.settings_misc_rlPushedIMInfoPopup);
            if (!mCfgHandler.parserHolder.isImInfoPopupEnabled()) {
                rlPushedIMInfoPopup.setVisibility(View.GONE);
            }
            else
            {
                rlPushedIMInfoPopup.setVisibility(View.VISIBLE);
                rlPushedIMInfoPopup.setOnClickListener(this);
            }
            if (!mCfgHandler.parserHolder.isRingtoneSelectable()) {
                findViewById(R.id.settings_call_rlBellSound).setVisibility(View.GONE);
            }
        }

        // The SMS row for declining legacy calls is hidden in both branches. The eMC flavor also
        // hides call sound and vibration.
        if(SynapseUtils.isFlavorname_eMC()) {
            findViewById(R.id.settings_call_rlSound).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlVibes).setVisibility(View.GONE);
            findViewById(R.id.settings_call_rlSmsForDeclingIncomingLegacyCall).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_call_rlSmsForDeclingIncomingLegacyCall).setVisibility(View.GONE);
        }

        // The theme row gets a listener and is enabled but stays hidden.
        RelativeLayout rlAppThemeMode = (RelativeLayout)findViewById(R.id.settings_etc_rlAppThemeMode);
        rlAppThemeMode.setOnClickListener(this);
        rlAppThemeMode.setEnabled(true);
        rlAppThemeMode.setVisibility(View.GONE);

        SynapseUtils.isFlavorname_eMC();
        if (mCfgHandler.parserHolder.isImEnabled()) {
            SynapseUtils.isFlavorname_eMC();
        }

        // The IM and notice sections are always hidden here.
        findViewById(R.id.settings_im_llTitle).setVisibility(View.GONE);
        findViewById(R.id.settings_im_llSound).setVisibility(View.GONE);
        findViewById(R.id.settings_im_llVibes).setVisibility(View.GONE);
        findViewById(R.id.settings_im_rlAttPhotoSize).setVisibility(View.GONE);

        if (mCfgHandler.parserHolder.isNoticeEnabled()) {
            SynapseUtils.isFlavorname_eMC();
        }

        findViewById(R.id.settings_notice_llTitle).setVisibility(View.GONE);
        findViewById(R.id.settings_notice_llSound).setVisibility(View.GONE);
        findViewById(R.id.settings_notice_llVibes).setVisibility(View.GONE);

        mSPManager.config.parserHolder.isBizContactsEnabled();
        boolean isEnabledPerson = mSPManager.config.parserHolder.isDevContactsEnabled();
        mSPManager.config.parserHolder.isFavoritesEnabled();
        mSPManager.config.parserHolder.isAnonymousIdEnabled();
        mSPManager.config.isAnonymousIdUsed();

        // The contacts main screen settings are always hidden here.
        mRlContactsMainScreen.setVisibility(View.GONE);
        mRlOrgContactsMainScreen.setVisibility(View.GONE);

        // The import row shows only when device contacts are enabled and isDevContactsIntent is
        // false. Otherwise it is hidden and the view type becomes 3.
        if (isEnabledPerson && !mSPManager.config.parserHolder.isDevContactsIntent()) {
            findViewById(R.id.settings_contacts_llImportDevContacts).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settings_contacts_llImportDevContacts).setVisibility(View.GONE);
            displayContactsViewType = 3;
        }

        SynapseUtils.isFlavorNameSmartbiz();
        findViewById(R.id.settings_contacts_llCallDirectory).setVisibility(View.GONE);

        // The contacts title is hidden exactly when the import row is: type 3 gives 3 + 1 == 4,
        // while type 2 gives 3 and keeps the title.
        if (displayContactsViewType + 1 == 4) {
            findViewById(R.id.settings_contacts_llTitle).setVisibility(View.GONE);
        }

        findViewById(R.id.settings_misc_rlEraseAll).setVisibility(View.GONE);

        // The passcode configuration row stays only when the app lock type is "1".
        if (!mCfgHandler.parserHolder.getAppLockType().equals("1")) {
            findViewById(R.id.settings_misc_rlConfigPasscode).setVisibility(View.GONE);
        }
    }

    /**
     * Passcode activity result. 2 and 3 set the passcode box unchecked or checked without running
     * onCheckedChanged, so no new passcode activity starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case ReqCode.PASSCODE_ACTIVITY:
                if (resultCode == 2) {
                    mIgnoreCheckedChangedListener = true;
                    mCbUsePasscode.setChecked(false);
                } else if (resultCode == 3) {
                    mIgnoreCheckedChangedListener = true;
                    mCbUsePasscode.setChecked(true);
                }
                break;
        }
    }
}
