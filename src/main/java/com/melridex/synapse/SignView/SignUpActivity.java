/*
 * Runs a two-stage sign-up. The first stage creates a user account from a name, organization code,
 * email and password, with an optional profile photo. The second stage creates an object account
 * under a name the user types. The Next button checks the form, writes the organization's server
 * settings, and starts an engine chain: create user, log in, check the stored FCM token, upload
 * the profile, then reveal the object pane. The Done button starts a second chain: create the
 * object account, log in as account type 3, then finish with RESULT_OK. UI work in engine
 * callbacks is posted with runOnUiThread, and mPD is the one progress dialog that each step
 * dismisses and replaces. The activity registers as an engine listener in onCreate and unregisters
 * in onDestroy.
 */
package com.melridex.synapse.SignView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.HangulUtils;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.Selectors.PhotoSelector;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.concurrent.atomic.AtomicReference;

import app.audio.CreateObjectAccountCallback;
import app.audio.CreateUserAccountCallback;
import app.audio.ListenerMarker;
import app.audio.LoginObjectListener;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import app.audio.UserAccountInfoUpdateListener;
import app.audio.UserLoginListener;
import com.melridex.synapse.ReqCode;

public class SignUpActivity extends BaseActivity implements
		View.OnClickListener,
		PhotoSelector.ResultListener,
		CreateUserAccountCallback,
		UserLoginListener,
		ListenerMarker,
		UserAccountInfoUpdateListener,
		CreateObjectAccountCallback,
		LoginObjectListener
{
	public static final String LOGTAG = "SignUpActivity";

	/**
	 * The single progress dialog shared by every stage; each callback dismisses it before showing
	 * the next one or an alert, so only one is ever tracked.
	 */
	private ProgressDialog mPD;
	private SnailPhoneManager mSPManager;
	private SnailPhoneConfig mCfgHandler;


	private ImageButton mIbtnThumbnail;
	private EditText mEtObjName;
	/**
	 * Captured from the form when Next passes validation, and reused later by
	 * onCreateUserAccountSuccess for the DB owner and the login call.
	 */
	private String mName;
	private String mOrgCode;
	private String mEmailAddr;
	private String mPassword;
	/**
	 * Set when Done is pressed and read again in onCreateObjectAccountSuccess to create default
	 * settings and log in.
	 */
	private String mObjName;
	/**
	 * Rounded placeholder built once in onCreate and shown whenever the selector holds no
	 * thumbnail.
	 */
	private Bitmap mUnknownThumbnailBitmap;
	private PhotoSelector mPhotoSelector;
	/**
	 * Photo-source chooser built once in onCreate and shown by the thumbnail button.
	 */
	private AlertDialog mDialog;

	/**
	 * The user pane is shown first; animateUserToObjectMode hides it and fades in the object pane.
	 */
	private ScrollView mSvCreateUserAccount;
	private ScrollView mSvCreateObjectAccount;

	private Animation mAniShow;
	
	/**
	 * Both panes are disabled while the fade runs. The user pane disappears at once, and the
	 * object pane is faded from 0 to 1 over 300 ms. When the animation ends, the object pane is
	 * enabled, its name field takes focus and the keyboard opens. ADJUST_RESIZE makes the keyboard
	 * shrink the window instead of covering the name field.
	 */
	private void animateUserToObjectMode() {
		mSvCreateUserAccount.setEnabled(false);
		mSvCreateObjectAccount.setEnabled(false);
		// mAniShow is shared, so its listener is replaced on each call rather than added to.
		mAniShow.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation paramAnimation) {
				}
				
				public void onAnimationRepeat(Animation paramAnimation) {
				}
				
				@Override
				public void onAnimationEnd(Animation paramAnimation) {
					mSvCreateObjectAccount.setVisibility(ScrollView.VISIBLE);
					mSvCreateObjectAccount.setEnabled(true);
					mEtObjName.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEtObjName, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		mSvCreateUserAccount.setVisibility(ScrollView.INVISIBLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mSvCreateObjectAccount.setAnimation(mAniShow);
		mAniShow.start();
	}

	/**
	 * Shared by both account-creation failure callbacks; only the duplicate-account message
	 * differs between user and object. The network, incompatibility and certificate cases go to
	 * the CAD manager's dialogs, and a few reasons map to fixed strings. Any other reason shows
	 * the engine's details text as it is.
	 */
	private void processCreateFailure(final SnailPhoneEngine.ErrorType errorType, final SnailPhoneEngine.ReasonType reasonType, final String details, final String duplicateFailMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPD != null) {
					mPD.dismiss();
				}

				if (reasonType == SnailPhoneEngine.ReasonType.NetworkFailure)
				{
					SynapseService.getInstance().getCADManager().showServerConnFailure(SignUpActivity.this);
				}
				else if (reasonType == SnailPhoneEngine.ReasonType.Incompatible)
				{
					SynapseService.getInstance().getCADManager().showIncompatibleError(SignUpActivity.this);
				}
				else if (reasonType == SnailPhoneEngine.ReasonType.CertVerifyFailed)
				{
					SynapseService.getInstance().getCADManager().showCertVerifyFailed(SignUpActivity.this);
				}
				else if (reasonType == SnailPhoneEngine.ReasonType.Unauthorized)
				{
					showAlertDialog(getString(R.string.toast_auth_failed_and_check_id_pw));
				}
				else if (reasonType == SnailPhoneEngine.ReasonType.DuplicateAccount)
				{
					showAlertDialog(duplicateFailMsg);
				}
				else if (reasonType == SnailPhoneEngine.ReasonType.UnknownOrgCode)
				{
					showAlertDialog(getString(R.string.toast_unknown_org_code));
				}
				else
				{
					showAlertDialog(details);
				}
			}
		});
	}
	/**
	 * The OK button has no listener, so pressing it only closes the alert.
	 */
	private void showAlertDialog(String message) {
        new AlertDialog.Builder(SignUpActivity.this)
				.setTitle(getString(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(getString(R.string.button_ok), null)
				.show();
	}


	/**
	 * Hides the keyboard, then shows an indeterminate, non-cancelable progress dialog before
	 * asking the engine to create the user account. A request refused on the spot goes through
	 * onCreateUserAccountFailure with reason Unknown. That reason falls to the final branch of
	 * processCreateFailure, so the dialog is dismissed and "Unexpected error" is shown.
	 */
	private void startSigningUp(EditText etConfirmation) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etConfirmation.getWindowToken(), 0);
		mPD = ProgressDialog.show(SignUpActivity.this, "", getString(R.string.progress_creating_ua), true, false);
		if (mSPManager.engine.uamCreateUserAccount(null, mEmailAddr, mPassword, mName).isFail()) {
			onCreateUserAccountFailure(SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, "Unexpected error");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// request codes used by the photo selector
		switch (requestCode) {
		case ReqCode.CAPT_PHOTO:
		case ReqCode.PICK_PHOTO:
		case ReqCode.CROP_PHOTO:
			mPhotoSelector.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signup_ibtnThumbnail:
			mDialog.show();
			break;
		case R.id.signup_btnNext:
			EditText etFullName = (EditText) findViewById(R.id.signup_etFullName);
			EditText etOrgCode = (EditText) findViewById(R.id.signup_etOrgCode);
			EditText etEmailAddr = (EditText) findViewById(R.id.signup_etEmail);
			EditText etPassword = (EditText) findViewById(R.id.signup_etPassword);
			EditText etConfirmation = (EditText) findViewById(R.id.signup_etConfirmation);

            mName = etFullName.getText().toString();
            mOrgCode = etOrgCode.getText().toString();
			mEmailAddr = etEmailAddr.getText().toString();
			mPassword = etPassword.getText().toString();
			String confirmation = etConfirmation.getText().toString();

			// Checks run in form order: name, org code, email, password. The first failure focuses
			// its field and breaks out, so only one alert appears. The email is only checked for
			// being non-empty.
			if (mName.length() == 0) {
				etFullName.requestFocus();
				showAlertDialog(getString(R.string.toast_fullname_must_be_filled));
				break;
			}
			if (mOrgCode.length() == 0) {
				etOrgCode.requestFocus();
				showAlertDialog(getString(R.string.toast_no_org_code));
				break;
			}
			if (mEmailAddr.length() == 0) {
				etEmailAddr.requestFocus();
				showAlertDialog(getString(R.string.toast_invalid_email_addr));
				break;
			}
			// A negative result means rejection. -2 and -3 are treated as a confirmation mismatch,
			// which clears only the confirmation field; any other negative clears both password
			// fields.
			int ret = SynapseUtils.checkPassword(mPassword, confirmation);
			if (ret < 0) {
				if (ret == -3 || ret == -2) {
					showAlertDialog(getString(R.string.toast_password_confirm_fail));
					etConfirmation.getText().clear();
					etConfirmation.requestFocus();
				} else {
					showAlertDialog(getString(R.string.toast_invalid_password));
					etPassword.getText().clear();
					etConfirmation.getText().clear();
					etPassword.requestFocus();
				}
				break;
			}

            // When the org code resolves, it is always written to the server config. Realm, domain
            // and port are rewritten only when the realm differs from the stored one. In that case
            // ip_addr is blanked and the engine rebuilds its network addresses, so account
            // creation goes to the new organization's server.
            TargetOrgInfoBuilder targetOrgInfoBuilder = new TargetOrgInfoBuilder(null);
            TargetOrgInfoBuilder.TargetOrgInfo targetOrgInfo;

            targetOrgInfo = targetOrgInfoBuilder.getTargetOrgInfo(mOrgCode);
            if (targetOrgInfo != null) {
                String realm = targetOrgInfo.getUAMRealm();
                mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "org_code", mOrgCode);

                String config_realm = this.mCfgHandler.getConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "realm");
                if (realm.equals(config_realm) == false)
                {
                    mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "realm", realm);
                    mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "domain", targetOrgInfo.getUAMAddr());
                    mCfgHandler.setConfigUInt16(SnailPhoneEngine.ConfigType.Server, "uamserver", "port.ui16", targetOrgInfo.getUAMPort());
                    mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver", "ip_addr", "");
                    mSPManager.engine.setupNetAddrs();
                }
                mCfgHandler.saveConfig(SnailPhoneEngine.ConfigType.Server);
            }

			// An unknown org code leaves the server config untouched and stops before any account
			// request.
			if (null == targetOrgInfo) {
				showAlertDialog(getString(R.string.toast_unknown_org_code));
				break;
			}

			startSigningUp(etConfirmation);

			break;
		// Done validates the object name first. The keyboard is hidden and the progress dialog
		// shown only when the engine returns OK for the create request.
		case R.id.signup_btnDone:
			mObjName = mEtObjName.getText().toString();
			if (!SynapseUtils.checkObjName(mObjName)) {
				mEtObjName.requestFocus();
				showAlertDialog(getString(R.string.toast_invalid_obj_name));
				return;
			}
			if (mSPManager.engine.uamCreateObjectAccount(mObjName) == SnailPhoneEngine.RetVal.OK) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEtObjName.getWindowToken(), 0);
				mPD = ProgressDialog.show(SignUpActivity.this, "", getString(R.string.progress_creating_oa), true, false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

        // App lock type "2" selects the base-class start-up variant that skips the sign-in
        // password check; any other type skips the passcode check.
        if (SnailPhoneManager.getInstance().config.parserHolder.getAppLockType().equals("2"))
        {
            super.onCreateWithoutActiveStateNotifierAndSignInPasswordCheck(savedInstanceState);
        }
        else
        {
            super.onCreateWithoutActiveStateNotifierAndPasscodeCheck(savedInstanceState);
        }
		setContentView(R.layout.signup);

		// When the service reports itself dead, the activity cancels before registering as a
		// listener, so onDestroy's removal then has nothing of this activity to remove.
		if (SynapseService.doCheckDead(this)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mSPManager = SnailPhoneManager.getInstance();
		mCfgHandler = mSPManager.config;

		mSPManager.engineListener.addListener(this);

		mSvCreateUserAccount = (ScrollView) findViewById(R.id.signup_svCreateUserAccount);
		mSvCreateObjectAccount = (ScrollView) findViewById(R.id.signup_svCreateObjectAccount);
		mIbtnThumbnail = (ImageButton) findViewById(R.id.signup_ibtnThumbnail);
		mEtObjName = (EditText) findViewById(R.id.signup_etObjName);

		mIbtnThumbnail.setOnClickListener(this);
		((Button) findViewById(R.id.signup_btnNext)).setOnClickListener(this);
		((Button) findViewById(R.id.signup_btnDone)).setOnClickListener(this);

		// The placeholder gets the same rounding parameters as a chosen photo in
		// onPhotoSelectionResult. The last one is a tenth of the bitmap width, for example 20 for
		// a 200-pixel image.
		mUnknownThumbnailBitmap = ImageUtils.decodeResource(getResources(), R.drawable.thumb_profile);
		mUnknownThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(
				mUnknownThumbnailBitmap,
				ImageUtils.dpToPx(getResources(), 24.0f),
				mUnknownThumbnailBitmap.getWidth() / 10);

		mPhotoSelector = new PhotoSelector(SignUpActivity.this, SignUpActivity.this);


		// The order of these items must match the which indices 0, 1 and 2 handled in the click
		// listener below.
		String item[] = {
				getResources().getString(R.string.alert_item_take_from_camera),
				getResources().getString(R.string.alert_item_select_from_gallery),
				getResources().getString(R.string.alert_item_remove_photo),
		};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				SignUpActivity.this,
				android.R.layout.select_dialog_item,
				item
			);

		AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
		builder.setTitle(getResources().getString(R.string.alert_title_select_photo));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// items: take from camera, select from gallery, remove photo
					switch (which) {
						case 0:
							mPhotoSelector.setSelectionType(1);
							mPhotoSelector.setSelectionOption(1, 0, 0);
							mPhotoSelector.action();
							break;
						case 1:
							mPhotoSelector.setSelectionType(3);
							mPhotoSelector.setSelectionOption(1, 0, 0);
							mPhotoSelector.action();
							break;
						// Removing the photo resets the selector, then calls
						// onPhotoSelectionResult directly. No activity result arrives in this
						// case, so the button is redrawn from the reset selector here.
						case 2:
							mPhotoSelector.reset();
							onPhotoSelectionResult(2);
							break;
					}
				}
			});
		mDialog = builder.create();

		// Fade used by animateUserToObjectMode; it is created once and reused.
		mAniShow = new AlphaAnimation(0.0f, 1.0f);
		mAniShow.setDuration(300);

        // Only when FCM is enabled and no token is stored, and only when no FirebaseApp exists
        // yet, does this initialize Firebase, block the UI thread for one second and request a
        // token. The token arrives asynchronously and is saved to the Main config.
        // onLoginUserAccountSuccess reads only the stored value, so a token not saved by then ends
        // sign-up with the FCM alert.
        if (mCfgHandler.parserHolder.isGcmEnabled()) {
            final AtomicReference<String> fcmToken = new AtomicReference<>(mCfgHandler.getGcmRegId());
            Log.i(LOGTAG, "[SignUpActivity onCreate] >>>>>>>>>>>>>>>>>>> Current FCM Token length: " + (fcmToken.get() == null ? 0 : fcmToken.get().length()));
            if (fcmToken.get() == null || fcmToken.get().length() == 0) {
                Log.e(LOGTAG, "[SignUpActivity onCreate] " + "FCM Token is NULL : " + getString(R.string.alert_msg_gcm_failure));

                if (FirebaseApp.getApps(this).isEmpty()) {
                    Log.i(LOGTAG, "[SigninActivity onCreate] >>>>>>>>>>>>>>>>>>> FirebaseApp.initializeApp()");
                    FirebaseApp.initializeApp(this);
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        Log.e(LOGTAG, "[SignUpActivity onCreate] " + "FirebaseMessaging.getInstance().getToken() failed", task.getException());
                                        return;
                                    }

                                    String token = task.getResult();
                                    if (token != null && token.length() > 0) {
                                        Log.i(LOGTAG, "[SignUpActivity onCreate] " + "FirebaseMessaging.getInstance().getToken() : FCM New Token"
                                                + "[" + token.length() + "] -->  mCfgHandler.setFCMRegisterID(token)");
                                        mCfgHandler.setGcmRegId(token);
                                        mCfgHandler.saveConfig(SnailPhoneEngine.ConfigType.Main);
                                    } else {
                                        Log.e(LOGTAG, "[SignUpActivity onCreate] " + ">>>>>>>>>>>>>>>>>>> FirebaseMessaging.getInstance().getToken() failed. Token length = 0");
                                    }
                                }
                            });
                }
            }
        }
	}

	/**
	 * The object variant of the shared failure display uses the duplicate-object message.
	 */
	@Override
	public void onCreateObjectAccountFailure(final SnailPhoneEngine.ErrorType errorType, final SnailPhoneEngine.ReasonType reasonType, final String details) {
		processCreateFailure(errorType, reasonType, details, getString(R.string.toast_duplicate_object_account));
	}

	/**
	 * Default settings for the new object are created before logging in as account type 3 with
	 * this device's key. A login refused on the spot is shown through onLoginUserAccountFailure
	 * with reason Unknown. Otherwise the progress dialog switches to the activation message until
	 * the object-login callbacks arrive.
	 */
	@Override
	public void onCreateObjectAccountSuccess() {
		String objName = mObjName;

		mCfgHandler.createDefaultSettings(objName);

		// 3 is the object account type created here
		if (mSPManager.uamHelper.loginObjectAccount(3L, false, null, null, null, objName, SynapseUtils.getDevKey(this)).isFail()) {
			onLoginUserAccountFailure(-1, -1, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, "Unexpected error", null);
		}
		else {
			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mPD != null) {
							mPD.dismiss();
						}

                        mPD = ProgressDialog.show(SignUpActivity.this, "", getString(R.string.progress_activating_object), true, false);
					}
				});
		}
	}

	@Override
	public void onCreateUserAccountFailure(final SnailPhoneEngine.ErrorType errorType, final SnailPhoneEngine.ReasonType reasonType, final String details) {
		processCreateFailure(errorType, reasonType, details, getString(R.string.toast_duplicate_user_account));
	}

	/**
	 * Profile data and the organization and CNL caches are cleared, and the DB owner is set to the
	 * new org code and email. This happens before logging in with the credentials just registered.
	 * The progress dialog switches to the signing-in message only if the engine accepts the login
	 * request.
	 */
	@Override
	public void onCreateUserAccountSuccess() {

		mCfgHandler.resetProfileData();

		SynapseService.getInstance().getOrgDBAccessor().clearOrgInfoCache(true);
		SynapseService.getInstance().getOrgDBAccessor().clearCNLCache();
		SynapseService.getInstance().setDBOwner(mOrgCode,mEmailAddr);
		if (mSPManager.uamHelper.loginUserAccount(mEmailAddr, mPassword) == SnailPhoneEngine.RetVal.OK) {
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mPD != null) {
						mPD.dismiss();
					}

                    mPD = ProgressDialog.show(SignUpActivity.this, "", getString(R.string.progress_signingin), true, false);
				}
			});
		}
		else {
			onLoginUserAccountFailure(-1, -1, SnailPhoneEngine.ErrorType.Failure, SnailPhoneEngine.ReasonType.Unknown, "Unexpected error", null);
		}
	}

	/**
	 * The listener is removed only once the service is ready, by posting the removal through
	 * runIfServiceIsReady.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mPhotoSelector != null) {
			mPhotoSelector.destroy();
		}

		SynapseService.runIfServiceIsReady(new Runnable() {
			@Override
			public void run() {
				SnailPhoneManager.getInstance().engineListener.removeListener(SignUpActivity.this);
			}
		});
	}

	/**
	 * Only account type 3, the type requested in onCreateObjectAccountSuccess, is handled. It is
	 * routed to the user-login failure display, so both login paths show the same messages.
	 */
	@Override
	public void onLoginObjectAccountFailure(long accountType, int prevResultCode, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String details, String prevErrReason, String prevUrl, String prevErrStatus,int major_version, String minor_version) {
		if (accountType == 3L) {
			onLoginUserAccountFailure(-1, prevResultCode, errorType, reasonType, details, minor_version);
		}
	}

	/**
	 * Turns off auto-login at boot and records the app and OS versions under the User config's
	 * authinfo. It then inserts the account's own person record before dismissing the progress
	 * dialog and finishing with RESULT_OK.
	 */
	@Override
	public void onLoginObjectAccountSuccess(long accountType) {
		if (accountType == 3L) {
		    SynapseService.getInstance().enableAutoLoginNeededAtBootup(false);
			mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.User, "authinfo", "save_app_version", SynapseUtils.getAppVersionString(this));
			mCfgHandler.setConfigString(SnailPhoneEngine.ConfigType.User, "authinfo", "save_os_version", android.os.Build.VERSION.RELEASE);

			SynapseService.getInstance().getPersonDBAccessor().insertPerson(mCfgHandler.getMyPerson());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mPD != null) {
						mPD.dismiss();
					}

                    setResult(RESULT_OK);
                    finish();
				}
			});
		}
	}

	/**
	 * Stored versions are reset before the error is shown. For Unauthorized, the details string is
	 * compared against the device-key mismatch and collision codes to choose a more specific
	 * message than the generic ID and password one.
	 */
	@Override
	public void onLoginUserAccountFailure(int prevResultCode, int minor_version, SnailPhoneEngine.ErrorType errorType, final SnailPhoneEngine.ReasonType reasonType, final String details, String autheInfo_NewVersion) {

        mCfgHandler.resetVersions();

        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPD != null) {
					mPD.dismiss();
				}

				if (reasonType == SnailPhoneEngine.ReasonType.NetworkFailure)
				{
					SynapseService.getInstance().getCADManager().showServerConnFailure(SignUpActivity.this);
				}
				else if (reasonType == SnailPhoneEngine.ReasonType.Incompatible)
				{
					SynapseService.getInstance().getCADManager().showIncompatibleError(SignUpActivity.this);
				}
				else if (reasonType == SnailPhoneEngine.ReasonType.CertVerifyFailed)
				{
					SynapseService.getInstance().getCADManager().showCertVerifyFailed(SignUpActivity.this);
				}
				else if (reasonType == SnailPhoneEngine.ReasonType.Unauthorized)
				{
					String newMsg = getString(R.string.toast_auth_failed_and_check_id_pw);

					if (details.equals(SnailPhoneEngine.ReasonDetails.DeviceKeyMismatch))
					{
						newMsg = getString(R.string.toast_auth_failed_dev_key_mismatch);
					}
					else if (details.equals(SnailPhoneEngine.ReasonDetails.DeviceKeyCollision))
					{
						newMsg = getString(R.string.toast_auth_failed_dev_key_collision);
					}
					showAlertDialog(newMsg);
				}
				else if (reasonType == SnailPhoneEngine.ReasonType.NotFound)
				{
					showAlertDialog(getString(R.string.toast_unknown_user_account));
				}
				else
				{
					showAlertDialog(details);
				}
			}
		});
	}

	/**
	 * No progress dialog change here; the signing-in dialog stays up until the FCM outcome or the
	 * profile update callbacks dismiss it. With FCM disabled the token is not checked at all.
	 */
	@Override
	public void onLoginUserAccountSuccess() {
		if (mCfgHandler.parserHolder.isGcmEnabled()) {
			String gcmRegId = mCfgHandler.getGcmRegId();
			if (gcmRegId == null || gcmRegId.length() == 0) {
				onSetupFCMFailure(getString(R.string.alert_msg_gcm_failure));
			} else {
				onSetupFCMSuccess();
			}
		} else {
			onSetupFCMSuccess();
		}
	}

	/**
	 * A null thumbnail, after a reset or a cancelled pick, restores the placeholder. A real
	 * thumbnail is rounded with the same parameters as the placeholder.
	 */
	@Override
	public void onPhotoSelectionResult(int selectionType) {

		Bitmap thumbnailBitmap =  mPhotoSelector.getThumbnailBitmap();


		if (thumbnailBitmap == null) {
			mIbtnThumbnail.setImageBitmap(mUnknownThumbnailBitmap);
		} else {

			Bitmap roundthumbnailBitmap = ImageUtils.createRoundedCornerBitmap(
					thumbnailBitmap,
					ImageUtils.dpToPx(getResources(), 24.0f),
					thumbnailBitmap.getWidth() / 10);

            mIbtnThumbnail.setImageBitmap(roundthumbnailBitmap);
		}
	}

	/**
	 * Dismisses the progress dialog and shows the fixed FCM failure alert; the object pane is
	 * never revealed on this path.
	 */
	public void onSetupFCMFailure(String what) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPD != null) {
					mPD.dismiss();
				}
				showAlertDialog(getString(R.string.alert_msg_gcm_failure));
			}
		});
	}
	
	
	/**
	 * Refreshes the account's objects and numbers and deletes locally stored images before
	 * uploading the profile. If the engine accepts the update, the onUpdateUserAccountInfo
	 * callbacks carry the flow on. A request refused on the spot moves straight to the object
	 * pane.
	 */
	public void onSetupFCMSuccess() {
		mCfgHandler.refreshMyObjects(null);
		mCfgHandler.refreshMyCNumbers(null);
		mCfgHandler.deleteMyImages();

        // The name is read again from the field and trimmed rather than taken from mName, then
        // converted before being stored under "up"/"cs".
        String str05_fullname = ((EditText)findViewById(R.id.signup_etFullName)).getText().toString().trim();
        str05_fullname = HangulUtils.convertHangulJamoChoseongIgnoringFortisWithString(str05_fullname, true, true);

        SKVWriter writer = new SKVWriter();
        writer.setString("up", "cs", str05_fullname);
		byte[] thumbnail = null;
		byte[] photo = null;
		// update mask: 14 also sends the thumbnail and photo, 2 sends the profile only
		int new_mask = 2;

		// A selected photo switches the mask from 2 to 14 and attaches the thumbnail and photo
		// bytes; without one, both byte arrays stay null.
		if (mPhotoSelector.getThumbnailByteArray() != null) {
			new_mask = 14;
			thumbnail = mPhotoSelector.getThumbnailByteArray();
			photo = mPhotoSelector.getPhotoByteArray();
		} else {
			new_mask = 2;
		}
		SnailPhoneEngine.RetVal ret = mSPManager.uamHelper.updateUserAccountInfo(
				null,
				null,
				writer.getDoc(),
				thumbnail,
				photo,
				new_mask);
        // The writer is destroyed once the update call has returned.
        writer.destroy();

		if (ret.isFail()) {
			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mPD != null) {
							mPD.dismiss();
						}
						animateUserToObjectMode();
					}
				});
		}
	}

	/**
	 * A failed upload is reported but does not stop sign-up; the object pane is still shown.
	 */
	@Override
	public void onUpdateUserAccountInfoFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String details) {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlertDialog(getString(R.string.toast_upload_photo_failed));
					if (mPD != null) {
						mPD.dismiss();
					}
					animateUserToObjectMode();
				}
			});
	}

	@Override
	public void onUpdateUserAccountInfoSuccess() {
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A chosen photo is saved locally only after the server accepted the update. A
					// failed save still moves on to the object stage.
					if (mPhotoSelector.getThumbnailByteArray() != null && mCfgHandler.saveMyPhoto(mPhotoSelector.getThumbnailByteArray(), mPhotoSelector.getPhotoByteArray()) == false) {
						showAlertDialog(getString(R.string.toast_save_photo_failed));
					}
					if (mPD != null) {
						mPD.dismiss();
					}
					animateUserToObjectMode();
				}
			});

	}
}
