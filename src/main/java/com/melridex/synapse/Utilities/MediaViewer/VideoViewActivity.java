/*
 * Plays a video, either from a local path given in the launching intent or, for an IM message,
 * after downloading the message's attachment through the IM database accessor. Download callbacks
 * are filtered by message index and preview flag, then posted through a Handler so the main thread
 * updates the status text, starts playback and shows the save button. The local URI that becomes
 * known is written to the message record and sent back to the caller when the screen closes. An
 * optional save button registers the file in the device video media store on a background task.
 */
package com.melridex.synapse.Utilities.MediaViewer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.mediapicker.utils.WaitingDialog;

import java.io.File;

public class VideoViewActivity extends BaseActivity implements View.OnClickListener, IMDBAccessor.AttDownStreamListener
{
	/**
	 * onClose returns this code whenever mAttLocalURIString is set, whether it came from a
	 * finished download or from the intent's path.
	 */
	public static final int RESULT_IMMSG_ATT_LOCAL_URI_STRING_PREPARED = 1;

	private Button mBtnSave, mBtnClose;
	private VideoView mVideoView;
	private TextView mTvStatus;
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the activity, which is
	 * the main thread, so posted runnables may touch views.
	 */
	private Handler mHandler = new Handler();
	
	private IMDBAccessor mIMDBAccessor;
	
	/**
	 * Set only in the IM branch of onCreate, defaulting to -3 when the extra is absent; every
	 * download callback compares against it and ignores other messages.
	 */
	private int mMsgIdx;
	private String mRoomID = null, mAttLocalURIString = null;
	/**
	 * Time of the last shown progress update; -1 means none yet, so the first progress callback is
	 * always shown.
	 */
	private long mPrevTs = -1;
	private boolean mIsSavingToAlbumEnabled;
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 	
	private void onClose()
	{		
		// The extras carry index and room so the caller can match the URI to its message; with no
		// URI, a plain RESULT_OK with no data is returned.
		if(mAttLocalURIString != null)
		{
			setResult(RESULT_IMMSG_ATT_LOCAL_URI_STRING_PREPARED, new Intent()
						.putExtra("com.melridex.synapse.IM.Msg.Index", mMsgIdx)
						.putExtra("com.melridex.synapse.IM.RoomID", mRoomID)
						.putExtra("com.melridex.synapse.IM.Msg.AttLocalURIString", mAttLocalURIString));
		}
		else
		{
			setResult(Activity.RESULT_OK);
		}

		finish();
	}	
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 	
	private void onSaveToAlbum()
	{
		SaveMediaToLocalTask task = new SaveMediaToLocalTask();
		task.execute();
	}	

	public void PlayVideo(String strFileName )
	{
		// Does nothing for a null path or a missing file. onResume also calls it, and while a
		// download is still running mAttLocalURIString is null, so playback only begins from the
		// success callback.
		if(strFileName != null && new File(strFileName).exists())
		{
			mVideoView.setVideoPath(strFileName);
	    	mVideoView.setMediaController(new MediaController(VideoViewActivity.this));
	    	mVideoView.requestFocus();
	    	mVideoView.start();
		}
	}	
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 	
	@Override
	public void onAttDownStreamFailure(long requestId, int msgIndex, boolean isPreview, String networkSubPath, SnailPhoneEngine.ErrorType err, final SnailPhoneEngine.ReasonType reason, String callbackData)
	{
		if(mMsgIdx != msgIndex)
			return;

		if(isPreview)
			return;
		
		// Aborted downloads leave the status text unchanged; any other reason shows either the
		// not-found message or the generic failure message.
		if(reason != SnailPhoneEngine.ReasonType.Aborted)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String statusText;
					
					if(reason == SnailPhoneEngine.ReasonType.NotFound)
						statusText = getString(R.string.alert_msg_att_video_dnl_fail_not_found);
					else
						statusText = getString(R.string.alert_msg_att_video_dnl_fail_unexpected);
					
					mTvStatus.setText(statusText);
				}
			});
		}
	}
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	@Override
	public void onAttDownStreamProgress(long requestId, int msgIndex, boolean isPreview, final long downStreamedLength, final long totalLength)
	{
		if(mMsgIdx != msgIndex)
			return;

		if(isPreview)
			return;
		
		long currTs = System.currentTimeMillis(); 
		// Throttles updates to one per 100 ms but always lets the final chunk through. Example:
		// callbacks at 0, 50 and 120 ms show the first, skip the second, and show the third,
		// because mPrevTs moves only when an update is shown.
		if(mPrevTs != -1 && (currTs-mPrevTs) <= 100 && downStreamedLength != totalLength)
			return;
		mPrevTs = currTs;		
		
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Example: 512000 of 2048000 bytes gives 0.25 * 100, so 25 %.
				int percentage = (int)((double)downStreamedLength/(double)totalLength * 100);
				
				mTvStatus.setText(downStreamedLength + " / " + totalLength + " Bytes " + "(" + percentage + " % " + ")");
			}
		});
	}	
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	@Override
	public void onAttDownStreamSuccess(long requestId, int msgIndex, boolean isPreview, final String attLocalURIString)
	{
		if(mMsgIdx != msgIndex)
			return;

		if(isPreview)
			return;
		
		// Stored first so onClose returns it and a later onResume replays it; the message row is
		// updated with the same value.
		mAttLocalURIString = attLocalURIString;
		mIMDBAccessor.updateMsgAttLocalURIString(mRoomID, mMsgIdx, mAttLocalURIString);
		
		// stop listening the progress here
		mIMDBAccessor.removeAttDownStreamListener(this);
		
		// The view work runs on the main thread 100 ms later: it hides the status, plays the file,
		// and reveals the save button only if the intent enabled saving.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mTvStatus.setVisibility(View.GONE);
				
				PlayVideo(attLocalURIString);
				
				if(mIsSavingToAlbumEnabled)
					mBtnSave.setVisibility(Button.VISIBLE);				
			}
		}, 100);

		
		Log.i("BaseActivity", "[onAttDownStreamSuccess] isPreview = " + isPreview + " | attLocalURIString = " + attLocalURIString);
	}	
	
	// ***********************************************************************
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.videoview_btnSave:
			onSaveToAlbum();
			break;
			
		case R.id.videoview_btnClose:
			onClose();
			break;
		}
	}
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.video_view);

		// to run GC
		System.gc();

		// Leaves with RESULT_CANCELED before any view setup when the service is dead or missing;
		// the return matters because later code needs mIMDBAccessor.
		if(SynapseService.doCheckDead(this))
		{
			setResult(Activity.RESULT_CANCELED);	
			finish();
			return;
		}
		
		SynapseService service = SynapseService.getInstance();
		if(service == null)
		{
			setResult(Activity.RESULT_CANCELED);	
			finish();
			return;
		}
		
		mIMDBAccessor = service.getIMDBAccessor();
		
		/* layout */
		mVideoView = (VideoView) findViewById(R.id.videoview_vvVideo);
		
		mBtnSave = (Button) findViewById(R.id.videoview_btnSave);
		mBtnClose = (Button) findViewById(R.id.videoview_btnClose);
		mTvStatus = (TextView) findViewById(R.id.videoview_tvProgress);
		
		mBtnSave.setOnClickListener(this);
		mBtnClose.setOnClickListener(this);
		
		/* extract parameters */
		Intent intent = getIntent();
		mIsSavingToAlbumEnabled = intent.getBooleanExtra("com.melridex.synapse.VideoView.IsSavingToAlbumEnabled", false);
		
		// IM branch: the listener is registered before the download request is made so the
		// request's callbacks reach this activity. The save button stays hidden until the download
		// succeeds.
		if(intent.getBooleanExtra("com.melridex.synapse.VideoView.IsIMMsg", false))
		{
			mMsgIdx = intent.getIntExtra("com.melridex.synapse.IM.Msg.Index", -3);
			mRoomID = intent.getStringExtra("com.melridex.synapse.IM.RoomID");	
			
			String attIdentifier = intent.getStringExtra("com.melridex.synapse.IM.Msg.AttIdentifier");
			String attURIString = intent.getStringExtra("com.melridex.synapse.IM.Msg.AttURIString");	
			
			// prepare local storage if you are first-watching this video.
			mIMDBAccessor.addAttDownStreamListener(this);
			mIMDBAccessor.requestDownloadingAtt(mMsgIdx, mRoomID, false, attIdentifier, attURIString, 0L);
		}
		else
		{
			if(mIsSavingToAlbumEnabled)
				mBtnSave.setVisibility(Button.VISIBLE);
			
			// Non-IM branch: the AttURIString extra is used directly as a local file path and
			// playback starts at once.
			mAttLocalURIString = intent.getStringExtra("com.melridex.synapse.IM.Msg.AttURIString");
			PlayVideo(mAttLocalURIString);	
		}
	}
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// stop downloading and listening
		SynapseService.runIfServiceIsReady(new Runnable()
		{
			@Override
			public void run()
			{
				SynapseService service = SynapseService.getInstance();
				service.getIMDBAccessor().cancelAllFMDownStreamRequests();
				service.getIMDBAccessor().removeAttDownStreamListener(VideoViewActivity.this);
			}
		});
	}	
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back-key event calls onClose, which sets the result and finishes; the
		// event is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			onClose();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	@Override
	public void onResume()
	{
		super.onResume();
		
		Log.i("BaseActivity", "[VideoViewAcitity onResume] >>>>>>>>>>>>>>>>>>>>");
		PlayVideo(mAttLocalURIString);
	}	
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	public class SaveMediaToLocalTask extends AsyncTask<Void, Void, Void>
	{
		private WaitingDialog mWaitingDialog;
		
		@Override
		public void onPreExecute()
		{
			if(mWaitingDialog == null)
				mWaitingDialog = WaitingDialog.createDefaultDialog(VideoViewActivity.this);

			mWaitingDialog.show();
			
			super.onPreExecute();
		}
		
		@Override
		public Void doInBackground(Void... params)
		{
	    	// Builds a media-store row whose DATA column points at the local file, with a fixed
	    	// title and the current time in seconds; the capacity of 5 matches the five values
	    	// put.
	    	ContentValues videoContentValues = new ContentValues(5);
	    	
	    	long nowSec = System.currentTimeMillis() / 1000;
	    	
	    	videoContentValues.put(MediaStore.Video.Media.TITLE, "SmartBiz");
	    	videoContentValues.put(MediaStore.Video.Media.DATE_ADDED, nowSec);
	    	videoContentValues.put(MediaStore.Video.Media.DATE_MODIFIED, nowSec);
	        videoContentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	    	videoContentValues.put(MediaStore.Video.Media.DATA, mAttLocalURIString);
	    	
	    	// The URI returned by the insert is passed in a media-scanner broadcast for that
	    	// entry.
	    	Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoContentValues);
	    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result)
		{
			// The completion toast is shown after the dialog closes, whatever the insert returned.
			if(mWaitingDialog != null)
				mWaitingDialog.dismiss();
			
			Toast.makeText(VideoViewActivity.this, getString(R.string.toast_save_video_to_album_done), Toast.LENGTH_SHORT).show();			
			
			super.onPostExecute(result);
		}
	}
	
}
