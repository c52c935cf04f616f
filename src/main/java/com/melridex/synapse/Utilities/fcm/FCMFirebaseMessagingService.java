/*
 * Receives push messages, makes sure SynapseService is ready, keeps the screen awake briefly and
 * acts only on data whose "fcm" entry is exactly "1". The "spp" entry holds a JSON object whose
 * "t" field selects the path. "vc" passes incoming or missed calls to the service, and "im" passes
 * message notifications to the IM database accessor, with rids starting "smsg" handled separately.
 * Any parsed type then notifies MainActivity if one exists. Most paths do nothing while the phone
 * manager reports that auth info is needed, and onNewToken stores the new token in the config and
 * saves it.
 */
package com.melridex.synapse.Utilities.fcm;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.MiscCallView.CallActivity;
import com.melridex.synapse.SynapseService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {
	public static final String LOGTAG = "FCMMessagingService";

	private static final String JSON_KEY_FCM = "fcm";
	// fcm messaging service 에서 수신한 메시지가 아래 키값에 값이 1일 경우에만 본앱에서 처리한다.
	private static final String JSON_KEY_FCM_VALUE_FCM_MESSAGE = "1";
	
	private static final String JSON_KEY_SPP = "spp";
	private static final String TYPE_VALUE_VC = "vc";
	private static final String TYPE_VALUE_IM = "im";
	
	// common
	private static final String JSON_KEY_TYPE = "t";
	
	// vc fields
	private static final String JSON_KEY_VC_SUBTYPE = "st";
	/**
	 * Keys are only unique within a type: "n", "d" and "ts" appear in both the vc and im groups.
	 */
	private static final String JSON_KEY_VC_NAME = "n";
	private static final String JSON_KEY_VC_OBJ_NAME = "o";
	private static final String JSON_KEY_VC_DOMAIN = "d";
	private static final String JSON_KEY_VC_TS = "ts";
	private static final String SUBTYPE_VALUE_INCOMING_CALL = "i";
	private static final String SUBTYPE_VALUE_MISSED_CALL = "m";

	// im fields
	private static final String JSON_KEY_IM_FROM_EMAIL = "e";
	private static final String JSON_KEY_IM_FROM_NAME = "n";
	private static final String JSON_KEY_IM_FROM_DOMAIN = "d";
	private static final String JSON_KEY_IM_RID = "rid";
	private static final String JSON_KEY_IM_MT = "mt";
	private static final String JSON_KEY_IM_AT = "at";
	private static final String JSON_KEY_IM_TXT = "txt";
	private static final String JSON_KEY_IM_TS = "ts";
	private static final String JSON_KEY_IM_BNUM = "bn";
	private static final String JSON_KEY_IM_UNUM = "un";
	private static final String JSON_KEY_IM_IDX = "idx";	
	
	@Override    
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.i(LOGTAG, "[FCMFirebaseMessagingService:onMessageReceived] start !!!!!");
		if (SynapseService.isReady() == false) {
			SynapseService.start(getApplicationContext(), false, true);
			// The service builds the engine and the databases in its onCreate on the main
			// thread; this handler runs on a worker thread and waits for them (up to 10 s).
			for (int i = 0; i < 1000 && !SynapseService.isReady(); i++) {
				try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			}
			// If the service still isn't ready after the wait, the message is dropped unprocessed.
			if (!SynapseService.isReady()) return;
		}

		// 메시지를 처리하는 동안 화면을 깨우고 3초 동안 WakeLock 을 유지한다.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getPackageName() + "-wake-lock-partial");
		// The lock lapses on its own after 3000 ms, so the early returns below, which skip
		// release(), still free it.
		wl.acquire(3000);
        
		SynapseService mainService = SynapseService.getInstance();
		SnailPhoneManager snailPhoneMgr = SnailPhoneManager.getInstance();

		Map<String, String> pushDataMap = remoteMessage.getData();
		Log.i(LOGTAG, "[FCMFirebaseMessagingService.onMessageReceived] pushDataMap >> "+ ( (pushDataMap != null) ? pushDataMap.toString() : "") );

		if (isFCMMessage(pushDataMap.get(JSON_KEY_FCM)) == false) {
			Log.i(LOGTAG, "[FCMFirebaseMessagingService.onMessageReceived] This message is not a FCM Message.");
			return;
		}
		
		String sppJSONString = pushDataMap.get(JSON_KEY_SPP);
		if(sppJSONString != null) {
			try {
				JSONObject sppJSONObject = new JSONObject(sppJSONString);
				
				// getString throws JSONException when a key is absent, so a payload missing any
				// required field ends in the catch below and skips MainActivity.
				String type = sppJSONObject.getString(JSON_KEY_TYPE);
				String imRid = null;
				
				if(type != null) {
					if(type.equals(TYPE_VALUE_VC)) {
						String subtype = sppJSONObject.getString(JSON_KEY_VC_SUBTYPE);
						if(subtype != null) {
							String vcFromName = null;
							String vcFromNudge = null;
							String vcDomain = null;
							int vcTS = 0;
							int vcBNum = 0;
							
							if(subtype.equals(SUBTYPE_VALUE_INCOMING_CALL)) {
								// Incoming calls need only "n" and "o"; the service is not told of
								// the call while auth info is needed.
								if (snailPhoneMgr.hasAuthInfoNeeded() == false) {
									vcFromName = sppJSONObject.getString(JSON_KEY_VC_NAME);
									vcFromNudge = sppJSONObject.getString(JSON_KEY_VC_OBJ_NAME);
									mainService.onFCMIncomingCallReceived(vcFromName, vcFromNudge);
								}
							} else if(subtype.equals(SUBTYPE_VALUE_MISSED_CALL)) {
								if (snailPhoneMgr.hasAuthInfoNeeded() == false) {
									// vcBNum is read under the im "bn" key; "bn" and "ts" arrive
									// as strings that parseInt turns into ints, e.g. "5" becomes
									// 5.
									vcBNum = Integer.parseInt(sppJSONObject.getString(JSON_KEY_IM_BNUM));
									vcFromName = sppJSONObject.getString(JSON_KEY_VC_NAME);
									vcFromNudge = sppJSONObject.getString(JSON_KEY_VC_OBJ_NAME);
									vcDomain = sppJSONObject.getString(JSON_KEY_VC_DOMAIN);
									vcTS = Integer.parseInt(sppJSONObject.getString(JSON_KEY_VC_TS));
									mainService.onFCMMissedCallReceived(vcFromName, vcFromNudge, vcDomain, vcTS, vcBNum);
								}
								
								// The extra call alert is closed for every missed call, whether or
								// not auth info is needed.
								if (CallActivity.getInstance() != null)
									CallActivity.getInstance().closeExtraCallAlert();								
							}
						}
					} else if(type.equals(TYPE_VALUE_IM)) {
						// imRid is set only on the im path; for vc it stays null when passed to
						// onNotifReceived.
						imRid = sppJSONObject.getString(JSON_KEY_IM_RID);

						String imText = null;
						if(sppJSONObject.has(JSON_KEY_IM_TXT))
							imText = sppJSONObject.getString(JSON_KEY_IM_TXT);

						// Both im variants need "bn" and "ts"; "txt" is optional and stays null
						// when absent.
						int imBNum = Integer.parseInt(sppJSONObject.getString(JSON_KEY_IM_BNUM)); 
						int imTS = Integer.parseInt(sppJSONObject.getString(JSON_KEY_IM_TS)); 
						// Example: a rid of "smsg12" takes this branch and also needs an "idx"
						// field; any other rid needs "e", "d", "n" and "mt".
						if(imRid.startsWith("smsg")) {
							int imIdx = Integer.parseInt(sppJSONObject.getString(JSON_KEY_IM_IDX));
							
							// index -1 triggers remote erase and is processed regardless of auth state
							if (imIdx == -1) {
								mainService.getIMDBAccessor().processSMsgNotif(imRid, imIdx, imText, imBNum, imTS);	
								// The notification is stored first, then the erase runs.
								mainService.doProcessRemoteErase();
							} else {
								if (snailPhoneMgr.hasAuthInfoNeeded() == false)
									mainService.getIMDBAccessor().processSMsgNotif(imRid, imIdx, imText, imBNum, imTS);
							}
						} else {
							String imFromEmail = sppJSONObject.getString(JSON_KEY_IM_FROM_EMAIL);
							String imFromDomain = sppJSONObject.getString(JSON_KEY_IM_FROM_DOMAIN);
							String imFromName = sppJSONObject.getString(JSON_KEY_IM_FROM_NAME);
							String imMT = sppJSONObject.getString(JSON_KEY_IM_MT);
							String imAT = null;
							if(sppJSONObject.has(JSON_KEY_IM_AT))
								imAT = sppJSONObject.getString(JSON_KEY_IM_AT);

							String imUnumStr = null;
							if(sppJSONObject.has(JSON_KEY_IM_UNUM))
								imUnumStr = sppJSONObject.getString(JSON_KEY_IM_UNUM);
							// A missing "un" key counts as 0.
							int imUNum = (imUnumStr != null ? Integer.parseInt(imUnumStr) : 0);
							if (snailPhoneMgr.hasAuthInfoNeeded() == false) {
								Log.i(LOGTAG, "[FCMFirebaseMessagingService.onMessageReceived] --> mainService.getIMDBAccessor().processMsgNotif");
								mainService.getIMDBAccessor().processMsgNotif(imFromEmail, imFromDomain, imFromName, imRid, imMT, imAT, imText, imBNum, imUNum, imTS);
							}
						}
					}
					
					// Runs for any non-null type, including unknown ones, after the type-specific
					// work.
					MainActivity mainActivity = MainActivity.getInstance();
					if(mainActivity != null) {
						mainActivity.onNotifReceived(imRid);
					}
				}
				
			} catch (JSONException e) {
				Log.e(LOGTAG, "[FCMFirebaseMessagingService.onMessageReceived] "+e.toString());
			}
		}

		// Reached after a JSONException too, since the catch only logs.
		wl.release();
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		
		// Update on config
		SnailPhoneConfig SPMgr = SnailPhoneManager.getInstance().config;
		// The token is kept through setGcmRegId and written out with the Main config type so it
		// persists.
		SPMgr.setGcmRegId(s);
		SPMgr.saveConfig(SnailPhoneEngine.ConfigType.Main);
		
		Log.w(LOGTAG, "[FCMFirebaseMessagingService.onNewToken] new Token received");
	}
	
	/**
	 * Only the exact string "1" passes; null, "0" or " 1" return false.
	 */
	public static boolean isFCMMessage(String pushKeyFcmStr) {
		if ( pushKeyFcmStr != null && pushKeyFcmStr.equals(JSON_KEY_FCM_VALUE_FCM_MESSAGE) ) { 
			return true;
		} else {
			return false;
		}
	}	
}
