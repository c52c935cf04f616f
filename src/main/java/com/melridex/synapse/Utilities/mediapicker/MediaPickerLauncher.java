/*
 * Starts the picker flows from a host activity, which gets the outcome under the given request
 * code. Pick modes open ActivityOfFolderList with the mode as an extra; take modes build a camera
 * capture intent whose output file is named by timestamp under Utils.CAMERA_ROLL, store that
 * file's URI and path in MediaPickerDefinition's static fields, and launch it. Both public entry
 * points return null.
 */
package com.melridex.synapse.Utilities.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.synapse.Utilities.mediapicker.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MediaPickerLauncher {
	
	
    private Context context;	
	private int pickerMode = 0;
	private int requestCode;
	private final Activity mActivity;
	
    public MediaPickerLauncher(final Activity activity) {        
    	mActivity = activity;
    }
    
	
	private void startCamera(String packageName) {
		// With a package name, Utils.installApp returning true ends the call before any intent is
		// built; StartTakingMedia passes null, so it skips this step.
		if (packageName != null && Utils.installApp(context, packageName)) {
			return;
		}
		// Nothing is launched when Utils.makeCameraRoll returns false.
		if (Utils.makeCameraRoll()) {
			Intent intent = null;			
			if (pickerMode == MediaPickerDefinition.TAKE_PHOTO_MODE) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			} else if (pickerMode == MediaPickerDefinition.TAKE_VIDEO_MODE) {
				// Asks for low quality (0), at most 30 seconds and 20 × 1024 × 1024 = 20,971,520
				// bytes.
				intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
					.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
					.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)
					.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long)(20 * 1024 * 1024));
			}
			
			if (packageName != null) {
				intent.setPackage(packageName);
			}
			
			// Calendar 객체 얻기
			Calendar calendar = Calendar.getInstance();
			// 포맷을 이용하여 출력
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
			
			// Names follow yyyyMMdd_HHmmss, so two captures within the same second get the same
			// file path.
			String strName = dataFormat.format(calendar.getTime());
			String strFilePath = null;

			if (pickerMode == MediaPickerDefinition.TAKE_PHOTO_MODE) {
				strFilePath = Utils.CAMERA_ROLL + "/" + strName + ".jpg";				
			} else if (pickerMode == MediaPickerDefinition.TAKE_VIDEO_MODE) {
				strFilePath = Utils.CAMERA_ROLL + "/" + strName + ".mp4";
			}
			
			
			File f = new File(strFilePath);
			
			
			// On Android 7.0 and later the URI comes from FileProvider.getUriForFile with authority
			// "<package>.provider". Older versions use a plain file URI.
			if (SystemInfo.Version.sdkAboveOrEqual(Build.VERSION_CODES.N)) //Build.VERSION_CODES.N
			{
				// The authority is the package name plus ".provider".
				MediaPickerDefinition.outputFileUri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName()+".provider", f);
			}
			else
			{
				MediaPickerDefinition.outputFileUri = Uri.fromFile(f);
			}
			
			// Stored statically so the host can find the captured file after the camera returns.
			MediaPickerDefinition.outputFilePath = strFilePath;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaPickerDefinition.outputFileUri);
			mActivity.startActivityForResult(intent, requestCode);
		}		
	}

	/**
	 * Only the two pick modes launch anything; other modes return without effect.
	 */
	public List<Uri> StartPickingMedia(int mode, int request_code) {		
		pickerMode = mode;
		requestCode = request_code;
		
		if (mode == MediaPickerDefinition.PICK_PHOTO_MODE || mode == MediaPickerDefinition.PICK_VIDEO_MODE) {
			Intent intent = new Intent(mActivity, ActivityOfFolderList.class).putExtra("pickerMode", pickerMode);
			mActivity.startActivityForResult(intent, requestCode);
		}
		return null;
	}


	public List<Uri> StartTakingMedia(int mode, int request_code) {
		pickerMode = mode;
		requestCode = request_code;
		
		// Only the two take modes start the camera, with no package set so the system picks the
		// app.
		if (mode == MediaPickerDefinition.TAKE_PHOTO_MODE || mode == MediaPickerDefinition.TAKE_VIDEO_MODE) {
			startCamera(null);			
		}	
		return null;
	}
}
