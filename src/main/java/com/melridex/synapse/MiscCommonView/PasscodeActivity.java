/*
 * Puts the app and its passcode settings behind a passcode screen. The screen runs in one of three
 * modes read from the launching intent: normal unlock, enabling a new passcode, or disabling the
 * current one. Input comes either from a numeric keypad, handled by inputNumber, or from text
 * fields submitted with the confirm button, handled by inputText. Both paths hash the entry with
 * SHA-512 through SynapseUtils, then compare or store that digest under the "security"/"passcode"
 * app setting. Try counting and lockout timing live in the PasscodeContext held by SynapseService,
 * which calls back through onRemainWaitTimeUpdated while this activity is its listener, between
 * onResume and onPause.
 */
package com.melridex.synapse.MiscCommonView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.SynapseUtils;

import app.audio.ObjectBlockCallback;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import app.audio.UamRequests;

/**
 * Also implements ObjectBlockCallback so the engine listener can report block-flag results; it
 * registers for those in onResume, and only in normal mode.
 */
public class PasscodeActivity extends BaseActivity implements
		View.OnClickListener, PasscodeContext.PasscodeListener, ObjectBlockCallback {
	
	/**
	 * Most recent live activity, set in onCreate and onResume and cleared in onDestroy; read
	 * through getInstance, with both accessors synchronized on the class.
	 */
	private static PasscodeActivity instance = null;

	/**
	 * Two steps of the keypad enable flow: FIRST collects the new code, CONFIRM collects it again
	 * so the two entries can be compared.
	 */
	public final int ENABLE_STATE_FIRST = 0;
	public final int ENABLE_STATE_CONFIRM = 1;

	/**
	 * Keypad display mask, where each '-' marks an empty slot and each '*' a filled one;
	 * inputNumber turns the first '-' into '*', and deleteLastOnePasscode turns the slot at
	 * mInputLoop back into '-'.
	 */
	private final String PASSCODE_SET_INIT = "----";
	private final String PASSCODE_SET_ON = "*";
	private final String PASSCODE_SET_OFF = "-";

	/**
	 * Minimum length on the text path and the cap on keypad digits; inputNumber ignores presses
	 * once this many digits are in.
	 */
	private final int MAX_PASSCODE_LEN = 6;

	/**
	 * Created while the activity is being built, so its posted runnables run on the UI thread;
	 * used for delayed UI steps and to bring engine and context callbacks onto that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Dialog currently showing a block notice or the unlock failure; each dialog's button or
	 * cancel handler sets it back to null.
	 */
	private AlertDialog mAdBlockNotice = null;
	
	/**
	 * Values of the "com.melridex.synapse.Passcode.Mode" intent extra; a missing extra means
	 * MODE_NORMAL.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_ENABLE = 1;
	public static final int MODE_DISABLE = 2;
	
	/**
	 * Result codes returned to the caller through setResult in enable and disable modes; a
	 * normal-mode unlock finishes without setting a result.
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_CANCELED_ENABLE = 2;
	public static final int RESULT_CANCELED_DISABLE = 3; 

	/**
	 * The keypad mode takes exactly MAX_PASSCODE_LEN digits; the text mode accepts any entry of at
	 * least that length.
	 */
	public static final int PASSCODE_INPUT_MODE_6_DIGIT_NUMBER = 0;
	public static final int PASSCODE_INPUT_MODE_TEXT_OVER_6_DIGIT = 1;
	
	private TextView mTvGuide;
	private TextView mTvPasscode;
	private EditText mEtPasscode;
	private EditText mEtPasscodeConfirm;
	private Button mBtnConfirm;

	private Button mBtnNum1;
	private Button mBtnNum2;
	private Button mBtnNum3;
	private Button mBtnNum4;
	private Button mBtnNum5;
	private Button mBtnNum6;
	private Button mBtnNum7;
	private Button mBtnNum8;
	private Button mBtnNum9;
	private Button mBtnNum0;
	private Button mBtnDel;
	
	/**
	 * Fixed in onCreate from the intent and used by every switch that picks a behavior.
	 */
	private int mMode;
	/**
	 * Only the keypad path reads this; the text path enables a passcode in one submit with two
	 * fields.
	 */
	private int mEnableState = ENABLE_STATE_FIRST;

	/**
	 * Starts in text mode, so initWidgets hides the keypad and mask and entry goes through the
	 * confirm button and inputText.
	 */
	private int mPasscodeInputMode = PASSCODE_INPUT_MODE_TEXT_OVER_6_DIGIT;
	
	/**
	 * mNumbers gathers keypad digits and mPrevNumbers keeps the first entry of the enable flow for
	 * comparison; both hold plain digits, which are hashed only when saved or checked against the
	 * stored digest.
	 */
	private String mPrevNumbers;
	private String mNumbers;
	/**
	 * The keypad entry is judged when mInputLoop reaches this count; it equals MAX_PASSCODE_LEN,
	 * so judging happens on the last digit accepted.
	 */
	private static final int ABOVE_DIGITS_LENGTH = 6;
	
	/**
	 * Obtained from SynapseService in onCreate; every try count, lockout query and passcode-needed
	 * change in this activity goes through it.
	 */
	private PasscodeContext mPasscodeContext;
	
	/**
	 * Manager singleton and its helpers, fetched in onCreate; mCfgHandler reads and writes the
	 * stored digest.
	 */
	private SnailPhoneManager mSPManager;
	private SnailPhoneConfig mCfgHandler;
	private UamRequests mUamHandler;	
	
	/**
	 * Number of keypad digits entered, from 0 to MAX_PASSCODE_LEN; also the index of the mask slot
	 * to clear on delete.
	 */
	private int mInputLoop;

	/**
	 * Removes the final character; a string of length 0 or 1 gives the empty string, so an empty
	 * buffer does not throw.
	 */
	private String deleteLastOneChar(String text) {
		int len = text.length() - 1;
		if(len <= 0) {
			return "";
		}
		return text.substring(0, len);
	}
	
	/**
	 * Rebuilds the mask with the character at mInputLoop set back to '-'. It is called after the
	 * decrement, so it targets the slot just filled: "**--" with mInputLoop going from 2 to 1
	 * gives "*" + "-" + "--" = "*---".
	 */
	private String deleteLastOnePasscode(String passcode) {
		String select = passcode.substring(0, mInputLoop);
		String remain = passcode.substring(mInputLoop + 1, passcode.length());
		return select + PASSCODE_SET_OFF + remain; 
	}
		
	/**
	 * Removes the last keypad digit from both the buffer and the mask; does nothing when no digit
	 * is entered.
	 */
	private void deleteNumber() {
		
		if(mInputLoop <= 0) {
			return;
		}
		
		// The decrement comes first because deleteLastOnePasscode uses the new value as the index
		// of the slot to clear.
		mInputLoop--;
		
		mNumbers = deleteLastOneChar(mNumbers);
		mTvPasscode.setText(deleteLastOnePasscode(mTvPasscode.getText().toString()));
	}
	
	/**
	 * Shows a failure dialog on the UI thread that cannot be cancelled; its only button starts the
	 * sign-out work and then terminates the application.
	 */
	private void doTerminateApp() {
		
		this.mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog
						.Builder(PasscodeActivity.this)
						.setTitle(getString(R.string.alert_title_app_unlock_failure))
							.setMessage(getString(R.string.alert_msg_app_unlock_failure))
							.setCancelable(false)
								.setNegativeButton(getString(R.string.button_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
												mAdBlockNotice = null;
												
												// The sign-out steps are posted as a separate
												// runnable on the same looper, so they run after
												// this click handler returns, while terminate()
												// below is called right away inside the handler.
												new Handler(mHandler.getLooper()).post(new Runnable() {
													
													@Override
													public void run() {
														
														SynapseService sysService = SynapseService.getInstance();
														
														// The registration worker is turned off around the
														// logout and turned back on only if the logout
														// reports failure.
														sysService.disableRegWorker();
														
														mSPManager.audioHelper.unregisterBlocking(4000);
														
														// Logout of type RemovePasswordOnly, keyed by the
														// device key from SynapseUtils.
														if(mSPManager.uamHelper.manager.engine.uamLogout(SnailPhoneEngine.LogoutType.RemovePasswordOnly, SynapseUtils.getDevKey(PasscodeActivity.this)).isFail()) {
															
															sysService.enableRegWorker();
														}
													}
												});
												((SynapseApp) getApplicationContext()).terminate();
											}
									});
				
				// The dialog's inner views exist only after show(), so the title recoloring below
				// must follow it.
				mAdBlockNotice = builder.create();
				mAdBlockNotice.show();
				
				int titleDividerId = 0;
		        int titleId = 0;
		        
		        // Looks up the platform alert title and divider by name; getIdentifier returns 0
		        // when a platform lacks them and findViewById can return null, so both checks come
		        // before tinting with mainAppColor.
		        titleId = mAdBlockNotice.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		    	if(titleId != 0)
		    	{
		    		TextView title = (TextView)mAdBlockNotice.findViewById(titleId);
		    		if(title != null)
		    		{
		    			title.setTextColor(getResources().getColor(R.color.mainAppColor));
		    		}
		    	}
		    	
		    	titleDividerId = mAdBlockNotice.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		    	if(titleDividerId != 0) 
		    	{
		    		View titleDivider = mAdBlockNotice.findViewById(titleDividerId);
		    		if(titleDivider != null)
		    		{
		    			titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
		    		}
		    	}
			}
		});
	}
	
	/**
	 * Returns the activity last set by setInstance, or null after onDestroy or before the first
	 * onCreate completes.
	 */
	public static final synchronized PasscodeActivity getInstance() {
		return instance;
	}

	/**
	 * Binds the views, sends every button's clicks to onClick, and sets visibility and titles by
	 * input mode and activity mode.
	 */
	private void initWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.passcode_btnBack);
		TextView tvTitle = (TextView) findViewById(R.id.passcode_tvTitle);
		mTvGuide = (TextView) findViewById(R.id.passcode_tvGuide);
		mTvPasscode = (TextView) findViewById(R.id.passcode_tvPasscode);
		mEtPasscode = (EditText) findViewById(R.id.passcode_etPasscode);
		mEtPasscodeConfirm = (EditText) findViewById(R.id.passcode_etConfirmation);

		mBtnConfirm = (Button) findViewById(R.id.passcode_btnConfirm);
		mBtnNum1 = (Button) findViewById(R.id.passcode_btn_num1);
		mBtnNum2 = (Button) findViewById(R.id.passcode_btn_num2);
		mBtnNum3 = (Button) findViewById(R.id.passcode_btn_num3);
		mBtnNum4 = (Button) findViewById(R.id.passcode_btn_num4);
		mBtnNum5 = (Button) findViewById(R.id.passcode_btn_num5);
		mBtnNum6 = (Button) findViewById(R.id.passcode_btn_num6);
		mBtnNum7 = (Button) findViewById(R.id.passcode_btn_num7);
		mBtnNum8 = (Button) findViewById(R.id.passcode_btn_num8);
		mBtnNum9 = (Button) findViewById(R.id.passcode_btn_num9);
		mBtnNum0 = (Button) findViewById(R.id.passcode_btn_num0);
		mBtnDel = (Button) findViewById(R.id.passcode_btn_del);

		btnBack.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
		
		mBtnNum1.setOnClickListener(this);
		mBtnNum2.setOnClickListener(this);
		mBtnNum3.setOnClickListener(this);
		mBtnNum4.setOnClickListener(this);
		mBtnNum5.setOnClickListener(this);
		mBtnNum6.setOnClickListener(this);
		mBtnNum7.setOnClickListener(this);
		mBtnNum8.setOnClickListener(this);
		mBtnNum9.setOnClickListener(this);
		mBtnNum0.setOnClickListener(this);
		mBtnDel.setOnClickListener(this);
		
		// Text path: the keypad table and mask are hidden; the confirmation field stays visible
		// only in enable mode, where the second entry is compared with the first.
		if(mPasscodeInputMode == PASSCODE_INPUT_MODE_TEXT_OVER_6_DIGIT) {
		
			findViewById(R.id.passcode_tlNumbers).setVisibility(View.GONE);
			mTvPasscode.setVisibility(View.GONE);
			
			// Posted with a 250 ms delay, so focus and the implicit soft-keyboard request happen
			// after onCreate has returned.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					mEtPasscode.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.showSoftInput(mEtPasscode, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 250);
			
		 switch (mMode) {
			case MODE_ENABLE:
	
				tvTitle.setText(getString(R.string.text_settings_passcode_title_enable));
				mTvGuide.setText(getString(R.string.text_settings_passcode_enter_new_passcode));
	
				break;
	
			case MODE_DISABLE:
	
				tvTitle.setText(getString(R.string.text_settings_passcode_title_disable));
				mEtPasscodeConfirm.setVisibility(View.GONE);
	
				break;
	
			case MODE_NORMAL:
	
				// Normal mode hides the on-screen back button; the hardware back key is handled
				// separately in onKeyDown.
				btnBack.setVisibility(View.GONE);
				tvTitle.setText(getString(R.string.text_settings_passcode_title));
				mEtPasscodeConfirm.setVisibility(View.GONE);
	
				break;
			}
		} else {
			
			// Keypad path: both text fields and the confirm button are hidden.
			mEtPasscode.setVisibility(View.GONE);
			mEtPasscodeConfirm.setVisibility(View.GONE);
			mBtnConfirm.setVisibility(View.GONE);
			
			switch (mMode) {
			case MODE_ENABLE:
	
				tvTitle.setText(getString(R.string.text_settings_passcode_title_enable));
				mTvGuide.setText(getString(R.string.text_settings_passcode_enter_new_passcode));
	
				break;
	
			case MODE_DISABLE:
	
				tvTitle.setText(getString(R.string.text_settings_passcode_title_disable));
	
				break;
	
			case MODE_NORMAL:
	
				btnBack.setVisibility(View.GONE);
				tvTitle.setText(getString(R.string.text_settings_passcode_title));
	
				break;
			}
		}
		
		// Set in both input modes; the text path hides the mask but still starts it at the initial
		// value.
		mTvPasscode.setText(PASSCODE_SET_INIT);
	}
	
	/**
	 * Appends one keypad digit. Once ABOVE_DIGITS_LENGTH digits are in, it disables the keypad and
	 * judges the entry by mode. Outcomes run as delayed runnables, 100 ms on success and 250 ms on
	 * retry, so the last filled slot stays on screen for that long before the state changes. Retry
	 * paths reset the input and then turn the keypad back on.
	 */
	private void inputNumber(String number) {
	
		// Presses past the cap are ignored and change neither the buffer nor the mask.
		if(mInputLoop >= MAX_PASSCODE_LEN) {
			return;
		}
		mInputLoop++;
		
		mNumbers += number;
		mTvPasscode.setText(mTvPasscode.getText().toString().replaceFirst(PASSCODE_SET_OFF, PASSCODE_SET_ON));
		
		if(mInputLoop == ABOVE_DIGITS_LENGTH) {
			
			// The keypad is disabled before the delayed outcome runs, so no further digit or
			// delete can change mNumbers in the meantime.
			setEnabledNumberButtons(false);
			
			switch (mMode) {
			case MODE_ENABLE:
	
				if(mEnableState == ENABLE_STATE_FIRST) {
					
					// The first entry is kept in plain digits; the delayed step switches to
					// CONFIRM and clears the buffer for the second entry.
					mPrevNumbers = mNumbers;
					this.mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mEnableState = ENABLE_STATE_CONFIRM;
							resetInputContext();
							mTvGuide.setText(getString(R.string.text_settings_passcode_reenter_new_passcode));
							setEnabledNumberButtons(true);
						}
					}, 250);
					
				} else if(mEnableState == ENABLE_STATE_CONFIRM) {
					
					String savePasscodeDigest = mNumbers;
					if(savePasscodeDigest.equals(mPrevNumbers)) {
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
								// Only the SHA-512 digest of the digits is stored, and
								// passcode-needed is cleared before RESULT_SUCCESS is returned.
								savePasscode(SynapseUtils.getSHA512DigestString(mNumbers));
								mPasscodeContext.setPasscodeNeeded(false);
								
								setResult(RESULT_SUCCESS);
								finish();
							}
						}, 100L);
					}
					else {
						// A mismatch goes back to FIRST, so the user must choose the new code
						// again from the start.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								mEnableState = ENABLE_STATE_FIRST;
								resetInputContext();
								mTvGuide.setText(getString(R.string.text_settings_passcode_did_not_match));
								setEnabledNumberButtons(true);
							}
						}, 250);
					}
				}
				
				break;
	
			case MODE_DISABLE:
	
				String passcodeDigest = mNumbers;
				String savedPasscodeDigest = loadPasscode();
				// The entry's hash is compared with the stored digest; on a match, storing the
				// empty string turns the passcode off.
				if (SynapseUtils.getSHA512DigestString(passcodeDigest).equals(savedPasscodeDigest)) {
												
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							savePasscode("");
							setResult(RESULT_SUCCESS);
							finish();		
						}
					}, 100L);
				} else {
						
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							resetInputContext();
							mTvGuide.setText(getString(R.string.text_settings_passcode_did_not_match));
							setEnabledNumberButtons(true);
						}
					}, 250);
				}
	
				break;
	
			case MODE_NORMAL:
				
				String pwDigest = mNumbers;
				String savedPwDigest = loadPasscode();
				if (SynapseUtils.getSHA512DigestString(pwDigest).equals(savedPwDigest)) {
					
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							mPasscodeContext.resetRemainTryCount();
							mPasscodeContext.setPasscodeNeeded(false);
							finish();
						}
					}, 100L);
					
				} else {
					// A wrong normal-mode entry uses up one remaining try; the keypad is turned
					// back on only while tries remain, and otherwise stays disabled from above.
					int remain = mPasscodeContext.decreaseRemainTryCount();
					if(remain > 0) {
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								resetInputContext();
								mTvGuide.setText(getString(R.string.text_settings_passcode_did_not_match));
								setEnabledNumberButtons(true);
							}
						}, 250);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Handles the confirm button on the text path. Enable requires both fields to hold at least
	 * MAX_PASSCODE_LEN characters and to match. Disable and normal hash the first field and
	 * compare it with the stored digest. Each failure clears the first field and leaves the
	 * activity open.
	 */
	private void inputText() {
		switch (this.mMode) {
		case MODE_ENABLE:

			String inputPw = mEtPasscode.getText().toString();
			String inputPwConfirm = mEtPasscodeConfirm.getText().toString();
			
			// A short entry ends this case with a toast; break leaves the switch before anything
			// is saved.
			if (inputPw.length() < MAX_PASSCODE_LEN) {
				mEtPasscode.requestFocus();
				Toast.makeText(this, getString(R.string.toast_passcode_input_over_6_digit),
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			if (inputPwConfirm.length() < MAX_PASSCODE_LEN) {
				mEtPasscodeConfirm.requestFocus();
				Toast.makeText(this, getString(R.string.toast_passcode_input_over_6_digit),
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			if (inputPw.equals(inputPwConfirm)) {

				// Saves the digest, clears passcode-needed, resets the try count, hides the
				// keyboard and records the first-login preference before returning RESULT_SUCCESS.
				savePasscode(SynapseUtils.getSHA512DigestString(inputPwConfirm));
				mPasscodeContext.setPasscodeNeeded(false);
				mPasscodeContext.resetTryCount();
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEtPasscode.getWindowToken(), 0);
				
				storeRequestToSetPasswordValue();
				
				setResult(RESULT_SUCCESS);
				finish();
			} else {
				mEtPasscodeConfirm.requestFocus();
				Toast.makeText(this, getString(R.string.text_settings_passcode_did_not_match),
						Toast.LENGTH_SHORT).show();
				mEtPasscode.setText("");
			}
			
			break;

		case MODE_DISABLE:

			// No length check here: an entry of any length is hashed, and a mismatch leaves the
			// stored digest as it is.
			inputPw = mEtPasscode.getText().toString();
			String savedPasscodeDigest = loadPasscode();
			if (SynapseUtils.getSHA512DigestString(inputPw).equals(savedPasscodeDigest)) {

				savePasscode("");
				mPasscodeContext.resetTryCount();
				
				setResult(RESULT_SUCCESS);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEtPasscode.getWindowToken(), 0);
				finish();
			} else {
				mEtPasscodeConfirm.requestFocus();
				Toast.makeText(this, getString(R.string.text_settings_passcode_did_not_match),
						Toast.LENGTH_SHORT).show();
				mEtPasscode.setText("");
			}
			
			break;

		case MODE_NORMAL:

			inputPw = mEtPasscode.getText().toString();

			// Entries shorter than MAX_PASSCODE_LEN are rejected with a toast and do not use up a
			// try.
			if (inputPw.length() >= MAX_PASSCODE_LEN) {
				
				savedPasscodeDigest = loadPasscode();
				if (SynapseUtils.getSHA512DigestString(inputPw).equals(savedPasscodeDigest)) {
					
					mPasscodeContext.setPasscodeNeeded(false);
					mPasscodeContext.resetTryCount();
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEtPasscode.getWindowToken(), 0);
					
					finish();
				} else {
					// When the context calls for locking, each wrong entry lowers the try count;
					// at zero, the count is reset, the stored passcode is cleared and the failure
					// dialog starts termination. Without locking, only the mismatch message is
					// shown.
					if(mPasscodeContext.doNeedLock()) {
						int leftCount = mPasscodeContext.decreaseTryCount();
						if(leftCount > 0) {
							mEtPasscodeConfirm.requestFocus();
						} else {
							mPasscodeContext.resetTryCount();
							savePasscode("");
							doTerminateApp();
						}
						// The guide combines the mismatch string with leftCount, formatted with %d
						// on a second line.
						mTvGuide.setText(String.format("%s\n(남은 시도 횟수 : %d)", 
								getString(R.string.text_settings_passcode_did_not_match), leftCount));
					} else {
						mTvGuide.setText(getString(R.string.text_settings_passcode_did_not_match) + "\n다시 시도해 주세요");
					}
					mEtPasscode.setText("");
				}
			} else {
				mEtPasscode.requestFocus();
				Toast.makeText(this, getString(R.string.toast_passcode_input_over_6_digit),
					Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	/**
	 * Reads the stored digest from the "security" section; the disable and reset paths store the
	 * empty string there.
	 */
	private String loadPasscode() {
		return mCfgHandler.getAppSettingsParser().getString("security", "passcode");
	}

	/**
	 * Clears the keypad buffer, count and mask as well as the text field; runs before each new
	 * attempt.
	 */
	private void resetInputContext() {
		mInputLoop = 0;
		mNumbers = "";
		mTvPasscode.setText(PASSCODE_SET_INIT);
		mEtPasscode.setText("");
	}
	
	/**
	 * Writes the digest and saves the settings file right away, so each call persists at once.
	 */
	private void savePasscode(String digest) {
		mCfgHandler.getAppSettingsWriter().setString("security", "passcode", digest);
		mCfgHandler.saveAppSettingsFile();
	}

	/**
	 * Covers the delete button too, so a disabled keypad also blocks deletion.
	 */
	private void setEnabledNumberButtons(boolean enabled) {
		mBtnNum1.setEnabled(enabled);
		mBtnNum2.setEnabled(enabled);
		mBtnNum3.setEnabled(enabled);
		mBtnNum4.setEnabled(enabled);
		mBtnNum5.setEnabled(enabled);
		mBtnNum6.setEnabled(enabled);
		mBtnNum7.setEnabled(enabled);
		mBtnNum8.setEnabled(enabled);
		mBtnNum9.setEnabled(enabled);
		mBtnNum0.setEnabled(enabled);
		mBtnDel.setEnabled(enabled);
	}
	
	/**
	 * Synchronized on the class together with getInstance.
	 */
	private static final synchronized void setInstance(PasscodeActivity activity) {
		instance = activity; 
	}
	
	/**
	 * Stores 2 under "passcode_first_login_request_to_set" in the private "passcode" preferences
	 * with a synchronous commit; runs when enabling succeeds and when enabling is cancelled by
	 * back.
	 */
	private void storeRequestToSetPasswordValue() {
		SharedPreferences.Editor editor = getSharedPreferences("passcode", 0).edit();
		editor.putInt("passcode_first_login_request_to_set", 2);
		editor.commit();
	}
	
	/**
	 * Clears the stored passcode and resets the context flags and try count before terminating the
	 * application; used by the block notice in onUpdateObjectBlockFlagsSuccess.
	 */
	private void terminateApp() {
		savePasscode("");
		mPasscodeContext.setPasscodeNeeded(false);
		mPasscodeContext.resetTryCount();
		((SynapseApp) getApplicationContext()).terminate();
	}

	/**
	 * Routes clicks by view id. Back acts only in enable and disable modes, since normal mode has
	 * no case here and hides the button anyway.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.passcode_btnBack:
			
			switch(mMode) {
			
			case MODE_ENABLE:
				
				storeRequestToSetPasswordValue();
				setResult(RESULT_CANCELED_ENABLE);
				finish();
				break;
			case MODE_DISABLE:
				
				setResult(RESULT_CANCELED_DISABLE);
				finish();
				break;
			}
			
			break;
		
		case R.id.passcode_btnConfirm:
			inputText();
			break;
		case R.id.passcode_btn_num1:
			inputNumber("1");
			break;
		case R.id.passcode_btn_num2:
			inputNumber("2");
			break;
		case R.id.passcode_btn_num3:
			inputNumber("3");
			break;
		case R.id.passcode_btn_num4:
			inputNumber("4");
			break;
		case R.id.passcode_btn_num5:
			inputNumber("5");
			break;
		case R.id.passcode_btn_num6:
			inputNumber("6");
			break;
		case R.id.passcode_btn_num7:
			inputNumber("7");
			break;
		case R.id.passcode_btn_num8:
			inputNumber("8");
			break;
		case R.id.passcode_btn_num9:
			inputNumber("9");
			break;
		case R.id.passcode_btn_num0:
			inputNumber("0");
			break;
		case R.id.passcode_btn_del:
			deleteNumber();
			break;
		}
	}
	
	/**
	 * Reads the mode before the base onCreate so it can choose the variant: normal mode skips both
	 * the active-state notifier and the passcode check, while other modes skip only the passcode
	 * check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Intent intent = getIntent();
		mMode = intent.getIntExtra("com.melridex.synapse.Passcode.Mode", MODE_NORMAL);
		
		if(mMode == MODE_NORMAL)
		{
			super.onCreateWithoutActiveStateNotifierAndPasscodeCheck(savedInstanceState);
		}
		else
			super.onCreateWithoutPasscodeCheck(savedInstanceState);
		
		setContentView(R.layout.passcode);
		
		// If the service reports itself dead, the activity finishes with RESULT_CANCELED before
		// any service state is touched or setInstance is called.
		if(SynapseService.doCheckDead(PasscodeActivity.this)) {
			
			this.setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		
		// Every later passcode load, save and try-count call goes through the references fetched
		// here.
		mPasscodeContext = SynapseService.getInstance().getPasscodeContext();
		mSPManager = SnailPhoneManager.getInstance();
		mCfgHandler = mSPManager.config;
		mUamHandler = mSPManager.uamHelper;
		
		// Called on each creation, before any try-count use in this activity.
		mPasscodeContext.createRemainTryCountObj();

		initWidgets();
		resetInputContext();
		
		// In normal mode, a lockout already running disables the keypad and shows the context's
		// remaining wait seconds.
		if(mMode == MODE_NORMAL) {
			
			mPasscodeContext.onNormalViewStarted();
			if(mPasscodeContext.isLocking()) {
				setEnabledNumberButtons(false);
				mTvGuide.setText(String.format(getString(R.string.text_settings_passcode_consecutive_fail), mPasscodeContext.getRemainWaitSeconds()));
			} else {
				mTvGuide.setText(getString(R.string.text_settings_passcode_enter_passcode));
			}
		}
		
		setInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cleared before the base teardown, so getInstance stops returning this activity.
		setInstance(null);
		super.onDestroy();
	}
	
	/**
	 * Acts only on the first back-key event, with repeat count 0. Enable and disable cancel with
	 * their result codes. Normal mode passes the key to SynapseUtils.onKeyBackToGoHome and
	 * consumes it when that returns true; otherwise it falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	switch(mMode) {
			
			case MODE_ENABLE:
				
				storeRequestToSetPasswordValue();
				setResult(RESULT_CANCELED_ENABLE);
				finish();
				break;
				
			case MODE_DISABLE:
				
				setResult(RESULT_CANCELED_DISABLE);
				finish();
				break;
				
			case MODE_NORMAL:
				
				if (SynapseUtils.onKeyBackToGoHome(this, keyCode, event)) {
					return true;
				}
				break;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaving the screen in enable or disable mode cancels and finishes, so those flows are not
	 * resumed later. Normal mode stays alive but detaches from the passcode context and engine
	 * listener, undoing the registration in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		switch(mMode) {
		case MODE_ENABLE:
			setResult(RESULT_CANCELED_ENABLE);
			finish();
			break;

		case MODE_DISABLE:
			setResult(RESULT_CANCELED_DISABLE);
			finish();
			break;

		case MODE_NORMAL:
			mPasscodeContext.setListener(null);
			// Both the manager and its engine listener are checked for null before removal.
			if(SnailPhoneManager.getInstance() != null)
				if(SnailPhoneManager.getInstance().engineListener != null)
					SnailPhoneManager.getInstance().engineListener.removeListener(this);
			break;
    	}
	}

	/**
	 * Called by PasscodeContext during a lockout countdown. It moves to the UI thread and shows
	 * the seconds left while positive; at zero or below it resets the input and turns the keypad
	 * back on.
	 */
	@Override
	public void onRemainWaitTimeUpdated(final int seconds) {
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(seconds > 0) {
					mTvGuide.setText(String.format(getString(R.string.text_settings_passcode_consecutive_fail), seconds));
				} else {
					resetInputContext();
					mTvGuide.setText(getString(R.string.text_settings_passcode_enter_passcode));
					setEnabledNumberButtons(true);
				}
			}
		});
	}
	
	/**
	 * Registers as the current instance again. In normal mode it resets the input unless a lockout
	 * is running, then attaches as the context and engine listener that onPause removes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		setInstance(this);
		
		if (mMode == MODE_NORMAL)
		{
			if(!mPasscodeContext.isLocking()) {
				resetInputContext();
				mTvGuide.setText(getString(R.string.text_settings_passcode_enter_passcode));
				
				setEnabledNumberButtons(true);
			}
				
			mPasscodeContext.setListener(this);
			
			SnailPhoneManager.getInstance().engineListener.addListener(this);
		}
	}

	/**
	 * In normal mode, a block-flag failure shows a notice that can be cancelled; OK and cancel
	 * both terminate the application without touching the stored passcode.
	 */
	@Override
	public void onUpdateObjectBlockFlagsFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String msg) {
		
		if(mMode != MODE_NORMAL)
			return;
		
		this.mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog
						.Builder(PasscodeActivity.this)
						.setTitle(getString(R.string.alert_title_block_notice))
							.setMessage(getString(R.string.alert_msg_block_auth))
								.setNegativeButton(getString(R.string.button_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
												mAdBlockNotice = null;
												((SynapseApp) getApplicationContext()).terminate();
											}
									})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										mAdBlockNotice = null;
										((SynapseApp) getApplicationContext()).terminate();
									}
								});
				
				mAdBlockNotice = builder.create();
				mAdBlockNotice.show();
				
				int titleDividerId = 0;
		        int titleId = 0;
		        
		        titleId = mAdBlockNotice.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		    	if(titleId != 0)
		    	{
		    		TextView title = (TextView)mAdBlockNotice.findViewById(titleId);
		    		if(title != null)
		    		{
		    			title.setTextColor(getResources().getColor(R.color.mainAppColor));
		    		}
		    	}
		    	
		    	titleDividerId = mAdBlockNotice.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		    	if(titleDividerId != 0) 
		    	{
		    		View titleDivider = mAdBlockNotice.findViewById(titleDividerId);
		    		if(titleDivider != null)
		    		{
		    			titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
		    		}
		    	}
			}
		});
	}

	/**
	 * Acts only in normal mode and only when the context calls for locking; the notice's OK and
	 * cancel both go through terminateApp, which also clears the stored passcode.
	 */
	@Override
	public void onUpdateObjectBlockFlagsSuccess() {
		if(mMode != MODE_NORMAL)
			return;
		
		if(!mPasscodeContext.doNeedLock())
			return;
		
		this.mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog
						.Builder(PasscodeActivity.this)
						.setTitle(getString(R.string.alert_title_block_notice))
							.setMessage(getString(R.string.alert_msg_block_auth))
								.setNegativeButton(getString(R.string.button_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
												mAdBlockNotice = null;
						
												terminateApp();
											}
									})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										mAdBlockNotice = null;
										terminateApp();
									}
								});
				
				mAdBlockNotice = builder.create();
				mAdBlockNotice.show();
				
				int titleDividerId = 0;
		        int titleId = 0;
		        
		        titleId = mAdBlockNotice.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		    	if(titleId != 0)
		    	{
		    		TextView title = (TextView)mAdBlockNotice.findViewById(titleId);
		    		if(title != null)
		    		{
		    			title.setTextColor(getResources().getColor(R.color.mainAppColor));
		    		}
		    	}
		    	
		    	titleDividerId = mAdBlockNotice.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		    	if(titleDividerId != 0) 
		    	{
		    		View titleDivider = mAdBlockNotice.findViewById(titleDividerId);
		    		if(titleDivider != null)
		    		{
		    			titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
		    		}
		    	}
			}
		});
	}
}
