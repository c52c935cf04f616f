/*
 * Shows a modal password prompt as an AlertDialog whose title and title divider are tinted with
 * the app colour. The host activity must implement AuthenticationDialogListener, and onAttach
 * stores it. Both buttons hide the soft keyboard and then report to the listener: OK passes the
 * typed text, Cancel passes nothing. When the dialog appears, a delayed handler task opens the
 * keyboard on the password field.
 */
package com.melridex.synapse.MiscCommonView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melridex.synapse.R;

public class AuthenticationDialogFragment extends DialogFragment
{	
	private EditText mEditPassword;
	/**
	 * Set in onAttach; both button handlers call it, so it must be non-null before the dialog is
	 * shown.
	 */
	private AuthenticationDialogListener mListener;
	
	/**
	 * Bound to the thread that constructs the fragment, normally the main thread, so the delayed
	 * keyboard task runs there.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// A host that does not implement the listener fails at attach time rather than on the
		// first button press.
		try {
			mListener = (AuthenticationDialogListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.alert_title_pw_authentication));

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with a null parent because AlertDialog supplies the container through setView.
		View dialogLayout = inflater.inflate(R.layout.authentication_dialog, null);
		mEditPassword = (EditText)dialogLayout.findViewById(R.id.auth_dlg_password);

		builder.setView(dialogLayout)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);
					
					// The text is passed as typed and may be empty; no check is made here.
					mListener.onDialogPositiveClick(AuthenticationDialogFragment.this, mEditPassword.getText().toString()); 
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);

					mListener.onDialogNegativeClick(AuthenticationDialogFragment.this); 
				}
			});

		// -------------------- 경고창 커스텀 시작 --------------------------------
		// 경고창 본체 생성
		AlertDialog dialog = builder.create();
		// create() builds the dialog's views now, so the findViewById lookups below can reach the
		// title and divider before the dialog is shown.
		dialog.create();
		
		// 경고창 제목 색상 변경
		final int alertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		// getIdentifier returns 0 when the platform has no such id, and some dialog themes lack
		// the view, so both checks skip tinting instead of failing.
		if (alertTitleId != 0)
		{
			final TextView vAlertTitle = (TextView) dialog.findViewById(alertTitleId);
			if (vAlertTitle != null)
			{
				vAlertTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
			}
		}
		
		// 경고창 제목 밑줄 색상 변경
		final int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		if (titleDividerId != 0)
		{
			final View vTitleDivider = dialog.findViewById(titleDividerId);
			if (vTitleDivider != null)
			{
				vTitleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
			}
		}

		// Password 입력 창에 키보드를 띄웁니다.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The keyboard request runs 300 ms after the dialog is shown. getActivity() is
				// read at that moment; if the fragment is no longer attached, nothing is done.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Activity activity = getActivity();
						if (activity == null) {
							return;
						}
						InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
						// both button handlers do.
						mgr.showSoftInput(mEditPassword, InputMethodManager.SHOW_FORCED);
					}
				}, 300); // 300ms 뒤에 동작
			}
		});

		// -------------------- 경고창 커스텀 끝 --------------------------------
		
		return dialog;
	}
	
	
	public interface AuthenticationDialogListener
	{
        public void onDialogPositiveClick(DialogFragment dialog, String sInputPassword);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
}
