/*
 * Collects an organisation code, ID and password, resolves the code to an account server and runs
 * a two-step login: the user account first, then, from onLoginUserAccountSuccess, this device's
 * object account under the request ID TID_LOGIN_OBJECT_ACCOUNT_FOR_SIGNIN. Before the first
 * request, signIn writes the org's account-server settings into the server config, clears the
 * previous account's profile and org caches and scopes the databases to the new org code and
 * address. Both results come back through the engine listener added in onCreate. A failure at
 * either step ends in onLoginUserAccountFailure, which turns the reason type into a dialog.
 * Object-login success stores versions, reloads the profile into the person database and finishes
 * with RESULT_OK.
 */
package com.melridex.synapse.SignView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melridex.neutron.android.SKVParser;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.SynapseValues;
import com.melridex.synapse.Utilities.SynapseUtils;

import app.audio.ListenerMarker;
import app.audio.LoginObjectListener;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import app.audio.UserLoginListener;
import com.melridex.synapse.ReqCode;

/**
 * Sign-in with organisation code, ID and password. The org code selects the account server
 * (TargetOrgInfoBuilder; an unknown code asks for the server address). The user account logs in,
 * then this device's object account, as the launcher's automatic login does. The screen finishes
 * with RESULT_OK after the object login, or after a sign-up that logged in. Sign-up is offered
 * when the spec allows it.
 */
public class SignInActivity extends BaseActivity implements
        View.OnClickListener,
        UserLoginListener,
        ListenerMarker,
        LoginObjectListener {
    public static final String LOGTAG = "SignInActivity";

    /**
     * Shown from signIn until a login result arrives; dismissProgress and onDestroy set it back to
     * null, so a second dismissal is skipped.
     */
    private ProgressDialog mPD;
    private SnailPhoneManager mSPManager;
    private SnailPhoneConfig mCfgHandler;

    private EditText mEtOrgCode;
    private EditText mEtID;
    private EditText mEtPassword;

    /**
     * The trimmed org code of the latest attempt, kept in a field because the custom-address
     * dialog's OK handler and signIn read it after onSignInClicked has returned.
     */
    private String mOrgCode;
    /**
     * The login ID after the org's e-mail domain is added, e.g. "user1" with domain "d1" becomes
     * "user1@d1". signIn also passes it to setDBOwner.
     */
    private String mEmailAddr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // As in SignUpActivity: the app lock type "2" skips the sign-in password check, any other
        // type the passcode check.
        if (SnailPhoneManager.getInstance().config.parserHolder.getAppLockType().equals("2")) {
            super.onCreateWithoutActiveStateNotifierAndSignInPasswordCheck(savedInstanceState);
        } else {
            super.onCreateWithoutActiveStateNotifierAndPasscodeCheck(savedInstanceState);
        }
        setContentView(R.layout.signin);

        // When the service is not ready, the screen closes with RESULT_CANCELED before it touches
        // the engine manager, which the service builds in its own onCreate.
        if (SynapseService.doCheckDead(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mSPManager = SnailPhoneManager.getInstance();
        mCfgHandler = mSPManager.config;
        // Registers for the login callbacks. onDestroy removes the registration only while the
        // service is still ready.
        mSPManager.engineListener.addListener(this);

        mEtOrgCode = (EditText) findViewById(R.id.signin_etOrgCode);
        mEtID = (EditText) findViewById(R.id.signin_etID);
        mEtPassword = (EditText) findViewById(R.id.signin_etPassword);
        ((Button) findViewById(R.id.signin_btnSignIn)).setOnClickListener(this);
        Button btnSignUp = (Button) findViewById(R.id.signin_btnSignUp);
        btnSignUp.setOnClickListener(this);

        // A saved org code in the server config wins. A null or empty one falls back to the custom
        // org code the builder keeps, and a null from both leaves the field empty.
        String orgCode = mCfgHandler.getConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "org_code");
        if (orgCode == null || orgCode.length() == 0) {
            orgCode = new TargetOrgInfoBuilder(this).getCustomOrgCode();
        }
        if (orgCode != null) mEtOrgCode.setText(orgCode);
        String email = mCfgHandler.getEmailAddr();
        if (email != null) mEtID.setText(email);

        String useSignup;
        // The spec is read under the parser holder's lock. Sign-up shows only when
        // launcher/use_signup is exactly "1", and a missing spec hides the button.
        synchronized (mCfgHandler.parserHolder) {
            SKVParser spec = mCfgHandler.parserHolder.getSpec();
            useSignup = spec != null ? spec.getString("launcher", "use_signup") : null;
        }
        btnSignUp.setVisibility("1".equals(useSignup) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPD != null) {
            mPD.dismiss();
            mPD = null;
        }
        // The removal runs only while the service is ready and runs at once, on this thread; if
        // the service is already gone, nothing is removed.
        SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                SnailPhoneManager.getInstance().engineListener.removeListener(SignInActivity.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signin_btnSignIn:
                onSignInClicked();
                break;
            case R.id.signin_btnSignUp:
                SynapseApp.startSignUpActivity(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished sign-up has logged the new account in.
        if (requestCode == ReqCode.SIGNUP_ACTIVITY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void onSignInClicked() {
        // The org code and the ID are trimmed, but the password is taken exactly as typed, so
        // leading or trailing spaces stay part of it.
        mOrgCode = mEtOrgCode.getText().toString().trim();
        String id = mEtID.getText().toString().trim();
        String password = mEtPassword.getText().toString();

        // The checks run in field order and stop at the first empty field, which gets the focus,
        // so only one alert is shown per click.
        if (mOrgCode.length() == 0) {
            mEtOrgCode.requestFocus();
            showAlertDialog(getString(R.string.toast_no_org_code));
            return;
        }
        if (id.length() == 0) {
            mEtID.requestFocus();
            showAlertDialog(getString(R.string.toast_invalid_email_addr));
            return;
        }
        if (password.length() == 0) {
            mEtPassword.requestFocus();
            showAlertDialog(getString(R.string.toast_invalid_password));
            return;
        }

        TargetOrgInfoBuilder builder = new TargetOrgInfoBuilder(this);
        // A null result means the builder does not know this org code. The sign-in then goes on
        // only from the address dialog's OK button.
        TargetOrgInfoBuilder.TargetOrgInfo targetOrgInfo = builder.getTargetOrgInfo(mOrgCode);
        if (targetOrgInfo == null) {
            askCustomOrgAddress(builder, id, password);
            return;
        }
        signIn(targetOrgInfo, id, password);
    }

    /**
     * An org code the app does not know: the server address is asked and kept as the custom org.
     */
    private void askCustomOrgAddress(final TargetOrgInfoBuilder builder, final String id, final String password) {
        final EditText etAddr = new EditText(this);
        etAddr.setSingleLine(true);
        etAddr.setHint("서버 주소");
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.toast_unknown_org_code))
                .setMessage("조직 '" + mOrgCode + "'의 접속 서버 주소를 입력하세요.")
                .setView(etAddr)
                .setNegativeButton(getString(R.string.button_cancel), null)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String addr = etAddr.getText().toString().trim();
                        // An empty address shows the unknown-org alert again and stops; the user
                        // has to press sign in once more.
                        if (addr.length() == 0) {
                            showAlertDialog(getString(R.string.toast_unknown_org_code));
                            return;
                        }
                        // Stores the address as the custom org for mOrgCode, then reads it back so
                        // signIn gets the same kind of TargetOrgInfo as for a known org.
                        builder.setCustomTargetOrgInfo(mOrgCode, addr, null);
                        signIn(builder.getCustomOrgInfo(), id, password);
                    }
                })
                .show();
    }

    private void signIn(TargetOrgInfoBuilder.TargetOrgInfo targetOrgInfo, String id, String password) {
        // An ID without a domain takes the org's e-mail domain when it has one.
        mEmailAddr = id;
        // An ID that already contains '@' is kept whole, and a null or empty org domain also
        // leaves the ID as typed.
        if (!id.contains("@") && targetOrgInfo.getEmailDomain() != null && targetOrgInfo.getEmailDomain().length() > 0) {
            mEmailAddr = id + "@" + targetOrgInfo.getEmailDomain();
        }

        // The org's account server goes into the server config, as sign-up does.
        String realm = targetOrgInfo.getUAMRealm();
        mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "org_code", mOrgCode);
        // The realm decides: only when it differs from the saved one are the server address, the
        // port and an empty ip_addr written and setupNetAddrs run. Signing in again to the same
        // org keeps the stored address.
        if (!realm.equals(mCfgHandler.getConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "realm"))) {
            mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "realm", realm);
            mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "domain", targetOrgInfo.getUAMAddr());
            mCfgHandler.setConfigUInt16(SnailPhoneEngine.ConfigType.Server, "uamserver", "port.ui16", targetOrgInfo.getUAMPort());
            mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "ip_addr", "");
            mSPManager.engine.setupNetAddrs();
        }
        // The server config is saved in both cases, so the org code written above is kept even
        // when the realm has not changed.
        mCfgHandler.saveConfig(SnailPhoneEngine.ConfigType.Server);

        // Local data of a previous account is not attached to this one.
        mCfgHandler.resetProfileData();
        SynapseService service = SynapseService.getInstance();
        service.getOrgDBAccessor().clearOrgInfoCache(true);
        service.getOrgDBAccessor().clearCNLCache();
        service.setDBOwner(mOrgCode, mEmailAddr);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
        // The progress dialog is indeterminate and not cancelable, so the screen stays blocked
        // until a result callback dismisses it.
        mPD = ProgressDialog.show(this, "", getString(R.string.progress_signingin), true, false);

        // A request the engine refuses at once goes through the same failure path as a server
        // answer, with ReasonType.Unknown, and so ends in the alert that shows "Unexpected error".
        if (mSPManager.uamHelper.loginUserAccount(mEmailAddr, password).isFail()) {
            onLoginUserAccountFailure(-1, -1, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, "Unexpected error", null);
        }
    }

    private void showAlertDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_ok), null)
                .show();
    }

    private void dismissProgress() {
        if (mPD != null) {
            mPD.dismiss();
            mPD = null;
        }
    }

    @Override
    public void onLoginUserAccountSuccess() {
        // As in the launcher's automatic login, the object login follows at once; it sends the
        // push token when one is saved.
        onSetupFCMSuccess();
    }

    /**
     * Starts the object login with the sign-in request ID and this device's key. The ID lets
     * onLoginObjectAccountSuccess and onLoginObjectAccountFailure tell this screen's login apart
     * from other logins reported to the same listeners.
     */
    public void onSetupFCMSuccess() {
        if (mSPManager.uamHelper.loginObjectAccount(SynapseValues.TID_LOGIN_OBJECT_ACCOUNT_FOR_SIGNIN, false,
                null, null, null, null, SynapseUtils.getDevKey(this)).isFail()) {
            onLoginUserAccountFailure(-1, -1, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, "Unexpected error", null);
        }
    }

    @Override
    public void onLoginUserAccountFailure(int msgid, int respcode, SnailPhoneEngine.ErrorType errorType,
                                          final SnailPhoneEngine.ReasonType reasonType, final String details,
                                          String specificerror) {
        // The saved versions are reset on any failure, on the thread that delivered the callback.
        // The dialogs are then built on the UI thread through runOnUiThread.
        mCfgHandler.resetVersions();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // Network, incompatibility, certificate and block reasons go to the shared
                // dialogs. Incompatibility and certificate errors end the app on OK only while the
                // main tabs are not initialized, and block notices end it on every OK.
                if (reasonType == SnailPhoneEngine.ReasonType.NetworkFailure) {
                    SynapseService.getInstance().getCADManager().showServerConnFailure(SignInActivity.this);
                } else if (reasonType == SnailPhoneEngine.ReasonType.Incompatible) {
                    SynapseService.getInstance().getCADManager().showIncompatibleError(SignInActivity.this);
                } else if (reasonType == SnailPhoneEngine.ReasonType.CertVerifyFailed) {
                    SynapseService.getInstance().getCADManager().showCertVerifyFailed(SignInActivity.this);
                } else if (reasonType == SnailPhoneEngine.ReasonType.AuthBlocked
                        || reasonType == SnailPhoneEngine.ReasonType.OrgBlocked
                        || reasonType == SnailPhoneEngine.ReasonType.OrgLicenseExpired) {
                    SynapseService.getInstance().getCADManager().showBlockNotice(SignInActivity.this, reasonType);
                } else if (reasonType == SnailPhoneEngine.ReasonType.Unauthorized) {
                    // An unauthorized result takes its text from details: a device-key mismatch or
                    // a collision gets its own message, and any other detail gets the
                    // check-ID-and-password text.
                    String message = getString(R.string.toast_auth_failed_and_check_id_pw);
                    if (SnailPhoneEngine.ReasonDetails.DeviceKeyMismatch.equals(details)) {
                        message = getString(R.string.toast_auth_failed_dev_key_mismatch);
                    } else if (SnailPhoneEngine.ReasonDetails.DeviceKeyCollision.equals(details)) {
                        message = getString(R.string.toast_auth_failed_dev_key_collision);
                    }
                    showAlertDialog(message);
                } else if (reasonType == SnailPhoneEngine.ReasonType.NotFound) {
                    showAlertDialog(getString(R.string.toast_unknown_user_account));
                } else if (reasonType == SnailPhoneEngine.ReasonType.UnknownOrgCode) {
                    showAlertDialog(getString(R.string.toast_unknown_org_code));
                } else {
                    // Any other reason shows the raw details string, e.g. "Unexpected error" from
                    // the immediate failures in signIn and onSetupFCMSuccess.
                    showAlertDialog(details);
                }
            }
        });
    }

    @Override
    public void onLoginObjectAccountSuccess(long requestID) {
        // Object-login successes under other request IDs reach this listener too and are ignored
        // here.
        if (requestID != SynapseValues.TID_LOGIN_OBJECT_ACCOUNT_FOR_SIGNIN) return;
        SynapseService service = SynapseService.getInstance();
        // Clears the flag that makes the service's onStartCommand log in by itself after a boot or
        // push start.
        service.enableAutoLoginNeededAtBootup(false);
        // Records the app version and the OS release in the user config's authinfo section.
        mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.User, "authinfo", "save_app_version", SynapseUtils.getAppVersionString(this));
        mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.User, "authinfo", "save_os_version", Build.VERSION.RELEASE);
        // The engine has saved this account's profile, objects and numbers; they are read in as
        // sign-up does before the person is built from them. The org's division and rank table
        // (division paths, rank names) is fetched with them.
        mCfgHandler.refreshMyProfile(null);
        mCfgHandler.refreshMyObjects(null);
        mCfgHandler.refreshMyCNumbers(null);
        service.getPersonDBAccessor().insertPerson(mCfgHandler.getMyPerson());
        service.getOrgDBAccessor().requestDivAndRankTable();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onLoginObjectAccountFailure(long requestID, int serverCode, SnailPhoneEngine.ErrorType errorType,
                                            SnailPhoneEngine.ReasonType reasonType, String details, String password,
                                            String passphrase, String fileServerURI, int numRetries, String taskDescription) {
        // Only this screen's object login is handled. serverCode is passed on as the response code
        // and taskDescription as the specific error.
        if (requestID == SynapseValues.TID_LOGIN_OBJECT_ACCOUNT_FOR_SIGNIN) {
            onLoginUserAccountFailure(-1, serverCode, errorType, reasonType, details, taskDescription);
        }
    }
}
