/*
 * Builds a list dialog of status messages and passes the tapped one to a DialogListener. The
 * entries come from a comma-separated preset read from the shared spec under section "default",
 * with the key picked by the device language. If that preset is absent or empty, four built-in
 * resource strings are used instead. A "none" entry always closes the list, and show() displays
 * the dialog built in the constructor.
 */
package com.melridex.synapse.Utilities.Selectors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import com.melridex.synapse.R;

import java.util.ArrayList;

import app.audio.SnailPhoneAppSpec;
import app.audio.SnailPhoneManager;

public class StatusMsgSelector {

	public interface DialogListener {
	    void onStatusMsgSelected(String statusMsg);
	}
	
	private AlertDialog mSelectDialog;
	private DialogListener mListener;
	private ArrayList<String> mMessages;

	public StatusMsgSelector(Context context, DialogListener listener) {
		Resources resources = context.getResources();
		mListener = listener;
		mMessages = new ArrayList<String>();

		String[] users_preset_map_str = null;
		String language = context.getResources().getConfiguration().locale.getLanguage();
		SnailPhoneAppSpec mSPMgr2 = SnailPhoneManager.getInstance().config.parserHolder;
		// Reads of the spec are serialized with any other code that locks the same parserHolder
		// object.
		synchronized (mSPMgr2) {
			String sectionId = "default";
			String keyId;
			// Korean ("ko") or a null language uses "status_msgs"; every other language, such as
			// "en" or "fr", uses "status_msgs_en".
			if ((language == null || language.equals("ko") == true)) {
				keyId = "status_msgs";
			} else {
				keyId = "status_msgs_en";
			}
			String users_preset_str = mSPMgr2.getSpec().getString(sectionId, keyId);
			// String.split drops trailing empty strings and trims nothing, so "A, B," yields "A"
			// and " B".
			if (users_preset_str != null && users_preset_str.length() != 0)
				users_preset_map_str = users_preset_str.split(",");
		}
		if (users_preset_map_str != null && users_preset_map_str.length > 0) {
			for (int i = 0; i < users_preset_map_str.length; i++) {
				mMessages.add(users_preset_map_str[i]);
			}
		} else {
		    mMessages.add(resources.getString(R.string.text_status_msg_select_meeting));
		    mMessages.add(resources.getString(R.string.text_status_msg_select_away));
		    mMessages.add(resources.getString(R.string.text_status_msg_select_biz_trip));
		    mMessages.add(resources.getString(R.string.text_status_msg_select_holidays));
		}
	    mMessages.add(resources.getString(R.string.text_status_msg_select_none));

	    ArrayAdapter<String> statusMsgSelectAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, mMessages);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(resources.getString(R.string.alert_title_select_status_msg));
	    builder.setAdapter(statusMsgSelectAdapter, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // which is the position in mMessages, the list backing the adapter.
	            mListener.onStatusMsgSelected(mMessages.get(which));
	        }
	    });
	    mSelectDialog = builder.create();
	}
	
	public void show() {
		mSelectDialog.show();
	}
}
