/*
 * Shows one photo full-screen in a zoomable view, taking it from the first source the intent
 * extras select: an IM message attachment downloaded through IMDBAccessor, a person's photo, a
 * file path, or a raw byte array. A person's photo is refreshed through PersonDBAccessor when its
 * version is nonzero. Otherwise it is read from the device contacts store or the cached large
 * image. Download and photo-request callbacks post their view changes through a Handler. Static
 * fields keep the photo bytes and change flags across instances, and initialize() clears them. On
 * close the activity returns a result code saying whether the person's photo changed or an
 * attachment's local URI is ready, and the save button copies the shown bitmap into the media
 * store on a background task.
 */
package com.melridex.synapse.Utilities.MediaViewer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.Photo;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.Databases.PersonDBAccessor.PersonDBEventID;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.mediapicker.utils.WaitingDialog;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;
import com.melridex.synapse.Utilities.widget.TouchImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoViewActivity extends BaseActivity implements View.OnClickListener, PersonDBAccessor.CallbackListener, IMDBAccessor.AttDownStreamListener {
    /**
     * Result codes set by onClose; when a changed person is present, RESULT_PHOTO_CHANGED is
     * chosen even if an attachment URI is also known.
     */
    public final static int RESULT_PHOTO_CHANGED = 1;
    public final static int RESULT_IMMSG_ATT_LOCAL_URI_STRING_PREPARED = 2;
    /**
     * Created with the activity on its thread; listener callbacks post their view updates through
     * it.
     */
    private final Handler mHandler = new Handler();
    private PersonDBAccessor mPersonDBAccessor;
    private IMDBAccessor mIMDBAccessor;
    private String mRoomID = null;
    private String mAttLocalURIString = null;
    private boolean mIsSavingToAlbumEnabled;
    /**
     * Message index from the intent, -3 when the extra is absent; attachment callbacks drop events
     * whose msgIdx differs from this.
     */
    private int mMsgIdx;
    private RelativeLayout mRlTopBar;
    private TextView mTvTitle;
    private ImageButton mBtnSave;
    private ImageButton mBtnClose;
    private TouchImageView mTivPhoto;
    private LinearLayout mLlError;
    private TextView mTvError;
    private Button mBtnError;
    private TextView mTvStatus;
    private CircularProgressView mCpvUpdating;
    /**
     * Package-visible so UpdatePhotoClickListener can pass it back into updatePhoto for a retry.
     */
    Person mPerson = null;
    /**
     * Last bitmap decoded or substituted for display; SaveMediaToLocalTask inserts it and
     * onDestroy recycles it.
     */
    private Bitmap mTargetBitmap = null;
    /**
     * Static, so these values outlive one activity instance; when mIsAlreadyUpdated is true,
     * onCreate redisplays mPhotoByteArray instead of loading the person's photo again.
     */
    private static byte[] mPhotoByteArray;
    private static boolean mIsAlreadyUpdated;
    private static boolean mIsPersonChanged;
    /**
     * Time of the last posted progress update, -1 until the first one; used to throttle progress
     * text to one update per 100 ms.
     */
    private long mPrevTs = -1;

    public static void initialize() {
        mPhotoByteArray = null;
        mIsAlreadyUpdated = false;
        mIsPersonChanged = false;
    }

    /**
     * Clears the shared bytes so a later instance does not redisplay them, then picks the result:
     * the updated person if its photo changed, else the attachment URI with its room and message
     * index, else RESULT_OK.
     */
    private void onClose() {
        mPhotoByteArray = null;

        if (mPerson != null && mIsPersonChanged == true)
            setResult(RESULT_PHOTO_CHANGED, new Intent().putExtra("com.melridex.synapse.Person", mPerson));
        else if (mAttLocalURIString != null)
            setResult(RESULT_IMMSG_ATT_LOCAL_URI_STRING_PREPARED, new Intent()
                    .putExtra("com.melridex.synapse.IM.Msg.Index", mMsgIdx)
                    .putExtra("com.melridex.synapse.IM.RoomID", mRoomID)
                    .putExtra("com.melridex.synapse.IM.Msg.AttLocalURIString", mAttLocalURIString)
            );
        else
            setResult(RESULT_OK);
        finish();
    }

    private void onSaveToAlbum() {
        new SaveMediaToLocalTask().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled here; the event still goes to super afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onClose();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photoview_btnClose:
                onClose();
                break;
            case R.id.photoview_btnSave:
                onSaveToAlbum();
                break;
        }
    }

    /**
     * Downsamples the bytes to the display size and stores the result in mTargetBitmap even when
     * it is null; a false return means nothing was shown, and callers then show the placeholder
     * themselves.
     */
    private boolean setPhotoImageFromByteArray(byte[] inData) {
        if (inData != null) {
            Bitmap bmp = ImageUtils.createSampleBitmapFromByteArray(inData, ImageUtils.getDisplayWidth(this), ImageUtils.getDisplayHeight(this));
            mTargetBitmap = bmp;
            if (bmp != null) {
                mTivPhoto.setImageBitmap(bmp);
                return true;
            }
        }
        return false;
    }

    /**
     * On a null, empty or undecodable path, mTargetBitmap becomes the placeholder drawable while
     * the view is left as it was.
     */
    private void setPhotoImageFromFile(String filePathName) {
        if (filePathName != null && filePathName.length() > 0) {
            Bitmap bmp = ImageUtils.createSampleBitmapFromImageFile(filePathName, ImageUtils.getDisplayWidth(this), ImageUtils.getDisplayHeight(this));
            mTargetBitmap = bmp;
            if (bmp != null) {
                mTivPhoto.setImageBitmap(bmp);
                return;
            }
        }
        mTargetBitmap = ImageUtils.decodeResource(getResources(), R.drawable.thumb_profile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view);
        System.gc();

        // The service must be alive and instantiated before any accessor is fetched, because
        // everything below dereferences them; otherwise the activity ends with RESULT_CANCELED.
        if (SynapseService.doCheckDead(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        SynapseService service = SynapseService.getInstance();
        if (service == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mPersonDBAccessor = service.getPersonDBAccessor();
        mIMDBAccessor = service.getIMDBAccessor();
        // Subscribing routes photo request results to onPersonDBEvent; onDestroy unsubscribes.
        mPersonDBAccessor.subscribe(this);

        mRlTopBar = findViewById(R.id.photoview_rlTopBar);
        mTvTitle = findViewById(R.id.photoview_tvTitle);
        mBtnSave = findViewById(R.id.photoview_btnSave);
        mBtnClose = findViewById(R.id.photoview_btnClose);
        mTivPhoto = findViewById(R.id.photoview_tivPhoto);
        mCpvUpdating = findViewById(R.id.photoview_cpvUpdating);

        mBtnSave.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);
        mLlError = findViewById(R.id.photoview_llError);
        mTvError = findViewById(R.id.photoview_tvError);
        mBtnError = findViewById(R.id.photoview_btnError);
        mTvStatus = findViewById(R.id.photoview_tvStatus);

        Intent intent = getIntent();
        String title = intent.getStringExtra("com.melridex.synapse.PhotoView.Title");
        // Whether a title extra exists picks both the top bar colour and the title's visibility.
        if (title != null) {
            mRlTopBar.setBackgroundResource(R.color.photoViewTopBarBg);
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText(title);
        } else {
            mRlTopBar.setBackgroundResource(R.color.photoViewTopBarBgWithoutTitle);
            mTvTitle.setVisibility(View.GONE);
        }

        mIsSavingToAlbumEnabled = intent.getBooleanExtra("com.melridex.synapse.PhotoView.IsSavingToAlbumEnabled", false);

        // IM path: the listener is registered before the request is issued, so no early callback
        // is missed; the image and save button appear only in onAttDownStreamSuccess.
        if (intent.getBooleanExtra("com.melridex.synapse.PhotoView.IsIMMsg", false)) {
            mMsgIdx = intent.getIntExtra("com.melridex.synapse.IM.Msg.Index", -3);
            mRoomID = intent.getStringExtra("com.melridex.synapse.IM.RoomID");
            String attIdentifier = intent.getStringExtra("com.melridex.synapse.IM.Msg.AttIdentifier");
            String attURIString = intent.getStringExtra("com.melridex.synapse.IM.Msg.AttURIString");

            mIMDBAccessor.addAttDownStreamListener(this);
            mIMDBAccessor.requestDownloadingAtt(mMsgIdx, mRoomID, false, attIdentifier, attURIString, 0L);
        } else {
            // For non-IM sources the save button is shown at once if enabled, and the download
            // status line is hidden.
            if (mIsSavingToAlbumEnabled)
                mBtnSave.setVisibility(View.VISIBLE);
            mTvStatus.setVisibility(View.GONE);

            mPerson = (Person) intent.getSerializableExtra("com.melridex.synapse.Person");

            if (mPerson != null) {
                // Shared bytes from an earlier instance are redisplayed directly, with the
                // placeholder used when they are null or undecodable.
                if (mIsAlreadyUpdated) {
                    if (setPhotoImageFromByteArray(mPhotoByteArray) == false) {
                        mTargetBitmap = ImageUtils.decodeResource(getResources(), R.drawable.thumb_profile);
                        mTivPhoto.setImageBitmap(mTargetBitmap);
                    }
                } else {
                    if (mPerson.getVersion() != 0) { // possible new photo

                        updatePhoto(mPerson);

                    } else {    // data existing already

                        // Device contact: the high-quality display photo is tried first, then the
                        // low-quality one; if neither opens, the bytes become null and the
                        // placeholder is shown. Long.parseLong throws NumberFormatException for a
                        // non-numeric raw ID.
                        if (mPerson.isDevContact()) {
                            DevContactsDBHelper dbHelper = SynapseService.getInstance().getDevContactsDBHelper();
                            FileInputStream fis = dbHelper.openHighQualityDisplayPhoto(Long.parseLong(mPerson.getRawID()));
                            if (null == fis) {
                                InputStream is = dbHelper.openLowQualityDisplayPhoto(Long.parseLong(mPerson.getRawID()));
                                if (null != is) {
                                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                                    // Copies the stream in 1 KB chunks; after an IOException the
                                    // bytes read so far are kept, and if they do not decode the
                                    // placeholder is shown.
                                    int bufferSize = 1024;
                                    byte[] buffer = new byte[bufferSize];

                                    int len;
                                    try {
                                        while ((len = is.read(buffer)) != -1) {
                                            byteBuffer.write(buffer, 0, len);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    mPhotoByteArray = byteBuffer.toByteArray();
                                } else {
                                    mPhotoByteArray = null;
                                }
                            } else {
                                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                                int bufferSize = 1024;
                                byte[] buffer = new byte[bufferSize];

                                int len;
                                try {
                                    while ((len = fis.read(buffer)) != -1) {
                                        byteBuffer.write(buffer, 0, len);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                mPhotoByteArray = byteBuffer.toByteArray();
                            }
                        } else {
                            // A non-device person uses the large image cached in its Photo object.
                            mPhotoByteArray = mPerson.getPhoto().getLargeImage();
                        }

                        if (setPhotoImageFromByteArray(mPhotoByteArray) == false) {
                            mTargetBitmap = ImageUtils.decodeResource(getResources(), R.drawable.thumb_profile);
                            mTivPhoto.setImageBitmap(mTargetBitmap);
                        }

                        // No request is pending on this path, so the spinner is hidden.
                        mCpvUpdating.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                String filePathName = intent.getStringExtra("com.melridex.synapse.PhotoView.FilePathName");
                if (filePathName != null) {
                    setPhotoImageFromFile(filePathName);
                } else {
                    // The byte-array extra is the last source; a null or undecodable array shows
                    // the placeholder.
                    mPhotoByteArray = intent.getByteArrayExtra("com.melridex.synapse.PhotoView.PhotoByteArray");
                    if (setPhotoImageFromByteArray(mPhotoByteArray) == false) {
                        mTargetBitmap = ImageUtils.decodeResource(getResources(), R.drawable.thumb_profile);
                        mTivPhoto.setImageBitmap(mTargetBitmap);
                    }
                }
            }
        }

        mTivPhoto.setMaxZoom(4f);
    }

    /**
     * Issues request 1016, which onPersonDBEvent matches, then checks the large image right away.
     * If it looks incomplete, the calling thread blocks for one second, and the person is re-read
     * from the cache by ID. This runs from onCreate and from the retry button, so the sleep blocks
     * the UI thread.
     */
    public void updatePhoto(Person person) {
        mLlError.setVisibility(View.INVISIBLE);
        mPersonDBAccessor.requestPhoto(1016, 0, 0, person, true, true);

        byte[] photoByteArray = person.getPhoto().getLargeImage();

        // if full photo is not available yet, wait a second
        if (photoByteArray == null || photoByteArray.length <= 1 || photoByteArray.length <= person.getPhoto().getSmallImage().length) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }

        // try to get full photo again (after waiting a second)
        Person fullPerson = mPersonDBAccessor.getPerson(person.getCacheDBID());

        // If the cache has no entry, the passed-in person's current photo is used.
        if (fullPerson == null)
            fullPerson = person;

        photoByteArray = fullPerson.getPhoto().getLargeImage();

        mPhotoByteArray = photoByteArray;
        setPhotoImageFromByteArray(photoByteArray);
        // The spinner is made visible and then hidden at once, so it ends invisible.
        mCpvUpdating.bringToFront();
        mCpvUpdating.setVisibility(View.VISIBLE);
        mCpvUpdating.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles only request 1016 from updatePhoto. View work is posted through mHandler. On a
     * finished success the photo version and images are copied into mPerson, and mIsPersonChanged
     * is set so onClose returns the person.
     */
    public void onPersonDBEvent(final PersonDBAccessor.PersonDBEventID eventID, int requestID, int eventArg1, int eventArg2, final boolean isAnished, final int reasonTypeValue, Object userData) {
        final int AOS_REQ_UPDATE_PHOTO = 1016;

        if (requestID == AOS_REQ_UPDATE_PHOTO) {
            if (eventID == PersonDBEventID.REQUEST_PHOTO_DONE || eventID == PersonDBEventID.REQUEST_JCPHOTO_DONE) {
                final Photo photo = (Photo) userData;
                // When not finished, the person is left unchanged, but the current bytes are still
                // redisplayed below.
                if(isAnished == true) {
                    mPerson.getPhoto().setVersion(photo.getVersion());
                    mPerson.getPhoto().setSmallImage(photo.getSmallImage());
                    mPerson.getPhoto().setLargeImage(photo.getLargeImage());
                    mPhotoByteArray = photo.getLargeImage();
                    mIsPersonChanged = true;
                }

                mHandler.post(new Runnable() {
                    void hide() {
                        mCpvUpdating.setVisibility(View.INVISIBLE);
                        if (setPhotoImageFromByteArray(mPhotoByteArray) == false) {
                            mTargetBitmap = ImageUtils.decodeResource(getResources(), R.drawable.thumb_profile);
                            mTivPhoto.setImageBitmap(mTargetBitmap);
                        }
                    }

                    public void run() {
                        hide();
                    }
                });
            } else if (eventID == PersonDBEventID.REQUEST_PHOTO_FAILURE || eventID == PersonDBEventID.REQUEST_JCPHOTO_FAILURE) {

                // Aborted requests leave the UI untouched, including the spinner.
                if (reasonTypeValue == ReasonType.Aborted.value())
                    return;

                mHandler.post(new Runnable() {
                    void hide() {
                        mCpvUpdating.setVisibility(View.INVISIBLE);

                        // Incompatible, certificate and authorization failures are handed to the
                        // service's dialogs. NotFound makes the error button close the activity
                        // with RESULT_CANCELED, and any other reason makes it retry. The error
                        // panel is shown in every case.
                        if (reasonTypeValue == ReasonType.Incompatible.value()) {
                            SynapseService service = SynapseService.getInstance();
                            if (service != null) {
                                service.getCADManager().showIncompatibleError(PhotoViewActivity.this);
                            }
                        } else if (reasonTypeValue == ReasonType.CertVerifyFailed.value()) {
                            SynapseService service = SynapseService.getInstance();
                            if (service != null) {
                                service.getCADManager().showCertVerifyFailed(PhotoViewActivity.this);
                            }
                        } else if (reasonTypeValue == ReasonType.Unauthorized.value()) {
                            SynapseService service = SynapseService.getInstance();
                            if (service != null) {
                                service.getCADManager().showUnauthorized(PhotoViewActivity.this);
                            }
                        } else if (reasonTypeValue == ReasonType.NotFound.value()) {
                            mTvError.setText(getString(R.string.alert_msg_user_account_not_found));
                            mBtnError.setText(getString(R.string.button_ok));
                            mBtnError.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mPhotoByteArray = null;
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                        } else {
                            mTvError.setText(getString(R.string.alert_msg_server_conn_failure));
                            mBtnError.setText(getString(R.string.button_retry));
                            mBtnError.setOnClickListener(new UpdatePhotoClickListener(PhotoViewActivity.this));
                        }

                        mLlError.setVisibility(View.VISIBLE);
                        // Raises the close button above the error panel so it stays reachable.
                        mBtnClose.bringToFront();
                    }

                    public void run() {
                        hide();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycles the shown bitmap. Unregistering runs once the service is ready: it cancels the
        // IM accessor's pending downstream requests and removes both listeners so no callback
        // reaches this finished activity.
        if (null != mTargetBitmap)
            mTargetBitmap.recycle();

        SynapseService.runIfServiceIsReady(new Runnable() {
            @Override
            public void run() {
                SynapseService service = SynapseService.getInstance();
                service.getIMDBAccessor().cancelAllFMDownStreamRequests();
                service.getIMDBAccessor().removeAttDownStreamListener(PhotoViewActivity.this);
                service.getPersonDBAccessor().unsubscribe(PhotoViewActivity.this);
            }
        });
    }

    @Override
    public void onAttDownStreamFailure(long requestID, int msgIdx, boolean isPreview, String attIdentifier, SnailPhoneEngine.ErrorType errorType, final ReasonType reasonType, String errorMsg) {
        // Only full (non-preview) downloads for this message are reported, and aborted ones are
        // ignored; NotFound gets its own message text.
        if (mMsgIdx == msgIdx && isPreview == false && reasonType != ReasonType.Aborted) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String message = reasonType == ReasonType.NotFound
                            ? getString(R.string.alert_msg_att_image_dnl_fail_not_found)
                            : getString(R.string.alert_msg_att_image_dnl_fail_unexpected);
                    mTvStatus.setText(message);
                }
            });
        }
    }

    public void onAttDownStreamProgress(long requestID, int msgIdx, boolean isPreview, final long offset, final long size) {
        if (isPreview == false && mMsgIdx == msgIdx) {
            final long now = System.currentTimeMillis();
            // Posts the first update, any update more than 100 ms after the last one, and the
            // final one where offset equals size. Example: 512 of 2048 bytes shows 25 %. With size
            // 0 and offset 0 the division gives NaN, which the int cast turns into 0.
            if (mPrevTs == -1 || now - mPrevTs > 100 || offset == size) {
                mPrevTs = now;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int percentage = (int) ((double) offset / size * 100);
                        mTvStatus.setText(offset + " / " + size + " Bytes (" + percentage + " % )");
                    }
                });
            }
        }
    }

    public void onAttDownStreamSuccess(long requestID, int msgIdx, boolean isPreview, final String attLocalURIString) {
        // The URI is stored at once so onClose can report it even before the delayed update runs.
        // That update hides the status, shows the file, reveals the save button, records the URI
        // in the IM database and removes the listener.
        if (mMsgIdx == msgIdx && isPreview == false) {
            mAttLocalURIString = attLocalURIString;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTvStatus.setVisibility(View.GONE);
                    setPhotoImageFromFile(attLocalURIString);

                    if (mIsSavingToAlbumEnabled)
                        mBtnSave.setVisibility(View.VISIBLE);

                    mIMDBAccessor.updateMsgAttLocalURIString(mRoomID, mMsgIdx, attLocalURIString);
                    mIMDBAccessor.removeAttDownStreamListener(PhotoViewActivity.this);
                }
            }, 100);
            String formatStr = "[onAttDownStreamSuccess] isPreview = %b | attLocalURIString = %s";
            Log.i("BaseActivity", String.format(formatStr, isPreview, attLocalURIString));
        }
    }

    @SuppressWarnings("StaticFieldLeak")
    public class SaveMediaToLocalTask extends AsyncTask<Void, Void, Void> {
        private Dialog progressDialog;

        public SaveMediaToLocalTask() {
            super();
        }

        @Override
        public void onPreExecute() {
            // The dialog is created once per task instance, on first execution.
            if (progressDialog == null) {
                progressDialog = WaitingDialog.createDefaultDialog(PhotoViewActivity.this);
            }
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            // The insert result is not checked; a null bitmap skips the insert.
            if (mTargetBitmap != null)
                MediaStore.Images.Media.insertImage(getContentResolver(), mTargetBitmap, "", "");
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // The dialog always exists after onPreExecute, so this toast appears even when no
                // bitmap was inserted.
                Toast.makeText(PhotoViewActivity.this, getString(R.string.toast_save_photo_to_album_done), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
