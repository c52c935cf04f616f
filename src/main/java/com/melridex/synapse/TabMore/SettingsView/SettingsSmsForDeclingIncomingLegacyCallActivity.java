/*
 * Settings screen for choosing which SMS reply goes with declining an incoming legacy call: none,
 * one of four fixed texts, or one of three texts the user writes. The chosen type number is stored
 * as a string in the app config under section "call" through SnailPhoneManager, while the custom
 * texts go to the "sms_custom" SharedPreferences. Every row is tagged with its type and shares one
 * click handler. In normal mode a click selects and saves the row. After Edit, only custom rows
 * respond, and they open a text-input dialog. The selection is shown by making the current type's
 * check image visible and hiding the others.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import app.audio.SnailPhoneManager;

public class SettingsSmsForDeclingIncomingLegacyCallActivity extends BaseActivity
			implements View.OnClickListener {
	private ImageButton mIBtnBack;
	/**
	 * Labels of the three custom rows, indexed by type minus TEXT_TYPE_CUSTOM_1, so type 5 maps to
	 * 0 and type 7 maps to 2.
	 */
	private TextView[] mTvCustomItems;
	/**
	 * Check images indexed directly by type 0..7; setupTextType shows one of them by that index.
	 */
	private ImageView[] mIvSelItems;
	/**
	 * Rows indexed by type. Their position in the array becomes their tag in onCreate.
	 */
	private RelativeLayout[] mRlSelItems;
	private Button mBtnEdit;
	private Button mBtnDone;
	
	private Handler mHandler;
	/**
	 * While true, fixed rows ignore clicks, custom rows open the edit dialog, and all check images
	 * stay hidden.
	 */
	private boolean mIsEditMode = false;
	/**
	 * Type last shown as selected; onDoneButtonClick shows it again when edit mode ends.
	 */
	private int mCurrentTextType;
	/**
	 * These values are array indexes, row tags and the number saved in the config, so they must
	 * stay consecutive from 0 to SEL_ITEM_COUNT - 1.
	 */
	private static final int TEXT_TYPE_NO_USE = 0;
	private static final int TEXT_TYPE_1 = 1;
	private static final int TEXT_TYPE_2 = 2;
	private static final int TEXT_TYPE_3 = 3;
	private static final int TEXT_TYPE_4 = 4;
	private static final int TEXT_TYPE_CUSTOM_1 = 5;
	private static final int TEXT_TYPE_CUSTOM_2 = 6;
	private static final int TEXT_TYPE_CUSTOM_3 = 7;
	private static final int SEL_ITEM_COUNT = 8;
	private static final int CUSTOM_ITEM_COUNT = 3;
	
	/**
	 * In-memory copy of the custom texts, same index as mTvCustomItems. A slot is null if nothing
	 * was ever saved and "" once the user clears it.
	 */
	private String[] mCutsomTextItems;
	/**
	 * Default labels shown on a custom row whose text is empty.
	 */
	private String[] mResCustomTextItems;
	
	/**
	 * Key order follows the custom types: type 5 uses the first key and type 7 the third.
	 */
	private String[] mSharedPrefSMSCustomTextKeys = new String[] {
			"sms_custom_text_1",
			"sms_custom_text_2",
			"sms_custom_text_3"
	};
	
	private SnailPhoneManager mSPManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_sms_for_decling_incoming_legacy_call);
		
		// Leaves before any view is looked up, and the return skips the rest of setup.
		if(SynapseService.doCheckDead(this)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mSPManager = SnailPhoneManager.getInstance();
		mHandler = new Handler();
		
		mRlSelItems = new RelativeLayout[SEL_ITEM_COUNT];
		mIvSelItems = new ImageView[SEL_ITEM_COUNT];
		mTvCustomItems = new TextView[CUSTOM_ITEM_COUNT];
		mCutsomTextItems = new String[CUSTOM_ITEM_COUNT];
		mResCustomTextItems = new String[] {
				getString(R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_custom_1),
				getString(R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_custom_2),
				getString(R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_custom_3)
		};
		
		// Get UIs
		mRlSelItems[TEXT_TYPE_NO_USE] = (RelativeLayout) findViewById(R.id.settings_legacy_call_decline_msg_rlNoUse);
		mRlSelItems[TEXT_TYPE_1] = (RelativeLayout) findViewById(R.id.settings_legacy_call_decline_msg_rlText1);
		mRlSelItems[TEXT_TYPE_2] = (RelativeLayout) findViewById(R.id.settings_legacy_call_decline_msg_rlText2);
		mRlSelItems[TEXT_TYPE_3] = (RelativeLayout) findViewById(R.id.settings_legacy_call_decline_msg_rlText3);
		mRlSelItems[TEXT_TYPE_4] = (RelativeLayout) findViewById(R.id.settings_legacy_call_decline_msg_rlText4);
		mRlSelItems[TEXT_TYPE_CUSTOM_1] = (RelativeLayout) findViewById(R.id.settings_legacy_call_decline_msg_rlText5);
		mRlSelItems[TEXT_TYPE_CUSTOM_2] = (RelativeLayout) findViewById(R.id.settings_legacy_call_decline_msg_rlText6);
		mRlSelItems[TEXT_TYPE_CUSTOM_3] = (RelativeLayout) findViewById(R.id.settings_legacy_call_decline_msg_rlText7);
		
		mIvSelItems[TEXT_TYPE_NO_USE] = (ImageView) findViewById(R.id.settings_legacy_call_decline_msg_ivNoUse);
		mIvSelItems[TEXT_TYPE_1] = (ImageView) findViewById(R.id.settings_legacy_call_decline_msg_ivText1);
		mIvSelItems[TEXT_TYPE_2] = (ImageView) findViewById(R.id.settings_legacy_call_decline_msg_ivText2);
		mIvSelItems[TEXT_TYPE_3] = (ImageView) findViewById(R.id.settings_legacy_call_decline_msg_ivText3);
		mIvSelItems[TEXT_TYPE_4] = (ImageView) findViewById(R.id.settings_legacy_call_decline_msg_ivText4);
		mIvSelItems[TEXT_TYPE_CUSTOM_1] = (ImageView) findViewById(R.id.settings_legacy_call_decline_msg_ivText5);
		mIvSelItems[TEXT_TYPE_CUSTOM_2] = (ImageView) findViewById(R.id.settings_legacy_call_decline_msg_ivText6);
		mIvSelItems[TEXT_TYPE_CUSTOM_3] = (ImageView) findViewById(R.id.settings_legacy_call_decline_msg_ivText7);
		
		mTvCustomItems[0] = (TextView) findViewById(R.id.settings_legacy_call_decline_msg_tvCustomText1);
		mTvCustomItems[1] = (TextView) findViewById(R.id.settings_legacy_call_decline_msg_tvCustomText2);
		mTvCustomItems[2] = (TextView) findViewById(R.id.settings_legacy_call_decline_msg_tvCustomText3);
		
		// Set Event Listener
		int i = 0;
		// Each tag equals the row's array index, which is its type, so onClick reads the type from
		// the tag.
		for (RelativeLayout ll : mRlSelItems) {
			ll.setOnClickListener(this);
			ll.setTag(i);
			i += 1;
		}

		// Back Button
		mIBtnBack = (ImageButton) findViewById(R.id.settings_legacy_call_decline_msg_btnBack);
		mIBtnBack.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							setResult(RESULT_CANCELED);
							finish();
						}
					}
				);
		
		// Edit Button
		mBtnEdit = (Button) findViewById(R.id.settings_legacy_call_decline_msg_btnEdit);
		mBtnEdit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onEditButtonClick();
						}
					}
				);
		
		// Done Button
		mBtnDone = (Button) findViewById(R.id.settings_legacy_call_decline_msg_btnDone);
		mBtnDone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onDoneButtonClick();
						}
					}
				);

		// Update UI
		setupTextUI();
	}
	
	@Override
	public void onClick(View v) {
		// The tag is the Integer set in onCreate.
		int textType = (Integer) v.getTag();
		
		// In edit mode a click on "no use" or a fixed text does nothing.
		if (mIsEditMode && !isCustomText(textType)) {
			return;
		}
		if (mIsEditMode) {
			showEditAelertDialog(textType);
		} else {
			// A custom row with no text is refused with a toast, and the saved type stays
			// unchanged.
			if (selectableTextItem(textType)) {
				setupTextType(textType);
				savaTextType(textType);
			}
		}
	}

	private boolean isCustomText(int textType) {
		// Types 5..7 are custom; 0 ("no use") and 1..4 are not.
		return textType > TEXT_TYPE_4;
	}

	private String getCustomTextKey(int textType) {
		// Valid only for custom types: type 6 gives index 1, which is "sms_custom_text_2". Every
		// caller in this class passes types 5..7.
		return mSharedPrefSMSCustomTextKeys[textType - TEXT_TYPE_CUSTOM_1];
	}

	private boolean selectableTextItem(int textType) {
		if (isCustomText(textType)) {
			String text = getCurrentCustomText(textType);
			
			if (text == null || text.length() == 0) {
				String msg = getString(R.string.alert_msg_custom_text_input);
				Toast.makeText(SettingsSmsForDeclingIncomingLegacyCallActivity.this,
								msg, Toast.LENGTH_SHORT)
					 .show();
				return false;
			}
		}
		return true;
	}

	private int loadTextType() {
		String textType = mSPManager.config.getAppSettingsParser().getString("call", "sms_for_decling_incoming_legacy_call");
		
		// With no stored value the default is TEXT_TYPE_1. Otherwise the stored string is parsed,
		// so "6" selects the second custom text.
		return (textType == null) ? (TEXT_TYPE_1) : (Integer.valueOf(textType));
	}
	
	private void onEditButtonClick() {
		mBtnEdit.setVisibility(View.GONE);
		mBtnDone.setVisibility(View.VISIBLE);
		// mCurrentTextType is left untouched so that Done can restore the check mark.
		hideAllSelImageViews();
		mIsEditMode = true;
	}
	
	private void onDoneButtonClick() {
		mBtnEdit.setVisibility(View.VISIBLE);
		mBtnDone.setVisibility(View.GONE);
		setupTextType(mCurrentTextType);
		mIsEditMode = false;
	}
	
	private void setupTextType(int textType) {
		hideAllSelImageViews();
		mCurrentTextType = textType;
		// textType must be 0..7 to index the image array.
		mIvSelItems[textType].setVisibility(View.VISIBLE);
	}
	
	private void hideAllSelImageViews() {
		for (ImageView iv:mIvSelItems) {
			iv.setVisibility(View.INVISIBLE);
		}
	}
	
	private void savaTextType(int textType) {
		mSPManager.config.getAppSettingsWriter().setString("call", 
										"sms_for_decling_incoming_legacy_call",
										String.valueOf(textType));
		// Runs after every selection, so each pick is saved to the settings file at once.
		mSPManager.config.saveAppSettingsFile();
	}
	
	private void setupTextUI() {
		// The saved type is shown before the custom texts load, so a saved custom type is marked
		// even if its text is empty.
		int textType = loadTextType();
		setupTextType(textType);
		
		// custom text
		setupCustomText();
	}

	private void setupCustomText() {
		for (int i = 0; i < mTvCustomItems.length; i++) {
			// With i = 1 this loads type 6 into the second label and keeps the raw stored value,
			// which may be null.
			mCutsomTextItems[i] = setupCustomTextView(TEXT_TYPE_CUSTOM_1 + i,
													  mTvCustomItems[i]);
		}
	}

	private void showEditAelertDialog(final int textType) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.alert_title_custom_text_input));
		alert.setMessage(getString(R.string.alert_msg_custom_text_input));
		
		final EditText etInput = new EditText(this);
		etInput.setInputType(InputType.TYPE_CLASS_TEXT);
		// Returns null for non-custom types; the dialog is only opened for custom ones. An
		// existing text is prefilled, otherwise a hint is shown.
		String currText = getCurrentCustomText(textType);
		if (currText != null && currText.length() != 0) {
			etInput.setText(currText);
		} else {
			etInput.setHint(getString(R.string.hint_custom_text_input));
		}
		
		alert.setView(etInput);

		alert.setPositiveButton(getString(R.string.button_ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String input = etInput.getText().toString();
					// An empty input is also stored, replacing the previous text with "".
					setCustomText(textType, input);
					
					// Clearing any custom slot resets and saves the selection as "no use", even if
					// a different row was selected.
					if (input.length() == 0) {
						setupTextType(TEXT_TYPE_NO_USE);
						savaTextType(TEXT_TYPE_NO_USE);
					}
					
					// Ends edit mode and redraws the check from mCurrentTextType. After an empty
					// input this marks "no use".
					onDoneButtonClick();
					hideKeyboard(etInput);
				}
			});

		alert.setNegativeButton(getString(R.string.button_cancel),
			new DialogInterface.OnClickListener() {
				// Cancel hides only the keyboard. The activity stays in edit mode until Done is
				// pressed.
				public void onClick(DialogInterface dialog, int whichButton) {
					hideKeyboard(etInput);
				}
			});

		AlertDialog dialog = alert.show();
		
		// colorizing
		int divierId = dialog.getContext().getResources()
							 .getIdentifier("android:id/titleDivider", null, null);
		if (divierId != 0) {
			View divider = dialog.findViewById(divierId);
			if (divider != null) {
				divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
			}
		}
		
		int textViewId = dialog.getContext().getResources()
							   .getIdentifier("android:id/alertTitle", null, null);
		if (textViewId != 0) {
			TextView tv = (TextView)dialog.findViewById(textViewId);
			if (tv != null) {
				tv.setTextColor(getResources().getColor(R.color.mainAppColor));
			}
		}
		
		// key-pad show.
		mHandler.postDelayed( 
			new Runnable() {
				@Override
				public void run() {
					etInput.setSelection(etInput.length());
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 0);
	}

	private void hideKeyboard(View localView) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the input's window token, so it works from either dialog button.
		imm.hideSoftInputFromWindow(localView.getWindowToken(), 0);
	}
	
	private String getCurrentCustomText(int textType) {
		// Fixed types have no custom text. selectableTextItem therefore skips them and
		// showEditAelertDialog shows only the hint.
		if (textType < TEXT_TYPE_CUSTOM_1) {
			return null;
		} else {
			return mCutsomTextItems[textType - TEXT_TYPE_CUSTOM_1];
		}
	}

	private void setCustomText(int textType, String text) {
		if (!isCustomText(textType)) {
			return ;
		}
		
		int index = textType - TEXT_TYPE_CUSTOM_1;
		mTvCustomItems[index].setText(
				(text.length() > 0) ? (text) : (mResCustomTextItems[index]));
		mCutsomTextItems[index] = text;
		
		// save to shared pref.
		setCustomTextAtSharedPref(textType, text);
	}
	
	/**
	 * Reads the "sms_custom" preferences and returns null when the key was never written.
	 */
	public String getCustomTextAtSharedPref(int textType) {
		String textKey = getCustomTextKey(textType);
		String text = null;
		
		if (textKey != null) {
			SharedPreferences pref = 
					getSharedPreferences("sms_custom", MODE_PRIVATE);
			text = pref.getString(textKey, null);
		}
		
		return text;
	}

	private void setCustomTextAtSharedPref(int textType, String text) {
		String textKey = getCustomTextKey(textType);
		
		if (textKey != null) {
			SharedPreferences pref = 
					getSharedPreferences("sms_custom", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(textKey, text);
			// commit writes synchronously before returning, so the text is stored by the time the
			// dialog closes.
			editor.commit();
		}
	}

	private String setupCustomTextView(int textType, TextView tv) {
		String text = getCustomTextAtSharedPref(textType);
		// A null or empty value leaves the label from the layout unchanged.
		if (text != null && text.length() > 0) {
			tv.setText(text);
		}
		
		return text;
	}
}
