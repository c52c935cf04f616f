/*
 * Runs an anonymous sign-up for the configured organisation and then hands control to
 * MainActivity. start() generates a random name, email, password and object name and sends the
 * create-user request. Each success callback from the engine then starts the next step: login, FCM
 * token setup, profile keyword update, object account creation, and object login. A step whose
 * request fails before sending, or fails on the server, shows a failure dialog whose OK button
 * ends the app. A duplicate-account failure instead regenerates the clashing value and retries.
 */
package com.melridex.synapse.SignView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.CreateObjectAccountCallback;
import app.audio.CreateUserAccountCallback;
import app.audio.ListenerMarker;
import app.audio.LoginObjectListener;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import app.audio.UserAccountInfoUpdateListener;
import app.audio.UserLoginListener;

import fcm.FcmTokenTask;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonDetails;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;
import com.melridex.snailphone.SnailPhoneEngine.RetVal;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.HangulUtils;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The engine drives this class through the listener and callback interfaces it implements. The
 * fields set in start() are shared by every step, so a retry after a duplicate reuses the name and
 * password and replaces only the email or the object name.
 */
public class AnonymousSignUp implements CreateUserAccountCallback, UserLoginListener, ListenerMarker,
        UserAccountInfoUpdateListener, CreateObjectAccountCallback, LoginObjectListener, FcmTokenTask.Callback {
    public static final String LOGTAG = "AnonymousSignUp";
    /**
     * Put at the start of each generated name, email and object name, adding 8 characters to each.
     */
    private static final String ANONYMOUS_PREFIX = "_A_N_O_N";
    /**
     * One shared SecureRandom serves every generated string in every instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Activity mActivity;
    private SnailPhoneManager mSPManager;
    private SnailPhoneConfig mCfgHandler;

    /**
     * All are null until start() runs; processCreateFailure later overwrites mEmail or mObjName
     * when the server reports a duplicate.
     */
    private String mOrgCode, mName, mEmail, mPw, mObjName;

    /**
     * The listener registered here is removed only on the UI thread after the object login
     * succeeds, or when the user presses OK in a failure dialog. Until then this instance keeps
     * receiving engine callbacks.
     */
    public AnonymousSignUp(Activity context) {
        mActivity = context;
        mSPManager = SnailPhoneManager.getInstance();
        mCfgHandler = mSPManager.config;
        mSPManager.engineListener.addListener(this);
    }

    /**
     * Prefix plus 16 digits, 24 characters in all.
     */
    private String creaateRandomName() {
        return ANONYMOUS_PREFIX + createRandomNumberString(16);
    }

    /**
     * Prefix plus 56 lowercase letters, 64 characters with no '@' or domain part.
     */
    private String creaateRandomEmailAddr() {
        return ANONYMOUS_PREFIX + createRandomAlpabetString(56);
    }

    private String creaateRandomObjName() {
        return ANONYMOUS_PREFIX + createRandomNumberString(24);
    }

    /**
     * 22 characters: "!@", 16 lowercase letters, 2 digits, then "@!".
     */
    private String creaateRandomPassword() {
        String result = "!@";
        result += createRandomAlpabetString(16);
        result += createRandomNumberString(2);
        result += "@!";
        return result;
    }

    /**
     * Each character is 97 + nextInt(26), which gives 'a' through 'z'; a length of 0 returns "".
     */
    private String createRandomAlpabetString(final int length) {
        String result="";
        final int offset=97;       // lower letter start point

        for(int i=0;i<length;i++)  {
            result += (char)(RANDOM.nextInt(26)+offset);
        }
        return result;
    }

    private String createRandomNumberString(final int length) {
        String result="";
        // 48 is '0', so nextInt(10) + 48 gives '0' through '9'.
        final int offset=48;

        for(int i=0;i<length;i++) {
            result += (char)(RANDOM.nextInt(10)+offset);
        }
        return result;
    }

    /**
     * The server's answer arrives on onCreateUserAccountSuccess or onCreateUserAccountFailure. If
     * the engine refuses the request outright, the failure handler is called here with Unknown, so
     * the "Unexpected error" text is shown in the dialog.
     */
    private void createUserAccount() {
        RetVal rval = mSPManager.engine.uamCreateUserAccount(mOrgCode, mEmail, mPw, mName);
        if (rval.isFail()) {
            onCreateUserAccountFailure(ErrorType.Failure, ReasonType.Unknown, "Unexpected error");
        }
    }

    /**
     * Reached from either profile-update outcome, from onSetupFCMSuccess when that request is
     * refused, and again with a fresh name after a duplicate-object failure.
     */
    private void createObjectAccount() {
        // A request that fails before sending goes through the same handler as a server failure.
        RetVal rval = mSPManager.engine.uamCreateObjectAccount(mObjName);
        if (rval.isFail()) {
            onCreateObjectAccountFailure(ErrorType.Failure, ReasonType.Unknown, "Unexpected error");
        }
    }

    @Override
    public void onCreateUserAccountSuccess() {
        Log.i(LOGTAG, LOGTAG + " >> onCreateUserAccountSuccess !!!");
        // Profile data and the org caches are cleared, and the new org code and email become the
        // DB owner, all before login starts. Login then uses the generated email and password.
        mCfgHandler.resetProfileData();

        SynapseService.getInstance().getOrgDBAccessor().clearOrgInfoCache(true);
        SynapseService.getInstance().getOrgDBAccessor().clearCNLCache();
        SynapseService.getInstance().setDBOwner(mOrgCode, mEmail);
        RetVal rval = mSPManager.uamHelper.loginUserAccount(mEmail, mPw);
        // This checks identity against RetVal.OK, while the other steps use isFail(); the failure
        // path passes -1 checksums and no status message.
        if (rval != RetVal.OK) {
            onLoginUserAccountFailure(-1, -1, ErrorType.Failure, ReasonType.Unknown, "Unexpected error", null);
        }
    }

    @Override
    public void onCreateUserAccountFailure(ErrorType errType, ReasonType reasonType, String reason) {
        Log.i(LOGTAG, LOGTAG + " >> onCreateUserAccountFailure !!!");
        // The duplicate-user text does two jobs here: it is the toast message, and
        // processCreateFailure matches it to decide which value to regenerate.
        processCreateFailure(errType, reasonType, reason, mActivity.getString(R.string.toast_duplicate_user_account));
    }

    @Override
    public void onLoginUserAccountSuccess() {
        Log.i(LOGTAG, LOGTAG + " >> onLoginUserAccountSuccess !!!");

        // With GCM disabled in the parsed config, the token step is skipped and the chain goes
        // straight on to onSetupFCMSuccess.
        if (mCfgHandler.parserHolder.isGcmEnabled()) {
            // 0: available, -2: user recoverable (error dialog shown), -1: not supported
            int retVal;
            // Any nonzero result code means the services are unavailable; the recoverable check
            // then decides between the -2 and -1 branches.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
            if (resultCode != 0) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity, 9000).show();
                        }
                    });
                    // With -2 nothing further starts here, so the sign-up chain stops at the
                    // framework's error dialog.
                    retVal = -2;
                } else {
                    Log.w("SnailPhoneManager", "This device is not supported.");
                    retVal = -1;
                }
            } else {
                retVal = 0;
            }
            if (retVal == 0) {
                // The token fetch runs on a new single-thread executor, with this object set as
                // its callback. That keeps the fetch off the caller's thread, and the result is
                // expected back through the callback.
                final FcmTokenTask fcmTask = new FcmTokenTask();
                fcmTask.manager = mSPManager;
                fcmTask.callback = this;
                Executor executor = Executors.newSingleThreadExecutor();
                fcmTask.executor = executor;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        fcmTask.fetchToken();
                    }
                });
            } else if (retVal == -1) {
                // An unsupported device gets the GCM failure alert, whose OK button terminates the
                // app.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialog(mActivity.getString(R.string.alert_msg_gcm_failure));
                    }
                });
            }
        } else {
            onSetupFCMSuccess();
        }
    }

    /**
     * Also the shared sink for refused login requests and for failed object logins, so every login
     * failure resets the config versions and then shows one message.
     */
    @Override
    public void onLoginUserAccountFailure(int subUIChecksum, int subDataChecksum, ErrorType errType, ReasonType reasonType,
                                          String reason, String statusMsg) {
        Log.i(LOGTAG, LOGTAG + " >> onLoginUserAccountFailure !!!");

        mCfgHandler.resetVersions();

        // Dialogs must be built on the UI thread, but engine callbacks may arrive on another
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(reasonType == ReasonType.NetworkFailure) {
                    showAlertDialog(mActivity.getString(R.string.alert_msg_server_conn_failure));
                } else if (reasonType == ReasonType.Incompatible) {
                    SynapseService.getInstance().getCADManager().showIncompatibleError(mActivity);
                } else if (reasonType == ReasonType.CertVerifyFailed) {
                    SynapseService.getInstance().getCADManager().showCertVerifyFailed(mActivity);
                } else if(reasonType == ReasonType.Unauthorized) {
                    String failReason;
                    // With Unauthorized, the reason text is compared with ReasonDetails to tell a
                    // device-key mismatch or collision apart from plain bad credentials.
                    if (reason.equals(ReasonDetails.DeviceKeyMismatch)) {
                        failReason = mActivity.getString(R.string.toast_auth_failed_dev_key_mismatch);
                    } else if (reason.equals(ReasonDetails.DeviceKeyCollision)) {
                        failReason = mActivity.getString(R.string.toast_auth_failed_dev_key_collision);
                    } else {
                        failReason = mActivity.getString(R.string.toast_auth_failed_and_check_id_pw);
                    }
                    showAlertDialog(failReason);
                } else if(reasonType == ReasonType.NotFound) {
                    showAlertDialog(mActivity.getString(R.string.toast_unknown_user_account));
                } else {
                    // Any other reason type shows the server's reason text as it came.
                    showAlertDialog(reason);
                }
            }
        });
    }

    /**
     * Clears the object, number and image state. It then stores a search keyword made from the
     * trimmed generated name, under section "up" and key "cs" of the profile document.
     */
    @Override
    public void onSetupFCMSuccess() {
        Log.i(LOGTAG, LOGTAG + " >> onSetupFCMSuccess !!!");

        mCfgHandler.refreshMyObjects(null);
        mCfgHandler.refreshMyCNumbers(null);
        mCfgHandler.deleteMyImages();

        String initialKeywords = HangulUtils.convertHangulJamoChoseongIgnoringFortisWithString(mName.trim(),
                true, true);
        SKVWriter profile_data = new SKVWriter();
        String sec = "up";
        String key = "cs";
        String value = initialKeywords;
        profile_data.setString(sec, key, value);
        // The answer normally comes through onUpdateUserAccountInfoSuccess or Failure, and each of
        // those calls createObjectAccount. Only a refused request calls it from here, so each path
        // creates the object account once.
        RetVal r = mSPManager.uamHelper.updateUserAccountInfo(null, null, profile_data.getDoc(), null, null, 2);
        profile_data.destroy();
        if (r.isFail()) {
            createObjectAccount();
        }
    }

    @Override
    public void onSetupFCMFailure(String reason) {
        Log.i(LOGTAG, LOGTAG + " >> onSetupFCMFailure !!!");
        // FCM setup failure ends the chain with an alert instead of continuing without a token.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlertDialog(mActivity.getString(R.string.alert_msg_gcm_failure));
            }
        });
    }

    @Override
    public void onUpdateUserAccountInfoSuccess() {
        Log.i(LOGTAG, LOGTAG + " >> onUpdateUserAccountInfoSuccess !!!");
        // The object account is created whether or not the profile keyword update succeeded, so a
        // failed update does not block sign-up.
        createObjectAccount();
    }

    @Override
    public void onUpdateUserAccountInfoFailure(ErrorType errType, ReasonType reasonType, String reason) {
        Log.i(LOGTAG, LOGTAG + " >> onUpdateUserAccountInfoFailure !!!");
        createObjectAccount();
    }

    @Override
    public void onCreateObjectAccountSuccess() {
        Log.i(LOGTAG, LOGTAG + " >> onCreateObjectAccountSuccess !!!");
        // Default settings are created under the new object name before logging into it with mask
        // 3 and this device's key.
        mCfgHandler.createDefaultSettings(mObjName);
        RetVal rval = mSPManager.uamHelper.loginObjectAccount(
                3L, false, null, null, null, mObjName, SynapseUtils.getDevKey(mActivity));
        if (rval.isFail()) {
            onLoginUserAccountFailure(-1, -1, ErrorType.Failure, ReasonType.Unknown, "Unexpected error", null);
        }
    }

    @Override
    public void onLoginObjectAccountSuccess(long objectAccountMask) {
        Log.i(LOGTAG, LOGTAG + " >> onLoginObjectAccountSuccess !!!");
        // Only mask 3, the value used in onCreateObjectAccountSuccess, completes sign-up;
        // callbacks for other masks are ignored.
        if (objectAccountMask == 3L) {
            SynapseService.getInstance().enableAutoLoginNeededAtBootup(false);
            // The signed-up user's own person record is stored locally, and auto-login at boot is
            // turned off.
            SynapseService.getInstance().getPersonDBAccessor().insertPerson(mCfgHandler.getMyPerson());
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener is removed before initialize() so that no later engine
                    // callbacks reach this object. The cast requires the constructor's Activity to
                    // be a MainActivity.
                    mSPManager.engineListener.removeListener(AnonymousSignUp.this);
                    ((MainActivity)mActivity).initialize();
                }
            });
        }
    }

    @Override
    public void onLoginObjectAccountFailure(long objectAccountMask, int subUIChecksum, ErrorType errType,
                                            ReasonType reasonType, String reason, String newUserId, String orgCode,
                                            String detailMsg, int dataId, String value) {
        Log.i(LOGTAG, LOGTAG + " >> onLoginObjectAccountFailure !!!");
        if (objectAccountMask == 3L) {
            // Reuses the user-login failure display, passing -1 as the UI checksum slot, the
            // sub-UI checksum as the data checksum, and value as the status message.
            onLoginUserAccountFailure(-1, subUIChecksum, errType, reasonType, reason, value);
        }
    }

    @Override
    public void onCreateObjectAccountFailure(ErrorType errType, ReasonType reasonType, String reason) {
        Log.i(LOGTAG, LOGTAG + " >> onCreateObjectAccountFailure !!!");
        processCreateFailure(errType, reasonType, reason, mActivity.getString(R.string.toast_duplicate_object_account));
    }

    /**
     * Handles both create failures on the UI thread, including any retry. For example, a
     * DuplicateAccount from user creation toasts the duplicate-user text, which then matches that
     * resource. A new 64-character email is made, and createUserAccount runs again with the same
     * name and password. Every duplicate response triggers another attempt.
     */
    private void processCreateFailure(ErrorType errType, ReasonType reasonType, final String reason, final String duplicateFailMsg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reasonType == ReasonType.NetworkFailure) {
                    showAlertDialog(mActivity.getString(R.string.alert_msg_server_conn_failure));
                } else if (reasonType == ReasonType.Incompatible) {
                    SynapseService.getInstance().getCADManager().showIncompatibleError(mActivity);
                } else if (reasonType == ReasonType.CertVerifyFailed) {
                    SynapseService.getInstance().getCADManager().showCertVerifyFailed(mActivity);
                } else if (reasonType == ReasonType.Unauthorized) {
                    showAlertDialog(mActivity.getString(R.string.toast_auth_failed_and_check_id_pw));
                } else if (reasonType == ReasonType.DuplicateAccount) {
                    Toast.makeText(mActivity, duplicateFailMsg, Toast.LENGTH_SHORT).show();
                    if (duplicateFailMsg.equals(mActivity.getString(R.string.toast_duplicate_user_account))) {
                        mEmail = creaateRandomEmailAddr();
                        createUserAccount();
                    } else if (duplicateFailMsg.equals(mActivity.getString(R.string.toast_duplicate_object_account))) {
                        mObjName = creaateRandomObjName();
                        createObjectAccount();
                    }
                } else if (reasonType == ReasonType.UnknownOrgCode) {
                    showAlertDialog(mActivity.getString(R.string.toast_unknown_org_code));
                } else {
                    showAlertDialog(reason);
                }
            }
        });
    }

    /**
     * The OK button is the dialog's only action; it unregisters this listener and terminates the
     * app. After show(), the title text and divider are recolored when the framework ids resolve
     * and the views exist.
     */
    private void showAlertDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(mActivity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSPManager.engineListener.removeListener(AnonymousSignUp.this);
                        ((SynapseApp)mActivity.getApplicationContext()).terminate();
                    }
                })
                .show();
        // getIdentifier returns 0 when the framework has no such id, and those lookups are skipped
        // below.
        final int alertTitle = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        final int titleDivider = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

        // Title
        if (alertTitle != 0) {
            TextView title;
            title = (TextView) dialog.findViewById(alertTitle);
            if (title != null) {
                title.setTextColor(dialog.getContext().getResources().getColor(R.color.mainAppColor));
            }
        }

        // Divider
        if (titleDivider != 0) {
            View titleDividerView;
            titleDividerView = dialog.findViewById(titleDivider);
            if (titleDividerView != null) {
                titleDividerView.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.mainAppColor));
            }
        }
    }

    /**
     * Entry point after construction. If no org code is configured, it shows the alert and returns
     * before anything is generated or any token is requested.
     */
    public void start() {
        String orgCodeFromConfig = mCfgHandler.getConfigString(ConfigType.Server, "uamserver", "org_code");
        if (orgCodeFromConfig == null) {
            mOrgCode  = orgCodeFromConfig;
            // mOrgCode is set to null here, and the member strings stay null.
            showAlertDialog("조직 코드가 없어 가입이 불가합니다. 관리자에게 문의 바랍니다.");
            return;
        } else {
            mOrgCode  = orgCodeFromConfig;
        }

        mName = creaateRandomName();
        mEmail = creaateRandomEmailAddr();
        mPw = creaateRandomPassword();
        mObjName = creaateRandomObjName();

        Log.i(LOGTAG, LOGTAG + " >> mOrgCode : " + mOrgCode);
        Log.i(LOGTAG, LOGTAG + " >> name : " + mName);
        Log.i(LOGTAG, LOGTAG + " >> email : " + mEmail);
        // The password is masked in the log, while the other generated values are logged in full.
        Log.i(LOGTAG, LOGTAG + " >> pw : ********");
        Log.i(LOGTAG, LOGTAG + " >> objname : " + mObjName);

        // A null result means the org code could not be resolved, which gives the same alert as a
        // missing code.
        TargetOrgInfoBuilder.TargetOrgInfo parsedOrgInfo = new TargetOrgInfoBuilder(null).getTargetOrgInfo(mOrgCode);
        if (parsedOrgInfo != null) {
            String uamRealmFromCfg = parsedOrgInfo.getUAMRealm();
            if (!uamRealmFromCfg.equals(mCfgHandler.getConfigString(ConfigType.Server, "uamserver", "realm"))) {
                // Realm, domain and port are rewritten, ip_addr is cleared, and setupNetAddrs is
                // called only when the realm differs. The server config is saved in both cases,
                // before the account request goes out.
                mCfgHandler.setConfigString(ConfigType.Server, "uamserver", "realm", uamRealmFromCfg);
                mCfgHandler.setConfigString(ConfigType.Server, "uamserver", "domain", parsedOrgInfo.getUAMAddr());
                mCfgHandler.setConfigUInt16(ConfigType.Server, "uamserver", "port.ui16", parsedOrgInfo.getUAMPort());
                mCfgHandler.setConfigString(ConfigType.Server, "uamserver", "ip_addr", "");
                mSPManager.engine.setupNetAddrs();
            }
            mCfgHandler.saveConfig(ConfigType.Server);
            createUserAccount();
        } else {
            showAlertDialog("조직 코드가 없어 가입이 불가합니다. 관리자에게 문의 바랍니다.");
        }

        // Once an org code is configured, the FCM token fetch runs whether or not sign-up was
        // started above.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // The token lookup is started only when the availability call returns a task, and it does
        // not wait for that task to finish.
        if (googleApiAvailability.makeGooglePlayServicesAvailable(mActivity) != null) {
            try {
                Log.i(LOGTAG, "[onCreate] FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener");
                // getToken(false) asks for the installation token without forcing a refresh. On a
                // successful result it is stored as the GCM registration id only if none is saved
                // yet, so an existing id is never replaced here.
                FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                    @Override
                    public void onComplete(Task<InstallationTokenResult> task) {
                        if (!task.isSuccessful() || task.getResult() == null) {
                            Log.e(LOGTAG, "FirebaseInstallations.getInstance().getToken() failed", task.getException());
                            return;
                        }

                        String savedToken = mCfgHandler.getGcmRegId();
                        if (savedToken == null) {
                            String newToken = task.getResult().getToken();
                            Log.i(LOGTAG, ">>>>>>>>>>>>>>>>>>> getFCMRegisterID() is NULL --> FCM New Token received");
                            mCfgHandler.setGcmRegId(newToken);
                            mCfgHandler.saveConfig(ConfigType.Main);
                        } else {
                            Log.i(LOGTAG, ">>>>>>>>>>>>>>>>>>> Current FCM Token exists");
                        }
                    }
                });
            } catch (Exception ex) {
                // Only exceptions thrown while starting the request land here; failures of the
                // asynchronous result are logged inside onComplete.
                Log.e(LOGTAG, "Exception occurred", ex);
            }
        }
    }
}
