/*
 * Shows a grid of the photos or videos in one media-store folder, lets the user check up to a
 * limit, and returns the chosen paths plus processed copies as the activity result. onCreate reads
 * the mode and folder from the intent and starts MediaInfoLoadTask, which fills two parallel id
 * and path lists in the background, then refreshes the grid and arms the send button. Grid cells
 * queue thumbnail jobs on a small thread pool that shares an LRU bitmap cache and a view-to-id
 * map. The send button starts TranscodingTask, which re-encodes images larger than a size chosen
 * from an app setting and finishes the activity with the original and transcoded path arrays.
 */
package com.melridex.synapse.Utilities.mediapicker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.mediapicker.utils.BlockingLifoQueue;
import com.melridex.synapse.Utilities.mediapicker.utils.ThumbnailLoadTask;
import com.melridex.synapse.Utilities.mediapicker.utils.WaitingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.audio.SnailPhoneManager;

public class ActivityOfMediaList extends BaseActivity {
	
	private static final float TITLE_BTN_SIZE = 70.67f;
	/**
	 * Counted in bytes, because sizeOf below returns row bytes times height: an ARGB_8888 256x256
	 * thumbnail costs 1,024 × 256 = 262,144 bytes, so the 5,242,880-byte limit holds about 20 of
	 * them before the least recently used are evicted.
	 */
	private static final int BITMAP_CACHE_SIZE = 1024*1024*5;// 5M
	/**
	 * Capacity of the BlockingLifoQueue that holds pending thumbnail jobs for mTPExecutor.
	 */
	private static final int BITMAP_LOAD_TASK_CAPACITY = 60;
	/**
	 * Most items that can be checked at once in photo mode; the click handler applies LIMIT_VIDEO
	 * to every other mode.
	 */
	private static final int LIMIT_IMAGE = 10;
	private static final int LIMIT_VIDEO = 1;
	
	private ImageButton mBtnBack;
	private TextView mTvTitle;
	private TextView mTvCount;
	
	private GridView mGvMediaTable;
	private FrameLayout mFlSendButton;
	
	private String mFolderName;//타이틀로 사용함 
	
	/**
	 * Parallel lists filled by MediaInfoLoadTask: index i holds the media-store _ID as a string in
	 * mMediaItemList and that item's file path in mMediaPathList, and the click handler reads both
	 * by the same position.
	 */
	private List<String> mMediaItemList;
	private List<String> mMediaPathList;
	/**
	 * Checked ids and their paths, added and removed together by the grid click handler; the size
	 * of the path list drives both the counter text and the limit check.
	 */
	private List<String> mSelectedItemList;
	private List<String> mSelectedPathList;
	/**
	 * Outputs of TranscodingTask, one per source path in the same order; onPostExecute pairs them
	 * with the originals by index for both the result and the cancel cleanup.
	 */
	private List<String> mTransMediaPathList;
	
	/**
	 * Overwritten in onCreate from the "pickerMode" extra, which defaults to PICK_PHOTO_MODE.
	 */
	private int mPickerMode = 1;
	private int mBucketId = -1; //전체 구해오는 경우도 있을 수 있으므로.. default는 -1
	private Drawable mThumbnailPlaceHolder = null;
	
	/**
	 * Runs one thread until the 60-slot queue is full, then adds a second; with both busy and the
	 * queue full, the default policy rejects execute by throwing RejectedExecutionException. The
	 * extra thread ends after 30 idle seconds.
	 */
	private ThreadPoolExecutor mTPExecutor = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS, new BlockingLifoQueue<Runnable>(BITMAP_LOAD_TASK_CAPACITY));
	private LruCache<String, Bitmap> mBitmapCache;	
	
	/**
	 * Child views of one grid cell, stored as the cell's tag so a recycled cell skips
	 * findViewById.
	 */
	public static class ViewHolder {
		ImageView imageview;
		ToggleButton checkbox;
	}
	
	private MediaAdapter mMediaAdapter;

	
	/**
	 * Maps each grid ImageView to the id it should currently show; weak keys let discarded views
	 * drop out, and the synchronized wrapper lets pool threads and the UI thread share it.
	 */
	private Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_picker);
		
		// When doCheckDead returns true the picker closes as cancelled before any cache, view or
		// loader is set up.
		boolean isCheckDead = SynapseService.doCheckDead(this);
		
		if (isCheckDead) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		mBitmapCache = new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE) {
            @Override
            public int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
		
		//SET UP ALL VIEWS
		mTvTitle = (TextView)findViewById(R.id.media_picker_tvTitle); 
		mGvMediaTable = (GridView)findViewById(R.id.media_picker_gvMediaTable);		
		mTvCount = (TextView)findViewById(R.id.media_picker_tvCount);
		mFlSendButton = (FrameLayout)findViewById(R.id.media_picker_flSendButton);
					
		mBtnBack = (ImageButton)findViewById(R.id.media_picker_btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				setResult(RESULT_CANCELED);	
				finish();
			}
		});

		
		
		//GET INFO FROM INTENT
		mPickerMode = getIntent().getIntExtra("pickerMode", MediaPickerDefinition.PICK_PHOTO_MODE);
		// -1 means no folder filter, so the loader queries the whole image or video collection.
		mBucketId = getIntent().getIntExtra("folder_id", -1);
		mFolderName = getIntent().getStringExtra("folder_name");
		
		// Without a folder name the layout's own title text stays.
		if (!TextUtils.isEmpty(mFolderName)) {
			setTitleHybridTitle(mFolderName);
		}
		
		//SET UP VARIABLES
		mMediaItemList = new ArrayList<String>();
		mMediaPathList = new ArrayList<String>();		
		mSelectedItemList = new ArrayList<String>();
		mSelectedPathList = new ArrayList<String>();
		mTransMediaPathList = new ArrayList<String>();
		
		mMediaAdapter = new MediaAdapter();
		mGvMediaTable.setAdapter(mMediaAdapter);
				
		// Shows "0/10" in photo mode or "0/1" in video mode before any item has loaded.
		setTextAttachInfo();
        
        //LOAD DATA
        MediaInfoLoadTask mTask = new MediaInfoLoadTask(ActivityOfMediaList.this);
        // showProgress is not called here, so enableProgress stays false and no waiting dialog
        // appears.
        mTask.execute(); 
        
        
        //SET LISTENRS
        mGvMediaTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				ToggleButton checkBox = (ToggleButton) view.findViewById(R.id.itemCheckBox);
				// The id, not the position, is what getView compares with mSelectedItemList to
				// restore a recycled cell's check state.
				String thumb = mMediaItemList.get(position); //ID 
				String path = mMediaPathList.get(position);
				int limitCount = 0;
				
				// Unchecking is allowed at any count and removes the first matching entry from
				// each selection list.
				if (checkBox.isChecked()) {
					checkBox.setChecked(false);
					mSelectedItemList.remove(thumb);
					mSelectedPathList.remove(path);
					setTextAttachInfo();
					return;
				}
				
				if (mPickerMode == MediaPickerDefinition.PICK_PHOTO_MODE) {
					limitCount = LIMIT_IMAGE;
				} else {
					limitCount = LIMIT_VIDEO;
				}
				
				//최대 갯수 초과 시에는 체크 되면 안됨
				if (mSelectedPathList.size() >= limitCount) {
					if (MediaPickerDefinition.PICK_PHOTO_MODE == mPickerMode) {
						Toast.makeText(
								ActivityOfMediaList.this, 
								getString(R.string.text_media_picker_max_num_photo),
								Toast.LENGTH_SHORT).show();
					} else { //MediaPickerDefinition.PICK_VIDEO_MODE == mPickerMode
						Toast.makeText(
								ActivityOfMediaList.this, 
								getString(R.string.text_media_picker_max_num_video),
								Toast.LENGTH_SHORT).show();
					}
					
					return;
				}

				
				checkBox.setChecked(true);
				mSelectedPathList.add(path);
				mSelectedItemList.add(thumb);
				setTextAttachInfo();
					
			}
		});
	}

	/**
	 * Renders selected/limit, e.g. 3 checked photos give "3/10"; a mode that is neither pick mode
	 * shows only "3/".
	 */
	public void setTextAttachInfo() {		
		StringBuilder sb = new StringBuilder();
		sb.append(mSelectedPathList.size());
		sb.append("/");
		if (mPickerMode == MediaPickerDefinition.PICK_PHOTO_MODE) {
			sb.append(LIMIT_IMAGE);
		} else if (mPickerMode == MediaPickerDefinition.PICK_VIDEO_MODE) {
			sb.append(LIMIT_VIDEO);
		}		
			
		mTvCount.setText(sb.toString());		
	}

	
	
	/**
	 * Backs the grid with mMediaItemList, which stays empty until MediaInfoLoadTask finishes and
	 * calls notifyDataSetChanged.
	 */
	public class MediaAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		
		MediaAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);		
		}
		
		public int getCount() {
			return mMediaItemList.size();		
		}

		public String getItem(int position) {			
			return mMediaItemList.get(position);
		}

		public long getItemId(int position) {			
			return position;
		}
		

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;


			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.media_checked, parent, false);
				
				holder = new ViewHolder();
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);				
				holder.checkbox = (ToggleButton)convertView.findViewById(R.id.itemCheckBox);
				
				convertView.setTag(holder);
			}else  {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			final String itemId = mMediaItemList.get(position);			
			// Reapplied on every bind because a recycled cell may still carry the check state of
			// another position.
			holder.checkbox.setChecked(mSelectedItemList.contains(itemId));	

			// If the image view's tag already equals this id, no new thumbnail job is queued and
			// the cell is returned as is.
			String tag = (String)holder.imageview.getTag();
			if (tag != null && tag.equals(itemId))
				return convertView;
			
							
			if (mThumbnailPlaceHolder != null)
				holder.imageview.setImageDrawable(mThumbnailPlaceHolder);
			
			// Records the id this view now wants; binding a recycled view overwrites its previous
			// entry, so the map holds only the latest id per view.
			mImageViews.put(holder.imageview, itemId);
			
			// Each bind that passes the tag check queues one job; the job only builds and executes
			// a ThumbnailLoadTask with the mode, id, shared cache, target view and view map.
			mTPExecutor.execute(new Runnable() {
						
				@Override
				public void run() {
					ThumbnailLoadTask task = new ThumbnailLoadTask(ActivityOfMediaList.this, mPickerMode, itemId, mBitmapCache,holder.imageview, mImageViews);
					task.execute();
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Queries MediaStore in the background for the mode's ids and paths, newest modified first,
	 * appending them to the activity's parallel lists; onPostExecute then refreshes the grid and
	 * installs the send handler.
	 */
	public class MediaInfoLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Column order matters: doInBackground reads _ID at index 0 and DATA at index 1.
         */
        private final String[] MEDIA_IMAGE_COLS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        private final String[] MEDIA_VIDEO_COLS = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };     
        
        private WaitingDialog progressDialog;
        private final Context context;
        private boolean enableProgress;
        
        public MediaInfoLoadTask(Context context) {
			this.context = context;
		}
        
		@Override
		public void onPreExecute() {
        	super.onPreExecute();
        	if (enableProgress) {
        		if (progressDialog == null) {
        			progressDialog = WaitingDialog.createDefaultDialog(context);
        		}
        		
        		progressDialog.show();
        	}
        }
        
        /**
         * Chainable setter that must be called before execute, because onPreExecute reads
         * enableProgress.
         */
        public MediaInfoLoadTask showProgress(boolean enable) {
        	this.enableProgress = enable;
        	return this;
        }

		@Override
		public Void doInBackground(Void... params) {
			
			Cursor cursor = null;
			try {
				//SET UP QUERY STRING
		        if (mPickerMode == MediaPickerDefinition.PICK_PHOTO_MODE) {
		            // Inlines the numeric id into the selection, e.g. bucket 12 gives "bucket_id =
		            // 12"; -1 passes null, which selects every row.
		            String bucketQuery = (mBucketId == -1) ? null :(MediaStore.Images.Media.BUCKET_ID + " = " + mBucketId);            
		            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MEDIA_IMAGE_COLS, bucketQuery, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");		            
		            
		        } else if(mPickerMode == MediaPickerDefinition.PICK_VIDEO_MODE){
		            String bucketQuery = (mBucketId == -1 ) ? null :(MediaStore.Video.Media.BUCKET_ID + " = " + mBucketId);      
		            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_VIDEO_COLS, bucketQuery, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");		            
		            
		        } 		        
		        
		        //GET DATA
		        if (cursor != null && (cursor.getCount() > 0)) { 		        		
		        	// Reached only with at least one row; a null cursor, including the case of a
		        	// mode other than the two pick modes, leaves both lists empty and the grid
		        	// blank.
		        	cursor.moveToFirst();	
		        	do {
		        		//ID
		        		int mediaID = cursor.getInt(0);				
						// Stored as a string because the adapter, the selection list and the
						// thumbnail task all key on string ids.
						String strThumb = String.valueOf(mediaID);
		        		mMediaItemList.add(strThumb);
		        		
		        		//PATH
		        		String strPath = cursor.getString(1);
		        		mMediaPathList.add(strPath);
		        	}while (cursor.moveToNext());
					cursor.close();
		        }

			} finally {
				// Closes the cursor when the loop threw before its own close; a cursor closed
				// above is skipped.
				if (cursor != null && !cursor.isClosed())
					cursor.close();			    			
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			mMediaAdapter.notifyDataSetChanged();
			
			if (enableProgress && progressDialog != null)
				progressDialog.dismiss();
			
			// Installed only after loading, so taps on the send button before then do nothing.
			mFlSendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSelectedItemList.isEmpty()) {
						Toast.makeText(getApplicationContext(), R.string.text_media_picker_no_selected_media, Toast.LENGTH_LONG).show();						
					} else {
						// The task copies mSelectedPathList in its constructor, so later changes
						// to the selection do not reach it.
						new TranscodingTask(mSelectedPathList).execute();
					}
				}
			});
			
			super.onPostExecute(result);
		}
	}
	
	
	// AsyncTask<Params, Progress, Result>
	public class TranscodingTask extends AsyncTask<Void, String, Void> {
		
		/**
		 * Private copy of the selected paths; each entry yields exactly one entry in
		 * mTransMediaPathList at the same index, or the run fails.
		 */
		private List<String> mOrgMediaPathList = new ArrayList<String>();
		private ProgressDialog mPD;
		/**
		 * Set to true only by the dialog's cancel listener; the failure paths reset it to false so
		 * onCancelled skips the cleanup in onPostExecute and the picker stays open.
		 */
		private boolean isCanceled = false;
		
		public TranscodingTask(final List<String> photoPathList){
			for(String path : photoPathList) {
				mOrgMediaPathList.add(path);
			}			
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			// Its range is set later from the background through a "max" progress message, sent
			// before the first "progress" update.
			mPD = new ProgressDialog(ActivityOfMediaList.this);
			mPD.setTitle(getString(R.string.progress_processing));
			mPD.setCancelable(true);				
			mPD.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					isCanceled = true;
				}
			});
			mPD.show();
			// The activity's list holds the paths of an earlier run that failed.
			mTransMediaPathList.clear();
		}

		@Override
		public Void doInBackground(Void... params) {
			// AsyncTask<Params, Progress, Result>
			// doInBackground(Params...) in the background thread, which is created automatically when executing an AsyncTask
			
			publishProgress("max", Integer.toString(mOrgMediaPathList.size()));
			
			int current = 0;
			int totalCount = mOrgMediaPathList.size();
			// Progress messages carry a tag in values[0]: "max" sends the total, and "progress"
			// sends the count done plus a label such as "0 / 3".
			publishProgress("progress", Integer.toString(current), Integer.toString(current)+" / "+Integer.toString(totalCount));
			
			for (String path : mOrgMediaPathList) { 
				
				// Loop 탈 때마다 실행 ...
				if (isCanceled) {
					// A cancel is noticed only between files, so a file being written finishes
					// first; cancel(true) makes AsyncTask call onCancelled instead of
					// onPostExecute.
					cancel(true);
					return null;
				}
				
				// Read again for every file; 0 maps to 640, 1 to 1280, and any other value to 0,
				// which keeps the original path.
				int photoSizeSetting = SnailPhoneManager.getInstance().config.getAppSettingsParser().getInt8("chatting", "att_photo_size.i8");
				int attSize;

				
				switch (photoSizeSetting) {
				case 0:
					attSize = 640;
					break;
				case 1:
					attSize = 1280;
					break;
				default:
					attSize = 0;
					}
				
				try {
					if ( attSize == 0 )
					{
						//original
						mTransMediaPathList.add(path);
					}
					else 
					{
						BitmapFactory.Options dimension = ImageUtils.getBitmapOptionsFromImageFile(path);

						// Re-encoded only when either side exceeds the limit: with attSize 1280, a
						// 1920x1080 image is resized while a 1280x720 one keeps its original path.
						if(dimension.outWidth > attSize || dimension.outHeight > attSize){
							
							Bitmap bm = ImageUtils.createResizedBitmapFromImageFile(path, attSize, attSize);
							// The resized bitmap is written as JPEG at quality 100 to a new temp
							// file, and that file's path, not the original, is recorded.
							Uri uri = SynapseUtils.genTempXFormImageURL();
							File img = new File(uri.getPath());
							img.createNewFile();
							
							FileOutputStream fos = new FileOutputStream(img);
							bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.close();
							
							System.gc();
							
							mTransMediaPathList.add(uri.getPath());
						} else {
							mTransMediaPathList.add(path);
						}
					}
				}  catch (Exception e) {
					// Any exception ends the run under a failure alert, with isCanceled reset so
					// onCancelled leaves the picker open; paths already recorded stay until the
					// next run clears the list.
					e.printStackTrace();
					isCanceled = false;
					cancel(true);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog alertDialog = new AlertDialog.Builder(ActivityOfMediaList.this)
							.setTitle(getString(R.string.alert_imroom_title_send_msg_fail))
							.setMessage(getString(R.string.alert_imroom_msg_send_msg_fail))
							.setPositiveButton(getString(R.string.button_ok), null)
							.show();
							
							// The title view and divider are looked up by platform id names; a
							// zero id or a null view leaves that part in the theme's color.
							int resId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
							if (resId != 0)
							{
								TextView title = (TextView)alertDialog.findViewById(resId);
								if (title != null)
									title.setTextColor(getResources().getColor(R.color.mainAppColor));
							}
							
							int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
							if(dividerId != 0)
							{
							    View divider = alertDialog.findViewById(dividerId);
							    
							    if (divider != null)
							    divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
							}
						}
					});
					
					return null;
					
				}
				current ++;
				publishProgress("progress", Integer.toString(current), Integer.toString(current)+" / "+Integer.toString(totalCount));
			}
			
			// 원본 미디어와 transcoding된 미디어 개수가 다르면 안됨 !!
			if(mOrgMediaPathList.size() != mTransMediaPathList.size()) {
				// A count mismatch gets the same handling as an exception: cancel without cleanup
				// and a failure alert.
				isCanceled = false;
				cancel(true);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog alertDialog = new AlertDialog.Builder(ActivityOfMediaList.this)
						.setTitle(getString(R.string.alert_imroom_title_send_msg_fail))
						.setMessage(getString(R.string.alert_imroom_msg_send_msg_fail))
						.setPositiveButton(getString(R.string.button_ok), null)
						.show();
						
						int resId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
						if (resId != 0)
						{
							TextView title = (TextView)alertDialog.findViewById(resId);
							if (title != null)
								title.setTextColor(getResources().getColor(R.color.mainAppColor));
						}
						
						int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
						if(dividerId != 0)
						{
						    View divider = alertDialog.findViewById(dividerId);
						    
						    if (divider != null)
						    divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
						}
					}
				});
				
				
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// AsyncTask<Params, Progress, Result>
			// onPostExecute(Result) invoked on the UI thread after the background computation finishes. 
			// The result of the background computation is passed to this step as a parameter.
			
			// 보낸 처리
			
			mPD.dismiss();
			
			// Reached on a user cancel through onCancelled; each transcoded path that differs from
			// its original at the same index is a temp file and is deleted, and the loop runs only
			// over the transcoded count, which may be shorter.
			if (isCanceled) {
				for (int jj=0; jj < mTransMediaPathList.size(); jj++) {
					String transPath = mTransMediaPathList.get(jj);
					String orgPath = mOrgMediaPathList.get(jj);
					
					if (!transPath.equals(orgPath)) {
						SynapseUtils.deleteFile(transPath);
					}
				}
				
				setResult(RESULT_CANCELED);
				finish();
				
				return;
			}
				
			// Both arrays have the same length and order, so index i of the transcoded array is
			// the file to send for index i of the originals.
			Intent data = new Intent()
			.putExtra(
					MediaPickerDefinition.RESULT_ORG_MEDIA_PATH,
					mOrgMediaPathList.toArray(new String[mOrgMediaPathList
							.size()]))
			.putExtra(
					MediaPickerDefinition.RESULT_TRANSCODED_MEDIA_PATH,
					mTransMediaPathList.toArray(new String[mTransMediaPathList.size()]));

			setResult(RESULT_OK, data);
			
			finish();
		}
		
		@Override
		public void onProgressUpdate(String... values) {
			// AsyncTask<Params, Progress, Result>
			// onProgressUpdate(Progress...) invoked on the UI thread after a call to publishProgress(Progress...). 
			// The timing of the execution is undefined. This method is used to display any form of progress in the user interface while the background computation is still executing.
			if (values[0].equals("progress")) {
				mPD.setProgress(Integer.parseInt(values[1]));
				mPD.setMessage(values[2]);
			} else if (values[0].equals("max")) {
				mPD.setMax(Integer.parseInt(values[1]));
			}
			
			super.onProgressUpdate(values);
		}
		
		@Override
		public void onCancelled(Void result) {
			// cancel(true) skips onPostExecute. A failure leaves the picker open under its dialog; a
			// cancel by the user gets onPostExecute's cleanup.
			mPD.dismiss();
			if (isCanceled) {
				onPostExecute(result);
			}
		}
	}
	

	
	/**
	 * Fits the title between the two title-bar buttons: the text is measured at 20sp and drops to
	 * 14sp if wider than the display minus twice 70.67dp, e.g. a 1080 px display at density 3
	 * leaves 1080 − 2 × 212 = 656 px; it then allows two lines with an ending ellipsis.
	 */
	public void setTitleHybridTitle(String strTitle) {
		if (strTitle != null) {
			// Set first so measureText below measures at the larger size.
			mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			
			float displayWidth = ImageUtils.getDisplayWidth(getApplicationContext());
			float btnWidth = ImageUtils.getDisplayDensity(getApplicationContext()) * TITLE_BTN_SIZE;
			float availableWidth = displayWidth - btnWidth * 2;
			float txtWidth = mTvTitle.getPaint().measureText(strTitle);

			
			mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (txtWidth > availableWidth ? 14 : 20));
			mTvTitle.setText(strTitle);
			mTvTitle.setMaxLines(2);
			mTvTitle.setEllipsize(TextUtils.TruncateAt.END);
		}
	}
	
}
