/*
 * Shared picker constants: result extra keys and the four mode codes, plus static fields where
 * MediaPickerLauncher stores the camera output's URI and path.
 */
package com.melridex.synapse.Utilities.mediapicker;

import android.net.Uri;

public class MediaPickerDefinition {
	
	public static Uri outputFileUri = null;
	public static String outputFilePath = null;
	
	public static final String RESULT_ORG_MEDIA_PATH = "mediaPath";
	public static final String RESULT_TRANSCODED_MEDIA_PATH = "transcodedPath";
	
	public static final int TAKE_PHOTO_MODE = 1000;
	public static final int TAKE_VIDEO_MODE = 1001;

	
	public static final int PICK_PHOTO_MODE = 1002;
	public static final int PICK_VIDEO_MODE = 1003;
	
}
