/*
 * Collects integer request codes as constants in a class that cannot be instantiated. Values fall
 * in bands: 100–107 for screens, 110–114 and 130–131 for camera, album and file picks, 120–122 for
 * contact selection, 140–141 for contact editing, then 150, 160 and 200–201.
 */
package com.melridex.synapse;

public final class ReqCode {
    private ReqCode() {}

    public static final int SIGNIN_ACTIVITY = 100;
    public static final int SIGNUP_ACTIVITY = 101;
    public static final int NEWCONTACT_ACTIVITY = 102;
    public static final int CONTACTINFO_ACTIVITY = 103;
    public static final int MYINFO_ACTIVITY = 104;
    public static final int CALL_ACTIVITY = 105;
    public static final int PHOTOVIEW_ACTIVITY = 106;
    public static final int VIDEOVIEW_ACTIVITY = 107;

    // begin: camera & album
    public static final int CAPT_PHOTO = 110;
    public static final int PICK_PHOTO = 111;
    public static final int CROP_PHOTO = 112;
    public static final int CAPT_MOVIE = 113;
    public static final int PICK_MOVIE = 114;
    public static final int PICK_FILE = 130;
    public static final int PICK_FILE2 = 131;
    // end: camera & album

    // begin: edit contact
    public static final int EDIT_CONTACT = 140;
    public static final int INSERT_CONTACT = 141;
    // end: edit contact

    public static final int WRITE_SETTINGS_ACTIVITY = 200;
    public static final int OVERLAY_SETTINGS_ACTIVITY = 201; //overlay_settings

    // users contacts select
    public static final int CONTACTSELECT_ACTIVITY = 120;

    /**
     * Every code in this class is distinct, so a result can be matched to its request by value
     * alone.
     */
    public static final int CONTACTSELECT_ACTIVITY_FOR_IM_INVITE = 121;
    public static final int CONTACTSELECT_ACTIVITY_FOR_IM_CONTACT = 122;

    public static final int PASSCODE_ACTIVITY = 150;
    public static final int PICK_PERSONAL_CONTACTS_ACTIVITY = 160;
}
