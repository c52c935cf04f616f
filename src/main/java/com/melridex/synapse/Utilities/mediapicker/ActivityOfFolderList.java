/*
 * Lists the media-store folders that hold photos or videos, picked by the "pickerMode" extra, so
 * the user can choose one and move on to its item list. onCreate sets the title and starts the
 * matching BucketInfoLoadTask subclass, which queries the store and records column indexes for its
 * base class. When that task finishes it installs the thumbnail loader for the mode and, if any
 * folders came back, starts a second task that counts the items in each folder and then binds the
 * list and its click handler. A tap opens ActivityOfMediaList for a result, and onActivityResult
 * passes the chosen paths back to this activity's caller and finishes. mPickerMode and
 * mThumbnailLoader are shared state: both must be set before the counting task runs and binds the
 * adapter.
 */
package com.melridex.synapse.Utilities.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.mediapicker.bucket.BucketAdapter;
import com.melridex.synapse.Utilities.mediapicker.bucket.BucketInfo;
import com.melridex.synapse.Utilities.mediapicker.bucket.BucketInfoLoadTask;
import com.melridex.synapse.Utilities.mediapicker.utils.ImageLoadManager;
import com.melridex.synapse.Utilities.mediapicker.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to show list of folders. It will contain the folders in media storage.<br>
 */
public class ActivityOfFolderList extends BaseActivity {
    /**
     * Mode for picking photo.
     */
    public static final int PICKER_MODE_PHOTO = 1002;
    /**
     * Mode for picking video.
     */
    public static final int PICKER_MODE_VIDEO = 1003;

    /**
     * The request code for picking photos from the media list.
     */
    private static final int PHOTO_PICKER = 111;
    /**
     * The request code for picking videos from the media list.
     */
    private static final int VIDEO_CAMERA_PREVIEW = 114;


    /**
     * Textview which used as title.
     */
    public TextView mTvTitle;

    /**
     * The listview which will contain list of folders.
     */
    public ListView mMediaListView;

    /**
     * Back button
     */
    private ImageButton mBtnBack;

    /**
     * The image loader/thumbnail loader implementd by app.
     */
    private ImageLoadManager mThumbnailLoader;

    /**
     * Stays 0 until onCreate reads the intent; the counting task and the click handler use it to
     * pick the table to query and the request code to send.
     */
    private int mPickerMode = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child returns here without finishing, so the user stays on the folder list
        // and can pick another folder.
        if(resultCode == RESULT_CANCELED){
            return;
        }
        String []mediaPath = data.getStringArrayExtra("mediaPath");
        String []transPath = data.getStringArrayExtra("transcodedPath");
        // The two path arrays are forwarded under the same keys they were read from, so the caller
        // sees the same extras ActivityOfMediaList produced.
        Intent result = new Intent().putExtra("mediaPath", mediaPath)
                .putExtra("transcodedPath",transPath);
        // Both known request codes set the same result; any other code skips setResult but still
        // reaches finish below.
        switch(requestCode){
            case PHOTO_PICKER:
                setResult(resultCode, result);
                break;
            case VIDEO_CAMERA_PREVIEW:
                setResult(resultCode, result);
                break;
        }

        // Reached for every result that is not RESULT_CANCELED, whatever its request code.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_gallery);

        // When SynapseService.doCheckDead returns true, the activity reports cancellation and
        // returns before any view or task is set up.
        if(SynapseService.doCheckDead(this)){
            setResult(Activity.RESULT_CANCELED);
            this.finish();
            return;
        }
        mTvTitle = (TextView) findViewById(R.id.media_title);
        mMediaListView = (ListView) findViewById(R.id.media_folder);
        mBtnBack = (ImageButton) findViewById(R.id.media_gallery_bn_back);
        mBtnBack.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        Intent intent = getIntent();
        // A missing extra falls back to photo mode; any value other than the two modes finishes in
        // the default branch without setting a result.
        mPickerMode = intent.getIntExtra("pickerMode", PICKER_MODE_PHOTO);
        switch (mPickerMode) {
            case PICKER_MODE_PHOTO:
                mTvTitle.setText(R.string.text_media_picker_select_photo_title);
                // showProgress is chained before execute, so it must return the task itself.
                new AsyncLoadingPhotoMediaFolderList(ActivityOfFolderList.this).showProgress(true).execute();
                break;
            case PICKER_MODE_VIDEO:
                mTvTitle.setText(R.string.text_media_picker_select_video_title);
                new AsyncLoadingVideoMediaFolderList(ActivityOfFolderList.this).showProgress(true).execute();
                break;

            default:
                finish();
                break;
        }
    }

    /**
     * Inner class act as Async task to load all folder containing photo contents from media database
     * to ListView.<br>
     *
     *
     */
    public class AsyncLoadingPhotoMediaFolderList extends BucketInfoLoadTask {
        /**
         * Held only so it can be handed to the counting task once loading ends.
         */
        private List<BucketInfo> mFolderList = null;
        private String[] mImageProjections = { ImageColumns._ID, ImageColumns.BUCKET_DISPLAY_NAME,
                ImageColumns.BUCKET_ID, ImageColumns.IS_PRIVATE, ImageColumns.DATA };

        Context mContext;

        public AsyncLoadingPhotoMediaFolderList(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Cursor query() {
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // An empty selection and an empty sort order ask for every external image row in the
            // provider's default order.
            Cursor cur = mContext.getContentResolver().query(images, mImageProjections, "", null, "");
            // The indexes go into inherited fields so they match this projection before the cursor
            // is handed back to the base task.
            mediaIdColum = cur.getColumnIndex(ImageColumns._ID);
            bucketIdColum = cur.getColumnIndex(ImageColumns.BUCKET_ID);
            bucketNameColum = cur.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
            isPrivateColumn = cur.getColumnIndex(ImageColumns.IS_PRIVATE);
            dataColum = cur.getColumnIndex(ImageColumns.DATA);
            return cur;
        }

        @Override
        public void onPostExecute(List<BucketInfo> result) {
            // Replaced on every photo load, before the counting task starts, so the adapter built
            // later decodes thumbnails at 128 by 128.
            mThumbnailLoader = new ImageLoadManager() {
                @Override
                public Bitmap loadBitmap(String path) {
                    return Utils.loadBitmap(path, 128, 128);
                }
            };
            mFolderList = result;
            // With no folders, the counting task never runs, so the list view gets no adapter and
            // stays empty.
            if (null != result && result.size() > 0) {
                new AsyncCalculatingMediaCountInBucket(mContext, mFolderList).execute();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Inner class act as Async task to load all folder containing video contents from media database
     * to ListView.<br>
     *
     *
     */
    public class AsyncLoadingVideoMediaFolderList extends BucketInfoLoadTask {
        private List<BucketInfo> mFolderList = null;
        private String[] mVideoProjections = { VideoColumns._ID, VideoColumns.BUCKET_DISPLAY_NAME,
                VideoColumns.BUCKET_ID, VideoColumns.IS_PRIVATE, VideoColumns.DATA };
        private Context mContext;

        public AsyncLoadingVideoMediaFolderList(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Cursor query() {
            Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // Calls the enclosing activity's resolver rather than mContext's; the two are the same
            // object when this task is built with the activity, as onCreate does.
            Cursor cur = getContentResolver().query(videos, mVideoProjections, "", null, "");
            mediaIdColum = cur.getColumnIndex(VideoColumns._ID);
            bucketIdColum = cur.getColumnIndex(VideoColumns.BUCKET_ID);
            bucketNameColum = cur.getColumnIndex(VideoColumns.BUCKET_DISPLAY_NAME);
            isPrivateColumn = cur.getColumnIndex(VideoColumns.IS_PRIVATE);
            dataColum = cur.getColumnIndex(VideoColumns.DATA);
            return cur;
        }

        @Override
        public void onPostExecute(List<BucketInfo> result) {
            mThumbnailLoader = new ImageLoadManager() {
                @Override
                public Bitmap loadBitmap(String path) {
                    // Builds a small video thumbnail straight from the file path rather than
                    // decoding it as a bitmap.
                    return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                }
            };
            mFolderList = result;
            if (result != null && result.size() > 0) {
                new AsyncCalculatingMediaCountInBucket(mContext, mFolderList).execute();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * <p>
     * Inner class define Async task for calculating number of photos in single folder and should run
     * in separate thread since its currently time consuming.<br>
     * </p>
     *
     */
    public class AsyncCalculatingMediaCountInBucket extends AsyncTask<Void, Void, List<BucketInfo>> {

        /**
         * Only the id column is fetched, since the rows are only counted and their ids collected.
         */
        private final String[] MEDIA_IMAGE_COLS = new String[] { ImageColumns._ID };
        private final String[] MEDIA_VIDEO_COLS = new String[] { VideoColumns._ID };
        private List<BucketInfo> mFolderList;
        private Context mContext;

        public AsyncCalculatingMediaCountInBucket(Context context, List<BucketInfo> list) {
            mContext = context;
            mFolderList = list;
        }

        @Override
        public List<BucketInfo> doInBackground(Void... params) {
            ArrayList<String> mediaIdList = new ArrayList<String>();
            Cursor c = null;
            String selection = null;
            try {

                for (BucketInfo bucketInfo : mFolderList) {

                    int bucketId = bucketInfo.bucketId;
                    // A bucket id of -1 is never queried, so that entry's count comes only from
                    // the total set after the loop.
                    if (bucketId == -1) {
                        continue;
                    }
                    if (mPickerMode == PICKER_MODE_PHOTO) {
                        // The int id is joined straight into the selection text, so no selection
                        // arguments are passed.
                        selection = ImageColumns.BUCKET_ID + " = " + bucketId;

                        c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MEDIA_IMAGE_COLS,
                                selection, null, ImageColumns.DATE_MODIFIED + " desc");

                    } else if (mPickerMode == PICKER_MODE_VIDEO) {
                        selection = VideoColumns.BUCKET_ID + " = " + bucketId;
                        c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_VIDEO_COLS,
                                selection, null, VideoColumns.DATE_MODIFIED + " desc");
                    }
                    // A folder whose query returns no rows keeps whatever itemCount it already
                    // had.
                    if (c != null && c.getCount() > 0) {
                        int count = 0;
                        while (c.moveToNext()) {
                            mediaIdList.add(String.valueOf(c.getInt(0)));
                            count++;
                        }
                        bucketInfo.itemCount = count;
                    }
                    // Close each folder's cursor before the next query replaces it
                    if (c != null && (!c.isClosed())) {
                        c.close();
                    }
                }
                // The list cannot be empty here because this task is only started when the load
                // task found at least one folder.
                mFolderList.get(0).itemCount = mediaIdList.size();
            } finally {
                // Closes the cursor still open if a query or read throws partway through the loop.
                if (c != null && (!c.isClosed())) {
                    c.close();
                }
            }
            return mFolderList;
        }

        @Override
        public void onPostExecute(List<BucketInfo> result) {

            super.onPostExecute(result);
            // Uses whichever thumbnail loader the load task installed, photo or video, which is
            // why that loader has to be set before this task is started.
            final BucketAdapter adapter = new BucketAdapter(mContext, result, mThumbnailLoader);
            mMediaListView.setAdapter(adapter);
            mMediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A null item still opens the media list, sending folder id -1 and no folder
                    // name.
                    final BucketInfo folder = (BucketInfo) adapter.getItem(position);
                    Intent intent = new Intent(mContext, ActivityOfMediaList.class);
                    intent.putExtra("pickerMode", mPickerMode);
                    if (folder != null) {
                        intent.putExtra("folder_id", folder.bucketId);
                        intent.putExtra("folder_name", folder.bucketName);
                    } else {
                        intent.putExtra("folder_id", -1);
                    }
                    // Only the two known modes start the child; onActivityResult handles both
                    // request codes the same way.
                    switch (mPickerMode) {
                        case PICKER_MODE_PHOTO:
                            startActivityForResult(intent, PHOTO_PICKER);
                            break;
                        case PICKER_MODE_VIDEO:
                            startActivityForResult(intent, VIDEO_CAMERA_PREVIEW);
                            break;
                    }
                }
            });
            // Tells the list to redraw with the counts just computed.
            adapter.notifyDataSetChanged();
        }

    }
}
