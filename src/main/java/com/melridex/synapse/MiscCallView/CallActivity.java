package com.melridex.synapse.MiscCallView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.Contact.ContactItem;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MiscContactInfo.BaseInfoActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabContacts.ContactSelectActivity;
import com.melridex.synapse.TabContacts.ContactsFragment;
import com.melridex.synapse.TabMore.RecordsView.Record;
import com.melridex.synapse.TabMore.RecordsView.RecordsActivity;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CheckableButton;
import com.melridex.synapse.Utilities.widget.DigitsEditText;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.audio.AccountInfo;
import app.audio.AudioRouteManager;
import app.audio.BluetoothAudioManager;
import app.audio.BluetoothStateListener;
import app.audio.CallSoundTask;
import app.audio.AudioRoute;
import app.audio.HandoverPolicy;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneAppSpec;
import app.audio.SnailPhoneConfig;
import com.melridex.synapse.ReqCode;

/**
 * Full-screen call screen for the single current call. It receives engine call and media events,
 * person database results and Bluetooth state changes. Engine callbacks may arrive off the UI
 * thread, so every view change they cause is posted with runOnUiThread.
 */
public class CallActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, CheckableButton.OnCheckedChangeListener, PersonDBAccessor.CallbackListener, CallContext.CallListener, CallContext.MediaEngineListener, BluetoothStateListener
{
	public static final String LOGTAG = "CallActivity";

	private SynapseService mMainService;
	private CallContext mCallContext = null;
	private static CallActivity instance = null;

	private SnailPhoneManager mSPManager;
	private SnailPhoneConfig mCfgHandler;
	private AudioRouteManager mAudioController;
	private BluetoothAudioManager mBluetoothManager;
	private WifiManager mWifiMgr;
	private PersonDBAccessor mPersonDBAccessor;
	private Recorder mRecorder;

	private RelativeLayout mKeypadView = null;
	private DigitsEditText mDetDigits;
	private ImageView mIvDefaultPhoto;
	private ImageView mIvPhoto;
	private TextView mTvName;
	private TextView mTvState;
	private TextView mTvRunningTime;
	private ImageView mIvSignalStrength;
	private ArrayList<Drawable> mSignalStrengthDrawables;
	private TextView mTvNetworkType;
	private ImageView mIvCallSecurityInfo;
	private LinearLayout mLlIncCallControls;
	private Button mBtnDecline;
	private Button mBtnDeclineMsg;
	private Button mBtnAccept;
	private Button mBtnAcceptSafeNumberCall;
	private LinearLayout mLlCallControls;
	private Button mBtnEndCall;
	private Button mBtnMobileTransfer;
	private Button mBtnAddCall;
	private CheckableButton mCbtnCallRefer;
	private CheckableButton mCbtnKeypad;
	private CheckableButton mCbtnMute;
	private CheckableButton mCbtnSpeaker;
	private CheckableButton mCbtnHold;
	private CheckableButton mCbtnRecord;

	private Bitmap mTargetBitmap = null;

	private Animation mAniShowButtons;
	private Animation mAniHideButtons;
	private Animation mAniShowPhoto;
	private Animation mAniHidePhoto;

	private Handler mHandler;

	/**
	 * Created with the field initializers, before onCreate runs. It is started and stopped only
	 * when the "enable_prxms.b" app setting is on, which defaults to true.
	 */
	private SynapseUtils.ProximitySensor mProximitySensor = new SynapseUtils.ProximitySensor( this );
	private boolean mIsAlreadyCallClosed = false;
	private boolean mIsCallEnded = false;

	private BroadcastReceiver mHeadPhonePlugBroadcastReceiver = null;

	/**
	 * Route to fall back to when the speaker is switched off. The headset plug receiver keeps it
	 * at HEADPHONE or EARPIECE.
	 */
	private AudioRoute mAudioOutMode = AudioRoute.EARPIECE;

	/**
	 * Seconds left in the ringing hang-up delay window. It counts down from 5, and
	 * stopEndCallDealyTimer puts it back to 5.
	 */
	private int mEndCallDelayCnt = 5;

	private Timer mEndCallDelayTimer;

	/**
	 * Wi-Fi state captured at start, so onDestroy can turn Wi-Fi back on after auto handover
	 * switched it off during the call.
	 */
	private boolean mPrevWifiEnalbled;
	private boolean mSimStateReady;
	private boolean mIsAirplaneModeOn;
	private HandoverPolicy mCallNetMode;

	/**
	 * Values compared against getSafeCallMode(). 0 hides the safe-number accept button. 2 hides
	 * the normal accept button when the user has a "legm" number.
	 */
	private final static Integer FMC_CALL_ONLY = 0;
	private	final static Integer FMC_CALL_PLUS_SAFE_NUMBER_CALL = 1;
	private	final static Integer SAFE_NUMBER_CALL_ONLY = 2;

	// for call refer
	private int mCheckedTransferMode = 1; // 0: blind transfer, 1: attended transfer
	public int mAddedCallMode = -1; // 0: add call requested, 1: added call placed, -1: normal
	/**
	 * While true, a contact picked from the contact picker is added or transferred at once, with
	 * no confirmation dialog.
	 */
	private static boolean USE_DIRECT_CALL_REFER_WITHOUT_QUERY = true;
	public static final int ADDED_CALL_ALERT_NONE = -1;
	public static final int ADDED_CALL_ALERT_INITIAL = 0;
	public static final int ADDED_CALL_ALERT_ACCEPTED = 1;
	public static final int EXTRA_CALL_ALERT_DECLINED = 2;
	private AlertDialog mExtraCallAlert = null;

	/**
	 * Static, so a single session outlives each activity instance. Each new instance only swaps in
	 * its own callback.
	 */
	private static MediaSession mMediaSession = null;
	private static int DRC_MASTER_VOLUME_LEVEL_SPEAKER = 0x1000;

	 @Override
		public void onBluetoothStateChanged(final int state) {
			// Only states 1 and 3 switch the volume keys to stream 6 and show the Bluetooth
			// banner. Only state 1 also clears the speaker toggle. Any other state returns the
			// volume keys to the voice call stream.
			if(state == 1 || state == 3) {
					if (state == 1) {
									mCbtnSpeaker.setCheckedWithoutCallingListener(false);
					}
			runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setVolumeControlStream(6);

							LinearLayout llInfo = (LinearLayout) findViewById( R.id.call_llInfo );
							llInfo.setVisibility( View.VISIBLE );
							TextView tvMyCid = (TextView) findViewById( R.id.call_tvMyCid );
							tvMyCid.setText("블루투스 연결됨");
						}
					});
			}
			else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						}
					});
			}
	}

	@Override
	public SnailPhoneEngine.RetVal onCallProceeding( SnailPhoneEngine.SID sid , long msg , String code , int reason , boolean bHasEarlyMedia )
	{
		return SnailPhoneEngine.RetVal.OK;
	}

	@Override
	public SnailPhoneEngine.RetVal onCallConnected(SnailPhoneEngine.SID sid, long msg, long media) {
		// At connect time the proximity sensor is started only for incoming calls. For outgoing
		// calls onResume has already started it.
		if(mSPManager.config.getAppSettingsParser().getBoolean("call", "enable_prxms.b", true)){
			if(mCallContext.isIncomingCall()){
				mProximitySensor.start();
			}
		}

		// B2BUA support is detected only for outgoing calls, by the presence of an "X-FS-Support"
		// header in the connect message. It later decides whether mobile transfer, add call and
		// transfer are offered.
		if( !mCallContext.isIncomingCall() )
		{
			Boolean b2bua_call_supported = false;
			if( mSPManager.audioHelper != null && mSPManager.audioHelper.host.engine.spalGetValueWithHeaderFromMsg(msg, "X-FS-Support") != null )
			{
				b2bua_call_supported = true;
			}
			Log.i("CallActivity", "[CallActivity.java onCallConnected] b2bua_call_supported = "+b2bua_call_supported);

			mCallContext.setB2buaCallSupported(b2bua_call_supported);
		}

		return SnailPhoneEngine.RetVal.OK;
	}

	@Override
	public SnailPhoneEngine.RetVal onCallInviting( SnailPhoneEngine.SID sid , long msg , String code , int reason )
	{
		return SnailPhoneEngine.RetVal.OK;
	}

	@Override
	public void onCallReferRequested( final SnailPhoneEngine.SID callSID ,final String username , final String domain , final int port, final String transport)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Recording stops first, so the record entry belongs to the call being replaced
				// rather than to the referred call.
				mRecorder.stop();
				mCbtnRecord.setCheckedWithoutCallingListener(false);

				// The stream session of the current call is destroyed before the context is closed
				// by refer. After that, the same context starts a new outgoing call to the
				// referred target.
				mSPManager.callSession.context.engine.meControl( SnailPhoneEngine.MediaEngineControlType.DestroyCallStreamSession , callSID.value() , 0 , null );

				mCallContext.closeCallByRefer(true);
				mTvRunningTime.setText("00:00");

				mCbtnMute.setCheckedWithoutCallingListener(false);
				mCbtnKeypad.setCheckedWithoutCallingListener(false);
				mCbtnHold.setCheckedWithoutCallingListener(false);
				mAudioController.setMicMuted( false );

				mKeypadView.setVisibility( View.GONE );

				// The controls go back to the outgoing "calling" layout. Keypad, hold, record and
				// transfer stay disabled until the media engine reports Started for the new call.
				setCheckableButtonEnabled( mCbtnMute , true );
				setCheckableButtonEnabled( mCbtnKeypad , false );
				setCheckableButtonEnabled( mCbtnHold , false );
				setCheckableButtonEnabled( mCbtnRecord , false );
				setCheckableButtonEnabled( mCbtnCallRefer , false );
				mLlIncCallControls.setVisibility( View.INVISIBLE );
				mLlCallControls.setVisibility( View.VISIBLE );

				mBtnDecline.setEnabled( false );
				mBtnDeclineMsg.setEnabled( false );
				mBtnAccept.setEnabled( false );
				mBtnAcceptSafeNumberCall.setEnabled( false );
				mBtnEndCall.setEnabled( true );
				mTvRunningTime.setVisibility( View.INVISIBLE );

				// On success the name, notification and state text switch to the referred target,
				// and a fresh person lookup is requested. On failure the user sees an error toast
				// and the call is ended.
				if( mCallContext.startOutgoingCallWithReferredTarget(username , domain , port, transport))
				{
					final Person person = mCallContext.getPerson();
					String dispName;
					// An empty name falls back to the selected CID, hyphenated with the 9-digit
					// rule.
					if( person.getName().length() > 0 )
					{
						dispName = person.getDispName();
					}
					else
					{
						dispName = SynapseUtils.PhoneNumber.insertHyphen( mCallContext.getSelectedCID() , 9 );
					}
					byte[] smallImage = person.getPhoto().getSmallImage();
					Bitmap targetBitmap = null;

					if(smallImage != null)
					{
						targetBitmap = ImageUtils.decodeByteArray(smallImage);
					}

					final String strCallState = getString( R.string.text_call_transfered );
					final Bitmap targetBitmap_final = targetBitmap;
					final String dispName_final = dispName;

					mMainService.updateCallNotif(dispName_final , targetBitmap_final);
					mTvName.setText(dispName_final);
					mTvState.setText(strCallState);
					mTvState.setVisibility(View.VISIBLE);

	                mPersonDBAccessor.requestPersonByObjName( 1013 , 0 , 0 , mCallContext.getSelectedCID(), person.getDomain() , true );
				}
				else
				{
					Toast.makeText(CallActivity.this, "Unexpected error (-100)", Toast.LENGTH_LONG).show();
					endCall();
				}
			}
		});
	}

	@Override
	public void onCallReferAccepted( SnailPhoneEngine.SID sid )
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public SnailPhoneEngine.RetVal onCallRinging( SnailPhoneEngine.SID sid , long msg , boolean hasEarlyMedia )
	{
		// The hang-up delay window is opened only for Synapse-type calls. For other calls
		// mEndCallDelayCnt stays at 5, so End Call always hangs up at once.
		if( mCallContext.getCallType() == CallContext.CallType.Synapse )
		{
			startEndCallDelayTimer();
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTvState.setText( getString( R.string.text_ringing ) );
				mMainService.updateCallNotif(getString( R.string.text_ringing ));
			}
		});

		return SnailPhoneEngine.RetVal.OK;
	}

	@Override
	public void onCallTimeStarted( SnailPhoneEngine.SID sid )
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTvState.setText(mCallContext.getSelectedCID());
				mTvRunningTime.setVisibility(View.VISIBLE);
				mBtnMobileTransfer.setEnabled( true );
				mBtnAddCall.setEnabled( true );
			}
		});

	}

	@Override
	public void onCallRunning( SnailPhoneEngine.SID sid , int timeMinTens , int timeMinOnes , int timeSec , final String timeText )
	{
		Log.i("CallActivity", "[CallActivity.java onCallRunning] >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> time: " + timeText);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTvRunningTime.setText(timeText);
			}
		});

	}

	@Override
	public void onCallCancelled( SnailPhoneEngine.SID sid )
	{
	}

	@Override
	public void onCallTerminating( SnailPhoneEngine.SID sid )
	{
		// Called on the engine thread. The recording is stopped and saved before callEnded is
		// posted, so the record entry is written even if the activity finishes soon after.
		mRecorder.stop();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCbtnRecord.setCheckedWithoutCallingListener(false);
				callEnded(mCallContext.getFailAlertTitle(), mCallContext.getFailAlertMsg());
			}
		});
	}

	@Override
	public void onCallTerminated( SnailPhoneEngine.SID sid )
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mMainService.getCADManager().dismissSimple();
			}
		} );
	}

	@Override
	public void onCallUpdateReady( SnailPhoneEngine.SID sid , SnailPhoneEngine.CallUpdateType updateType , boolean isIncoming )
	{
		if( ( updateType == SnailPhoneEngine.CallUpdateType.CallHoldInactive ) || updateType == SnailPhoneEngine.CallUpdateType.CallMOH )
		{
			// Matches when exactly one side holds the call, the other side being free. In that
			// case recording is switched off and disabled.
			if( ( mCallContext.isOutHolded() && !mCallContext.isIncHolded() ) ||
					( !mCallContext.isOutHolded() && mCallContext.isIncHolded()))
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCbtnRecord.setChecked( false );
						setCheckableButtonEnabled( mCbtnRecord , false );
					}
				});
			}
		}
	}

	@Override
	public SnailPhoneEngine.RetVal onCallUpdating( SnailPhoneEngine.SID sid , long msg )
	{
		return SnailPhoneEngine.RetVal.OK;
	}

	@Override
	public SnailPhoneEngine.RetVal onCallUpdated( SnailPhoneEngine.SID sid , long msg , SnailPhoneEngine.CallUpdateType updateType )
	{
		return SnailPhoneEngine.RetVal.OK;
	}

	@Override
	public void onCallUpdateDone( SnailPhoneEngine.SID sid , final SnailPhoneEngine.CallUpdateType updateType , boolean isIncoming )
	{
		// This runs after a hold or music-on-hold update has finished. For updates this side
		// started, the hold toggle accepts touches again, since onHoldButtonTouch needs that
		// before it sends the next request.
		if( ( updateType == SnailPhoneEngine.CallUpdateType.CallHoldInactive ) || updateType == SnailPhoneEngine.CallUpdateType.CallMOH )
		{
			if( ( mCallContext.isOutHolded() && !mCallContext.isIncHolded() ) ||
					( !mCallContext.isOutHolded() && mCallContext.isIncHolded()))
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTvRunningTime.setText( R.string.text_call_hold );
					}
				});
			}

			if(!isIncoming) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCbtnHold.enableUserInteraction(true) ;
						setCheckableButtonEnabled( mCbtnRecord , false );
					}
				});
			}
		}
		else if( updateType == SnailPhoneEngine.CallUpdateType.CallUnhold )
		{
			// Recording is enabled again only once neither side holds the call.
			if( !mCallContext.isOutHolded() && !mCallContext.isIncHolded() )
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setCheckableButtonEnabled( mCbtnRecord , true );
					}
				});
			}

			if(!isIncoming) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCbtnHold.enableUserInteraction(true) ;
					}
				});
			}
		}
	}

	@Override
	public void onCallUpdateFailure( SnailPhoneEngine.SID sid , SnailPhoneEngine.CallUpdateType updateType , boolean isIncoming ,
			SnailPhoneEngine.ErrorType errorType , SnailPhoneEngine.ReasonType reasonType , String reason ) 
	{
		Log.i("CallActivity", "[CallActivity.java onCallUpdateFailure]  "+ ((isIncoming) ? "incoming update" : "outgoing update" ));
		// A failed update started by the other side leaves this side's controls unchanged.
		if( isIncoming ) return;

		// The hold toggle is put back to the state it had before the failed request, without
		// firing the listener again.
		if( ( updateType == SnailPhoneEngine.CallUpdateType.CallHoldInactive ) || updateType == SnailPhoneEngine.CallUpdateType.CallMOH )
		{
			runOnUiThread ( new Runnable() {
				@Override
				public void run() {
					mCbtnHold.setCheckedWithoutCallingListener(false);
					mCbtnHold.enableUserInteraction(true) ;
				}
			} );
		}
		else if( updateType == SnailPhoneEngine.CallUpdateType.CallUnhold )
		{
			runOnUiThread ( new Runnable() {
				@Override
				public void run() { 
					mCbtnHold.setCheckedWithoutCallingListener(true);
					mCbtnHold.enableUserInteraction(true) ;
				}
			} );
		}

		runOnUiThread ( new Runnable() {
			@Override
			public void run() {
				mMainService.getCADManager().showSimple2(
						getString( R.string.alert_title_alert ),
						"상대방이 요청을 받아 들일 수 없는 상황이니 잠시 후 다시 시도해 주세요."
						);
			}
		} );
	}

	@Override
	public void onCallStreamUpdated( SnailPhoneEngine.SID sid , SnailPhoneEngine.CallUpdateType updateType , boolean isIncoming )
	{
		if( updateType == SnailPhoneEngine.CallUpdateType.CallUnhold )
		{
			// The call sound task runs on the audio manager's handler, and only once neither side
			// holds the call any longer.
			if( !mCallContext.isOutHolded() && !mCallContext.isIncHolded() )
			{
				mAudioController.context.handler.post( new CallSoundTask( mAudioController , 1 ) );
			}
		}
	}

	@Override
	public SnailPhoneEngine.RetVal onCallStreamPrepared( SnailPhoneEngine.SID sid )
	{
		return SnailPhoneEngine.RetVal.OK;
	}

	@Override
	public void onCallReferNotified( final SnailPhoneEngine.SID sid ,  final int code)
	{
		runOnUiThread ( new Runnable() {
			@Override
			public void run() {
				// Only a final 200 counts as transfer success. Codes of 300 and above count as
				// failure. Any other code, such as 180, changes nothing.
				if( code == 200 )
				{
					Toast.makeText(CallActivity.this, "통화 전환이 성공했습니다.", Toast.LENGTH_LONG).show();
					mCallContext.closeCallByRefer(true);
					onCallTerminating( sid );
				}
				else if( code >= 300 )
				{
					Toast.makeText(CallActivity.this, "통화 전환이 실패하였습니다.", Toast.LENGTH_LONG).show();
					mCallContext.closeCallByRefer(false);
				}
			}
		} );
	}

	@Override
	public void onCallReferFailure( SnailPhoneEngine.SID sid , SnailPhoneEngine.ErrorType errorType , SnailPhoneEngine.ReasonType reasonType , String reason )
	{
		runOnUiThread ( new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CallActivity.this, "통화 전환이 실패하였습니다.", Toast.LENGTH_LONG).show();
			}
		} );
	}

	@Override
	public void onCallFailure( SnailPhoneEngine.SID sid , SnailPhoneEngine.ErrorType errorType , final SnailPhoneEngine.ReasonType reasonType , String reason )
	{
		// An Unauthorized failure shows the unauthorized dialog and does not call callEnded. Every
		// other failure goes through callEnded.
		if( reasonType == SnailPhoneEngine.ReasonType.Unauthorized )
		{
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					mMainService.getCADManager().showUnauthorized( CallActivity.this );
				}
			} );
		}
		else
		{
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					callEnded( mCallContext.getFailAlertTitle() , mCallContext.getFailAlertMsg() );
				}
			} );
		}
	}	

	@Override
	public void onCallMediaProxyPingAck( SnailPhoneEngine.SID sid , SnailPhoneEngine.StreamType streamType , int localSDPPort )
	{
	}

	@Override
	public void onCallReleased(SnailPhoneEngine.SID sid)
	{
	}

	@Override
	public void onMediaEngineFailure( String addr , SnailPhoneEngine.SID callSID , SnailPhoneEngine.MediaEngineFailureType type )
	{
	}

	@Override
	public void onMediaEngineStateChange( String addr , SnailPhoneEngine.SID callSID , SnailPhoneEngine.MediaEngineState state )
	{
		// Media start is the point where in-call controls become usable. Before it, they stay
		// disabled.
		if( state == SnailPhoneEngine.MediaEngineState.Started )
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mBtnEndCall.setEnabled(true);

					// mobile transfer is offered only for b2bua calls and when enabled by config
					Log.i("CallActivity" , "[CallActivity.java onMediaEngineStateChange] "+mSPManager.config.getMyPerson().getCNumberStringWithType("legm") + " : " + mCallContext.isB2buaCallSupported() + " : " + mSPManager.config.parserHolder.isMtransferAvailable()); 
					// The mobile transfer button needs both B2BUA support and the mobile transfer
					// config flag.
					if( mCallContext.isB2buaCallSupported() && mSPManager.config.parserHolder.isMtransferAvailable() )
					{
						mBtnMobileTransfer.setVisibility( View.VISIBLE );
					}
					else
					{
						mBtnMobileTransfer.setVisibility( View.INVISIBLE );
					}

					if( mCallContext.isB2buaCallSupported() )
					{
						// Add call is shown when the "use_add_call" spec value is present and is
						// anything other than "0". The spec is read while holding the parser
						// holder lock.
						boolean isUseAddCallBtn = false;
						synchronized(mCfgHandler.parserHolder)
						{
							String tmp = mCfgHandler.parserHolder.getSpec().getString("call", "use_add_call");
							if(tmp != null && !tmp.equals("0"))
								isUseAddCallBtn = true;
						}

						if(isUseAddCallBtn)
						{
							mBtnAddCall.setVisibility( View.VISIBLE );
						}
					}

					setCheckableButtonEnabled( mCbtnKeypad , true );
					// Only incoming calls enable the speaker here. Outgoing calls already enabled
					// it in onCreate while dialing.
					if(mCallContext.isIncomingCall()) setCheckableButtonEnabled( mCbtnSpeaker , true );
					setCheckableButtonEnabled( mCbtnMute , true );
					setCheckableButtonEnabled( mCbtnHold , true );
					setCheckableButtonEnabled( mCbtnRecord , true );

					// Transfer is always offered on Synapse-type calls. On other call types it
					// needs B2BUA support.
					Boolean isReferEnabled = false;
					if( mCallContext.getCallType() == CallContext.CallType.Synapse  ) isReferEnabled = true;
					else isReferEnabled = mCallContext.isB2buaCallSupported();

					setCheckableButtonEnabled( mCbtnCallRefer , isReferEnabled );
				}
			});
		}
	}

	@Override
	public void onMediaEngineRxStatistics( String addr , SnailPhoneEngine.SID callSID ,
			int rxRtp , int lossRtp , int dupRtp )
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				float filteredRxRatio = mCallContext.getFilteredRxRatio();
				int level;

				// Maps the filtered receive ratio to a signal level from 0 to 4, which indexes the
				// five signal drawables. For example, 92.5 gives level 3, and exactly 50.0 gives
				// level 0.
				if( filteredRxRatio > 95.0f ) level = 4;
				else if( filteredRxRatio > 90.0f ) level = 3;
				else if( filteredRxRatio > 80.0f ) level = 2;
				else if( filteredRxRatio > 50.0f ) level = 1;
				else level = 0;

				updateNetworkQuality(level);

				// in auto handover mode, drop Wi-Fi when its signal gets weak
				if( mCallNetMode == HandoverPolicy.AUTO_HANDOVER && mWifiMgr.isWifiEnabled() )
				{
					// The RSSI is bucketed into 10 levels, 0 to 9. Levels 0 to 5 switch Wi-Fi off,
					// but only when the SIM is ready to take over.
					if( WifiManager.calculateSignalLevel( mWifiMgr.getConnectionInfo().getRssi() , 10 ) < 6 )
					{
						if( mSimStateReady )  mWifiMgr.setWifiEnabled( false );
					}
				}
			}
		});
	}

	/**
	 * Routes headset media button presses into the call. A press while connecting accepts the
	 * call, and a press while connected ends it. Only ACTION_DOWN events act, so one press does
	 * not both accept and then end the call.
	 */
	private void setupMediaButtonEvent()
	{
		MediaSession.Callback msCB = new MediaSession.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent arg0) {
				if (Intent.ACTION_MEDIA_BUTTON.equals(arg0.getAction())) {
					KeyEvent keyEvent = (KeyEvent)arg0.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					if( keyEvent != null )
					{
						if( keyEvent.getAction() == KeyEvent.ACTION_DOWN ) {
							Log.i(LOGTAG, "[CallActivity.java setupMediaButtonEvent] onMediaButtonEvent >>> ACTION_DOWN~~~~~~~~~~~~~");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mCallContext != null) {
										if (mCallContext.isConnecting()) {
											acceptCall();
										} else if (mCallContext.isConnected()) {
											endCall();
										}
									}
								}
							});
						}
					}
				}
				return super.onMediaButtonEvent(arg0);
			}
		};
		// The session is created once per process. Later activities only replace the callback, and
		// onDestroy clears it again.
		if( mMediaSession == null ) {
			mMediaSession = new MediaSession( this , "CallActivity" );
			mMediaSession.setCallback(msCB);
		}
		else {
			mMediaSession.setCallback(msCB);
		}
	}
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// App lock type "2" selects the base onCreate variant that skips the sign-in password
		// check. Every other type, or a manager that is not yet set up, skips the passcode check
		// instead.
		SnailPhoneManager spm = SnailPhoneManager.getInstance();
		if(spm!= null && spm.config != null && spm.config.parserHolder !=null)
		{
			String lock = spm.config.parserHolder.getAppLockType();

			if("2".equals(lock))
				super.onCreateWithoutSignInPasswordCheck( savedInstanceState );
			else
				super.onCreateWithoutPasscodeCheck( savedInstanceState );
		}
		else
		{
			super.onCreateWithoutPasscodeCheck( savedInstanceState );
		}

		// These flags let the call screen show over the lock screen, wake the display and keep it
		// on.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );

		setContentView( R.layout.call );

		// The three early exits happen before any manager field is set. A dead service, a missing
		// service, or a missing or terminated call context each close the screen. The last case
		// also opens the main activity.
		if( SynapseService.doCheckDead( this ) )
		{
			finish();
			return;
		}

		mMainService = SynapseService.getInstance();
		if( mMainService == null )
		{
			finish();
			return;
		}

		mCallContext = mMainService.getCallContext();
		if( mCallContext == null || mCallContext.isTerminated() )
		{
			finish();
			SynapseApp.startMainActivity(this);
			return;
		}

		// These references are taken from the current manager instance. Everything below assumes
		// its config and call session are present.
		mSPManager = SnailPhoneManager.getInstance();
		mCfgHandler = mSPManager.config;
		mAudioController = mSPManager.callSession;
		mBluetoothManager = mAudioController.bluetoothController;

		mPersonDBAccessor = mMainService.getPersonDBAccessor();
		mPersonDBAccessor.subscribe( this );

		// Must run after mCfgHandler and mCallContext are set. It reads the config and may end the
		// call at once in cellular-only mode.
		initCallNetMode();

		mHandler = new Handler();
		if(mBluetoothManager.isHeadsetAvailable() && mSPManager.config.parserHolder.isBluetoothEnabled()){
			setVolumeControlStream(6);
		}
		else{
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		}

		// Transient focus is requested for the duration of the call and is abandoned in onDestroy.
		mAudioController.audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT );

		// The views and the recorder must be set before startUserInteraction, because engine
		// callbacks (onCallTerminating stops the recorder) may start arriving once this activity is
		// registered as listener.
		mRecorder = new Recorder();
		initUI();

		// Registers this activity as call, media and Bluetooth listener. If that fails, an already
		// terminated call only finishes the screen. Otherwise the call is ended.
		if( !mCallContext.startUserInteraction( this , this , this ) )
		{
			if( mCallContext.isTerminated() ) finish();
			else endCall();
			return;
		}

		Person targetPerson = mCallContext.getPerson();
		String dispName = ( targetPerson != null ) ? targetPerson.getName() : null;
		String incomingCallState = null;

		if( ( dispName != null ) && ( dispName.length() > 0 ) )
		{
			// A name equal to the object name means there is no display name yet. After a 30 ms
			// pause the user ID is looked up by object ID, and the stored person replaces the
			// target when one is found.
			if( dispName.equals(targetPerson.getObjectName(0)) ) {
				Log.i(LOGTAG, "[CallActvity.java onCreate] Thread.sleep(30) -->  person = mCallContext.getPerson()");
				try {
					Thread.sleep(30);
				} catch (InterruptedException ex) {
				}
				String userID = mPersonDBAccessor.getUsrIDByObjID(dispName,targetPerson.getDomain()) ;
				if(  userID != null ) {
					targetPerson =  mPersonDBAccessor.getPerson(userID,targetPerson.getDomain()) ;
				}
			}
			dispName = getDispInfo(targetPerson);
			incomingCallState = mCallContext.getSelectedCID();

			Log.i(LOGTAG, "[CallActvity.java onCreate] dispName = "+dispName + " incomingCallState = "+incomingCallState);

			mTvName.setText( dispName );
		}
		else
		{
			String selectedCID = mCallContext.getSelectedCID();
			String orgCode = getString(R.string.default_org_code);
			String strToRemove = "!!";
			int numOfDiditsInShortNumber = 5;
			// For the "cb21" org code, only numbers of 9 or more digits not starting with "00" are
			// hyphenated. By default the prefix is "!!" and the minimum is 5 digits. For example,
			// "0212345678" is hyphenated under "cb21", while "00821234" is not.
			if(orgCode != null && orgCode.equals("cb21"))
			{
				strToRemove = "00";
				numOfDiditsInShortNumber = 9;
			}
			if( selectedCID != null && !selectedCID.startsWith(strToRemove) && selectedCID.length() >= numOfDiditsInShortNumber )
			{
				selectedCID = SynapseUtils.PhoneNumber.insertHyphen( selectedCID );
			}

			incomingCallState = getString( R.string.text_unknown );

			mTvName.setText( selectedCID );
		}

		setCheckableButtonEnabled(mCbtnMute, true);
		boolean micMuted;
		synchronized( mAudioController )
		{
			micMuted = mAudioController.micMuted;
		}
		mCbtnMute.setCheckedWithoutCallingListener(micMuted);

		// Still connecting means incoming ringing or outgoing dialing. Either way, keypad, hold
		// and record stay disabled until media starts.
		if( mCallContext.isConnecting() )
		{
			if( mCallContext.isIncomingCall() )
			{
				mTvState.setText( incomingCallState );

				PersonItem Me = mSPManager.config.getMyPerson();
				if( mCallContext.isB2buaCallSupported() && mSPManager.config.parserHolder.isMtransferAvailable() )
				{
					mBtnMobileTransfer.setEnabled( true );

					Log.i("CallActivity","[CallActivity.java onCreate] isB2buaCallSupported mBtnAccept2 Enabled ");

					// Safe call mode 0 hides the safe-number accept button. Any other mode shows
					// it.
					if ( mSPManager.config.parserHolder.getSafeCallMode() == FMC_CALL_ONLY ) {
						mBtnAcceptSafeNumberCall.setVisibility( View.GONE );
					}else {
						mBtnAcceptSafeNumberCall.setVisibility( View.VISIBLE );
					}

					// In safe call mode 2, a user with a "legm" number can only accept through the
					// safe-number path.
					if( Me.getCNumberStringWithType("legm") != null && mSPManager.config.parserHolder.getSafeCallMode() == SAFE_NUMBER_CALL_ONLY){
						mBtnAccept.setVisibility( View.GONE );
					} else mBtnAccept.setVisibility( View.VISIBLE );

				}
				else
				{
					mBtnAcceptSafeNumberCall.setVisibility( View.GONE );

					mBtnDecline.setEnabled( true );
					mBtnDeclineMsg.setEnabled( true );

					mBtnAccept.setEnabled( true );
					mBtnAccept.setVisibility( View.VISIBLE );

					Log.i("CallActivity","[CallActivity.java onCreate] mBtnAccept Enabled");
				}

				// The decline-with-message button needs B2BUA support and the
				// music-on-hold-on-failure flag. It is also hidden while the safe-number accept
				// button is shown.
				if( !mCallContext.isB2buaCallSupported() || !mSPManager.config.parserHolder.isMohOnFailure() || mBtnAcceptSafeNumberCall.isShown())
				{
					Log.i("CallActivity","[CallActivity.java onCreate] mBtnDeclineMsg  GONE. ");
					mBtnDeclineMsg.setVisibility( View.GONE );
				}

				mLlIncCallControls.setVisibility( View.VISIBLE );
				mLlCallControls.setVisibility( View.INVISIBLE );

				mBtnEndCall.setEnabled( false );

				setCheckableButtonEnabled( mCbtnMute , false );
				setCheckableButtonEnabled( mCbtnSpeaker , false );
				setCheckableButtonEnabled( mCbtnCallRefer , false );
			}
			else
			{
				if( mCallContext.isRinging() )
				{
					mTvState.setText( getString( R.string.text_ringing ) );
				}
				else
				{
					mTvState.setText( getString( R.string.text_calling ) );
				}

				mLlIncCallControls.setVisibility( View.INVISIBLE );
				mLlCallControls.setVisibility( View.VISIBLE );
				mBtnDecline.setEnabled( false );
				mBtnDeclineMsg.setEnabled( false );
				mBtnAccept.setEnabled( false );
				mBtnAcceptSafeNumberCall.setEnabled( false );
				mBtnEndCall.setEnabled( true );
				mCbtnMute.setEnabled( false );
				setCheckableButtonEnabled( mCbtnMute , false );
				setCheckableButtonEnabled( mCbtnSpeaker , true );
				mCbtnSpeaker.setCheckedWithoutCallingListener( false );
				setCheckableButtonEnabled( mCbtnCallRefer , false );
			}

			setCheckableButtonEnabled( mCbtnKeypad , false );
			setCheckableButtonEnabled( mCbtnHold , false );
			setCheckableButtonEnabled( mCbtnRecord , false );

			mTvState.setVisibility( View.VISIBLE );
			mTvRunningTime.setVisibility( View.INVISIBLE );

		}
		else // 연결 상태
		{
			mLlIncCallControls.setVisibility( View.INVISIBLE );
			mLlCallControls.setVisibility( View.VISIBLE );
			mBtnDecline.setEnabled( false );
			mBtnDeclineMsg.setEnabled( false );
			mBtnAccept.setEnabled( false );
			mBtnAcceptSafeNumberCall.setEnabled( false );
			mBtnEndCall.setEnabled( true );

			setCheckableButtonEnabled( mCbtnMute , true );
			setCheckableButtonEnabled( mCbtnSpeaker , true );
			// Restores the speaker toggle from the current route when the screen is rebuilt
			// mid-call. Devices that need the routing API are checked through getRouting, and all
			// others through isSpeakerphoneOn.
			mCbtnSpeaker.setCheckedWithoutCallingListener(SystemInfo.Device.needRoutingAPI() ? ( mAudioController.audioManager.getRouting(AudioManager.MODE_NORMAL) == AudioManager.ROUTE_SPEAKER ) : mAudioController.audioManager.isSpeakerphoneOn());
			setCheckableButtonEnabled( mCbtnCallRefer , false );

			// enable buttons
			setCheckableButtonEnabled( mCbtnKeypad , true );
			// Hold stays disabled while the call is held by an interrupt. The hold toggle mirrors
			// only this side's hold, and recording needs both sides unheld.
			setCheckableButtonEnabled( mCbtnHold , !mCallContext.isHoldingByInterrupt() );
			mCbtnHold.setCheckedWithoutCallingListener(mCallContext.isOutHolded());
			setCheckableButtonEnabled( mCbtnRecord , !mCallContext.isIncHolded() && !mCallContext.isOutHolded() );

			mTvState.setVisibility( View.VISIBLE );
			mTvState.setText(mCallContext.getSelectedCID());
			mTvRunningTime.setVisibility( View.VISIBLE );

			mTvRunningTime.setText(mCallContext.getCurrentRunningTimeText());
		}

		// Both buttons start hidden and disabled, whatever was set above. Media start and call
		// time start reveal and enable them.
		mBtnMobileTransfer.setVisibility( View.INVISIBLE  );
		mBtnMobileTransfer.setEnabled( false );

		mBtnAddCall.setVisibility( View.INVISIBLE  );
		mBtnAddCall.setEnabled( false );

		// A Synapse call with an e-mail address longer than 3 characters is fetched at once, and
		// any result is copied into the call context person. Without such an address, an
		// asynchronous lookup by object name is queued, and onPersonDBEvent handles its result.
		if( mCallContext.isSynapseCall() )
		{
			byte[] largeImage = targetPerson.getPhoto().getLargeImage();
			if( largeImage != null )
			{
				showPhoto( largeImage , true );
			}

			if(targetPerson.getEmailAddr() != null && targetPerson.getEmailAddr().length() > 3) {
				Person requestedPerson = mPersonDBAccessor.requestPerson(1013, 0, 0, targetPerson.getEmailAddr(), targetPerson.getDomain(), true, true);
				if( requestedPerson != null )
				{
					Log.i("CallActivity","[CallActivity.java onCreate] mPersonDBAccessor.requestPerson dispName = "+requestedPerson.getName());

					requestedPerson.copyTo( mCallContext.getPerson() );
				}
				else
				{
					Log.i("CallActivity","[CallActivity.java onCreate]  mPersonDBAccessor.requestPerson --> NULL");
				}
			}
			else
			{
				Log.i("CallActivity","[CallActivity.java onCreate]  mPersonDBAccessor.requestPersonByObjName selectedCID = "+mCallContext.getSelectedCID());
				mPersonDBAccessor.requestPersonByObjName( 1013 , 0 , 0 , mCallContext.getSelectedCID(), targetPerson.getDomain() , true );
			}
		}
		else
		{
			// For non-Synapse calls, a CID lookup runs only when the name or both photos are
			// missing. The lookup key is the CID with a "." prefix.
			if( (targetPerson.getName().length() == 0 )
					|| (targetPerson.getPhoto().getLargeImage() == null && targetPerson.getPhoto().getSmallImage() == null ))
			{
				String selectedCID = mCallContext.getSelectedCID();

				mPersonDBAccessor.requestPersonByCID( 1013 , 0 , 0 , "."+selectedCID , targetPerson.getDomain() , true );
			}

			byte[] photoBytes = targetPerson.getPhoto().getLargeImage();
			if( photoBytes == null )
			{
				photoBytes = targetPerson.getPhoto().getSmallImage();
			}
			if( photoBytes != null )
			{
				showPhoto( photoBytes , true );
			}
		}

		// Published only after setup is complete. Dialog code and the extra-call path check
		// getInstance() before acting.
		setInstance(this);

		((SynapseApp)getApplicationContext()).setCallActivityTriggered(false);

		// Handles a call that began terminating while this screen was being built. Otherwise that
		// termination event would be missed.
		if( mCallContext.isTerminating() ) callEnded( mCallContext.getFailAlertTitle() , mCallContext.getFailAlertMsg() );

		// Registers the headset receiver, and then the media button callback.
		regigsterHeadPhonePlugBroadcastReceiver();
		setupMediaButtonEvent();

		String transferMode = mSPManager.config.parserHolder.getCallTransferMode();
		// Config value "1" preselects blind transfer (0). Every other value preselects attended
		// transfer (1).
		mCheckedTransferMode = 1;
		if(transferMode.equals("1")) mCheckedTransferMode = 0;

	}

	@Override
	public void onPause()
	{
		super.onPause();

		if(mSPManager.config.getAppSettingsParser().getBoolean("call", "enable_prxms.b", true)){
			mProximitySensor.stop();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(mSPManager.config.getAppSettingsParser().getBoolean("call", "enable_prxms.b", true)){
			// After leaving and coming back, the sensor runs for outgoing calls and for connected
			// incoming calls. It never runs while an incoming call is still ringing.
			if(!mCallContext.isIncomingCall() || mCallContext.isConnected()){
				mProximitySensor.start();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		Log.i(LOGTAG, "[CallActivity.java onDestroy] >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );

		// Leaving the screen while the call is active ends the call, so no call outlives its
		// screen.
		if( mCallContext != null && ( mCallContext.isConnecting() || mCallContext.isConnected() ) )
		{
			endCall();
			mCallContext.stopCallRunningTimeRefresher();
		}

		// Stops the delay timer so no timer thread keeps counting after the activity is gone.
		stopEndCallDealyTimer();

		// Unsubscribes through the service instance only once the service is ready, instead of
		// through the field.
		SynapseService.runIfServiceIsReady( new Runnable() {
			@Override
			public void run() {
				SynapseService.getInstance().getPersonDBAccessor().unsubscribe( CallActivity.this );
			}
		} );

		if( mTargetBitmap != null )
		{
			mTargetBitmap.recycle();
			mTargetBitmap = null;
		}

		// Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, which hands the volume keys
		// back to the default stream.
		setVolumeControlStream(Integer.MIN_VALUE);
		if(mAudioController != null)
		{
			if(mAudioController.audioManager != null)
				mAudioController.audioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioController.audioManager.abandonAudioFocus( null );
		}

		if(mHeadPhonePlugBroadcastReceiver != null) unregisterReceiver(mHeadPhonePlugBroadcastReceiver);

		if( mCallContext != null )
		{
			mCallContext.finishUserInteraction();
		}

		// Turns Wi-Fi back on whenever it was on at start. This undoes the Wi-Fi shutdown of auto
		// handover.
		if( mPrevWifiEnalbled ) mWifiMgr.setWifiEnabled( true );

		// The static media session is kept, but its callback is dropped so it cannot reach this
		// finished activity.
		if( mMediaSession != null ) mMediaSession.setCallback(null);

		if( mMainService != null ) mMainService.removeCallNotif();
		// Cleared just before super.onDestroy, so getInstance() is null for code running after
		// teardown.
		setInstance(null);
		super.onDestroy();
	}

	@Override
	public void onClick( View v )
	{
		Person Me = mSPManager.config.getMyPerson();

		switch( v.getId() )
		{
			case R.id.call_btnAccept:
				Log.i( LOGTAG , "[CallActivity.java onClick] acceptCall "+v.getId());
				acceptCall();
				break;

			case R.id.call_btnAcceptSafeNumberCall:
				Log.i( LOGTAG , "[CallActivity.java onClick] Mobile AccceptCall "+v.getId());

				// With a "legm" number, the call is forwarded to the mobile leg rather than
				// accepted here. Without one, the call is accepted and then referred to the "legm"
				// target.
				if( Me.getCNumberStringWithType("legm") != null ) {
					Toast.makeText(CallActivity.this , R.string.button_answercall_mobile , Toast.LENGTH_LONG).show();
					String forwardTo = mCfgHandler.getSipSncc();
					// The forward target is the SNCC number if it has at least 4 characters, and
					// otherwise the "legf" number.
					if(forwardTo == null || forwardTo.length() < 4) forwardTo = Me.getCNumberStringWithType("legf");

					if(forwardTo != null && forwardTo.length()>1) {
						Log.i( LOGTAG , "[CallActivity.java onClick] Mobile AccceptCall : updateObjectCallForwardNumber " + Me.getObjectName(0));

						// Order matters. The forward number is updated at 500 ms. Then at 1500 ms
						// the call is closed with the end sound muted, and the native dialer calls
						// the forward target.
						mHandler.postDelayed( new Runnable() {
							@Override
							public void run() {
								mSPManager.uamHelper.updateCallForwardNumber("smt0000"+Me.getObjectName(0));
							}
						} , 500);
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mCallContext.enableEndCallSound( false );
								mCallContext.closeCallByMobileTransfer();
								String phoneNumber = mCfgHandler.getSipSncc();
								if(phoneNumber == null || phoneNumber.length() < 4) phoneNumber =  Me.getCNumberStringWithType("legf");

								SynapseUtils.openAndroidCall( instance , phoneNumber );
							}
						} , 1500);
					}else{
						mSPManager.uamHelper.updateCallForwardNumber("smt"+Me.getCNumberStringWithType("legm") );

						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mCallContext.closeCallByMobileTransfer();
							}
						} , 500);
					}
				}else {
					// Accepts first, then refers 500 ms later, so the refer acts on an answered
					// call. The SIP realm falls back to the SIP domain when it is null.
					acceptCall();

					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							String sipRealm = mCfgHandler.getSipRealm();
							if(sipRealm == null) sipRealm = mCfgHandler.getSipDomain();

							mCallContext.referCall( Me.getCNumberStringWithType("legm") , sipRealm , mSPManager.config.getSipServerPort() , mSPManager.config.getSipTransportType() );
						}
					} , 500);

				}
				break;

			case R.id.call_btnDecline:
				endCall();
				break;

			case R.id.call_btnDecline_msg:
				final String[] decline_msgs = new String[]{
						getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_0),
						getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_1),
						getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_2),
						getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_3),
						getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_4),
						getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_5),
						getString(R.string.text_settings_call_voice_msg_for_decling_incoming_call_6)};

				Integer index = mCfgHandler.getAppSettingsParser().getInt32("call", "decline_msg_idx.i32");

				// Negative stored indexes fall back to the first message.
				if(index < 0 || index > decline_msgs.length)
					index = 0;

				AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle( getString( R.string.text_settings_call_voice_msg_for_decling_incoming_call ) )
				.setSingleChoiceItems(decline_msgs, index, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Log.i("CallActivity" , "[CallActivity.java onClick] call_btnDecline_msg["+i+"] = "+decline_msgs[i]);
						mSPManager.uamHelper.manager.engine.uamUpdateObjectDeclineMsgIdx(i);

						// The chosen message index goes to the server first, and the call is
						// declined 700 ms later. A nonzero choice is replaced by the configured
						// index again at 1500 ms, after the decline.
						Handler handler = new Handler();
						handler.postDelayed( new Runnable() {
							@Override
							public void run() {
								endCall();
							}
						} , 700);

						// restore the configured decline message index after declining
						if(i != 0){
							handler.postDelayed( new Runnable() {
								@Override
								public void run() {
									int index = mCfgHandler.getAppSettingsParser().getInt32("call", "decline_msg_idx.i32");

									if(index < 0 || index > decline_msgs.length) index = 0;
									mSPManager.uamHelper.manager.engine.uamUpdateObjectDeclineMsgIdx(index);
								}
							} , 1500);
						}
					}
				})
				.setNegativeButton(getString(R.string.button_cancel), null)
				.show();

				// The dialog title and divider are recolored through platform resource IDs. Either
				// ID can be missing, which yields 0, and each step is skipped in that case.
				int titleID = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
				if (titleID != 0)
				{
					TextView title = (TextView) dlg.findViewById(titleID);
					if (title != null)
						title.setTextColor(getResources().getColor(R.color.mainAppColor));
				}
				titleID = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				if (titleID != 0)
				{
					View titleDivider = dlg.findViewById(titleID);
					if (titleDivider != null)
						titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
				}
				break;

			case R.id.call_btnMobileTransfer:
			{
				Log.i("CallActivity" , "[CallActivity.java onClick] mobileTransfer : "+"getMyRealm() = "+mCfgHandler.getSipRealm()+" getMyDomain() = "+mCfgHandler.getSipDomain() + " : "+mCfgHandler.getSipServerPort());
				String forwardTo = mCfgHandler.getSipSncc();
				if(forwardTo == null || forwardTo.length() < 4) forwardTo = Me.getCNumberStringWithType("legf");
				if(forwardTo != null && (Me.getCNumberStringWithType("legm") != null) ) {
					mCallContext.attXferCall("0000"+Me.getObjectName(0));
					mHandler.postDelayed( new Runnable() {
						@Override
						public void run() {
							mCallContext.enableEndCallSound(false);
							mCallContext.closeCallByMobileTransfer();
							String phoneNumber = mCfgHandler.getSipSncc();
							if(phoneNumber == null || phoneNumber.length() < 4) phoneNumber =  Me.getCNumberStringWithType("legf");

							SynapseUtils.openAndroidCall( instance , phoneNumber );
						}
					} , 1500);
				} else if( Me.getCNumberStringWithType("legm") != null ) {
					mCallContext.enableEndCallSound(false);
					mCallContext.referCall( Me.getCNumberStringWithType("legm") , Me.getDomain() , mCfgHandler.getSipServerPort() , mCfgHandler.getSipTransportType() );
				}
				break;
			}
			case R.id.call_btnAddCall:
			case R.id.call_btnCallRefer:
			{
				// Add call and transfer share this dialog, and mAddedCallMode tells the two apart.
				// 0 means add call, and -1 means transfer.
				if(v.getId() == R.id.call_btnAddCall) mAddedCallMode = 0;
				else mAddedCallMode = -1;

				final boolean[] select_in_edittext = {true};

				if(getInstance() != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

					// Forces the soft keyboard up for the number field. Every dialog exit below
					// hides it again.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

					final EditText etInput = new EditText( this );
					etInput.setInputType( InputType.TYPE_CLASS_NUMBER );
					etInput.requestFocus();

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder( this );

					if(mAddedCallMode == ADDED_CALL_ALERT_INITIAL) {
						alertBuilder.setTitle( getString( R.string.alert_msg_enter_the_added_call_number ) );
					}else{
						alertBuilder.setTitle( getString( R.string.alert_msg_enter_the_transfered_number ) );

						final CharSequence[] transferModes = new CharSequence[] { getString(R.string.alert_radio_blind_transfer) , getString(R.string.alert_radio_attended_transfer) };
						alertBuilder.setSingleChoiceItems(transferModes, mCheckedTransferMode, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.i(LOGTAG, " "+which + " : " + transferModes);
								mCheckedTransferMode = which;
							}
						});
					}

					alertBuilder.setView( etInput );
					alertBuilder.setPositiveButton( getString( R.string.button_ok ) , new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog , int i )
						{
							String targetNumber = etInput.getText().toString();
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

							// An empty number does nothing except re-enable the transfer button.
							if( targetNumber.length() > 0 )
							{
								String sipRealm = mCfgHandler.getSipRealm();
								if(sipRealm == null) sipRealm = mCfgHandler.getSipDomain();

								// Add call marks the mode as ACCEPTED (1). Any later contact pick
								// is then treated as a transfer.
								if(mAddedCallMode == ADDED_CALL_ALERT_INITIAL) {
									Log.i("CallActivity", "[CallActivity.java onClick] addCall : " + targetNumber + "@" + "realm=" + mCfgHandler.getSipRealm() + " @domain=" + mCfgHandler.getSipDomain() + " : " + mCfgHandler.getSipServerPort());
									mCallContext.addCall(targetNumber);
									mAddedCallMode = ADDED_CALL_ALERT_ACCEPTED;
								} else {
									Log.i("CallActivity", "[CallActivity.java onClick] referCall : " + targetNumber + "@" + "realm=" + mCfgHandler.getSipRealm() + " @domain=" + mCfgHandler.getSipDomain() + " : " + mCfgHandler.getSipServerPort());

									// Choice 0 is blind transfer through refer, using realm, port
									// and transport. Choice 1 is attended transfer, which needs
									// only the number.
									if(mCheckedTransferMode == 0) {
										mCallContext.referCall(targetNumber, sipRealm, mCfgHandler.getSipServerPort(), mCfgHandler.getSipTransportType());
									} else {
										mCallContext.attXferCall(targetNumber);
									}
								}
							}else {
								setCheckableButtonEnabled(mCbtnCallRefer, true);
							}
						}
					});

					if (mCfgHandler.parserHolder.isBizContactsEnabled()) {
						int flag_menu = mCfgHandler.parserHolder.getTopMenuFlag();

						// look for the biz contacts entry among the five 4-bit top menu slots
						int idx = 0;
						// Worked example: 0x00310 has 0 in the lowest nibble and 1 in the next, so
						// the loop stops with idx 1 and the biz contacts button is added. Without
						// a nibble equal to 1, idx reaches 5 and no button is added.
						while (idx < 5) {
							if ((flag_menu & 0xf) != 1)
								flag_menu >>= 4;
							else
								break;

							idx++;
						}

						if (idx < 5) {
							alertBuilder.setNeutralButton(getString(R.string.button_switch_to_biz_contact), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									select_in_edittext[0] = false;
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

									selectReferedNumberFromContactsViewController();
									Log.i(LOGTAG, "[CallActivity.java onClick] Swtich to BizContact");
								}
							});
						}
					}

					alertBuilder.setNegativeButton( getString( R.string.button_cancel ) , new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog , int i )
						{
							setCheckableButtonEnabled(mCbtnCallRefer , true);
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
							// Cancel clears the add-call mode, so a later contact pick is handled
							// as a transfer.
							mAddedCallMode = -1;
							Log.i("CallActivity" , "[CallActivity.java onClick] Cancel CallRefer");
						}
					});
					AlertDialog alert = alertBuilder.create();
					alert.show();

					int titleId = alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
					if (titleId != 0)
					{
						TextView title = (TextView) alert.findViewById(titleId);
						if (title != null)
							title.setTextColor(getResources().getColor(R.color.mainAppColor));
					}
					titleId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					if (titleId != 0)
					{
						View titleDivider = alert.findViewById(titleId);
						if (titleDivider != null)
							titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
					}
				}
				break;
			}
			case R.id.call_btnEndCall:
			{
				// Ending, transfer and add call are disabled at once, so repeated taps cannot send
				// a second request during the delay.
				mBtnEndCall.setEnabled( false );
				mBtnMobileTransfer.setEnabled( false );
				mBtnAddCall.setEnabled( false );

				// while ringing, postpone the hang-up until the delay timer runs out
				if( mEndCallDelayCnt > 0 && mEndCallDelayCnt < 5 && mCallContext.isRinging()  )
				{
					mMainService.getCADManager().showSimple2( "알림" , "통화 종료 중입니다..." );
					// delayTime is captured before stopEndCallDealyTimer resets the counter to 5.
					// For example, at 2 seconds left the hang-up is posted 2000 ms later. A
					// counter of 5 or 0, or a call that is not ringing, ends the call at once.
					final int delayTime = mEndCallDelayCnt*1000;
					mTvState.setText( getString(R.string.text_call_ending) );
					stopEndCallDealyTimer();

					mHandler.postDelayed( new Runnable() {
						@Override
						public void run() {
							Log.i( LOGTAG , "[CallActivity.java onClick] endCall delay time: "+delayTime);
							endCall();
						}
					} , delayTime);
					break;
				}

				endCall();
				break;
			}
		}
	}

	@Override
	public boolean onLongClick( View v )
	{
		return false;
	}

	@Override
	public boolean onKeyDown( int keyCode , KeyEvent event )
	{
		// The back key is handled first and sends the app home without ending the call.
		if( SynapseUtils.onKeyBackToGoHome( this , keyCode , event ) )
		{
			return true;
		}

		// Volume keys are captured only while an incoming call is ringing. There they run sound
		// task 6 and are consumed, so the ringing volume does not change.
		if( ( keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP ) || !mCallContext.isIncomingCall() || !mCallContext.isConnecting() )
		{
			return super.onKeyDown( keyCode , event );
		}

		// volume keys during an incoming call
		mAudioController.context.handler.post( new CallSoundTask( mAudioController , 6 ) );
		return true;
	}

	@Override
	public boolean onCheckedChanged( CheckableButton buttonView , boolean isChecked )
	{
		switch( buttonView.getId() )
		{
			case R.id.call_cbtnKeypad:
				if( isChecked )
				{
					mKeypadView.setVisibility( View.VISIBLE );
					mIvPhoto.setVisibility( View.INVISIBLE );
					mIvDefaultPhoto.setVisibility( View.INVISIBLE );
				}
				else
				{
					// Closing the keypad clears the typed digits. It then shows the contact photo,
					// or the default photo when none is decoded.
					mDetDigits.clearDigits();
					mKeypadView.setVisibility( View.GONE );

					if( mTargetBitmap != null )
					{
						mIvPhoto.setVisibility( View.VISIBLE );
					}
					else
					{
						mIvDefaultPhoto.setVisibility( View.VISIBLE );
					}
				}

				break;

			case R.id.call_cbtnMute:
				mAudioController.setMicMuted( isChecked );

				break;

			case R.id.call_cbtnSpeaker:
				boolean routeApplied;
				synchronized( mAudioController )
				{
					routeApplied = mAudioController.routeApplied;
				}
				// Until the audio controller reports a route, the toggle is rejected and false
				// goes back to the button.
				if( !routeApplied )
				{
					return false;
				}

				if( isChecked )
				{

					mAudioController.setDrcAmpLevel( 0 );
					{
						Log.i(LOGTAG,"[CallActivity.java onCheckedChanged] <<<<<<<<<<<<<< call_cbtnSpeaker setDRCMasterAmpLevel : "+ mSPManager.deviceParams.drcMasterVolume / 8 + " >>>>>>>>>>>>>>>");
						// Integer division by 8, so 64 gives 8. A result of -1, from master
						// volumes -8 to -15, falls back to the device's TX DRC amp level.
						int txAmpLevel = mSPManager.deviceParams.drcMasterVolume / 8;
						SnailPhoneManager manager = mAudioController.context;
						manager.engine.meControl( SnailPhoneEngine.MediaEngineControlType.AudioSetTXDRCAmpLevel , ( txAmpLevel == -1 ) ? manager.deviceParams.txDrcAmpLevel : txAmpLevel , 0 , null );
					}

					mAudioController.setRoute( AudioRoute.SPEAKERPHONE , true );
					Log.i( LOGTAG , "[CallActivity.java onCheckedChanged] <<<<<<<<<<<<<< setAudioCapturerStream(MediaRecorder.AudioSource.VOICE_COMMUNICATION  >>>>>>>>>>>>>>>" );
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				}
				else
				{
					mAudioController.setDrcAmpLevel( mSPManager.deviceParams.drcAmpLevel );
					mAudioController.setDrcMasterVolume( mSPManager.deviceParams.drcMasterVolume );
					Log.i(LOGTAG,"[CallActivity.java onCheckedChanged] <<<<<<<<<<<<<< setAudioCapturerStream : "+mSPManager.deviceParams.capturerStreamType + " >>>>>>>>>>>>>>>");

					// Turning the speaker off restores the headset or earpiece route tracked by
					// the plug receiver. If a Bluetooth headset is present, the volume keys go
					// back to stream 6.
					mAudioController.setRoute( mAudioOutMode , true );

					if(mBluetoothManager.isHeadsetAvailable()){
						setVolumeControlStream(6);
					}

				}

				break;

			case R.id.call_cbtnHold:
				// Touches from the user never count as an interrupt hold. Only holdCall passes
				// byInterrupt through.
				onHoldButtonTouch( isChecked , false );

				break;

			case R.id.call_cbtnRecord:
				if( isChecked )
				{
					// If recording cannot start, the user gets a toast and false goes back to the
					// button.
					if( !mRecorder.start() )
					{
						Toast.makeText( this , getString( R.string.toast_voice_rec_failed ) , Toast.LENGTH_LONG ).show();
						return false;
					}
				}
				else
				{
					mRecorder.stop();
				}

				break;
		}

		return true;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode , resultCode , data );

		// Request 120 is the contact picker opened by
		// selectReferedNumberFromContactsViewController. Only result code 3 carries a picked
		// person.
		if( requestCode == ReqCode.CONTACTSELECT_ACTIVITY )
		{
			if( resultCode == 3 )
			{
				Person referedPerson = ( Person ) data.getSerializableExtra( "com.melridex.synapse.Person" );
				if( referedPerson != null )
				{
					String targetCidOrUri = null;
					String targetObjName = null;
					String targetDomain = null;
					int targetPort = 0;
					String targetTransport = null;
					// Device contacts are dialed through the outbound server. The target is the
					// account prefix plus the number with special characters removed. The "fext"
					// type takes its prefix from photoUrl, and other types from note.
					if(referedPerson.isDevContact()) {
						PersonItem.CNumber cnumber = referedPerson.getCNumberByPriority();
						AccountInfo account = mSPManager.config.findOutboundEnabledServer();
						if(cnumber != null) {
							String	cid;
							if(cnumber.type.equals("fext"))
								cid = account.photoUrl;
							else
								cid = account.note;
							targetObjName = SynapseUtils.removeSpecialCharactersInPhoneNumber(cnumber.cnumber);
							cid += targetObjName;
							targetCidOrUri = cid;
						}

						// For account-based targets, transport comes from account.domain, domain
						// from account.label and port from account.count.
						targetTransport = account.domain;
						targetDomain = account.label;
						targetPort = account.count;
					}else if( referedPerson.getObjectName(0) != null ) {
						targetCidOrUri = targetObjName = referedPerson.getObjectName(0);
						targetDomain = referedPerson.getDomain();
						targetPort = referedPerson.getPort();
						targetTransport = mSPManager.config.getSipTransportType();
					} else {
						// A person from some other domain is reachable only when an external
						// server is configured for that domain. Otherwise the target stays null
						// and the user gets the failure dialog.
						AccountInfo account = mSPManager.config.findExternalServerByDomain(referedPerson.getDomain());

						if( account  != null) {
							PersonItem.CNumber cnumber = referedPerson.getCNumberByPriority();
							if(cnumber != null) {
								String	cid;
								if(cnumber.type.equals("fext"))
									cid = account.photoUrl;
								else
									cid = account.note;
								targetObjName = SynapseUtils.removeSpecialCharactersInPhoneNumber(cnumber.cnumber);
								cid += targetObjName;
								targetCidOrUri = cid;
							}

							targetTransport = account.domain;
							targetDomain = account.label;
							targetPort = account.count;
						}
					}
					if( targetCidOrUri != null )
					{
						// Picking the party already on the call, with the same CID and the same
						// domain, is refused with a dialog.
						if(targetCidOrUri.equals(mCallContext.getSelectedCID()) && targetDomain.equals(mCallContext.getPerson().getDomain()))
						{
							if(getInstance() != null)
							{
								AlertDialog dlg = new AlertDialog.Builder( this )
								.setTitle( getString(R.string.alert_title_call_transfering_fail) )
								.setMessage( getString(R.string.alert_msg_call_transfering_fail_by_same_cid) )
								.setCancelable( false )
								.setPositiveButton( getString( R.string.button_ok ) , null )
								.show();

								int titleID = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
								if (titleID != 0)
								{
									TextView title = (TextView) dlg.findViewById(titleID);
									if (title != null)
										title.setTextColor(getResources().getColor(R.color.mainAppColor));
								}
								titleID = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
								if (titleID != 0)
								{
									View titleDivider = dlg.findViewById(titleID);
									if (titleDivider != null)
										titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
								}
							}
						}
						else {
							if (USE_DIRECT_CALL_REFER_WITHOUT_QUERY) {
								// This applies the same add or transfer rule as the number dialog.
								// In transfer mode, the checked choice 0 means blind refer, and 1
								// means attended transfer.
								if (mAddedCallMode == ADDED_CALL_ALERT_INITIAL) {
									mCallContext.addCall(targetCidOrUri);
									mAddedCallMode = ADDED_CALL_ALERT_ACCEPTED;
								} else {
									if (mCheckedTransferMode == 0) {
										mCallContext.referCall(targetCidOrUri, targetDomain, targetPort, targetTransport);
									} else {
										mCallContext.attXferCall(targetCidOrUri);
									}
								}
							} else {
								// The confirmation text includes the display name only when the
								// person has a name, with the object name in parentheses.
								// Otherwise only the object name is shown.
								String confirmMsg = referedPerson.getName().length() > 0 ?
										mAddedCallMode == ADDED_CALL_ALERT_INITIAL ?
												getString(R.string.button_addcall) + " '" + referedPerson.getDispName() + "(" + targetObjName + ")" + "'"
												: getString(R.string.alert_msg_call_transfering_1) + " '" + referedPerson.getDispName() + "(" + targetObjName + ")" + "'" + getString(R.string.alert_msg_call_transfering_2)
										: mAddedCallMode == ADDED_CALL_ALERT_INITIAL ? getString(R.string.button_addcall) + " '" + targetObjName + "'" : getString(R.string.alert_msg_call_transfering_1) + " '" + targetObjName + "'" + getString(R.string.alert_msg_call_transfering_2);

								final String callReferredTargetCID = targetCidOrUri;
								final String callReferredDomain = targetDomain;
								final int callReferredPort = targetPort;
								final String callReferredTransport = targetTransport;

								AlertDialog dlg = new AlertDialog.Builder(this)
										.setTitle(mAddedCallMode == ADDED_CALL_ALERT_INITIAL ? getString(R.string.button_addcall) : getString(R.string.alert_title_call_transfering))
										.setMessage(confirmMsg)
										.setCancelable(false)
										.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												String transferMode = mSPManager.config.parserHolder.getCallTransferMode();
												if (mAddedCallMode == ADDED_CALL_ALERT_INITIAL) {
													mCallContext.addCall(callReferredTargetCID);
													mAddedCallMode = ADDED_CALL_ALERT_ACCEPTED;
												} else {
													if (transferMode.equals("1")) {
														mCallContext.referCall(callReferredTargetCID, callReferredDomain, callReferredPort, callReferredTransport);
													} else {
														mCallContext.attXferCall(callReferredTargetCID);
													}
												}
											}
										})
										.setNegativeButton(getString(R.string.button_cancel), null)
										.show();

								int titleID = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
								if (titleID != 0) {
									TextView title = (TextView) dlg.findViewById(titleID);
									if (title != null)
										title.setTextColor(getResources().getColor(R.color.mainAppColor));
								}
								titleID = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
								if (titleID != 0) {
									View titleDivider = dlg.findViewById(titleID);
									if (titleDivider != null)
										titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
								}
							}
						}
					}
					else if( getInstance() != null )
					{
						AlertDialog dlg = new AlertDialog.Builder( this )
						.setTitle( getString(R.string.alert_title_call_transfering_fail) )
						.setMessage( getString(R.string.alert_msg_call_transfering_fail) )
						.setCancelable( false )
						.setPositiveButton( getString( R.string.button_ok ) , null )
						.show();

						int titleID = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
						if (titleID != 0)
						{
							TextView title = (TextView) dlg.findViewById(titleID);
							if (title != null)
								title.setTextColor(getResources().getColor(R.color.mainAppColor));
						}
						titleID = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
						if (titleID != 0)
						{
							View titleDivider = dlg.findViewById(titleID);
							if (titleDivider != null)
								titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
						}
					}
				}
			}
		}
		// Runs for every result, including a cancelled pick, so the transfer button is usable
		// again.
		setCheckableButtonEnabled( mCbtnCallRefer , true );
	}

	private void regigsterHeadPhonePlugBroadcastReceiver()
	{
		// Headset plug events set both the fallback route and the current route. A missing "state"
		// extra counts as unplugged.
		mHeadPhonePlugBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				int currentVolume = manager.getStreamVolume(AudioManager.STREAM_SYSTEM);

				int iMicInfo = intent.getIntExtra("state", 0);
				if(iMicInfo>0){
					Log.e(LOGTAG, "Earphone is plugged");
					mAudioOutMode = AudioRoute.HEADPHONE;
					mAudioController.setRoute(mAudioOutMode, true);
				}
				else{
					Log.e(LOGTAG, "Earphone is unPlugged");
					mAudioOutMode = AudioRoute.EARPIECE;
					mAudioController.setRoute(mAudioOutMode, true);
				}
			}
		};
		IntentFilter 		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast. Registering delivers the current plug state
		// at once, which sets the initial route.
		registerReceiver(mHeadPhonePlugBroadcastReceiver,filter);
	}

	/**
	 * Works out the call network mode, and records the SIM, airplane and Wi-Fi state used later by
	 * the handover and label logic.
	 */
	private void initCallNetMode()
	{
		mWifiMgr = (WifiManager)getApplicationContext().getSystemService( Context.WIFI_SERVICE );
		mPrevWifiEnalbled = mWifiMgr.isWifiEnabled();

		mSimStateReady = ( SynapseUtils.Connectivity.getSimState( this ) == TelephonyManager.SIM_STATE_READY );
		mIsAirplaneModeOn = SynapseUtils.Connectivity.isAirplaneModeOn( this );

		// The user's own network mode wins only when the config allows user modes and the user has
		// turned one on. Otherwise the config's network mode is used.
		if(mCfgHandler.parserHolder.isUserNmEnabled()) {
			if(mCfgHandler.isUsrNetModeEnabled())
				mCallNetMode = mCfgHandler.getUsrNetMode();
			else
				mCallNetMode = mCfgHandler.parserHolder.getNetworkMode();
		}
		else {
			mCallNetMode = mCfgHandler.parserHolder.getNetworkMode();
		}

		Log.i("CallActivity","[CallActivity.java initCallNetMode] mCallNetMode : "+mCallNetMode);

		// Cellular-only mode with Wi-Fi on needs a ready SIM, usable mobile data that is switched
		// on, and airplane mode off. If any of these is missing, the user is told and the call
		// ends.
		if( mCallNetMode == HandoverPolicy.CELLULAR_ONLY && mWifiMgr.isWifiEnabled() )
		{
			boolean mobileDataAvailable = false;
			boolean mobileDataEnabled = false;

			if( mSimStateReady )
			{
				mobileDataAvailable = SynapseUtils.Connectivity.isMobileAvailable( this );
				if( mobileDataAvailable ) mobileDataEnabled = getMobileDataState();
			}

			if( !mSimStateReady || !mobileDataAvailable || !mobileDataEnabled || mIsAirplaneModeOn )
			{
				Toast.makeText( this , "모바일망 전용 모드입니다. Wi-Fi를 사용하지 않고 강제로 모바일망만 사용하여 통화를 합니다. 모바일망이 연결되지 않는 경우는 통화가 종료됩니다." , Toast.LENGTH_LONG ).show();
				endCall();
			}
		}
	}

	/**
	 * Reads the mobile data switch through the TelephonyManager method "getDataEnabled" by
	 * reflection.
	 */
	private boolean getMobileDataState()
	{
		try
		{
			TelephonyManager lTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Objects.requireNonNull(lTelMgr);

			return (Boolean) lTelMgr.getClass().getDeclaredMethod("getDataEnabled").invoke(lTelMgr);
		}
		catch( Exception e )
		{
			Log.e( "MainActivity" , "[CallActivity.java getMobileDataState] Error getting mobile data state" , e );
		}

		// Any failure counts as data off. In cellular-only mode that ends the call.
		return false;
	}

	private void showCallNetModeAlert()
	{
		// Shown for every mode except OS_DEPENDENT, until the user picks the "do not ask again"
		// button.
		if( mCallNetMode != HandoverPolicy.OS_DEPENDENT && !mMainService.getSharedPreferencesCallNetModeAlertNeverRead() )
		{
			String modeTitle;
			String modeMsg;
			if( mCallNetMode == HandoverPolicy.CELLULAR_ONLY )
			{
				modeTitle = "모바일 전용 모드";
				modeMsg = "Wi-Fi를 사용하지 않고 강제로 모바일망만 사용하여 통화를 합니다. 모바일망이 연결되지 않는 경우는 통화가 종료됩니다. 모바일망 전환시 잠시 통화가 잠깐 끊길 수 있습니다.";
			}
			else if( mCallNetMode == HandoverPolicy.AUTO_HANDOVER )
			{
				modeTitle = "WiFi 우선 모드";
				modeMsg = "Wi-Fi를 우선 사용되며, Wi-Fi 신호가 약해질 경우 모바일방으로 전환 후 통화가 됩니다. 모바일망으로 전환될 경우 잠시 통화가 잠깐 끊길 수 있습니다.";
			}
			else if( mCallNetMode == HandoverPolicy.CELLULAR_FIRST )
			{
				modeTitle = "모바일망 우선 모드";
				modeMsg = "모바일망을 우선 사용하고 불가능시 Wi-Fi를 사용하여 통화를 합니다. 모바일망 전환시 잠시 통화가 잠깐 끊길 수 있습니다.";
			}
			else
			{
				modeTitle = null;
				modeMsg = null;
			}

			AlertDialog dlg = new AlertDialog.Builder( this )
			.setTitle( modeTitle + "에 대한 알림" )
			.setMessage( modeMsg )
			.setPositiveButton( getString( R.string.button_ok ) , null )
			.setNegativeButton( "다시 확인하지 않음" , new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog , int which )
				{
					mMainService.setSharedPreferencesCallNetModeAlertNeverRead( true );
				}
			} )
			.create();
			dlg.show();

			int titleID = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			if (titleID != 0)
			{
				TextView title = (TextView) dlg.findViewById(titleID);
				if (title != null)
					title.setTextColor(dlg.getContext().getResources().getColor(R.color.mainAppColor));
			}
			titleID = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			if (titleID != 0)
			{
				View titleDivider = dlg.findViewById(titleID);
				if (titleDivider != null)
					titleDivider.setBackgroundColor(dlg.getContext().getResources().getColor(R.color.mainAppColor));
			}
		}
	}

	private void initUI()
	{
		mKeypadView = ( RelativeLayout ) findViewById( R.id.call_rlKeypad );
		mKeypadView.setVisibility( View.GONE );
		mDetDigits = ( DigitsEditText ) findViewById( R.id.call_detDigits );

		// Ordered like the keypad: 1 to 9, then *, 0 and #. Index i must match the button at
		// R.id.call_btnKeyNum1 + i.
		int[] dark_key_resIds = {R.drawable.keypad_1w, R.drawable.keypad_2w, R.drawable.keypad_3w,
				R.drawable.keypad_4w, R.drawable.keypad_5w, R.drawable.keypad_6w,
				R.drawable.keypad_7w, R.drawable.keypad_8w, R.drawable.keypad_9w,
				R.drawable.keypad_asteriskw, R.drawable.keypad_0w, R.drawable.keypad_sharpw};

		for( int i = 0 ; i < 12 ; i++ )
		{
			// Depends on the twelve key button IDs being consecutive, starting at call_btnKeyNum1.
			ImageButton btnKey = ( ImageButton ) findViewById( R.id.call_btnKeyNum1 + i );

			// use the white key images in night mode
        	int uiMode = getResources().getConfiguration().uiMode;
        	if((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) btnKey.setImageResource(dark_key_resIds[i]);
			btnKey.setPadding(60, 0, 60 , 0);

			btnKey.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v , MotionEvent event )
				{
					switch ( event.getAction() )
					{
						case MotionEvent.ACTION_DOWN: {
							// The view tag holds the key value, 0 to 11. It is sent as a DTMF tone
							// and appended to the digit display, with 10 shown as "*" and 11 as
							// "#". A tag that is not a number throws here.
							int keyVal = Integer.parseInt((String) v.getTag());
							mAudioController.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSendDTMF, keyVal, 0, null);
							String digits = mDetDigits.getDigits();

							switch(keyVal) {
								case 0:
									digits += "0";
									break;
								case 1:
									digits += "1";
									break;
								case 2:
									digits += "2";
									break;
								case 3:
									digits += "3";
									break;
								case 4:
									digits += "4";
									break;
								case 5:
									digits += "5";
									break;
								case 6:
									digits += "6";
									break;
								case 7:
									digits += "7";
									break;
								case 8:
									digits += "8";
									break;
								case 9:
									digits += "9";
									break;
								case 10:
									digits += "*";
									break;
								case 11:
									digits += "#";
									break;
							} //switch
							mDetDigits.setDigits(digits);

							break;
						}
						case MotionEvent.ACTION_UP:
							// Value -1 stops the tone started on ACTION_DOWN. The stop must be
							// sent on cancel as well, or the tone keeps playing.
							mAudioController.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSendDTMF, -1, 0, null);
							v.performClick();
							break;
						case MotionEvent.ACTION_CANCEL:
							mAudioController.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioSendDTMF, -1, 0, null);
							break;
						default:
							break;
					}
					// Returning false lets the button's own touch handling and press feedback
					// carry on.
					return false;
				}
			});
		}

		mIvDefaultPhoto = ( ImageView ) findViewById( R.id.call_ivDefaultPhoto );
		mIvPhoto = ( ImageView ) findViewById( R.id.call_ivPhoto );
		mTvName = ( TextView ) findViewById( R.id.call_tvName );
		mTvState = ( TextView ) findViewById( R.id.call_tvState );
		mTvRunningTime = ( TextView ) findViewById( R.id.call_tvRunningTime );
		mIvSignalStrength = ( ImageView ) findViewById( R.id.call_ivSignalStrengthLevel );
		mTvNetworkType = ( TextView )findViewById( R.id.call_tvNetworkType );

		mLlIncCallControls = ( LinearLayout ) findViewById( R.id.call_llIncCallControls );
		mBtnDecline = ( Button ) findViewById( R.id.call_btnDecline );
		mBtnDeclineMsg = ( Button ) findViewById( R.id.call_btnDecline_msg );
		mBtnAccept = ( Button ) findViewById( R.id.call_btnAccept );
		mBtnAcceptSafeNumberCall = ( Button ) findViewById( R.id.call_btnAcceptSafeNumberCall );

		mLlCallControls = ( LinearLayout ) findViewById( R.id.call_llCallControls );
		mBtnEndCall = ( Button ) findViewById( R.id.call_btnEndCall );
		mBtnAddCall = ( Button )findViewById(R.id.call_btnAddCall);
		mBtnMobileTransfer = ( Button ) findViewById( R.id.call_btnMobileTransfer );
		mCbtnCallRefer = ( CheckableButton ) findViewById( R.id.call_btnCallRefer );
		mCbtnKeypad = ( CheckableButton ) findViewById( R.id.call_cbtnKeypad );
		mCbtnMute = ( CheckableButton ) findViewById( R.id.call_cbtnMute );
		mCbtnSpeaker = ( CheckableButton ) findViewById( R.id.call_cbtnSpeaker );
		mCbtnHold = ( CheckableButton ) findViewById( R.id.call_cbtnHold );
		mCbtnRecord = ( CheckableButton ) findViewById( R.id.call_cbtnRecord );

		mBtnEndCall.setOnClickListener( this );
		mBtnAddCall.setOnClickListener(this);
		// The mobile transfer and safe-number accept buttons stay available only when the user has
		// a "legm" number and mobile transfer is allowed in config.
		if( mSPManager.config.getMyPerson().getCNumberStringWithType("legm") != null
				&& mSPManager.config.parserHolder.isMtransferAvailable() )
		{
			Log.i("CallActivity","<<<<<<<<<<<<<< LEGACY_MOBILE && MobileTransfer >>>>>>>>>>>>>>>");
		}
		else
		{
			mBtnMobileTransfer.setVisibility( View.INVISIBLE );
			mBtnAcceptSafeNumberCall.setVisibility( View.INVISIBLE );

			Log.i("CallActivity","<<<<<<<<<<<<<< LEGACY_MOBILE && MobileTransfer --> GONE >>>>>>>>>>>>>>>");
		}
		mBtnAccept.setOnClickListener( this );
		mBtnDecline.setOnClickListener( this );
		mBtnDeclineMsg.setOnClickListener( this );
		mBtnMobileTransfer.setOnClickListener( this );
		mBtnAcceptSafeNumberCall.setOnClickListener(this);
		mCbtnCallRefer.setOnClickListener( this );
		mCbtnMute.setOnCheckedChangeListener( this );
		mCbtnHold.setOnCheckedChangeListener( this );
		mCbtnKeypad.setOnCheckedChangeListener( this );

		// When the feature is off in config, the speaker or record toggle is hidden and gets no
		// listener, so it can never fire onCheckedChanged.
		if( mSPManager.config.parserHolder.isSpeakerphoneEnabled() )
		{
			mCbtnSpeaker.setOnCheckedChangeListener( this );
		}
		else
		{
			mCbtnSpeaker.setVisibility( View.INVISIBLE );
		}

		if( mSPManager.config.parserHolder.isRecEnabled() )
		{
			mCbtnRecord.setOnCheckedChangeListener( this );
		}
		else
		{
			mCbtnRecord.setVisibility( View.INVISIBLE );
		}

		mAniShowButtons = new AlphaAnimation( 0 , 1 );
		mAniHideButtons = new AlphaAnimation( 1 , 0 );
		mAniShowPhoto = new AlphaAnimation( 0 , 1 );
		mAniHidePhoto = new AlphaAnimation( 1 , 0 );


		mSignalStrengthDrawables = new ArrayList<>();
		mSignalStrengthDrawables.add(SynapseUtils.getDrawableCompat(this , R.drawable.call_signal_1));
		mSignalStrengthDrawables.add(SynapseUtils.getDrawableCompat(this , R.drawable.call_signal_2));
		mSignalStrengthDrawables.add(SynapseUtils.getDrawableCompat(this , R.drawable.call_signal_3));
		mSignalStrengthDrawables.add(SynapseUtils.getDrawableCompat(this , R.drawable.call_signal_4));
		mSignalStrengthDrawables.add(SynapseUtils.getDrawableCompat(this , R.drawable.call_signal_5));
		// Starts at full strength, level 4, until the first receive statistics arrive.
		updateNetworkQuality( 4 );

		setupSecurityInfo();
	}

	/**
	 * Puts the screen into its ended state. A dialog is shown when there is a fail title or
	 * message. After that the activity finishes.
	 */
	private void callEnded(final String alertDialogTitle , final String alertDialogMsg )
	{
		// Several end paths can all call this method. The flag makes only the first call count.
		if( !mIsCallEnded )
		{
			mIsCallEnded = true;
			mTvRunningTime.setVisibility( View.INVISIBLE );
			mTvState.setVisibility( View.VISIBLE );
			mTvState.setText(getString( R.string.text_call_ending ));

			setCheckableButtonEnabled( mCbtnMute , false );
			setCheckableButtonEnabled( mCbtnKeypad , false );
			setCheckableButtonEnabled( mCbtnSpeaker , false );
			setCheckableButtonEnabled( mCbtnHold , false );
			setCheckableButtonEnabled( mCbtnRecord , false );

			mBtnAccept.setEnabled( false );
			mBtnDecline.setEnabled( false );
			mBtnDeclineMsg.setEnabled( false );
			mBtnAcceptSafeNumberCall.setEnabled( false );
			mBtnEndCall.setEnabled( false );
			mBtnMobileTransfer.setEnabled( false );
			mBtnAddCall.setEnabled(false);
			setCheckableButtonEnabled( mCbtnCallRefer , false );
			// Closes the contact picker, request 120, if it is still open.
			finishActivity( 120 );
			// With no fail text the screen closes after 300 ms. With fail text the dialog waits
			// for OK, or closes by itself after 10 seconds.
			if( alertDialogTitle == null && alertDialogMsg == null )
			{
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dismissActivity();
					}
				} , 300 );
			}
			else
			{
				final AlertDialog dlg = new AlertDialog.Builder( this )
				.setTitle( alertDialogTitle )
				.setMessage( alertDialogMsg )
				.setCancelable( false )
				.setPositiveButton( getString( R.string.button_ok ) ,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog , int which )
					{
						dismissActivity();
					}
				} )
				.show();

				int titleID = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
				if (titleID != 0)
				{
					TextView title = (TextView) dlg.findViewById(titleID);
					if (title != null)
						title.setTextColor(getResources().getColor(R.color.mainAppColor));
				}
				titleID = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				if (titleID != 0)
				{
					View titleDivider = dlg.findViewById(titleID);
					if (titleDivider != null)
						titleDivider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
				}

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dlg.dismiss();
						dismissActivity();

					}
				} , 10000 );
			}
		}
	}

	/**
	 * Shows the ended text, and finishes 500 ms later so the text can be seen.
	 */
	private void dismissActivity()
	{
		mTvState.setText(getString(R.string.text_call_ended));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		} , 500 );
	}

	/**
	 * Decrements the counter once per second on a Timer thread, with the first tick at once. From
	 * 5 it reaches 0 about 4 seconds after ringing starts. The timer then stops and resets the
	 * counter to 5.
	 */
	private void startEndCallDelayTimer()
	{
		stopEndCallDealyTimer();
		mEndCallDelayTimer = new Timer();
		mEndCallDelayTimer.scheduleAtFixedRate( new TimerTask() {
			@Override
			public void run() {
				mEndCallDelayCnt--;
				Log.i( LOGTAG , "[CallActivity.java] startEndCallDelayTimer >>>>>>>>>>>> mEndCallDelayCnt: " + mEndCallDelayCnt );
				if( mEndCallDelayCnt == 0 )
				{
					stopEndCallDealyTimer();
				}
			}
		} , 0 , 1000 );
	}

	private void stopEndCallDealyTimer()
	{
		Log.i( LOGTAG , "[CallActivity.java] stopEndCallDealyTimer >>>>>>>>>>>>" );
		if( mEndCallDelayTimer != null )
		{
			mEndCallDelayTimer.cancel();
			mEndCallDelayTimer.purge();
			mEndCallDelayTimer = null;
		}
		mEndCallDelayCnt = 5;
	}

	/**
	 * The level must be between 0 and 4, the index range of the five drawables.
	 */
	private void updateNetworkQuality( int level )
	{
		mTvNetworkType.setText( getNetworkString() );
		Drawable signalDrawable = mSignalStrengthDrawables.get(level);
		mIvSignalStrength.setImageDrawable(signalDrawable);
	}

	/**
	 * The security level is 2 for SIP TLS, plus 1 when the "menc_md" spec value is above 0. That
	 * gives 0 to 3. Level 3, for example, shows drawable "call_security_3", and level 0 hides the
	 * icon.
	 */
	private void setupSecurityInfo()
	{
		int security = 0;
		SnailPhoneAppSpec scfg = mCfgHandler.parserHolder;

		if( mCfgHandler.parserHolder.isSipTlsEnabled() )
		{
			security = 2;
		}
		synchronized( scfg )
		{
			String medec_mode = scfg.getSpec().getString("sec", "menc_md");
			if(medec_mode != null && Integer.valueOf(medec_mode) > 0)
				security++;
		}

		ImageView ivSecurityInfo = ( ImageView ) findViewById( R.id.call_ivSecurityCallInfo );
		if( security == 0 )
		{
			ivSecurityInfo.setVisibility( View.INVISIBLE );
		}
		else
		{
			String imageName = "call_security_" + security;
			ivSecurityInfo.setImageResource( getResources().getIdentifier( imageName , "drawable" , getPackageName() ) );
		}
	}

	private String getNetworkString()
	{
		switch( mMainService.getConnectivityType() )
		{
			case WIFI:
				if( mCallContext != null )
				{
					HandoverPolicy cellularFirst = HandoverPolicy.CELLULAR_FIRST;
					HandoverPolicy cellularOnly = HandoverPolicy.CELLULAR_ONLY;

					// Once Wi-Fi to cell handover is done, the label is always cellular. Otherwise
					// a Wi-Fi connection is labeled cellular in cellular-only or cellular-first
					// mode, but only with a ready SIM and airplane mode off.
					if( mCallContext.isWiFiToCellHandoverDone() ) return getString( R.string.text_net_conn_cell );
					else return ( mCallNetMode == cellularOnly || mCallNetMode == cellularFirst ) &&
							mSimStateReady && !mIsAirplaneModeOn ? getString( R.string.text_net_conn_cell ) : getString( R.string.text_net_conn_wifi );
				}
				else
				{
					return ( mCallNetMode == HandoverPolicy.CELLULAR_ONLY || mCallNetMode == HandoverPolicy.CELLULAR_FIRST ) &&
							mSimStateReady && !mIsAirplaneModeOn ?
									getString( R.string.text_net_conn_cell ) : getString( R.string.text_net_conn_wifi );
				}

			case WWAN:
				return getString( R.string.text_net_conn_cell );

			default:
				return getString( R.string.text_net_conn_not );
		}
	}

	/**
	 * Static and synchronized, so engine threads and UI code see the same reference. It is null
	 * before onCreate finishes and after onDestroy.
	 */
	public static final synchronized CallActivity getInstance()
	{
		return instance;
	}

	private static final synchronized void setInstance( CallActivity instance )
	{
		CallActivity.instance = instance;
	}

	/**
	 * Dialog listener for the extra call alert. A which value of 1 accepts, and any other value
	 * declines.
	 */
	private class CallActivityClickListener implements DialogInterface.OnClickListener {

		private  Activity parentActivity;
		private int mWhich = -1;


		public CallActivityClickListener(Activity callActivity , int which) {
			parentActivity = callActivity;
			mWhich = which;
		}

		public void onClick(final DialogInterface dialog, int which) {
			if (parentActivity != null) {
				if( mWhich == 1 )
					acceptExtraCall( ( CallActivity ) parentActivity , dialog , which );
				else
					declineExtraCall( ( CallActivity ) parentActivity , dialog , which );
			}
		}
	}

	public static void declineExtraCall( CallActivity ca , DialogInterface dialog , int which )
	{
		ca.onExtraCallDeclined(dialog, which);
	}
	public static void acceptExtraCall( CallActivity ca , DialogInterface dialog , int which )
	{
		ca.onExtraCallAccepted(dialog, which);
	}

	private void onExtraCallAccepted(DialogInterface dialog, int which)
	{
		Log.i( LOGTAG , "[CallActivity.java showExtraCallAlert] OK " );
		{
			if( mMainService != null ) mMainService.setExtraCallResponse( ADDED_CALL_ALERT_ACCEPTED );
		}
	}

	private void onExtraCallDeclined(DialogInterface dialog, int which)
	{
		if( mMainService != null ) mMainService.setExtraCallResponse( EXTRA_CALL_ALERT_DECLINED );
		Log.i( LOGTAG , "[CallActivity.java showExtraCallAlert]  Decline " );
	}

	public boolean isExtraCallAlertShowing()
	{
		if(mExtraCallAlert == null) return true;
		else if( mExtraCallAlert.isShowing() ) return true;
		else return false;
	}

	public void closeExtraCallAlert()
	{
		if(mExtraCallAlert != null)
		{
			mExtraCallAlert.dismiss();

			// Dismissing from code reports NONE, so the service is told no choice was made.
			if( mMainService != null ) mMainService.setExtraCallResponse( ADDED_CALL_ALERT_NONE );
		}
	}

	@SuppressWarnings("deprecation")
	public void showExtraCallAlert( final String displayName , final String number , final String orgName )
	{
		Log.i(LOGTAG , "[CallActivity.java showExtraCallAlert]");
		if(getInstance() != null) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			// The message is "name (number org)" when the name differs from the number, and the
			// org is left out when null. Otherwise it is just the name.
			ab.setTitle(getString(R.string.text_notif_incoming_call)).setMessage(!number.equals(displayName) ? displayName + " (" + number + (orgName != null ? " " + orgName + ")" : ")") : displayName);
			ab.setNegativeButton(getString(R.string.button_declinecall), new CallActivityClickListener(this, 0) );
			ab.setPositiveButton("기존" + getString(R.string.alert_title_call_terminated) + " -> " + getString(R.string.button_answercall), new CallActivityClickListener(this, 1));
			// Only one extra call alert is kept. A new one replaces the one already showing.
			if(mExtraCallAlert != null && mExtraCallAlert.isShowing()) mExtraCallAlert.dismiss();
			mExtraCallAlert = ab.create();
			mExtraCallAlert.show();

			WindowManager.LayoutParams alertParams = new WindowManager.LayoutParams();
			alertParams.copyFrom(mExtraCallAlert.getWindow().getAttributes());
			alertParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			alertParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			// The alert fills the screen and drops the dim flag, so the call screen stays visible
			// behind it.
			alertParams.flags =  alertParams.flags & (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mExtraCallAlert.getWindow().setAttributes(alertParams);
		}
	}

	public void setHoldButtonEnabled( final boolean enabled )
	{
		if( mCallContext.isConnected() )
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setCheckableButtonEnabled( mCbtnHold , enabled );
				}
			});
		}
	}

	public void holdCall(final boolean byInterrupt)
	{
		// A hold is requested only on a connected call that is not already held. The toggle is
		// checked without the listener, and the interrupt flag is passed on directly.
		if( mCallContext.isConnected() && !mCbtnHold.isChecked() )
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCbtnHold.setCheckedWithoutCallingListener(true);
					onHoldButtonTouch(true , byInterrupt );
				};
			});
		}
	}

	public void unholdCall()
	{
		if( mCallContext.isConnected() && mCbtnHold.isChecked() )
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This goes through the listener, so the unhold request is sent with
					// byInterrupt false.
					mCbtnHold.setChecked( false );
				}
			});
		}
	}

	/**
	 * Requests are sent only while the toggle accepts touches. A request the call context refuses
	 * puts the toggle back and unlocks it.
	 */
	private void onHoldButtonTouch(boolean isChecked, boolean byInterrupt) {
		if (mCbtnHold.isUserInteractionEnabled()) {
			if (isChecked) {
				if (!mCallContext.holdCall(byInterrupt, mCallContext.isB2buaCallSupported())) {
					mCbtnHold.enableUserInteraction(true);
					mCbtnHold.setCheckedWithoutCallingListener(false);
				}
			} else {
				if (!mCallContext.unholdCall(mCallContext.isB2buaCallSupported())) {
					mCbtnHold.enableUserInteraction(true);
					mCbtnHold.setCheckedWithoutCallingListener(true);
				}
			}
		}
	}

	/**
	 * Accepts the call and disables every incoming-call button at once, so a second accept or
	 * decline cannot be sent.
	 */
	public void acceptCall()
	{
		Log.i( LOGTAG , "[CallActivity.java acceptCall]" );
		mCallContext.acceptCall();

		mBtnAccept.setEnabled( false );
		mBtnDecline.setEnabled( false );
		mBtnDeclineMsg.setEnabled( false );
		mBtnAcceptSafeNumberCall.setEnabled( false );
		setCheckableButtonEnabled( mCbtnCallRefer , false );

		// The incoming controls fade out over 150 ms, and the in-call controls fade in over 150 ms
		// after that.
		mAniHideButtons.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationStart( Animation animation )
			{
			}

			@Override
			public void onAnimationRepeat( Animation animation )
			{
			}

			@Override
			public void onAnimationEnd( Animation animation )
			{
				mLlIncCallControls.setVisibility( View.INVISIBLE );

				mAniShowButtons.setDuration( 150 );
				mLlCallControls.startAnimation( mAniShowButtons );
			}
		} );

		mAniShowButtons.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationStart( Animation animation )
			{
				mLlCallControls.setVisibility( View.VISIBLE );
			}

			@Override
			public void onAnimationRepeat( Animation animation )
			{
			}

			@Override
			public void onAnimationEnd( Animation animation )
			{
			}
		} );

		mAniHideButtons.setDuration( 150 );
		mLlIncCallControls.startAnimation( mAniHideButtons );

		// Fallback in case media has not started within 4 seconds. End Call is enabled while the
		// call is still connecting.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if( mCallContext.isConnecting() )
				{
					mBtnEndCall.setEnabled( true );
				}
			}
		} , 4000 );
	}

	/**
	 * Closes the call only once. The add-call mode is reset on every call.
	 */
	private void endCall()
	{
		if( !mIsAlreadyCallClosed )
		{
			Log.i( LOGTAG , "[CallActivity.java endCall] <<<<<<<<<<<<<< endCall >>>>>>>>>>>>>>>" );
			mIsAlreadyCallClosed = true;
			mCallContext.closeCall();
		}
        mAddedCallMode = ADDED_CALL_ALERT_NONE;
	}

	private void showPhoto( byte[] bytes , boolean showForce )
	{
		// When the config turns off user photos, nothing changes, not even the bitmap.
		if( !mSPManager.config.parserHolder.isUserPhotoDisplayed() ) return;

		if( bytes != null ) mTargetBitmap = ImageUtils.decodeByteArray( bytes );
		else mTargetBitmap = null;

		// showForce sets the images directly. Otherwise the two images crossfade over 500 ms.
		// Nothing happens when the photo is hidden and there is no new bitmap.
		if( showForce )
		{
			if( mTargetBitmap != null )
			{
				mIvPhoto.setScaleType( ImageView.ScaleType.CENTER_CROP );
				mIvPhoto.setImageBitmap( mTargetBitmap );

				mIvDefaultPhoto.setVisibility( View.INVISIBLE );
				mIvPhoto.setVisibility( View.VISIBLE );
			}
			else
			{
				mIvDefaultPhoto.setVisibility( View.VISIBLE );
				mIvPhoto.setVisibility( View.INVISIBLE );
			}
		}
		else
		{
			ImageView imgOrg;
			ImageView imgNew;
			if( mIvPhoto.getVisibility() == View.VISIBLE )
			{
				imgOrg = mIvPhoto;
				imgNew = mIvDefaultPhoto;
			}
			else if( mTargetBitmap != null )
			{
				imgOrg = mIvDefaultPhoto;
				imgNew = mIvPhoto;
			}
			else return;

			if( mTargetBitmap != null )
			{
				imgNew.setScaleType( ImageView.ScaleType.CENTER_CROP );
				imgNew.setImageBitmap( mTargetBitmap );
			}
			else
			{
				imgNew.setScaleType( ImageView.ScaleType.CENTER );
				imgNew.setImageResource( R.drawable.call_profile );
			}

			mAniHidePhoto.setDuration( 500 );
			imgOrg.startAnimation( mAniHidePhoto );

			mAniShowPhoto.setDuration( 500 );
			imgNew.startAnimation( mAniShowPhoto );

			imgOrg.setVisibility( View.INVISIBLE );
			imgNew.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Disabled buttons are drawn at 40% opacity, enabled ones fully opaque.
	 */
	private void setCheckableButtonEnabled( View button , boolean enabled )
	{
		button.setEnabled( enabled );

		if( enabled ) button.setAlpha( 1.0f );
		else  button.setAlpha( 0.4f );
	}

	/**
	 * Builds the name line. The job title is added when present, otherwise the rank name. Then
	 * comes the last part of the division path. For example, "Name" with title "Manager" and
	 * division "Sales > East" gives "Name Manager(East)".
	 */
	private String getDispInfo(Person targetPerson)
	{
		String dispName = targetPerson.getDispName();
		Log.i( LOGTAG , "[CallActivity.java] getDispInfo : userInfo = "+dispName + " : person.getObjectName(0) = "+ targetPerson.getObjectName(0));
		if(targetPerson.getJobTitle().length() > 0)	{
			dispName += (" " + targetPerson.getJobTitle());
		}else if(targetPerson.getRankName().length() > 0) {
			dispName += (" " + targetPerson.getRankName());
		}
		if(targetPerson.getDivName().length() > 0) {
			String[] arrDivName = null;
			arrDivName = targetPerson.getDivName().split(" > ");
			dispName += ("(" + arrDivName[arrDivName.length - 1] + ")");
		}

		Log.i(LOGTAG , "[CallActvity.java getDispInfo] " + targetPerson.getDispName() + " -> " + dispName);
		return dispName;
	}

	/**
	 * Opens the contact picker for add call or transfer, leaving out the user and the current
	 * peer. Device contacts are left out when there is no outbound server to call them through.
	 */
	private void selectReferedNumberFromContactsViewController()
	{
		ArrayList< PersonItem > excludedPersonItems = new ArrayList< PersonItem >();
		excludedPersonItems.add( mSPManager.config.getMyPerson() );
		excludedPersonItems.add( mCallContext.getPerson() );

		boolean forcelyExcludeDevContacts = ( mSPManager.config.findOutboundEnabledServer() == null ) ? true : false;

		BaseInfoActivity.Customizer contactInfoCustomizer = new BaseInfoActivity.Customizer( CallActivity.this );

		contactInfoCustomizer.isChatButtonUsed = false;
		contactInfoCustomizer.callButtonTitle = getString( ( mAddedCallMode == ADDED_CALL_ALERT_INITIAL ) ? R.string.button_addcall : R.string.button_call_transfering );
		contactInfoCustomizer.isScreenOnOffByProximitySensorUsed = false;

		startActivityForResult( new Intent().setClass( CallActivity.this , ContactSelectActivity.class )
				.putExtra( "com.melridex.synapse.ContactSelect.ViewMode" , ContactSelectActivity.ViewMode.NORMAL_FLOATING )
				.putExtra( "com.melridex.synapse.ContactSelect.SelectionContactsType" , ContactsFragment.ContactsType.Default )
				.putExtra( "com.melridex.synapse.ContactSelect.ExcludedPersonItems" , excludedPersonItems )
				.putExtra( "com.melridex.synapse.ContactSelect.ExcludeDevContactsByForce" , forcelyExcludeDevContacts )
				.putExtra( "com.melridex.synapse.ContactSelect.UseScreenOnOffByProximitySensor" , false )
				.putExtra( "com.melridex.synapse.ContactSelect.ContactInfoCustomizer" , contactInfoCustomizer )
				.putExtra( "com.melridex.synapse.ContactSelect.HiddenContactType" , 1 )
				.putExtra( "com.melridex.synapse.ContactSelect.CalledFromCallActivity" , true ) ,
		120 );

	}

	/**
	 * Call recording for the current call. Each finished recording is saved as a record entry, and
	 * the records screen is told when it is open.
	 */
	public class Recorder
	{
		private boolean mIsRecording = false;
		private String mRecFileName = null;
		private int mRecStartTsInSec = 0;

		private boolean start()
		{
			Log.i( LOGTAG , "[CallActivity.java] Recorder Start !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
			// Repeated starts while recording do nothing and report success.
			if( !mIsRecording )
			{
				mRecFileName = SynapseUtils.genRecFileName(mCallContext.getSelectedCID() , mCallContext.getPerson().getDomain());
				mRecStartTsInSec = SynapseUtils.getCurrentTimestampInSec();
				String fullFileName = SynapseService.getInstance().getRecordsPathName() + "/" + mRecFileName;

				Log.i( "SnailPhoneManager" , "startRecord >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + fullFileName );
				// If the engine cannot start recording, nothing changes and false is returned.
				if (mAudioController.context.engine.meControl( SnailPhoneEngine.MediaEngineControlType.StartRecord , 1 , 0 , fullFileName ).isFail()){
					return false;
				}

				// play the recording notice to the other party when configured
				boolean enableAlert = false;
				synchronized(mCfgHandler.parserHolder)
				{
					String tmp = mCfgHandler.parserHolder.getSpec().getString("call", "alert4rec");
					if(tmp != null && tmp.equals("1"))
						enableAlert = true;
				}
				if(enableAlert){
					SnailPhoneManager manager = mAudioController.context;
					if(!manager.engine.meControl( SnailPhoneEngine.MediaEngineControlType.AudioMusicOnHold , 1 , 1 , manager.alertOnRecordPath ).isFail()){
						Toast.makeText( CallActivity.this , getString( R.string.toast_msg_the_call_being_recorded ) , Toast.LENGTH_LONG ).show();
					}
				}

				// Marked as recording only after the engine accepted the start. The recording
				// notice to the other party, when "alert4rec" is "1", is optional and does not
				// affect the result.
				mIsRecording = true;
			}
			return true;
		}

		private void stop()
		{
			Log.i( LOGTAG , "[CallActivity.java] Recorder Stop !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
			if( mIsRecording )
			{
				Log.i( "SnailPhoneManager" , "stopRecord >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );
				mAudioController.context.engine.meControl( SnailPhoneEngine.MediaEngineControlType.StopRecord , 0 , 0 , null );

				// The person ID is -1 when there is no match. Synapse calls look the peer up in
				// the person database, and other calls in device contacts when those are in use.
				long personID = -1;
				if( mCallContext.isSynapseCall() )
				{

					ContactItem dbPerson = mPersonDBAccessor.getPersonByObjID(mCallContext.getSelectedCID(),mCallContext.getPerson().getDomain());

					if( dbPerson != null )
					{
						personID = dbPerson.getCacheDBID();
					}
				}
				else if( mSPManager.config.isDevContactsUsed() )
				{
					long devPersonID = -1;
					devPersonID = SynapseService.getInstance().getDevContactsDBHelper().searchFirstContactIDByPhoneNumber( mCallContext.getSelectedCID() , true );

					if(devPersonID != -1)
					{

						personID = devPersonID;
					}
				}

				// The duration is whole seconds from start to now. The type is "voice" for Synapse
				// calls and "lvoic" for all others.
				final Record record = new Record(
						-1 ,
						mCallContext.getSelectedCID() ,
						mCallContext.getPerson().getDomain() ,
						mCallContext.getPerson().getPort(),
						mCallContext.isSynapseCall() ? "voice" : "lvoic" ,
						personID ,
						mRecFileName ,
						mRecStartTsInSec ,
						SynapseUtils.getCurrentTimestampInSec() - mRecStartTsInSec );

				int newRecID = mMainService.getMainDBHelper().addNewRecord(record);
				record.setID( newRecID );

				if( RecordsActivity.isReady() )
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							RecordsActivity.getInstance().onNewRecordAdded(record);
						}
					});
				}

				mIsRecording = false;
			}
		}
	}

	@Override
	public void onPersonDBEvent(final PersonDBAccessor.PersonDBEventID event , int requestType , int requestID ,
			int subscriptorID , boolean updated , int priority , Object result )
	{
		Log.i( LOGTAG , "[CallActivity.java] onPersonDBEvent >>>>>> event + "+event);

		if( requestType == 1013 && event == PersonDBAccessor.PersonDBEventID.REQUEST_PERSON_DONE )
		{
			Person personItem = ( Person ) result;

			// Only results of request type 1013 are handled. The result is copied into the call
			// context person on the calling thread, before the UI update is posted.
			personItem.copyTo( mCallContext.getPerson() );

			runOnUiThread( new Runnable() {
				@Override
				public void run() {

					Person	person = mCallContext.getPerson();
					// refresh the contact views only when the database entry changed
					if(updated) {
						SynapseApp.PersonChangeHandler.updatePerson(person, true);
						SynapseApp.PersonChangeHandler.updateOrgChart();
						SynapseApp.PersonChangeHandler.updateRecents(null);
					}

					String dispName = getDispInfo(person);
					// If the display name is still the raw object name, the stored user is looked
					// up after a 30 ms pause, and the name is rebuilt from that user.
					if(dispName.equals(person.getObjectName(0))) {
						Log.i( LOGTAG , "[CallActvity.java onCreate] Thread.sleep(30) -->  person = mCallContext.getPerson()");

						try{ Thread.sleep(30); } catch(InterruptedException ex){}
						String userID = mPersonDBAccessor.getUsrIDByObjID(dispName,person.getDomain());
						if(  userID != null )
							person = mPersonDBAccessor.getPerson(userID,person.getDomain());
						dispName = getDispInfo(person);

					}
					Log.i( LOGTAG , "[CallActivity.java] onPersonDBEvent >>>>>> dispName "+mTvName.getText() + " -> "+dispName);
					if( (mTvName.getText() != dispName) || mTvName.getText().length() == 0 )
					{
						mTvName.setText( dispName );
					}

					if( mCallContext.isConnecting() && mCallContext.isIncomingCall() )
					{
						mTvState.setText(mCallContext.getSelectedCID());
					}

					showPhoto( person.getPhoto().getLargeImage() , false );
					byte[] photo = person.getPhoto().getSmallImage();
					Bitmap bitmap = ( photo != null ) ? ImageUtils.decodeByteArray( photo ) : null;
					mMainService.updateCallNotif( person.getDispName() , bitmap );
				}
			} );
		}
	}

}
