/*
 * Shows an incoming chat or notice alert, even over the lock screen, as a draggable overlay window
 * added through WindowManager. onCreate inflates the overlay, takes a full wake lock, registers a
 * screen-off receiver and calls update. update fills the overlay from intent extras and schedules
 * finish after the system screen-off timeout; onNewIntent reuses it for later alerts. The buttons,
 * the timer and screen off all end in finish. onDestroy then removes the overlay if still
 * attached, cancels the timer, unregisters the receiver, releases the wake lock and clears the
 * static instance.
 */
package com.melridex.synapse.MiscCommonView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;

import java.text.SimpleDateFormat;

import app.audio.SnailPhoneManager;

public class IMPopupActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Accessed only through the synchronized static methods below; null when no popup is alive.
	 */
	private static IMPopupActivity instance;
	private String LOGTAG = "IMPopupActivity";	
	private int mBadgeNum;	
	private Handler mHander;
	private Runnable mRunnable = null;		
	private BroadcastReceiver mScreenOnOffReceiver = null;	
	private WindowManager windowManager;
	private View mPopupView = null;	
	private String mRoomID;	
	/**
	 * Message index of the last notice, sent with mBadgeNum when the view button opens the main
	 * activity.
	 */
	private int mMsgIdx;
	private boolean mIsNotice;

	/**
	 * 인스턴스 얻기
	 */
	public static final synchronized IMPopupActivity getInstance()
	{
		return instance;
	}

	/**
	 * 레디 상태
	 */
	public static synchronized boolean isReady()
	{
		return instance != null;
	}

	/**
	 * 인스턴스 설정
	 */
	public static final synchronized void setInstance(IMPopupActivity instance)
	{
		IMPopupActivity.instance = instance;
	}

	/**
	 * 액티비티 업데이트
	 */
	private void update(Intent intent)
	{
		// Both arrays hold the same ids; lookups go to the overlay view when it exists and to the
		// activity's content view otherwise.
		int idxs[] = { R.id.notification_im_popup_ivSmallImage, R.id.notification_im_popup_tvName, R.id.notification_im_popup_tvMsgText };
		int idxi[] = { R.id.notification_im_popup_ivSmallImage, R.id.notification_im_popup_tvName, R.id.notification_im_popup_tvMsgText };

		ImageView ivSmallImage;
		TextView tvName;
		TextView tvMsgText;
		

		if(mPopupView != null){
			ivSmallImage = (ImageView) mPopupView.findViewById(idxi[0]);
			tvName = (TextView) mPopupView.findViewById(idxi[1]);
			tvMsgText = (TextView) mPopupView.findViewById(idxi[2]);
		} else {
			ivSmallImage = (ImageView) findViewById(idxs[0]);
			tvName = (TextView) findViewById(idxs[1]);
			tvMsgText = (TextView) findViewById(idxs[2]);			
		}
		
		// The notice flag decides which extras are read and whether the view button later uses
		// mMsgIdx or mRoomID; a value from an earlier intent stays when the current one omits it.
		mIsNotice = intent.getBooleanExtra("com.melridex.synapse.IM.IsNotice", false);
		tvMsgText.setVisibility(View.VISIBLE);
		
		if (mIsNotice) {
			String title = intent.getStringExtra("com.melridex.synapse.IM.Title");
			mMsgIdx = intent.getIntExtra("com.melridex.synapse.IM.MsgIdx", 0);
			mBadgeNum = intent.getIntExtra("com.melridex.synapse.IM.BadgeNum", 0);
			long timestamp = intent.getLongExtra("com.melridex.synapse.IM.Timestamp", 0);
		
			ivSmallImage.setImageBitmap(ImageUtils.decodeResource(getResources(), R.drawable.tab_icn_notice_lgray));
			
			// A timestamp of 0, also the default when the extra is absent, hides the date line.
			// Otherwise the milliseconds are shown as local date and minute.
			if (timestamp == 0) {
				tvMsgText.setVisibility(View.INVISIBLE);  
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String sdate = sdf.format(timestamp);
				tvMsgText.setText(sdate);
			}
			
			tvName.setText(title);
				
			TextView tvTitle = (TextView)mPopupView.findViewById(R.id.notification_im_popup_tvTitle);
			tvTitle.setText("[" + getString(R.string.app_name) +  "] " + getString(R.string.button_more_notice));
			tvTitle.setVisibility(View.VISIBLE);  
		} else {
			String title = intent.getStringExtra("com.melridex.synapse.IM.Title");
			String text = intent.getStringExtra("com.melridex.synapse.IM.Text");
			byte[] byteSmallImage = (byte[])intent.getSerializableExtra("com.melridex.synapse.IM.SmallImage");
			mRoomID = intent.getStringExtra("com.melridex.synapse.IM.RoomID");
			mBadgeNum = intent.getIntExtra("com.melridex.synapse.IM.BadgeNum", 0);
			
			// Without a sender image the default profile thumbnail is used; either way the bitmap
			// is rounded with a 24dp corner radius.
			if(byteSmallImage == null) {
				ivSmallImage.setImageBitmap(ImageUtils.createRoundedCornerBitmap(ImageUtils.decodeResource(getResources(), R.drawable.thumb_profile), ImageUtils.dpToPx(getResources(), 24.0F), 1));
			} else {
				ivSmallImage.setImageBitmap(ImageUtils.createRoundedCornerBitmap(ImageUtils.decodeByteArray(byteSmallImage), ImageUtils.dpToPx(getResources(), 24.0F), 1));
			}
			
			ivSmallImage.setVisibility(View.VISIBLE);

			tvName.setText(title);
			tvMsgText.setText(text);

			TextView tvTitle = (TextView)mPopupView.findViewById(R.id.notification_im_popup_tvTitle);
			tvTitle.setText("[" + getString(R.string.app_name) +  "] " + getString(R.string.button_chatting));
			tvTitle.setVisibility(View.VISIBLE);  
		}

		// Removing the earlier task means each new alert restarts the countdown instead of adding
		// a second one.
		if (mRunnable != null)
			mHander.removeCallbacks(mRunnable);

		mRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				finish();
			}
		};

		// The device screen-off timeout in milliseconds, or 10000 ms if the setting is missing, so
		// the popup closes about when the screen would sleep.
		int duration = Settings.System.getInt(IMPopupActivity.this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 10000);
		mHander.postDelayed(mRunnable, duration);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.notification_im_popup_btnClose:
			{
				// finish alone does not remove a view added through WindowManager, so the overlay
				// is removed here. Clearing the field stops onDestroy from removing it a second
				// time.
				finish();
				if(mPopupView != null){
					windowManager.removeView(mPopupView);
					mPopupView = null;
				}
				break;
			}
			case R.id.notification_im_popup_btnView:
			{
				// Asks the system to dismiss a non-secure keyguard so the main activity opened
				// next is reachable.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				
				if (mIsNotice) {
					Log.i(LOGTAG, "[IMPopupActivity popup_btnView.onClick] Notice -> SynapseApp.startMainActivityForNoticeNotif()");
					SynapseApp.startMainActivityForNoticeNotif(this, mMsgIdx, mBadgeNum);
				} else {
					Log.i(LOGTAG, "[IMPopupActivity popup_btnView.onClick] IMMsg -> SynapseApp.startMainActivityForIMNotif()");
					SynapseApp.startMainActivityForIMNotif(this, mRoomID, mBadgeNum);
				}
				
				finish();
				if(mPopupView != null){
					windowManager.removeView(mPopupView);
					mPopupView = null;
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreateWithoutActiveStateNotifier(savedInstanceState);

		// 화면 잠금 상태에서도 액티비티가 화면에 표현 가능
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
				             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
				             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
				             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.i(LOGTAG, "[IMPopupActivity onCreate] ");
		
		// The field starts null on every new instance, so the overlay is inflated on each create.
		if(mPopupView == null){
			windowManager = ((WindowManager)getSystemService(WINDOW_SERVICE));
			mPopupView = LayoutInflater.from( this ).inflate(R.layout.notification_im_popup, null);
		}
		
		// This check follows inflation, so an early return leaves mPopupView set but never added;
		// onDestroy's isAttachedToWindow check then skips removal.
		if (SynapseService.doCheckDead(this)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// Taken once the service is known to be alive; released in onDestroy through the service.
		SynapseService.getInstance().acquireWakeLockFull();

		// The handler must exist before update, which posts the auto-close task on it.
		mHander = new Handler();

		if(mPopupView != null){
			mPopupView.findViewById(R.id.notification_im_popup_btnClose).setOnClickListener(this);
			mPopupView.findViewById(R.id.notification_im_popup_btnView).setOnClickListener(this);
		} else {
			findViewById(R.id.notification_im_popup_btnClose).setOnClickListener(this);
			findViewById(R.id.notification_im_popup_btnView).setOnClickListener(this);
		}
		
		// screen on off event receiver
		IntentFilter addFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		addFilter.addAction(Intent.ACTION_SCREEN_OFF);

		mScreenOnOffReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Screen-on is in the filter but ignored. On screen-off the pending timer is
				// dropped and the popup closes.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{
					if (mRunnable != null)
					{
						mHander.removeCallbacks(mRunnable);
						mRunnable = null;
					}
					
					finish();
				}
			}
		};

		registerReceiver(mScreenOnOffReceiver, addFilter);
		// update runs before the overlay is added, so the views are filled before the window first
		// appears.
		update(getIntent());
		
		if(mPopupView != null) {
			// Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
			// versions use TYPE_SYSTEM_ALERT.
			int layout_parms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			WindowManager.LayoutParams params = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				layout_parms, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.TRANSLUCENT);
			// With this gravity, x shifts the window from the horizontal centre and y moves it
			// down from the top.
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			String pos = SnailPhoneManager.getInstance().config.getAppSettingsParser().getString("contacts", "li_call_info_popup_pos");
			if(pos != null){
				// The saved position packs x in the high 16 bits and y in the low 16 bits. For
				// example, x=10, y=1000 is stored as 655360+1000=656360. Decoding returns the same
				// pair for y in -32768..32767.
				int data = Integer.parseInt(pos);
				params.y = (short)(data & 0xffff);
				params.x = ((data - params.y) >> 16);
			} else {
				// With no saved position, the popup starts 1000 pixels below the top.
				params.y = 1000;
			}
			
			mPopupView.setOnTouchListener( new View.OnTouchListener(){
            	private int initialX;
            	private int initialY;
            	private float initialTouchX;
            	private float initialTouchY;
				// Raw screen coordinates are used so the drag delta does not shift as the window
				// itself moves.
				public boolean onTouch( View v, MotionEvent event ){
					switch( event.getAction() ){
						case MotionEvent.ACTION_DOWN:
						{
							// ACTION_MOVE adds the finger's displacement to these starting values.
							// Example: window at y=1000, finger down at 500 and moved to 560 gives
							// y=1060.
							initialX = params.x;
							initialY = params.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							return true;
						}
						case MotionEvent.ACTION_UP:
							return false;
						case MotionEvent.ACTION_MOVE:
						{
							params.x = initialX + (int)(event.getRawX() - initialTouchX);
							params.y = initialY + (int)(event.getRawY() - initialTouchY);
							windowManager.updateViewLayout(v, params);
							// Saved on every move event, using the same x-high, y-low packing the
							// reader above decodes.
							SnailPhoneManager.getInstance().config.getAppSettingsWriter().setString("contacts", "li_call_info_popup_pos", Integer.toString((params.x << 16) + params.y));
							return true;
						}
					}
					return false;
				}
			});
			
			try {
				// addView can throw, for example when overlay windows are not permitted. The
				// activity then closes.
				windowManager.addView(mPopupView, params);
			} catch (Exception e){
				e.printStackTrace();
				finish();
			}
		}
		setInstance(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancels the auto-close task when the activity ends before it fires, for example through
		// a button.
		if (mRunnable != null)
		{
			mHander.removeCallbacks(mRunnable);
			mRunnable = null;
		}

		if (mScreenOnOffReceiver != null)
		{
			unregisterReceiver(mScreenOnOffReceiver);
			mScreenOnOffReceiver = null;
		}

		// The overlay belongs to the window manager, not to this activity, so it is removed here
		// when the timer or screen-off closes the popup.
		if (mPopupView != null && mPopupView.isAttachedToWindow())
		{
			windowManager.removeView(mPopupView);
		}
		mPopupView = null;
		
		SynapseService.runIfServiceIsReady(new Runnable() {
			@Override
			public void run() {
				SynapseService.getInstance().releaseWakeLockFull();			
			}
		});
		
		// Clearing the static reference makes isReady report false once this popup is gone.
		setInstance(null);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// Reuses the same overlay for a new alert: the fields and text are replaced and the close
		// timer restarts.
		update(intent);
	}
}
