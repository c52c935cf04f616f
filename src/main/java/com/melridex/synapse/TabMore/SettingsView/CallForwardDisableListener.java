/*
 * Handles the confirm button of a call-forward number dialog in SettingsActivity by validating the
 * typed number against the user's own numbers and then storing or clearing it. A number equal to
 * the user's extension or office number is refused: a CallForwardDisableWarningTask is queued on
 * the UI thread with code 0 or 1, and the forward checkbox is unchecked. An accepted number shows
 * a progress dialog, is sent through uamHelper, is shown in the activity and is saved to the app
 * settings file. An empty entry clears the stored number and turns forwarding off.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melridex.synapse.R;

class CallForwardDisableListener implements DialogInterface.OnClickListener
{
	public CallForwardDisableListener(SettingsActivity aThis, EditText input)
	{
		outer = aThis;
		this.input = input;		
	}

	final SettingsActivity outer;
	final EditText input;

	/**
	 * Static wrappers let code that holds a listener reach the private toast methods; the other
	 * wrapper does the same for the extension-number toast.
	 */
	public static void showOfficeNumberWarning(CallForwardDisableListener aThis)
				{ aThis.toastOfficeNumberWarning(); }

	public static void showInternalNumberWarning(CallForwardDisableListener aThis)
				{ aThis.toastInternalNumberWarning(); }

	private void toastInternalNumberWarning()
	{
		Toast.makeText(outer, "사용자 본인의 앱전화 내선번호로는 착신전환 설정할 수 없습니다.", Toast.LENGTH_SHORT).show();
	}

	private void toastOfficeNumberWarning()
	{
		Toast.makeText(outer, "사용자 본인의 사무실 전화번호로는 착신전환 설정할 수 없습니다.", Toast.LENGTH_SHORT).show();
	}


	/**
	 * The rejection branches touch neither uamHelper nor the settings file, so the previously
	 * stored number stays in place. Every branch ends by toggling the soft keyboard.
	 */
	public void onClick(DialogInterface dialog, int id)
	{
		String value = input.getText().toString();
		Log.i("BaseFragmentActivity", "mCbCallForwardMode.isChecked >>>>>>>>>> value : " + value );

		if(value.length() > 0) 
		{
			// getObjectName(0) of the user's own person is compared as the extension number; a
			// match passes warning code 0 to the task.
			if(value.equals(outer.mCfgHandler.getMyPerson().getObjectName(0))){ //내선번호와 같으면 허용범위 밖
				outer.runOnUiThread(new CallForwardDisableWarningTask(this, 0));
				outer.mCbCallForwardMode.setChecked(false);
				Log.i("BaseFragmentActivity", value+" : 사용자의 앱전화 내선번호로는 착신전환 설정할 수 없습니다.");
			}
			else if(value.equals(outer.mCfgHandler.getMyPerson().getCNumberStringWithType("legf")) || value.equals( outer.mCfgHandler.getMyPerson().getCNumberStringWithType("fext"))){ //사무실번호와 같으면 허용범위 밖
				// Code 1 selects the office-number warning. It is reached when the input equals
				// the number stored under either type "legf" or "fext".
				outer.runOnUiThread(new CallForwardDisableWarningTask(this, 1));
				outer.mCbCallForwardMode.setChecked(false);
				Log.i("BaseFragmentActivity", value+" : 사용자의 사무실 전화번호로는 착신전환 설정할 수 없습니다.");
			}
			else{
				// The progress dialog is indeterminate and, because its last argument is false,
				// not cancelable. It is kept in outer.mPD and is not dismissed in this method.
				outer.mPD = ProgressDialog.show(outer, "", 
			  outer.getString(R.string.progress_processing), true, false);
				outer.mSPManager.uamHelper.updateCallForwardNumber(value);
				outer.mTvCallForwardNumber.setText(value);
				// The value is written under section "call", key "call_fwd_number", and then
				// saveAppSettingsFile persists it.
				outer.mCfgHandler.getAppSettingsWriter().setString("call", "call_fwd_number", value );
				outer.mCfgHandler.saveAppSettingsFile();
			}
		}
		else {
			// Empty input means "no forwarding": an empty string is both sent and stored, and the
			// checkbox is unchecked.
			outer.mPD = ProgressDialog.show(outer, "", 
			  outer.getString(R.string.progress_processing), true, false);
			outer.mCfgHandler.getAppSettingsWriter().setString("call", "call_fwd_number", "" );
			outer.mSPManager.uamHelper.updateCallForwardNumber("");
			outer.mCbCallForwardMode.setChecked(false);
			outer.mCfgHandler.saveAppSettingsFile();
		}
		
		//키보드 숨김
		InputMethodManager imm = (InputMethodManager)outer.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state rather than forcing it hidden.
		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
	}
}
