/*
 * Holds app-wide constants behind a private constructor: build-time switches, shared-preferences
 * file and key names, bit flags, TIDs and request owner ids, SIP header names and the limits of
 * TID fields. As static final primitives or strings, most are inlined into the classes that read
 * them, so changing one means rebuilding those classes too; DRC_MASTER_LEVEL_SPEAKER is the
 * exception, a mutable static.
 */
package com.melridex.synapse;

public final class SynapseValues {
    private SynapseValues() {}

    public static final String DOMAIN_JCONTACT = "domain.jcontact";

    /**
     * Compile-time false, like the TMP_ and USE_CLOSING switches below, so branches tested on them
     * are fixed when the app is built.
     */
    public static final boolean BETA_FUNCTION_ENABLED = false;

    /**
     * Bit flags 1, 2 and 4 so modes combine: UPON | MISSED is 0x05, and a set holds a mode when
     * (set & flag) != 0.
     */
    public final static int LEGACY_INCOMING_CALL_INFO_MODE_UPON_INCOMIG_CALL = 0x01;
    public final static int LEGACY_INCOMING_CALL_INFO_MODE_END_OF_INCOMDING_CALL = 0x02;
    public final static int LEGACY_INCOMING_CALL_INFO_MODE_MISSED_CALL = 0x04;

    public final static boolean TMP_FORCE_TO_USE_CELLULAR = false;

    public final static boolean TMP_CALL_HANDOVER_TEST = false;

    public static final int SIP_REGISTER_EXPIRE_TIME = 600;

    public final static String MULTI_TENANT_DOMAIN_PREFIX ="127";
    public static final boolean USE_START_FOREGROUND_FOR_SERVICE = true;
    public static final boolean USE_START_FOREGROUND_TRICK_FOR_SERVICE = false;
    public static final boolean USE_CLOSING_VOIP_CALL_CONNECTING_WHEN_USING_LEGACY_CALL = false;
    public static final boolean USE_DECLINING_INCOMING_LEGACY_CALL_IN_CALL = true;

    /**
     * Not final, so any class can change it at run time and readers see the current value rather
     * than an inlined 0x8000 (32768).
     */
    public static int DRC_MASTER_LEVEL_SPEAKER = 0x8000;

    public static final boolean CALL_DIRECTORY_ENABLED = false;

    // basic info
    public static final int APP_UI_VERSION = 0x03;
    public static final boolean HAVE_PASSWORD_CHANGE_AUTH = false;
    public static final boolean HAVE_DEV_SETTINGS = true;
    public static final boolean HAVE_SECURITY_SETTINGS = true;

    /**
     * Shared-preferences file name followed by the keys stored in it; the passcode and generic
     * groups below follow the same pattern.
     */
    public static final String SHARED_PREF_SMS_CUSTOM = "sms_custom";
    public static final String SHARED_PREF_SMS_CUSTOM_TEXT_KEY_TEXT_1 = "sms_custom_text_1";
    public static final String SHARED_PREF_SMS_CUSTOM_TEXT_KEY_TEXT_2 = "sms_custom_text_2";
    public static final String SHARED_PREF_SMS_CUSTOM_TEXT_KEY_TEXT_3 = "sms_custom_text_3";

    public static final String SHARED_PREF_PASSCODE = "passcode";
    public static final String SHARED_PREF_PASSCODE_KEY_REMAIN_TRY_COUNT = "passcode_remain_try_count";
    public static final String SHARED_PREF_PASSCODE_KEY_REMAIN_WAIT_SEC = "passcode_remain_wait_sec";
    public static final String SHARED_PREF_PASSCODE_KEY_FIRST_LOGIN_REQUEST_TO_SET = "passcode_first_login_request_to_set";

    public static final String SHARED_PREF_GENERIC = "generic";
    public static final String SHARED_PREF_GENERIC_KEY_IS_NOT_FIRST_LOGIN = "generic_is_not_first_login";
    public static final String SHARED_PREF_GENERIC_KEY_IS_AUTO_LOGIN_NEEDED_AT_BOOTUP = "generic_is_auto_login_needed_at_bootup";
    public static final String SHARED_PREF_GENERIC_KEY_BADGE_COUNT = "generic_badge_count";
    public static final String SHARED_PREF_GENERIC_KEY_BADGE_COUNT_RECENTS = "generic_badge_count_recents";
    public static final String SHARED_PREF_GENERIC_KEY_BADGE_COUNT_IM = "generic_badge_count_im";
    public static final String SHARED_PREF_GENERIC_KEY_BADGE_COUNT_NOTICE = "generic_badge_count_notice";
    public static final String SHARED_PREF_GENERIC_KEY_ALERT_PRIVACY_POLICY_CONTENT = "generic_alert_content";
    public static final String SHARED_PREF_GENERIC_KEY_LAST_SELECTED_TAB = "generic_last_selected_tab";
    public static final String SHARED_PREF_GENERIC_KEY_IS_NOT_FIRST_DEVICE_CONTACT_SYNC = "generic_is_not_first_dev_contact_sync";
    public static final String SHARED_PREF_GENERIC_KEY_FIRST_APP_LAUNCHED = "generic_first_app_lauched";
    public static final String SHARED_PREF_GENERIC_KEY_CUSTOM_TARGET_ORG_DIALOG = "generic_custom_target_org_dialog";
    public static final String SHARED_PREF_GENERIC_KEY_CUSTOM_TARGET_ORG_DIRECTLY = "generic_custom_target_org_directly";
    public static final String SHARED_PREF_GENERIC_KEY_USE_SCREEN_CAPTURE = "generic_use_screen_capture";
    public static final String SHARED_PREF_GENERIC_KEY_CALL_NET_MODE_ALERT_NEVER_READ = "generic_call_net_mode_alert_never_read";
    /**
     * Set to true by both EnableCallDirectoryPopupListener and DisableCallDirectoryPopupListener.
     */
    public static final String SHARED_PREF_GENERIC_KEY_CALL_DIRECTORY_GUIDE_SHOWN = "generic_call_directory_guide_shown";
    public static final String SHARED_PREF_GENERIC_KEY_MOBILE_NET_INTERFACE_NAME = "generic_mob_net_itf_name";

    /**
     * Distinct bits 1, 2 and 4, so GMC flags can be ORed into one long.
     */
    public static final long GMC_FLAGS_UPDATE_BADGE_WITH_DB_VALUE = 0x01;
    public static final long GMC_FLAGS_UPDATE_BADGE_WITH_ADD_COUNT = 0x02;
    public static final long GMC_FLAGS_CONFIRM = 0x04;

    /**
     * Login object TIDs 0 to 3, plus -1 for TID_LOGIN_OBJECT_ACCOUNT_FOR_AUTH_NUM.
     */
    public static final long TID_LOGIN_OBJECT_ACCOUNT_FOR_SERVICE = 0;
    public static final long TID_LOGIN_OBJECT_ACCOUNT_FOR_LAUNCHER = 1;
    public static final long TID_LOGIN_OBJECT_ACCOUNT_FOR_SIGNIN = 2;
    public static final long TID_LOGIN_OBJECT_ACCOUNT_FOR_SIGNUP = 3;

    public static final long TID_LOGIN_OBJECT_ACCOUNT_FOR_AUTH_NUM = -1;

    /**
     * 0x3FFA (16378) and 0x3FFB (16379) sit just below MAX_POS_IN_TID, 0x3FFF (16383).
     */
    public static final long TID_AUTH_OBJECT_ACCOUNT_URGENTLY_FOR_SIGNIN = 0x3FFA;
    public static final long TID_AUTH_OBJECT_ACCOUNT_URGENTLY_ONLY_DEVKEY_FOR_SIGNIN = 0x3FFB;

    /**
     * This, TID_IM_REQUEST_RECEIVING_LATEST_MSG and TID_GET_ALL_STREAM_DATA_IN_BACKGROUND all
     * equal 0, so the value alone does not tell them apart.
     */
    public static final long TID_IM_CONTROL_RESOLVE_ZOMBIE_MSGS = 0;

    public static final long TID_IM_REQUEST_RECEIVING_LATEST_MSG = 0;
    public static final long TID_GET_USER_ACCOUNT_INFO_FOR_MYINFOACTIVITY = 2097217536L;

    /**
     * The L suffix keeps the shift in long arithmetic: 0x02L << 32 is 8589934592 and 0x01L << 32
     * is 4294967296, while an int shift by 32 would leave 2 and 1, since Java masks int shift
     * counts to five bits.
     */
    public static final long TID_CONFIRM_MISSED_CALLS = 0x02L << 32;
    public static final long TID_GET_MISSED_CALLS = 0x01L << 32;
    public static final long TID_GET_ALL_STREAM_DATA_IN_BACKGROUND = 0;
    public static final long TID_GET_ALL_STREAM_DATA_AT_LOGIN = -1;

    // begin: use user account mgr
    public static final int PERSON_REQUEST_OWNER_ID_INVALID = -1;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_ORG_NORMAL_MODE = 0;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_ORG_SELECT_MODE = 1;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_PERSONAL_NORMAL_MODE = 10;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_PERSONAL_SELECT_MODE = 13;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_LEGACYCALLERINFO = 20;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_KEYPADFRAGMENT = 1000;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_IMFRAGMENT = 1001;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_CALLACTIVITY = 1013;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_IMROOMACTIVITY = 1010;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_MYINFOACTIVITY = 1011;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_NOTICEACTIVITY = 1012;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_BASEINFOACTIVITY = 1014;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_NEWCONTACTACTIVITY = 1015;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_PHOTOVIEWACTIVITY = 1016;
    public static final int PERSON_REQUEST_OWNER_ID_FOR_IMDBACCESSOR = 1100;

    public static final int PERSON_STATUS_REQUEST_OWNER_ID_FOR_RECENTS = 2000;
    public static final int PERSON_STATUS_REQUEST_OWNER_ID_FOR_IMMEMBERLIST = 2001;
    public static final int PERSON_STATUS_REQUEST_OWNER_ID_FOR_KEYPAD = 2002;

    /**
     * These reuse 0 and 1, values the person owner ids above also use.
     */
    public static final int ORG_REQUEST_OWNER_ID_FOR_SELECTION_MODE = 1;
    public static final int ORG_REQUEST_OWNER_ID_FOR_NORMAL_MODE = 0;

    public static final int UAM_EVENT_QUEUE_ID_GET_ID_USER = 0;
    public static final int UAM_EVENT_QUEUE_ID_GET_PERSON_INFO = 2;
    public static final int UAM_EVENT_QUEUE_ID_GET_PERSON_INFO_IN_LIST = 3;
    public static final int UAM_EVENT_QUEUE_ID_GET_PERSON_STATUS_IN_LIST = 4;

    public static final int ORG_SEARCH_ID = 2098462720;
    // end: use user account mgr

    public static final String CUSTOM_SIP_HEADER_FS_SUPPORT = "X-FS-Support";

    public static final String CUSTOM_SIP_HEADER_SYN_HOLD_CASE = "syn-hold-case";
    public static final String CUSTOM_SIP_HEADER_SYN_HOLD_CASE_VALUE_INT = "int";

    public static final String LOGTAG_IMROOM = "채팅방";

    // begin: TID defines
    public static final int MAX_MODE_IN_TID = 0x03;
    public static final int MAX_POS_IN_TID = 0x3FFF;
    public static final int MAX_REQ_OWNER_ID_IN_TID = 0x0FFF;
    public static final int MAX_DID_IN_TID = 0x7FFFFFFF;

    /**
     * The current division is requested with the largest position, 16383.
     */
    public static final int REQUEST_POS_FOR_CURRENT_DIVISION = MAX_POS_IN_TID;

    public static final int REQUEST_CNL_DID_FOR_ROOT = 0;
    public static final int REQUEST_CNL_DID_FOR_ROOT_OF_SEARCH = 32000;
    // end: TID defines
}
