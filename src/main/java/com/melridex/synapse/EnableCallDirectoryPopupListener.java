/*
 * Mirror of the disabling listener: a click turns the contacts setting use_call_directory_popup.b
 * on, saves the app settings file and marks the call-directory guide as shown.
 */
package com.melridex.synapse;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.audio.SnailPhoneConfig;

class EnableCallDirectoryPopupListener implements DialogInterface.OnClickListener {
    final SynapseService.CommonAlertDialogManager manager;
    final SharedPreferences.Editor editor;

    public EnableCallDirectoryPopupListener(SynapseService.CommonAlertDialogManager manager, SharedPreferences.Editor editor) {
        this.manager = manager;
        this.editor = editor;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        SnailPhoneConfig config = manager.synapseService.mCfgHandler;
        config.appSettingsWriter.setBoolean("contacts", "use_call_directory_popup.b", true);
        config.saveAppSettingsFile();

        // Same key as the disabling listener sets, so either choice leaves the guide marked as
        // shown.
        editor.putBoolean(SynapseValues.SHARED_PREF_GENERIC_KEY_CALL_DIRECTORY_GUIDE_SHOWN, true);
        editor.commit();
    }
}
