/*
 * Handles the confirm button of the dialog that turns call forwarding on, using the same rules as
 * CallForwardDisableListener. A number equal to the user's extension (code 0) or office number
 * (code 1) queues a CallForwardEnableWarningTask and changes nothing else. Any other non-empty
 * number is shown, sent through uamHelper, checks the forward checkbox and is saved under
 * "call"/"call_fwd_number". Empty input unchecks forwarding and stores an empty number. Unlike the
 * disable path, no progress dialog is shown and a refused number leaves the checkbox untouched.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

class CallForwardEnableListener implements DialogInterface.OnClickListener {

	public CallForwardEnableListener(SettingsActivity aThis, EditText input) {
		outer = aThis;
		this.input = input;
	}

	final SettingsActivity outer;
	final EditText input;

	/**
	 * Static wrapper exposing the private office-number toast to code that holds this listener.
	 */
	public static void showOfficeNumberWarning(CallForwardEnableListener aThis) {
		aThis.toastOfficeNumberWarning();
	}

	public static void showInternalNumberWarning(CallForwardEnableListener aThis) {
		aThis.toastInternalNumberWarning();
	}

	private void toastInternalNumberWarning() {
		Toast.makeText(outer, "사용자 본인의 앱전화 내선번호로는 착신전환 설정할 수 없습니다.", Toast.LENGTH_SHORT)
				.show();
	}

	private void toastOfficeNumberWarning() {
		Toast.makeText(outer, "사용자 본인의 사무실 전화번호로는 착신전환 설정할 수 없습니다.", Toast.LENGTH_SHORT)
				.show();
	}

	public void onClick(DialogInterface dialog, int id) {

		String value = input.getText().toString();

		if (value.length() > 0) {
			if (value.equals(outer.mCfgHandler.getMyPerson().getObjectName(0))) { // 내선번호와 같으면 허용범위 밖
				// The integer chooses the toast: 0 means the extension number and 1 means an
				// office number ("legf" or "fext").
				outer.runOnUiThread(new CallForwardEnableWarningTask(this, 0));
				Log.i("BaseFragmentActivity",
						value + " : 사용자의 앱전화 내선번호로는 착신전환 설정할 수 없습니다.");
			} else if (value.equals(outer.mCfgHandler.getMyPerson().getCNumberStringWithType("legf")) || value.equals(outer.mCfgHandler.getMyPerson().getCNumberStringWithType("fext"))) { // 사무실번호와 같으면
																														// 허용범위
																														// 밖
				outer.runOnUiThread(new CallForwardEnableWarningTask(this, 1));
				Log.i("BaseFragmentActivity",
						value + " : 사용자의 사무실 전화번호로는 착신전환 설정할 수 없습니다.");
			} else {
				// The number is displayed before it is sent and stored. The checkbox is set to
				// true only on this accepted path.
				outer.mTvCallForwardNumber.setText(value);
				outer.mSPManager.uamHelper.updateCallForwardNumber(value);
				outer.mCbCallForwardMode.setChecked(true);
				outer.mCfgHandler.getAppSettingsWriter().setString("call", "call_fwd_number", value);
				outer.mCfgHandler.saveAppSettingsFile();
			}
		} else {
			// Clearing the field disables forwarding: the checkbox goes off, and an empty number
			// is sent and persisted.
			outer.mCbCallForwardMode.setChecked(false);
			outer.mSPManager.uamHelper.updateCallForwardNumber("");
			outer.mCfgHandler.getAppSettingsWriter().setString("call", "call_fwd_number", "");
			outer.mCfgHandler.saveAppSettingsFile();
		}

		// 키보드 숨김
		InputMethodManager imm = (InputMethodManager) outer.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	}

}
