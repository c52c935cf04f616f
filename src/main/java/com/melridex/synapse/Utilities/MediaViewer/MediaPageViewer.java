/*
 * Shows the photo and video attachments of a chat room full screen, one pager page per message,
 * and lets the user swipe, play videos, zoom photos and export the current item to device storage.
 * A caller must run the static initialize before the activity starts, because onCreate and the
 * adapter read the message list, start index, list adapter and room ID from static fields. Each
 * page view is tagged with its pager position, and every other method finds it again through
 * findViewWithTag. onPageSelected requests missing downloads, and the IMDBAccessor download
 * callbacks then load the result. Those callbacks, the loader threads and the export task all
 * return to the UI through mHandler.
 */
package com.melridex.synapse.Utilities.MediaViewer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.Databases.IMData.IMMsg;
import com.melridex.synapse.MiscIMRoom.IMMsgListAdapter;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.CryptoHandler;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.mediapicker.utils.WaitingDialog;
import com.melridex.synapse.Utilities.widget.TouchImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the save and close buttons, its own attachment download
 * listener, its own page change listener and its own TouchImageView listener. The last one turns
 * pager swiping off while a zoomed photo is being dragged.
 */
public class MediaPageViewer extends BaseActivity implements View.OnClickListener, IMDBAccessor.AttDownStreamListener, ViewPager.OnPageChangeListener, TouchImageView.Listener{
    public static final String LOGTAG = "MediaPageViewer";

    private IMDBAccessor mIMDBAccessor = null;
    /**
     * Static, so the list stays set between initialize and onCreate and is shared by every
     * instance of the activity in the process.
     */
    private static ArrayList<IMMsg> mIMMsgs = null;
    private static IMMsgListAdapter mIMMsgListAdapter = null;
    /**
     * Room ID passed to every database update and download request made here.
     */
    private static String mIMRoomID = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    private MediaViewPager mPager;
    /**
     * Pager position of the visible page. initialize seeds it and onPageSelected updates it. The
     * adapter, the export task and the play listener all read it.
     */
    private static int mCurIndex;
    /**
     * Fixed when initialize runs. getCount returns this value, so entries added to the list later
     * are not paged.
     */
    private static int mIMMsgCount;
    private ImageButton mBtnSave;
    private ImageButton mBtnClose;
    private TextView mTvIndex;
    private TextView mTvStatus;
    /**
     * Message index (IMMsg.getIndex) of the visible page, not its pager position. The download
     * callbacks compare their msgIdx with it to ignore transfers for other messages.
     */
    private int mCurMsgIdx;
    /**
     * Time of the last progress update shown, used to throttle updates. -1 means none has been
     * shown yet.
     */
    private long mPrevTs = -1;

    /**
     * Path of the most recently decrypted temp file. Each encrypted video gets its own name, so
     * decrypting one does not overwrite another. While it is non-null, loadVideo plays it without
     * decrypting again.
     */
    private String mTmpVideoFilePathToPlay = null;

    /**
     * Decodes the decrypted bytes into a bitmap bounded by half the display size. For example, a
     * 1080x1920 display gives bounds of 540x960, which keeps memory low across several pager
     * pages.
     */
    private Bitmap getBitmapFromByteArray(final byte[] byteArray){
        int width = ImageUtils.getDisplayWidth(this) / 2;
        int height = ImageUtils.getDisplayHeight(this) / 2;
        return ImageUtils.createResizedBitmapFromByteArray(byteArray, width, height);
    }

    /**
     * Same half-display bounds as getBitmapFromByteArray, but reads a plain image file from disk.
     */
    private Bitmap getBitmapFromFile(final String imageFilePathName){
        int width = ImageUtils.getDisplayWidth(this) / 2;
        int height = ImageUtils.getDisplayHeight(this) / 2;
        return ImageUtils.createResizedBitmapFromImageFile(imageFilePathName, width, height);
    }

    /**
     * Builds pager pages from the static message list. Pages are keyed by their root view, and
     * each root view carries its position as a tag.
     */
    public class PagerAdapterClass extends PagerAdapter {
        private Context mContext;

        public PagerAdapterClass(final Context context){
            mContext = context;
        }

        @Override
        public Object instantiateItem(final View container, final int position){
            // For message types other than image and video, selectViewAtPosition gives null, so no
            // view is added and null becomes the page key.
            final View rootView = selectViewAtPosition(position, mContext);
            if(rootView == null)
                return null;
            ((ViewPager)container).addView(rootView, 0);
            Log.i(LOGTAG, "[instantiateItem] position = " + position);
            // Runs after the view is attached, so a video page built here is already findable by
            // tag.
            loadMediaAtPosition(position, rootView);
            return rootView;
        }

        @Override
        public void destroyItem(final View container, final int position, final Object object){
            IMMsg.Type msgType = mIMMsgs.get(position).getType();
            View rootView = (View)object;
            if(msgType == IMMsg.Type.CONTENT_IMAGE){
                TouchImageView tivPhoto = (TouchImageView)rootView.findViewById(R.id.mediapageviewer_tivPhoto);
                if(tivPhoto != null){
                    BitmapDrawable drawable = (BitmapDrawable)tivPhoto.getDrawable();
                    if(drawable != null){
                        Bitmap oldBitmap = drawable.getBitmap();
                        if(oldBitmap != null){
                            oldBitmap.recycle();
                        }
                        // Clears the drawable after recycling so the view never draws a recycled
                        // bitmap. It also drops the listener so the detached view no longer calls
                        // back into the activity.
                        tivPhoto.setImageBitmap(null);
                        tivPhoto.setListener(null);
                    }
                }
            }
            else if(msgType == IMMsg.Type.CONTENT_VIDEO){
                ImageView ivThumb = (ImageView)rootView.findViewById(R.id.mediapageviewer_ivThumb);
                if(ivThumb != null){
                    BitmapDrawable drawable = (BitmapDrawable)ivThumb.getDrawable();
                    if(drawable != null){
                        Bitmap oldBitmap = drawable.getBitmap();
                        if(oldBitmap != null){
                            oldBitmap.recycle();
                        }
                        ivThumb.setImageBitmap(null);
                    }
                }
            }
            ((ViewPager)container).removeView((View)object);

            // Release recycled bitmaps early to avoid running out of memory
            System.gc();
        }

        @Override
        public int getCount(){
            return mIMMsgCount;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object){
            // instantiateItem returns the root view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public void finishUpdate(View container){
            // Reset the zoom of the neighbouring pages
            if(mCurIndex == 0){
                if(mIMMsgCount > 1){
                    minimizePhoto(mCurIndex + 1);
                }
            }else if(mCurIndex == mIMMsgCount - 1){
                minimizePhoto(mCurIndex - 1);
            }else{
                minimizePhoto(mCurIndex + 1);
                minimizePhoto(mCurIndex - 1);
            }
        }

        @Override
        public Parcelable saveState(){
            return null;
        }

        @Override
        public void startUpdate(View container){
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader){
        }
    }

    /**
     * Must be called before the activity is started. The count is taken once here from
     * imMsgs.size().
     */
    public static void initialize(final int curIndex, final ArrayList<IMMsg> imMsgs, final IMMsgListAdapter imMsgListAdapter, final String imRoomID){
        mCurIndex = curIndex;
        mIMMsgs = imMsgs;
        mIMMsgListAdapter = imMsgListAdapter;
        mIMRoomID = imRoomID;
        mIMMsgCount = imMsgs.size();
        Log.i(LOGTAG, "[initialize] curIdx" + mCurIndex + " rootID=" + mIMRoomID);
    }

    /**
     * Does nothing for non-media types. It also does nothing while the local path is still null;
     * in that case onAttDownStreamSuccess loads the media once the download ends.
     */
    private void loadMediaAtPosition(final int position, final View rootView){
        IMMsg imMsg = mIMMsgs.get(position);
        IMMsg.Type msgType = imMsg.getType();
        Log.i(LOGTAG, "[loadMediaAtPosition] position = " + position + " msgType = " + msgType);
        if(msgType == IMMsg.Type.CONTENT_IMAGE || msgType == IMMsg.Type.CONTENT_VIDEO){
            String attLocalURIString = imMsg.getAttLocalURIString();
            if (attLocalURIString == null){
                // waiting the downloading
                return;
            }
            Log.i(LOGTAG, "[loadMediaAtPosition] attLocalURIString = " + attLocalURIString);
            if(msgType == IMMsg.Type.CONTENT_IMAGE){
                final TouchImageView imageView = (TouchImageView)rootView.findViewById(R.id.mediapageviewer_tivPhoto);
                imageView.setListener(this);
                // In encryption mode a message that is not mine has to be decrypted
                loadPhoto(attLocalURIString, imageView, CryptoHandler.Enabled && !imMsg.isMine());
            }else if(msgType == IMMsg.Type.CONTENT_VIDEO){
                final VideoView videoView = (VideoView)rootView.findViewById(R.id.mediapageviewer_vvVideo);
                // In encryption mode a message that is not mine has to be decrypted
                loadVideo(attLocalURIString, videoView, CryptoHandler.Enabled && !imMsg.isMine());
            }
        }
    }

    /**
     * Decodes on a new thread so decryption and decoding stay off the UI thread, then posts the
     * bitmap back through mHandler. If the file does not exist, the thread returns and the view is
     * left unchanged.
     */
    private void loadPhoto(final String localURIString, final TouchImageView imageView, final boolean isEcrypted){
        new Thread(new Runnable() {
            public void run() {
                if(new File(localURIString).exists() == false) {return;}
                final Bitmap bitmap = (isEcrypted
                                ? getBitmapFromByteArray(CryptoHandler.decryptImage(localURIString))
                                : getBitmapFromFile(localURIString));
                mHandler.post(new Runnable() {
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                        // Maximum zoom is set only after a bitmap is present.
                        imageView.setMaxZoom(4f);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the caller's thread, so decryption and the temp-file write are synchronous. A
     * missing source file leaves the VideoView untouched. For a source named abc, the temp path is
     * the attachment cache directory followed by /tmpFileToPlay_abc.mp4.
     */
    private void loadVideo(final String localURIString, final VideoView videoView, boolean isEncrypted){
        if(new File(localURIString).exists() == false) {return;}
        if (isEncrypted){
            if (mTmpVideoFilePathToPlay == null) {
                byte[] videoInBytes = CryptoHandler.decryptVideo(localURIString);
                // The decrypted video is played from a temporary file
                mTmpVideoFilePathToPlay = SynapseService.getInstance().getAttCachePathName() + "/" + "tmpFileToPlay_" + new File(localURIString).getName() + ".mp4";
                SynapseUtils.storeBytesToFile(mTmpVideoFilePathToPlay, videoInBytes);
            }
            videoView.setVideoPath(mTmpVideoFilePathToPlay);
        }else{
            videoView.setVideoPath(localURIString);
        }
        // Playback starts only from mVideoPlayListener; this just prepares the path and the
        // controls.
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
    }

    /**
     * selectViewAtPosition inflates a fresh, unattached view when no page has this tag, and then
     * minimize acts on that view. For a video neighbour, the call also rebuilds its thumbnail and,
     * when decryption applies, writes a temp file again. If the layout has no photo view, the
     * lookup gives null and nothing happens.
     */
    private void minimizePhoto(final int position){
        View rootView = selectViewAtPosition(position, this);
        if(rootView == null)
            return;
        final TouchImageView imageView = (TouchImageView)rootView.findViewById(R.id.mediapageviewer_tivPhoto);
        if(imageView != null)
            imageView.minimize();
    }

    /**
     * Cancels pending downloads and unregisters first, so no callback reaches the activity while
     * it finishes.
     */
    private void onClose(){
        mIMDBAccessor.cancelAllFMDownStreamRequests();
        mIMDBAccessor.removeAttDownStreamListener(this);
        setResult(RESULT_OK);
        finish();
    }

    private void onSaveToAlbum(){
        // A new task is created each time, because an AsyncTask instance can be executed only
        // once.
        new SaveMediaToLocalTask().execute();
    }

    // Saves the current media file onto Android local storage
    public class SaveMediaToLocalTask extends AsyncTask<Void, Void, Void>{
        /**
         * Created lazily and shown for the whole run of this task.
         */
        private WaitingDialog mWaitingDialog;
        /**
         * Set when the target path already equals the message's current path, meaning the item was
         * exported before.
         */
        private boolean mIsAlreadyExist;
        private boolean mIsFailed;
        /**
         * Captured from the current page when the task is built. doInBackground fetches the
         * message again at whatever mCurIndex is when it runs.
         */
        private IMMsg.Type mMsgType;
        public SaveMediaToLocalTask(){
            super();
            IMMsg imMsg = mIMMsgs.get(mCurIndex);
            mMsgType = imMsg.getType();
        }

        @Override
        public void onPreExecute(){
            // Reset before each run so onPostExecute reports only this run's outcome.
            mIsAlreadyExist = false;
            mIsFailed = false;
            if(mWaitingDialog == null){
                mWaitingDialog = WaitingDialog.createDefaultDialog(MediaPageViewer.this);
            }
            mWaitingDialog.show();
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(final Void... params){
            IMMsg imMsg = mIMMsgs.get(mCurIndex);
            if(mMsgType == IMMsg.Type.CONTENT_IMAGE){
                final File localImg = new File(imMsg.getAttLocalURIString());
                if(localImg.exists()){
                    // A local file named 123 maps to the exported photo directory followed by
                    // /123.jpg. The equality test below recognises an image that a previous run
                    // has already moved there.
                    String newLocalImgPathName = SynapseService.getInstance().getExportedPhotoPathName() + "/" + localImg.getName() + ".jpg";
                    // Check if exported image is already exists
                    if(!newLocalImgPathName.equals(imMsg.getAttLocalURIString())){
                        if(false == CryptoHandler.Enabled){
                            // renameTo moves the file; if it fails, the message and the database
                            // keep the old path.
                            if(!localImg.renameTo(new File(newLocalImgPathName))){
                                mIsFailed = true;
                                return null;
                            }
                            imMsg.setAttLocalURIString(newLocalImgPathName);
                            mIMDBAccessor.updateMsgAttLocalURIString(mIMRoomID, imMsg.getIndex(), newLocalImgPathName);
                        }else{
                            SynapseUtils.storeBytesToFile(newLocalImgPathName, CryptoHandler.decryptImage(imMsg.getAttLocalURIString()));
                        }

                        // Registers the exported image in MediaStore. The DATE fields take
                        // seconds, hence the division by 1000; for example, 5250 ms becomes 5.
                        ContentValues content = new ContentValues(5);
                        content.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name) + " " + getString(R.string.text_exported_photo_title));
                        content.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                        content.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                        content.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                        content.put(MediaStore.Images.Media.DATA, newLocalImgPathName);

                        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
                        // Asks the media scanner to index the new entry so gallery apps show it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                    }
                    else{
                        mIsAlreadyExist = true;
                    }
                }
                else{
                    mIsFailed = true;
                }
            }
            // CONTENT_VIDEO
            else if(mMsgType == IMMsg.Type.CONTENT_VIDEO){
                final File localVideo = (imMsg.getAttLocalURIString() != null)? new File(imMsg.getAttLocalURIString()) : null;
                if(localVideo != null && localVideo.exists()){
                    // Unlike photos, the exported video keeps its file name with no extension
                    // added.
                    String newLocalVideoPathName = SynapseService.getInstance().getExportedVideoPathName() + "/" + localVideo.getName();
                    // Check if exported video is already exists
                    if(!newLocalVideoPathName.equals(imMsg.getAttLocalURIString())){
                        if(false == CryptoHandler.Enabled){
                            if(!localVideo.renameTo(new File(newLocalVideoPathName))){
                                mIsFailed = true;
                                return null;
                            }
                            imMsg.setAttLocalURIString(newLocalVideoPathName);
                            mIMDBAccessor.updateMsgAttLocalURIString(mIMRoomID, imMsg.getIndex(), newLocalVideoPathName);

                            // The moved file now lives at a new path. On the UI thread the page
                            // stops playback, resets the play button and points its VideoView at
                            // the new location.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    final VideoView videoView = (VideoView)selectViewAtPosition(mCurIndex, MediaPageViewer.this).findViewById(R.id.mediapageviewer_vvVideo);
                                    stopVideoAtPosition(mCurIndex, true);
                                    loadVideo(newLocalVideoPathName, videoView, false);
                                }
                            });
                        }else{
                            SynapseUtils.storeBytesToFile(newLocalVideoPathName, CryptoHandler.decryptImage(imMsg.getAttLocalURIString()));
                        }

                        ContentValues content = new ContentValues(5);
                        content.put(MediaStore.Video.VideoColumns.TITLE, getString(R.string.app_name) + " " + getString(R.string.text_exported_video_title));
                        content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                        content.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                        content.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
                        content.put(MediaStore.Video.Media.DATA, newLocalVideoPathName);

                        Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                    }else{
                        mIsAlreadyExist = true;
                    }
                }else{
                    mIsFailed = true;
                }
            }
            // CONTENT_FILE
            else if(mMsgType == IMMsg.Type.CONTENT_FILE){
                Log.i(LOGTAG, "[SaveMediaToLocalTask.doInBackground] Type.CONTENT_FILE imMsg.getAttLocalURIString() = " + imMsg.getAttLocalURIString());
                final File localFile = (imMsg.getAttLocalURIString() != null)? new File(imMsg.getAttLocalURIString()) : null;
                if(localFile != null && localFile.exists()){
                    // Exported files go to a separate directory under their existing names.
                    String newLocalVideoPathName = SynapseService.getInstance().getExportedFilePathName() + "/" + localFile.getName();
                    // Check if exported file is already exists
                    if(!newLocalVideoPathName.equals(imMsg.getAttLocalURIString())){
                        if(!localFile.renameTo(new File(newLocalVideoPathName))){
                            mIsFailed = true;
                            return null;
                        }
                        imMsg.setAttLocalURIString(newLocalVideoPathName);
                        mIMDBAccessor.updateMsgAttLocalURIString(mIMRoomID, imMsg.getIndex(), newLocalVideoPathName);

                        // Runs on the UI thread after the move, with the message text and the new
                        // path.
                        mHandler.post(new Runnable() {
                            public void run() {
                                mIMDBAccessor.loadAttFile(imMsg.getText().toString(), newLocalVideoPathName, false);
                            }
                        });
                    }else{
                        mIsAlreadyExist = true;
                    }
                }else{
                    mIsFailed = true;
                }
            }else{
                mIsFailed = true;
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result){
            if(mWaitingDialog != null){
                mWaitingDialog.dismiss();
                if(mMsgType == IMMsg.Type.CONTENT_IMAGE){
                    String toastStr;
                    if(mIsFailed){
                        toastStr = getString(R.string.toast_save_photo_to_album_error);
                    }else{
                        toastStr = getString(mIsAlreadyExist
                                ? R.string.toast_save_photo_to_album_already_exist
                                : R.string.toast_save_photo_to_album_done);
                    }
                    Toast.makeText(MediaPageViewer.this, toastStr, Toast.LENGTH_SHORT).show();
                }else if(mMsgType == IMMsg.Type.CONTENT_VIDEO){
                    String toastStr;
                    if(mIsFailed){
                        toastStr = getString(R.string.toast_save_photo_to_album_error);
                    }else{
                        toastStr = getString(mIsAlreadyExist
                                ? R.string.toast_save_photo_to_album_already_exist
                                : R.string.toast_save_photo_to_album_done);
                    }
                    Toast.makeText(MediaPageViewer.this, toastStr, Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Reuses the page already tagged with this position, otherwise inflates the photo or video
     * layout and tags it. For videos, every call rebuilds the thumbnail and sets
     * mTmpVideoFilePathToPlay: to a freshly decrypted temp file when decryption applies, otherwise
     * to null. A later loadVideo then reuses whatever path this call stored.
     */
    private View selectViewAtPosition(final int position, final Context context){
        final LayoutInflater inflater = LayoutInflater.from(context);
        IMMsg imMsg = mIMMsgs.get(position);
        IMMsg.Type msgType = imMsg.getType();
        Log.i(LOGTAG, "[selectViewAtPosition] msgType = " + msgType);
        View rootView = null;
        if(msgType == IMMsg.Type.CONTENT_IMAGE || msgType == IMMsg.Type.CONTENT_VIDEO){
            rootView = mPager.findViewWithTag(position);
            if(msgType == IMMsg.Type.CONTENT_IMAGE){
                if(rootView == null){
                    rootView = inflater.inflate(R.layout.mediapageviewer_photo, null);
                    rootView.setTag(position);
                }
            }else if(msgType == IMMsg.Type.CONTENT_VIDEO){
                String vvVideoAttLocalURIString;
                if(rootView == null){
                    rootView = inflater.inflate(R.layout.mediapageviewer_video, null);
                    rootView.setTag(position);
                }
                final VideoView videoView = (VideoView)rootView.findViewById(R.id.mediapageviewer_vvVideo);
                final ImageView ivThumb = (ImageView)rootView.findViewById(R.id.mediapageviewer_ivThumb);
                final Button btnPlay = (Button)rootView.findViewById(R.id.mediapageviewer_btnPlay);
                // The VideoView stays hidden and the thumbnail stands in until the play button is
                // pressed.
                videoView.setVisibility(View.GONE);

                if(imMsg.getAttLocalURIString() != null){
                    // In encryption mode a message that is not mine has to be decrypted
                    if(CryptoHandler.Enabled && !imMsg.isMine()){
                        byte[] videoInBytes = CryptoHandler.decryptVideo(imMsg.getAttLocalURIString());
                        mTmpVideoFilePathToPlay = SynapseService.getInstance().getAttCachePathName() + "/" + "tmpFileToPlay_" + new File(imMsg.getAttLocalURIString()).getName() + ".mp4";
                        SynapseUtils.storeBytesToFile(mTmpVideoFilePathToPlay, videoInBytes);
                        vvVideoAttLocalURIString = mTmpVideoFilePathToPlay;
                    }else{
                        mTmpVideoFilePathToPlay = null;
                        vvVideoAttLocalURIString = imMsg.getAttLocalURIString();
                    }
                    // The thumbnail is taken from the playable file, which is the decrypted copy
                    // when decryption applies. That is why the temp file is written before this
                    // call.
                    ivThumb.setImageBitmap(ThumbnailUtils.createVideoThumbnail(vvVideoAttLocalURIString,
                            MediaStore.Images.Thumbnails.MINI_KIND));
                }
                // Set on every call because a reused view may come back from stopVideoAtPosition
                // or showVideoError.
                btnPlay.setOnClickListener(mVideoPlayListener);
            }
        }
        return rootView;
    }

    /**
     * Must run after setContentView, since every lookup here searches the activity layout.
     */
    private void setLayout(){
        mBtnSave = (ImageButton)findViewById(R.id.mediapageview_btnSave);
        mBtnClose = (ImageButton)findViewById(R.id.mediapageview_btnClose);
        mBtnSave.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);
        mTvIndex = (TextView)findViewById(R.id.mediapageview_tvIndex);
        mTvStatus = (TextView)findViewById(R.id.mediapageview_tvStatus);
    }

    @Override
    public void onClick(final View sender){
        switch(sender.getId()){
            case R.id.mediapageview_btnSave:
                onSaveToAlbum();
                break;

            case R.id.mediapageview_btnClose:
                onClose();
                break;
        }
    }

    @Override
    public void onAttDownStreamSuccess(final long transID, final int msgIdx, final boolean isPreview, final String attLocalURIString){
        if(mCurMsgIdx == msgIdx && !isPreview){
            mHandler.post(new Runnable() {
                public void run() {
                    mTvStatus.setVisibility(View.GONE);
                    IMMsg imMsg = mIMMsgs.get(mCurIndex);
                    if(imMsg.getIndex() == msgIdx){
                        IMMsg.Type msgType = imMsg.getType();
                        // Own messages never offer export; received ones do once the download is
                        // done.
                        mBtnSave.setVisibility(imMsg.isMine()? View.GONE : View.VISIBLE);
                        // Encrypts the downloaded image data before it is loaded
                        if(CryptoHandler.Enabled && msgType == IMMsg.Type.CONTENT_IMAGE){
                            // When encryption is on, the downloaded image is encrypted before
                            // loadPhoto runs with decryption on, so the photo is read back through
                            // CryptoHandler.decryptImage.
                            CryptoHandler.encryptImage(attLocalURIString);
                        }
                        View rootView = mPager.findViewWithTag(mCurIndex);
                        if(rootView != null){
                            if(msgType == IMMsg.Type.CONTENT_IMAGE){
                                final TouchImageView imageView = (TouchImageView)rootView.findViewById(R.id.mediapageviewer_tivPhoto);
                                imageView.setListener(MediaPageViewer.this);
                                // The new download is decrypted on load when encryption is on.
                                loadPhoto(attLocalURIString, imageView, CryptoHandler.Enabled);
                            }else if(msgType == IMMsg.Type.CONTENT_VIDEO){
                                final VideoView videoView = (VideoView)rootView.findViewById(R.id.mediapageviewer_vvVideo);
                                final ImageView ivThumb = (ImageView)rootView.findViewById(R.id.mediapageviewer_ivThumb);
                                final Button btnPlay = (Button)rootView.findViewById(R.id.mediapageviewer_btnPlay);
                                // For videos, the thumbnail and VideoView path come from the
                                // downloaded file as it is now. Encryption of the video runs
                                // further down, after these calls.
                                ivThumb.setImageBitmap(ThumbnailUtils.createVideoThumbnail(attLocalURIString,
                                        MediaStore.Images.Thumbnails.MINI_KIND));
                                ivThumb.setVisibility(View.VISIBLE);
                                btnPlay.setVisibility(View.VISIBLE);
                                loadVideo(attLocalURIString, videoView, false);
                            }
                        }

                        // Also, update the struct
                        imMsg.setAttLocalURIString(attLocalURIString);

                        // Encrypts the downloaded video data
                        if(CryptoHandler.Enabled && msgType == IMMsg.Type.CONTENT_VIDEO){
                            CryptoHandler.encryptVideo(attLocalURIString);
                        }

                        // Also, update the struct in message list
                        IMMsg imMsgInList = mIMMsgListAdapter.getIMMsgByMsgIdx(msgIdx);
                        if(imMsgInList != null){
                            imMsgInList.setAttLocalURIString(attLocalURIString);
                        }

                        // Now update the DB with local path
                        mIMDBAccessor.updateMsgAttLocalURIString(mIMRoomID, msgIdx, attLocalURIString);
                    }
                }
            });
            Log.i(LOGTAG, "[onAttDownStreamSuccess] isPreview = "+isPreview+" | attLocalURIString = "+attLocalURIString);
        }
    }

    @Override
    public void onAttDownStreamFailure(final long transID, final int msgIdx, final boolean isPreview, final String attURIString, final SnailPhoneEngine.ErrorType errorType, final SnailPhoneEngine.ReasonType reasonType, final String errorMessage){
        if(mCurMsgIdx == msgIdx && !isPreview && reasonType != SnailPhoneEngine.ReasonType.Aborted){
            mHandler.post(new Runnable() {
                public void run() {
                    String errorStr;
                    if(reasonType == SnailPhoneEngine.ReasonType.NotFound){
                        errorStr = getString(R.string.alert_msg_att_image_dnl_fail_not_found);
                    }else{
                        errorStr = getString(R.string.alert_msg_att_image_dnl_fail_unexpected);
                    }
                    mTvStatus.setText(errorStr);
                }
            });
        }
    }

    @Override
    public void onAttDownStreamProgress(final long transID, final int msgIdx, final boolean isPreview, final long bytesDone, final long bytesTotal){
        if(!isPreview && mCurMsgIdx == msgIdx){
            long now = System.currentTimeMillis();
            if(mPrevTs == -1 || (now - mPrevTs) > 100 || bytesDone == bytesTotal){
                mPrevTs = now;
                mHandler.post(new Runnable() {
                    public void run() {
                        // With bytesTotal 0, the double division gives NaN or infinity, which the
                        // int cast turns into 0 or Integer.MAX_VALUE.
                        int percent = (int)(((double)(bytesDone) / (double)(bytesTotal)) * 100);
                        mTvStatus.setText(String.valueOf(bytesDone) + " / " + String.valueOf(bytesTotal) + " Bytes ("
                                        + String.valueOf(percent) + " % )");
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediapageviewer);
        if(SynapseService.doCheckDead(this)){
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        SynapseService synapseService = SynapseService.getInstance();
        if(synapseService == null){
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Log.i(LOGTAG, "[onCreate] ");

        mIMDBAccessor = synapseService.getIMDBAccessor();
        // The listener is removed in onClose and onDestroy.
        mIMDBAccessor.addAttDownStreamListener(this);

        setLayout();
        mPager = (MediaViewPager)findViewById(R.id.vp_media);
        // The adapter inflates pages with the application context rather than the activity.
        mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
        mPager.setOnPageChangeListener(this);
        mPager.setCurrentItem(mCurIndex);
        mTvIndex.setText((mCurIndex + 1) + " / " + mIMMsgCount);
        mTvStatus.setVisibility(View.GONE);
        Log.i(LOGTAG,"[onCreate] onPageSelected(mCurIndex)");
        // Pages are not yet instantiated or tagged at this point, and onPageSelected returns early
        // when the tagged view is missing. So the first selection is replayed after 100 ms.
        mPager.postDelayed(new Runnable(){
            @Override
            public void run(){
                onPageSelected(mCurIndex);
            }
        }, 100);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Null when onCreate finished before reaching the accessor.
        if(mIMDBAccessor != null){
            mIMDBAccessor.removeAttDownStreamListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state){
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
    }

    @Override
    public void onPageSelected(final int position){
        View rootView = mPager.findViewWithTag(position);
        if(rootView == null){
            return;
        }
        mIMDBAccessor.cancelAllFMDownStreamRequests();
        int prevIndex = mCurIndex;
        mCurIndex = position;
        IMMsg imMsg = mIMMsgs.get(position);
        mCurMsgIdx = imMsg.getIndex();
        // Skipped when the same page is selected again, for example from onResume, so a playing
        // video keeps playing.
        if(prevIndex != mCurIndex && mIMMsgs.get(prevIndex).getType() == IMMsg.Type.CONTENT_VIDEO){
            stopVideoAtPosition(prevIndex, false);
        }
        IMMsg.Type msgType = imMsg.getType();
        Log.i(LOGTAG, "[onPageSelected] position = " + position + " mCurMsgIdx = " + mCurMsgIdx +
                        " imMsg.getAttLocalURIString() = " + imMsg.getAttLocalURIString());
        // A null path means the attachment has not been downloaded. The download request that
        // follows drives the progress, success and failure callbacks.
        if(imMsg.getAttLocalURIString() == null){ // means image or video is still downloading
            mBtnSave.setVisibility(View.GONE);
            mTvIndex.setText((mCurIndex + 1) + " / " + mIMMsgCount);
            mTvStatus.setVisibility(View.VISIBLE);
            if(msgType == IMMsg.Type.CONTENT_VIDEO){
                final ImageView ivThumb = (ImageView)rootView.findViewById(R.id.mediapageviewer_ivThumb);
                final Button btnPlay = (Button)rootView.findViewById(R.id.mediapageviewer_btnPlay);
                ivThumb.setVisibility(View.GONE);
                btnPlay.setVisibility(View.GONE);
            }
            mIMDBAccessor.requestDownloadingAtt(imMsg.getIndex(), mIMRoomID,
                    false, mIMDBAccessor.genAttIdentifier(imMsg.getTalker()), imMsg.getAttURIString(), 0);
        }else{
            mTvIndex.setText((mCurIndex + 1) + " / " + mIMMsgCount);
            mTvStatus.setVisibility(View.GONE);
            // The path is known but the file is gone. Every non-image type gets the video error.
            if(new File(imMsg.getAttLocalURIString()).exists() == false){
                mBtnSave.setVisibility(View.GONE);
                if(msgType == IMMsg.Type.CONTENT_IMAGE)
                    showPhotoError(mCurIndex, R.string.alert_msg_image_not_found);
                else
                    showVideoError(mCurIndex, R.string.alert_msg_video_not_found);
            }else{
                // Updates ui and loading att
                mBtnSave.setVisibility(imMsg.isMine()? View.GONE : View.VISIBLE);
                if(msgType == IMMsg.Type.CONTENT_VIDEO){
                    final ImageView ivThumb = (ImageView)rootView.findViewById(R.id.mediapageviewer_ivThumb);
                    final Button btnPlay = (Button)rootView.findViewById(R.id.mediapageviewer_btnPlay);
                    ivThumb.setVisibility(View.VISIBLE);
                    btnPlay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Plays the video of the current page, found by mCurIndex rather than from the clicked button.
     * It also swaps the thumbnail and button for the VideoView.
     */
    private View.OnClickListener mVideoPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view){
            View rootView = mPager.findViewWithTag(mCurIndex);
            final VideoView videoView = (VideoView)rootView.findViewById(R.id.mediapageviewer_vvVideo);
            final ImageView ivThumb = (ImageView)rootView.findViewById(R.id.mediapageviewer_ivThumb);
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final MediaPlayer mediaPlayer, int what, int extra){
                    showVideoError(mCurIndex, R.string.alert_msg_video_format_not_support);
                    return true;
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mediaPlayer){
                    // When playback ends, the page goes back to the thumbnail and play button,
                    // with the position reset to 0.
                    stopVideoAtPosition(mCurIndex, true);
                }
            });
            videoView.setVisibility(View.VISIBLE);
            videoView.requestFocus();
            videoView.start();
            ivThumb.setVisibility(View.GONE);
            // INVISIBLE rather than GONE, so the hidden button still takes its place in the
            // layout.
            view.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onResume(){
        super.onResume();
        mPager.postDelayed(new Runnable(){
            @Override
            public void run(){
                onPageSelected(mCurIndex);
            }
        }, 100);
    }

    /**
     * Pauses, rewinds to 0 and hides the VideoView. showBtnPlay brings back the thumbnail and play
     * button; it is false when swiping away and true after completion or export. A page with no
     * tagged view is ignored.
     */
    public void stopVideoAtPosition(final int position, final boolean showBtnPlay){
        View rootView = mPager.findViewWithTag(position);
        if(rootView == null)
            return;
        final VideoView videoView = (VideoView)rootView.findViewById(R.id.mediapageviewer_vvVideo);
        if(videoView != null){
            videoView.pause();
            videoView.seekTo(0);
            videoView.setVisibility(View.GONE);
        }
        if(showBtnPlay){
            final ImageView ivThumb = (ImageView)rootView.findViewById(R.id.mediapageviewer_ivThumb);
            final Button btnPlay = (Button)rootView.findViewById(R.id.mediapageviewer_btnPlay);
            ivThumb.setVisibility(View.VISIBLE);
            btnPlay.setOnClickListener(mVideoPlayListener);
            btnPlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reveals the photo error text on the current page's layout, if that page exists.
     */
    private void showPhotoError(final int position, final int errorResID){
        View rootView = mPager.findViewWithTag(mCurIndex);
        if(rootView != null){
            final TextView tvError = (TextView)rootView.findViewById(R.id.mediapageviewer_tvPhotoError);
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(getString(errorResID));
        }
    }

    /**
     * Stops playback and hides the video, thumbnail and play button, leaving only the error text
     * visible.
     */
    private void showVideoError(final int position, final int errorResID){
        View rootView = mPager.findViewWithTag(position);
        if(rootView != null){
            final VideoView videoView = (VideoView)rootView.findViewById(R.id.mediapageviewer_vvVideo);
            final ImageView ivThumb = (ImageView)rootView.findViewById(R.id.mediapageviewer_ivThumb);
            final Button btnPlay = (Button)rootView.findViewById(R.id.mediapageviewer_btnPlay);
            final TextView tvError = (TextView)rootView.findViewById(R.id.mediapageviewer_tvVideoError);
            if(videoView != null){
                videoView.pause();
                videoView.seekTo(0);
                videoView.setVisibility(View.GONE);
            }
            ivThumb.setVisibility(View.GONE);
            btnPlay.setOnClickListener(mVideoPlayListener);
            btnPlay.setVisibility(View.GONE);
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(getString(errorResID));
        }
    }

    @Override
    public void onTocuhImageViewStateNone(){
        mPager.setPagingEnabled(true);
    }

    @Override
    public void onTocuhImageViewStateDrag(){
        mPager.setPagingEnabled(false);
    }
}
