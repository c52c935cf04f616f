/*
 * Binds one chat room's messages to a ListView. Each message becomes one of three rows: a centered
 * signal row, a right-aligned row for the user's own message, or a left-aligned row for a peer's
 * message. A row can hold text, a sticker, a contact, a file, or an image or video preview. The
 * constructor registers the adapter with the shared IMDBAccessor as an upload and download
 * listener, and destroy() must undo that. Those callbacks update fields on the matching IMMsg,
 * then post a full refresh or a direct progress-bar update to the UI thread through runOnUiThread.
 * The putIMMsg* methods insert messages in index order, and the index -3 marks locally queued
 * messages that ordering and index matching skip.
 */
package com.melridex.synapse.MiscIMRoom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.Databases.IMDBHelper;
import com.melridex.synapse.Databases.IMData.IMMsg;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.CryptoHandler;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;
import com.melridex.synapse.Utilities.widget.DonutProgress;
import com.melridex.synapse.Utilities.widget.GifMovieView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

/**
 * Adapter for message rows that also receives attachment transfer events. Each row's ViewHolder is
 * stored in the row view's tag, which lets updateProgressBarByTID repaint one visible row without
 * rebinding the whole list.
 */
public class IMMsgListAdapter extends ArrayAdapter<IMMsg> implements IMDBAccessor.AttUpStreamListener, IMDBAccessor.AttDownStreamListener{

    private final static String LOGTAG = "IMMsgListAdapter";

    /**
     * Supplies strings, drawables, runOnUiThread and startActivity. setMsgText also casts it to
     * IMRoomActivity when a text is long-pressed.
     */
    private Activity mActivity = null;
    /**
     * Only dismissed and cleared when a download succeeds.
     */
    private ProgressDialog mProgressDialog = null;
    private Handler mHandler = new Handler();

    /**
     * Supplies the room ID for database updates and download requests. When it is null, those
     * steps are skipped and the in-memory message still changes.
     */
    private IMRoom mIMRoom = null;
    /**
     * Used only by getView, which calls findStickerLikeItemInText first and then reads
     * getIMMsgResId, getIMMsgResItemType and getIMMsgExtraMsg. Keep that call order if the sticker
     * path changes.
     */
    private IconPool mIconPool = null;

    /**
     * Image, video and file messages for other screens. It is created lazily by buildMediaList or
     * onAttUpStreamSuccess, so getMediaList returns null until one of those runs.
     */
    private ArrayList<IMMsg> mMediaDataSource = null;
    /**
     * Time-of-day pattern from resources. It fills the time label of rows whose transfer state is
     * DONE.
     */
    private SimpleDateFormat mDateFormat = null;

    /**
     * Shared by many child views. Each view carries its row position in its tag, and the handler
     * reads that tag to find the message.
     */
    private View.OnClickListener mOnClickListener = null;
    private View.OnLongClickListener mOnLongClickListener = null;

    /**
     * The shared accessor. It loads previews, starts downloads and persists attachment paths, and
     * it holds this adapter as a listener until destroy().
     */
    private IMDBAccessor mIMDBAccessor = null;

    /**
     * Used to turn adapter positions into visible child views and to scroll to the newest row.
     */
    private ListView mListView = null;
    /**
     * Preview widths derived from the display width in the constructor. For example, a 1080 px
     * display gives 270 px for own previews and 360 px for peer previews.
     */
    private int mPrevRendWidthInPxForRight = -1;
    private int mPrevRendWidthInPxForLeft = -1;
    private int mMaxCellWidthInPx = -1;

    /**
     * Default peer photo. It is rounded once here and reused for every peer that has no photo
     * bytes.
     */
    private Bitmap mUnknownThumbnailBitmap = null;

    /**
     * Layout inflated for every newly created row.
     */
    private int mResourceID = -1;

    private long mPrevTs = -1;

    /**
     * Builds the adapter over the caller's message list and registers it as a listener right away.
     * From then on the accessor can call back into it until destroy() runs.
     */
    public IMMsgListAdapter(Activity activity, Context context, int resource, IconPool iconPool,
                            IMRoom imRoom, ArrayList<IMMsg> imMsgData,
                            View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener,
                            ListView listView){

        super(context, resource, imMsgData);

        // Assumes the service singleton already exists; getInstance() is dereferenced without a
        // check.
        mIMDBAccessor =  SynapseService.getInstance().getIMDBAccessor();
        mIMDBAccessor.addAttUpStreamListener(this);
        mIMDBAccessor.addAttDownStreamListener(this);

        mIconPool = iconPool;

        mActivity = activity;
        mResourceID = resource;
        mIMRoom = imRoom;

        mOnClickListener = onClickListener;
        mOnLongClickListener = onLongClickListener;

        // Decoded once, then rounded with 24 dp in pixels and one tenth of its width. These are
        // the same arguments getView uses for peer photos, so the placeholder matches real photos.
        mUnknownThumbnailBitmap = ImageUtils.decodeResource(context.getResources(), R.drawable.thumb_profile);
        mUnknownThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(mUnknownThumbnailBitmap,
                                                    ImageUtils.dpToPx(context.getResources(), 24), mUnknownThumbnailBitmap.getWidth() / 10);

        mListView = listView;

        // Width example for a 1080 px display: the cell maximum is 1080*75/100 = 810, own previews
        // get 1080/4 = 270 and peer previews get 1080/3 = 360.
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        mMaxCellWidthInPx = displayWidth * 75 / 100;
        mPrevRendWidthInPxForRight = displayWidth /4;
        mPrevRendWidthInPxForLeft = displayWidth / 3;

        // The pattern comes from a string resource, so each locale's resources can choose the time
        // format.
        mDateFormat = new SimpleDateFormat(this.getContext().getResources().getString(R.string.format_simple_time), Locale.getDefault());
    }

    /**
     * Rounds the corners in two steps. It first paints an opaque rounded rectangle on a
     * transparent ARGB_8888 canvas. It then draws the source with SRC_IN, which keeps source
     * pixels only where that rectangle has alpha, so the corners end up transparent. The radius is
     * raw pixels: getView passes 15, giving 15 px corners at any screen density.
     */
    private Bitmap getRoundedCornerImage(Bitmap srcBitmap, int inPx) {

        Bitmap output = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = inPx;

        paint.setAntiAlias(true);

        // Clears the canvas to fully transparent so the area outside the rounded rectangle stays
        // alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        // Only this colour's alpha matters, because SRC_IN uses only the destination's alpha. Any
        // opaque colour gives the same mask.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // The mode is set after the mask is drawn. Setting it before would apply SRC_IN to the
        // mask itself and leave the canvas empty.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(srcBitmap, rect, rect, paint);

        return output;
    }

    /**
     * Scales the preview to the given width with the aspect ratio kept, then rounds its corners.
     * It recycles both the input and the intermediate bitmap, so callers must not touch srcBitmap
     * afterwards. Example: an 800x600 preview at width 270 gets height 270*600/800 = 202 (integer
     * division of 202.5).
     */
    private Bitmap refineAttPreview(Bitmap srcBitmap, int rendWidthInPx){

        int bitmapWidth = srcBitmap.getWidth();
        int bitmapHeight = srcBitmap.getHeight();
        int rendHeightInPx = (rendWidthInPx * bitmapHeight) / bitmapWidth;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, rendWidthInPx, rendHeightInPx, true);

        Bitmap roundedCornerScaledBitmap = ImageUtils.createRoundedCornerBitmap(scaledBitmap, dpToPx(2), scaledBitmap.getWidth() / 10);

        // The caller's bitmap is consumed here. getView hands over the bitmap it got from
        // getAttPreview and keeps only the returned copy.
        srcBitmap.recycle();
        scaledBitmap.recycle();
        scaledBitmap = null;

        return roundedCornerScaledBitmap;
    }

    /**
     * Selects the last adapter position so the newest row comes into view after a refresh.
     */
    private void scrollListViewToBottom(){
        mListView.setSelection(getCount() - 1);
    }

    /**
     * Chooses a file-type icon from the extension. Own rows (isMine) get the outline drawable and
     * peer rows get the _fill_black variant. Unknown extensions keep the generic file icon, and a
     * null string leaves the view unchanged.
     */
    private void updateFileIcon(String fileURIString, boolean isMine, ImageView imageView){

        if(fileURIString != null){

            // Takes the text after the last dot, compared later case-insensitively. For example,
            // "report.final.PDF" gives "PDF". A name without a dot gives lastIndexOf -1, so the
            // whole string is treated as the extension.
            String fileExt = fileURIString.substring(fileURIString.lastIndexOf(".") + 1, fileURIString.length());
            Log.i(LOGTAG, "[updateFileIcon] fileExt = " + fileExt);

            // Default for extensions that no branch below matches.
            Integer fileIconResourceID = (isMine) ? R.drawable.chat_file_file : R.drawable.chat_file_file_fill_black;

            if(fileExt.equalsIgnoreCase("mp3") == true ||
                    fileExt.equalsIgnoreCase("m4a") == true ||
                    fileExt.equalsIgnoreCase("aiff") == true ||
                    fileExt.equalsIgnoreCase("opus") == true ||
                    fileExt.equalsIgnoreCase("wav") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_audio : R.drawable.chat_file_audio_fill_black;

            }else if(fileExt.equalsIgnoreCase("aac") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_audio : R.drawable.chat_file_audio_fill_black;

            }else if(fileExt.equalsIgnoreCase("mp4") == true ||
                     fileExt.equalsIgnoreCase("mpeg") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_video : R.drawable.chat_file_video_fill_black;

            }else if(fileExt.equalsIgnoreCase("htm") == true ||
                     fileExt.equalsIgnoreCase("html") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_html : R.drawable.chat_file_html_fill_black;

            }else if(fileExt.equalsIgnoreCase("jpg") == true ||
                     fileExt.equalsIgnoreCase("jpeg") == true ||
                     fileExt.equalsIgnoreCase("gif") == true ||
                     fileExt.equalsIgnoreCase("png") == true ||
                     fileExt.equalsIgnoreCase("bmp") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_image : R.drawable.chat_file_image_fill_black;

            }else if(fileExt.equalsIgnoreCase("txt") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_txt : R.drawable.chat_file_txt_fill_black;

            }else if(fileExt.equalsIgnoreCase("csv") == true ||
                     fileExt.equalsIgnoreCase("bin") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_file : R.drawable.chat_file_file_fill_black;

            }else if(fileExt.equalsIgnoreCase("doc") == true ||
                     fileExt.equalsIgnoreCase("docx") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_word : R.drawable.chat_file_word_fill_black;

            }else if(fileExt.equalsIgnoreCase("xls") == true ||
                     fileExt.equalsIgnoreCase("xlsx") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_excel : R.drawable.chat_file_excel_fill_black;

            }else if(fileExt.equalsIgnoreCase("ppt") == true ||
                     fileExt.equalsIgnoreCase("pptx") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_ppt : R.drawable.chat_file_ppt_fill_black;

            }else if(fileExt.equalsIgnoreCase("pdf") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_pdf : R.drawable.chat_file_pdf_fill_black;

            }else if(fileExt.equalsIgnoreCase("hwp") == true ||
                     fileExt.equalsIgnoreCase("hwpx") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_hwp : R.drawable.chat_file_hwp_fill_black;

            }else if(fileExt.equalsIgnoreCase("zip") == true ||
                     fileExt.equalsIgnoreCase("7z") == true ||
                     fileExt.equalsIgnoreCase("tar") == true ||
                     fileExt.equalsIgnoreCase("gz") == true ||
                     fileExt.equalsIgnoreCase("bz2") == true ||
                     fileExt.equalsIgnoreCase("rar") == true){

                fileIconResourceID = (isMine) ? R.drawable.chat_file_zipper : R.drawable.chat_file_zipper_fill_black;
            }

            // Resolved through the compatibility helper with the activity as context, then set
            // directly on the row's icon view.
            Drawable fileIconDrawable = SynapseUtils.getDrawableCompat(mActivity, fileIconResourceID);
            imageView.setImageDrawable(fileIconDrawable);
        }
    }

    /**
     * Walks the list from newest to oldest and stops at the first message whose TID matches, or
     * whose index matches when msgIdx is not -3. If that message's row is on screen, only its
     * progress views are repainted. The loop breaks after the first match even when the row is
     * scrolled away, so older messages with the same index are never reached.
     */
    private synchronized void updateProgressBarByTID(final long tid, final int msgIdx, final boolean isMine){

        int itemCount = this.getCount();

        if(itemCount > 0){

            for(int iIndex = itemCount - 1 ; iIndex >= 0 ; iIndex--){

                final IMMsg msgItem = this.getItem(iIndex);

                // -3 is excluded because every queued message from putIMMsg carries that index.
                // Matching on it would hit an unrelated queued message.
                if(msgItem.getTID() == tid || (msgIdx != -3 && msgItem.getIndex() == msgIdx)){

                    // Converts the adapter position to a child index by allowing for header views.
                    // Example: item 15 with first visible position 12 and one header gives 15 -
                    // (12 - 1) = 4.
                    int cellIndex = iIndex - (mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount());

                    // Rows that are off screen are skipped. getView redraws them from the stored
                    // offset and size when they scroll back in.
                    if(cellIndex >= 0 && cellIndex < mListView.getChildCount()){

                        final View view = mListView.getChildAt(cellIndex);

                        if(view != null){

                            final ViewHolder holder = (ViewHolder)view.getTag();

                            // Ratio from the offset and size stored by the progress callbacks.
                            // Float division by a zero size gives NaN or infinity instead of
                            // throwing.
                            float progress = (float)msgItem.getAttOffset() / (float)msgItem.getAttSize();
                            Log.i(LOGTAG, "[updateProgressBarByTID] ratio = " + progress * 100 + "%");

                            // Byte counts are converted to MiB by dividing by 1024 twice. For
                            // example, 5,242,880 bytes becomes 5.0.
                            updateProgressBar(progress, (float)msgItem.getAttOffset() / (float)1024 / (float)1024, (float)msgItem.getAttSize() / (float)1024 / (float)1024,
                                    holder, isMine);
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the media list from the adapter's current items in display order, keeping image,
     * video and file messages. Clearing first means repeated calls do not duplicate entries.
     */
    public void buildMediaList(){

        if(mMediaDataSource == null){
            mMediaDataSource = new ArrayList<IMMsg>();
        }

        mMediaDataSource.clear();

        int itemCount = this.getCount();

        for(int iIndex = 0 ; iIndex < itemCount ; iIndex++){

            IMMsg imMsg = this.getItem(iIndex);

            if(imMsg.getType() == IMMsg.Type.CONTENT_IMAGE || imMsg.getType() == IMMsg.Type.CONTENT_VIDEO){
                mMediaDataSource.add(imMsg);
            }else if(imMsg.getType() == IMMsg.Type.CONTENT_FILE){
                mMediaDataSource.add(imMsg);
            }
        }
    }

    /**
     * Removes both listener registrations so the accessor stops calling into this adapter. Call it
     * when the room screen goes away.
     */
    public void destroy(){

        if(mIMDBAccessor != null){

            mIMDBAccessor.removeAttUpStreamListener(this);
            mIMDBAccessor.removeAttDownStreamListener(this);
        }
    }

    /**
     * Rounds dp times the display density. For example, 24 dp at density 2.75 gives 66 px.
     */
    public int dpToPx(float dp){

        float density = mActivity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Linear search from the end, so with duplicate indexes it returns the newest match. It
     * returns null when no message has that index or the list is empty.
     */
    public synchronized IMMsg getIMMsgByMsgIdx(int msgIdx){

        int itemCount = this.getCount();

        if(itemCount > 0){

            for(int iIndex = (itemCount - 1) ; iIndex >= 0 ; iIndex--){

                IMMsg msgItem  = this.getItem(iIndex);

                if(msgItem.getIndex() == msgIdx){
                    return msgItem;
                }
            }
        }

        return null;
    }

    /**
     * Same newest-first search, keyed on the transfer ID used by the upload callbacks. It returns
     * null when nothing matches.
     */
    public synchronized IMMsg getIMMsgByTID(long tid){

        int itemCount = this.getCount();

        if(itemCount > 0){

            for(int iIndex = (itemCount - 1) ; iIndex >= 0 ; iIndex--){

                IMMsg msgItem  = this.getItem(iIndex);

                if(msgItem.getTID() == tid){
                    return msgItem;
                }
            }
        }

        return null;
    }

    /**
     * Returns the live list, not a copy. Later calls to buildMediaList or onAttUpStreamSuccess
     * change what callers hold.
     */
    public ArrayList<IMMsg> getMediaList(){
        return this.mMediaDataSource;
    }

    /**
     * Binds one row. Row views are recycled, so every branch explicitly resets the visibility of
     * the parts it does not use; otherwise content from the row's previous message would show
     * through. The flow is: pick signal, own or peer layout; fill content by message type; move
     * the info bar next to the content anchor; then show status by transfer state.
     */
    @Override
    synchronized public View getView(int msgItemIndex, View convertView, ViewGroup parent) {

        IMMsg imMsg = this.getItem(msgItemIndex);

        View rowView = null;
        final ViewHolder holder;

        // A new row is inflated and its child views are looked up once. Listeners are attached
        // only here, and per-bind data travels through view tags.
        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout root's own layout_* attributes are not
            // applied; the ListView supplies its default row parameters.
            rowView = layoutInflater.inflate(this.mResourceID, null);

            holder = new ViewHolder();

            // Signal
            holder.llSignalRoot = (LinearLayout) rowView.findViewById(R.id.immsg_signal_llRoot);
            holder.tvSignalMsgText = (TextView) rowView.findViewById(R.id.immsg_signal_tvMsgText);

            // Right(Me)
            holder.rlRightRoot = (RelativeLayout) rowView.findViewById(R.id.immsg_right_rlRoot);
            holder.flRightInfoBar = (FrameLayout)rowView.findViewById(R.id.immsg_right_flInfoBar);
            holder.rlRightInfo = (RelativeLayout)rowView.findViewById(R.id.immsg_right_rlInfo);
            holder.tvRightUnreadCnt = (TextView) rowView.findViewById(R.id.immsg_right_tvUnreadCnt);
            holder.tvRightTime = (TextView) rowView.findViewById(R.id.immsg_right_tvTime);
            holder.cpvRightIndicator = (CircularProgressView)rowView.findViewById(R.id.immsg_right_cpvIndicator);
            holder.tvRightProgressText = (TextView)rowView.findViewById(R.id.immsg_right_tvProgressText);
            holder.gmvRightSticonAni = (GifMovieView)rowView.findViewById(R.id.immsg_right_gmvSticonAni);
            holder.ivRightSticker = (ImageView)rowView.findViewById(R.id.immsg_right_ivSticker);
            holder.tvRightMsgText = (TextView) rowView.findViewById(R.id.immsg_right_tvMsgText);
            holder.btnRightResend = (Button) rowView.findViewById(R.id.immsg_right_btnResend);
            holder.rlRightPreview = (RelativeLayout) rowView.findViewById(R.id.immsg_right_rlPreview);
            holder.ivRightPreview = (ImageView) rowView.findViewById(R.id.immsg_right_ivPreview);
            holder.ivRightPlayMark = (ImageView)rowView.findViewById(R.id.immsg_right_ivPlayMark);

            // Contact
            holder.llRightContact = (LinearLayout)rowView.findViewById(R.id.immsg_right_llContact);
            holder.tvRightContactTitle = (TextView)rowView.findViewById(R.id.immsg_right_tvContactTitle);
            holder.tvRightContactContent = (TextView)rowView.findViewById(R.id.immsg_right_tvContactContent);

            // File
            holder.llRightFile = (LinearLayout)rowView.findViewById(R.id.immsg_right_llFile);
            holder.ivRightFileIcon = (ImageView)rowView.findViewById(R.id.immsg_right_ivFileIcon);
            holder.tvRightFileTitle = (TextView)rowView.findViewById(R.id.immsg_right_tvFileTitle);
            holder.tvRightFileContent = (TextView)rowView.findViewById(R.id.immsg_right_tvFileContent);

            // DonutProgress
            holder.rightDonutProgress = (DonutProgress)rowView.findViewById(R.id.immsg_right_progress);

            // Own-row click targets are wired to the shared listeners once per inflated row.
            holder.tvRightMsgText.setOnLongClickListener(mOnLongClickListener);
            holder.rlRightPreview.setOnClickListener(mOnClickListener);
            holder.btnRightResend.setOnClickListener(mOnClickListener);

            // Left(Peer)
            holder.rlLeftRoot = (RelativeLayout) rowView.findViewById(R.id.immsg_left_rlRoot);
            holder.ivLeftPhoto = (ImageView) rowView.findViewById(R.id.immsg_left_ivPhoto);
            holder.tvLeftName = (TextView) rowView.findViewById(R.id.immsg_left_tvName);
            holder.flLeftInfoBar = (FrameLayout)rowView.findViewById(R.id.immsg_left_flInfoBar);
            holder.rlLeftInfo = (RelativeLayout)rowView.findViewById(R.id.immsg_left_rlInfo);
            holder.tvLeftTime = (TextView) rowView.findViewById(R.id.immsg_left_tvTime);
            holder.tvLeftUnreadCnt = (TextView) rowView.findViewById(R.id.immsg_left_tvUnreadCnt);
            holder.gmvLeftSticonAni = (GifMovieView)rowView.findViewById(R.id.immsg_left_gmvSticonAni);
            holder.ivLeftSticker = (ImageView)rowView.findViewById(R.id.immsg_left_ivSticker);
            holder.tvLeftMsgText = (TextView) rowView.findViewById(R.id.immsg_left_tvMsgText);
            holder.llLeftProgressBar = (LinearLayout)rowView.findViewById(R.id.immsg_left_llProgressBar);
            holder.llLeftProgressBarLeft = (LinearLayout)rowView.findViewById(R.id.immsg_left_llProgressBarLeft);
            holder.llLeftProgressBarRight = (LinearLayout)rowView.findViewById(R.id.immsg_left_llProgressBarRight);
            holder.tvLeftProgressText = (TextView)rowView.findViewById(R.id.immsg_left_tvProgressText);
            holder.rlLeftPreview = (RelativeLayout) rowView.findViewById(R.id.immsg_left_rlPreview);
            holder.ivLeftPreview = (ImageView) rowView.findViewById(R.id.immsg_left_ivPreview);
            holder.ivLeftPlayMark = (ImageView)rowView.findViewById(R.id.immsg_left_ivPlayMark);

            // Contact
            holder.llLeftContact = (LinearLayout)rowView.findViewById(R.id.immsg_left_llContact);
            holder.tvLeftContactTitle = (TextView)rowView.findViewById(R.id.immsg_left_tvContactTitle);
            holder.tvLeftContactContent = (TextView)rowView.findViewById(R.id.immsg_left_tvContactContent);

            // File
            holder.llLeftFile = (LinearLayout)rowView.findViewById(R.id.immsg_left_llFile);
            holder.ivLeftFileIcon = (ImageView) rowView.findViewById(R.id.immsg_left_llFileIcon);
            holder.tvLeftFileTitle = (TextView)rowView.findViewById(R.id.immsg_left_tvFileTitle);
            holder.tvLeftFileContent = (TextView)rowView.findViewById(R.id.immsg_left_tvFileContent);

            // Peer photo, text and preview use the same shared listeners, told apart by view
            // identity and the position in the tag.
            holder.ivLeftPhoto.setOnClickListener(mOnClickListener);
            holder.tvLeftMsgText.setOnLongClickListener(mOnLongClickListener);
            holder.rlLeftPreview.setOnClickListener(mOnClickListener);

            // The holder is kept in the row's tag so recycled rows and updateProgressBarByTID can
            // reach it.
            rowView.setTag(holder);

        }else{

            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        // Tags are rewritten on every bind because a recycled view may last have shown another
        // position. Click handlers rely on these positions.
        holder.tvRightMsgText.setTag(msgItemIndex);
        holder.rlRightPreview.setTag(msgItemIndex);
        holder.btnRightResend.setTag(msgItemIndex);
        holder.ivLeftPhoto.setTag(msgItemIndex);
        holder.tvLeftMsgText.setTag(msgItemIndex);
        holder.rlLeftPreview.setTag(msgItemIndex);

        // Previews and play marks start hidden. Only the image and video branches show them again.
        holder.rlRightPreview.setVisibility(View.GONE);
        holder.ivRightPlayMark.setVisibility(View.GONE);

        holder.rlLeftPreview.setVisibility(View.GONE);
        holder.ivLeftPlayMark.setVisibility(View.GONE);

        //=====================
        // Signal
        //=====================
        if(imMsg.getType().isTypeSignal() == true){

            // Signal rows, such as date dividers from putDateIMMsgIfDateChanged, show only the
            // centered text and hide both message layouts.
            holder.llSignalRoot.setVisibility(View.VISIBLE);
            holder.rlRightRoot.setVisibility(View.GONE);
            holder.rlLeftRoot.setVisibility(View.GONE);

            holder.tvSignalMsgText.setText(imMsg.getText());
        }else{

            holder.llSignalRoot.setVisibility(View.GONE);

            // 이 메세지가 나로부터 온 것이지 peer로 부터 온 것인지 판단 한다.
            if(imMsg.isMine() == true){

                // Own message: the right layout is shown and every optional part is reset before
                // the type branch chooses what to show.
                holder.rlRightRoot.setVisibility(View.VISIBLE);
                holder.rlLeftRoot.setVisibility(View.GONE);

                // contact type 은 text 를 쓰지 않는다.
                holder.llRightContact.setVisibility(View.GONE);
                holder.llRightFile.setVisibility(View.GONE);
                holder.tvRightMsgText.setVisibility(View.VISIBLE);
                // The bubble background is reset on each bind so the text view always has the
                // own-message bubble.
                holder.tvRightMsgText.setBackgroundResource(R.drawable.chat_bubble_me);
                holder.gmvRightSticonAni.setVisibility(View.GONE);
                holder.ivRightSticker.setVisibility(View.GONE);
                // The donut stays hidden unless the READY state below calls updateProgressBar with
                // 0.
                holder.rightDonutProgress.setVisibility(View.GONE);

                // () 먼저 관여된게 있다면 무조건 제외 해버린다.
                holder.tvRightMsgText.setCompoundDrawables(null, null, null, null);

                // Default anchor for the info bar and resend button. It switches to the sticker
                // container when the text view is hidden for a sticker with no extra text.
                int anchorResId = R.id.immsg_right_flContent;

                // ()
                // sticker icon 는 text 와 포함되기 때문에 별도로 처리해준다.
                // 1) 일단 sticker like text인지 부터 판단 해야 함.
                // 1-1) 곧이 sticker no resource found 일 경우는 이미지 말고 text로 유저에게 보여줌.
                if(imMsg.getType() == IMMsg.Type.CONTENT_TEXT){

                    // A null text skips the text and sticker setup. The text view stays visible
                    // with whatever text the recycled row last held.
                    if(imMsg.getText() != null){

                        CharSequence compiledMessage;

                        // When the text matches a sticker pattern, the pool's results decide the
                        // image and any leftover text. Otherwise the raw text is shown.
                        if(mIconPool.findStickerLikeItemInText(imMsg.getText()) == true){

                            int attachedResId = mIconPool.getIMMsgResId();

                            // 0 is not a valid Android resource ID, so a sticker without a
                            // resource is shown as the placeholder string instead of an image.
                            if(attachedResId == 0){

                                compiledMessage = mActivity.getString(R.string.text_imroom_msg_unknown_sticker);
                            }else{

                                // 1-3) 기존의 이미지가 크기때문에 큰 XY-sized sticker를 위한 handling 할 때
                                if(mIconPool.getIMMsgResItemType() == 2){

                                    // Item type 2 plays as an animated GIF view and type 3 as a
                                    // static image. Any other type shows no sticker view but still
                                    // uses the extra message below.
                                    holder.gmvRightSticonAni.setVisibility(View.VISIBLE);
                                    holder.gmvRightSticonAni.setMovieResource(attachedResId);
                                    holder.gmvRightSticonAni.restart();

                                    // Tapping the animation replays it. The listener is replaced
                                    // on each bind, which is harmless because it uses only the
                                    // clicked view.
                                    holder.gmvRightSticonAni.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            GifMovieView gifMovieView = (GifMovieView)v;
                                            gifMovieView.restart();
                                        }
                                    });
                                }else if(mIconPool.getIMMsgResItemType() == 3){
                                    holder.ivRightSticker.setVisibility(View.VISIBLE);
                                    holder.ivRightSticker.setImageResource(attachedResId);
                                }

                                // Text left around the sticker. It may be null, in which case the
                                // bubble is hidden and the info bar anchors to the sticker.
                                compiledMessage = mIconPool.getIMMsgExtraMsg();
                            }

                        }else{

                            compiledMessage = imMsg.getText();
                        }

                        if(compiledMessage != null){

                            // setMsgText shortens very long texts and installs the tap and
                            // long-press handlers.
                            setMsgText(holder.tvRightMsgText, compiledMessage);
                        }else{

                            holder.tvRightMsgText.setVisibility(View.GONE);
                            // With no text shown, the info bar is anchored to the sticker
                            // container so it stays beside the visible content.
                            anchorResId = R.id.immsg_right_llSticker;
                        }
                    }

                }else if(imMsg.getType() == IMMsg.Type.CONTENT_CONTACT){

                    // Contact messages hide the bubble and show a card with a fixed title and the
                    // contact's display name. The card's tag carries the position for the click
                    // handler.
                    holder.tvRightMsgText.setVisibility(View.GONE);

                    holder.llRightContact.setVisibility(View.VISIBLE);
                    holder.llRightContact.setTag(msgItemIndex);
                    holder.llRightContact.setOnClickListener(mOnClickListener);

                    // The title is the same resource string for every contact card.
                    holder.tvRightContactTitle.setText(mActivity.getString(R.string.tab_title_contacts)); // generic title
                    holder.tvRightContactContent.setText(imMsg.getAttContact().getDispName());

                }else if(imMsg.getType() == IMMsg.Type.CONTENT_FILE){

                    // File messages hide the bubble and show a card with the file name taken from
                    // the message text.
                    holder.tvRightMsgText.setVisibility(View.GONE);

                    holder.llRightFile.setVisibility(View.VISIBLE);
                    holder.llRightFile.setTag(msgItemIndex);
                    holder.llRightFile.setOnClickListener(mOnClickListener);

                    holder.tvRightFileTitle.setText(mActivity.getString(R.string.button_file));
                    holder.tvRightFileContent.setText(imMsg.getText());
                    // The generic icon is set first so a recycled row never keeps the previous
                    // file's icon.
                    holder.ivRightFileIcon.setImageDrawable(SynapseUtils.getDrawableCompat(mActivity, R.drawable.chat_file_file));

                    // The local path is set only after a download completes (see
                    // onAttDownStreamSuccess). Until then the generic icon stays.
                    String attURIString = imMsg.getAttLocalURIString();

                    if(attURIString != null){

                        // content URIs cannot be checked with File, so only plain paths that exist
                        // on disk get a type-specific icon. Other rows show the generic file icon.
                        if(attURIString.startsWith("content") == false){

                            // A path that no longer exists on disk also keeps the generic icon.
                            File file = new File(attURIString);

                            if(file.exists()){
                                // The extension comes from the message text, not from the local
                                // path.
                                updateFileIcon(imMsg.getText().toString(), true, holder.ivRightFileIcon);
                            }
                        }
                    }

                }else if(imMsg.getType() == IMMsg.Type.CONTENT_IMAGE || imMsg.getType() == IMMsg.Type.CONTENT_VIDEO){

                    // Image and video rows show a scaled, rounded preview when one can be loaded.
                    // An own message whose preview cannot be loaded shows none, and this side
                    // never starts a download.
                    holder.tvRightMsgText.setVisibility(View.GONE);

                    Bitmap attBitmap = null;
                    // Encrypted previews are decrypted to bytes first, and the bitmap is built
                    // from those bytes. Plain previews load from their stored path.
                    if(imMsg.isEncrypted()){

                        byte[] decAtt = CryptoHandler.decryptImage(imMsg.getAttPreviewLocalURIString());
                        attBitmap = mIMDBAccessor.getAttPreview(decAtt);

                    }else{
                        attBitmap = mIMDBAccessor.getAttPreview(imMsg.getAttPreviewLocalURIString());
                    }

                    if(attBitmap != null){

                        holder.rlRightPreview.setVisibility(View.VISIBLE);
                        // refineAttPreview recycles attBitmap, which is used only here.
                        holder.ivRightPreview.setImageBitmap(refineAttPreview(attBitmap, mPrevRendWidthInPxForRight));
                    }

                    if(imMsg.getType() == IMMsg.Type.CONTENT_VIDEO){
                        // Videos get a play mark over the preview.
                        holder.ivRightPlayMark.setVisibility(View.VISIBLE);
                    }
                }

                // The existing layout params are changed in place with addRule and then set again
                // so the layout takes the new anchor.
                RelativeLayout.LayoutParams flInfoBarLayoutParams = (RelativeLayout.LayoutParams)holder.flRightInfoBar.getLayoutParams();

                int infoBarDoNotBeConvedBottomAnchor = anchorResId;

                // ALIGN_BOTTOM together with LEFT_OF puts the info bar beside the lower edge of
                // the content, on its left.
                flInfoBarLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, infoBarDoNotBeConvedBottomAnchor);
                flInfoBarLayoutParams.addRule(RelativeLayout.LEFT_OF, anchorResId);
                holder.flRightInfoBar.setLayoutParams(flInfoBarLayoutParams);

                // The resend button uses the same anchor rules, so it occupies the place the info
                // bar would have.
                RelativeLayout.LayoutParams btnResendLayoutParam = (RelativeLayout.LayoutParams)holder.btnRightResend.getLayoutParams();
                btnResendLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, infoBarDoNotBeConvedBottomAnchor);
                btnResendLayoutParam.addRule(RelativeLayout.LEFT_OF, anchorResId);
                holder.btnRightResend.setLayoutParams(btnResendLayoutParam);

                // () state 에 따른 view 속성 적용
                switch(imMsg.getTransferState()){

                    // PREPROCESSING and IN_PROGRESS leave the status views as they were. Live
                    // progress reaches visible rows through updateProgressBarByTID.
                    case PREPROCESSING:
                        break;
                    case IN_PROGRESS:
                    break;

                    case READY:
                    {
                        // READY: no time yet. Large attachments show a waiting label without the
                        // spinner; others show a sending label with the spinner.
                        holder.flRightInfoBar.setVisibility(View.VISIBLE);
                        holder.btnRightResend.setVisibility(View.GONE);

                        holder.tvRightTime.setText("");

                        if(imMsg.getType().isLargeSizedAtt() == true){

                            holder.cpvRightIndicator.setVisibility(View.GONE);
                            holder.tvRightProgressText.setText(mActivity.getString(R.string.text_waiting));
                        }else{

                            holder.cpvRightIndicator.setVisibility(View.VISIBLE);
                            holder.tvRightProgressText.setText(mActivity.getString(R.string.text_sending));
                        }

                        // Ratio 0 hides the info block and shows the progress text and donut at 0.
                        updateProgressBar(0, 0, 0, holder, true);

                    }
                    break;

                    case DONE:
                    {
                        // DONE: shows the unread count when it is above zero, plus the send time.
                        holder.flRightInfoBar.setVisibility(View.VISIBLE);
                        holder.btnRightResend.setVisibility(View.GONE);

                        if(imMsg.getUnreadCount() > 0){
                            holder.tvRightUnreadCnt.setText(Integer.toString(imMsg.getUnreadCount()));
                            holder.tvRightUnreadCnt.setVisibility(View.VISIBLE);
                            Log.i(LOGTAG, "[IMMsgListAdapter.getView] " + " imMsg.getUnreadCount() = " + Integer.toString(imMsg.getUnreadCount()));
                        }else{
                            holder.tvRightUnreadCnt.setVisibility(View.GONE);
                        }

                        // Formatted with the resource time pattern. A missing time leaves the
                        // label empty rather than keeping a recycled value.
                        Date sndUTCTime = imMsg.getTime();
                        if(sndUTCTime != null){

                            String sndTime = mDateFormat.format(sndUTCTime);
                            holder.tvRightTime.setText(sndTime);

                        }else{
                            holder.tvRightTime.setText("");
                        }

                        holder.cpvRightIndicator.setVisibility(View.GONE);

                        // Ratio -1 means finished: the info block returns and the progress views
                        // hide.
                        updateProgressBar(-1, 0, 0, holder, true);
                    }
                    break;

                    // Any other state, including the FAILURE set by onAttUpStreamFailure, shows
                    // the resend button in place of the info bar.
                    default:{
                        holder.btnRightResend.setVisibility(View.VISIBLE);
                        holder.flRightInfoBar.setVisibility(View.GONE);

                        holder.rightDonutProgress.setVisibility(View.GONE);
                    }
                    break;
                }

            }else{

                // Peer message: the left layout is shown and its optional parts are reset, as on
                // the own side.
                holder.rlRightRoot.setVisibility(View.GONE);
                holder.rlLeftRoot.setVisibility(View.VISIBLE);

                // contact type 은 text 를 쓰지 않는다.
                holder.llLeftContact.setVisibility(View.GONE);
                holder.llLeftFile.setVisibility(View.GONE);
                holder.tvLeftMsgText.setVisibility(View.VISIBLE);
                holder.gmvLeftSticonAni.setVisibility(View.GONE);
                holder.ivLeftSticker.setVisibility(View.GONE);

                // The peer bubble drawable is reset on each bind.
                holder.tvLeftMsgText.setBackgroundResource(R.drawable.chat_bubble);

                // () peer photo mapping: 있으면 보여주고 없으면 기본 이미지를 보여준다.
                Bitmap savedBitmap = imMsg.getTalker().getPhoto().getSmallImageBitmapCached();
                // If there is no cached bitmap, the photo bytes are decoded and rounded. With no
                // bytes at all, the shared placeholder is used. If decoding fails, savedBitmap
                // stays null and the photo view keeps whatever image the recycled row last had.
                if(savedBitmap == null){

                    if(imMsg.getTalker().getPhoto().getSmallImage() != null){

                       savedBitmap = ImageUtils.decodeByteArray(imMsg.getTalker().getPhoto().getSmallImage());
                       if(savedBitmap != null)
                           savedBitmap = ImageUtils.createRoundedCornerBitmap(savedBitmap, dpToPx(24), savedBitmap.getWidth() / 10);
                    }else{
                        savedBitmap = mUnknownThumbnailBitmap;
                    }
                }

                if(savedBitmap != null){

                    // watermark 가 켜져 있으면 photo 위에 session 문자열을 그려 넣는다.
                    SnailPhoneConfig snailPhoneConfig = SnailPhoneManager.getInstance().config;
                    // The watermark flag counts as off when the config is null.
                    boolean isWatermarkEnabled = (snailPhoneConfig != null && snailPhoneConfig.parserHolder.isWatermarkEnabled());

                    // Watermark text is drawn only when the flag is on and a session ID exists.
                    // Otherwise the photo is used as it is.
                    String snailPhoneDeviceID = SnailPhoneManager.getInstance().getSessionId();

                    Bitmap watermarkedImage = savedBitmap;

                    if(isWatermarkEnabled == true && snailPhoneDeviceID != null){

                        watermarkedImage = ImageUtils.drawWatermarkTextToBitmap(savedBitmap, snailPhoneDeviceID);
                    }
                    // Every peer photo passes through getRoundedCornerImage with a fixed 15 px
                    // radius. The watermark is drawn before this step, so it is clipped with the
                    // photo.
                    holder.ivLeftPhoto.setImageBitmap(getRoundedCornerImage(watermarkedImage, 15));
                }

                // The name label shows the talker's display name on every peer row.
                holder.tvLeftName.setText(imMsg.getTalker().getDispName());

                // () 먼저 관여된게 있다면 무조건 제외 해버린다.
                holder.tvLeftMsgText.setCompoundDrawables(null, null, null, null);

                // Same anchoring rule as on the own side, using the left-side content and sticker
                // ids.
                int anchorResId = R.id.immsg_left_flContent;

                // ()
                // sticker icon 는 text 와 포함되기 때문에 별도로 처리해준다.
                // 1) 일단 sticker like text인지 부터 판단 해야 함.
                // 1-1) 곧이 sticker no resource found 일 경우는 이미지 말고 text로 유저에게 보여줌.
                if(imMsg.getType() == IMMsg.Type.CONTENT_TEXT){

                    // Same sticker-or-text handling as the own side, with the peer's sticker
                    // views.
                    if(imMsg.getText() != null){

                        CharSequence compiledMessage;

                        if(mIconPool.findStickerLikeItemInText(imMsg.getText()) == true){

                            int attachedResId = mIconPool.getIMMsgResId();

                            if(attachedResId == 0){

                                // A sticker with no resource is shown as the placeholder text.
                                compiledMessage = mActivity.getString(R.string.text_imroom_msg_unknown_sticker);
                            }else{

                                // 1-3) 기존의 이미지가 크기때문에 큰 XY-sized sticker를 위한 handling 할 때
                                if(mIconPool.getIMMsgResItemType() == 2){

                                    // Type 2 animates and can be tapped to replay; type 3 is a
                                    // static image.
                                    holder.gmvLeftSticonAni.setVisibility(View.VISIBLE);
                                    holder.gmvLeftSticonAni.setMovieResource(attachedResId);
                                    holder.gmvLeftSticonAni.restart();

                                    holder.gmvLeftSticonAni.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            GifMovieView gifMovieView = (GifMovieView)v;
                                            gifMovieView.restart();
                                        }
                                    });
                                }else if(mIconPool.getIMMsgResItemType() == 3){
                                    holder.ivLeftSticker.setVisibility(View.VISIBLE);
                                    holder.ivLeftSticker.setImageResource(attachedResId);
                                }

                                compiledMessage = mIconPool.getIMMsgExtraMsg();
                            }

                        }else{

                            compiledMessage = imMsg.getText();
                        }

                        if(compiledMessage != null){

                            // Long peer texts are shortened the same way as own texts.
                            setMsgText(holder.tvLeftMsgText, compiledMessage);

                        }else{

                            holder.tvLeftMsgText.setVisibility(View.GONE);
                            // With no text shown, the info bar anchors to the sticker container.
                            anchorResId = R.id.immsg_left_llSticker;
                        }
                    }

                }else if(imMsg.getType() == IMMsg.Type.CONTENT_CONTACT){

                    // Peer contact cards mirror the own-side card.
                    holder.tvLeftMsgText.setVisibility(View.GONE);

                    holder.llLeftContact.setVisibility(View.VISIBLE);
                    holder.llLeftContact.setTag(msgItemIndex);
                    holder.llLeftContact.setOnClickListener(mOnClickListener);

                    holder.tvLeftContactTitle.setText(mActivity.getString(R.string.tab_title_contacts)); // generic title
                    holder.tvLeftContactContent.setText(imMsg.getAttContact().getDispName());

                }else if(imMsg.getType() == IMMsg.Type.CONTENT_FILE){

                    // Peer file cards use the _fill_black icon variant as the default.
                    holder.tvLeftMsgText.setVisibility(View.GONE);

                    holder.llLeftFile.setVisibility(View.VISIBLE);
                    holder.llLeftFile.setTag(msgItemIndex);
                    holder.llLeftFile.setOnClickListener(mOnClickListener);

                    holder.tvLeftFileTitle.setText(mActivity.getString(R.string.button_file));
                    holder.tvLeftFileContent.setText(imMsg.getText());
                    holder.ivLeftFileIcon.setImageDrawable(SynapseUtils.getDrawableCompat(mActivity, R.drawable.chat_file_file_fill_black));

                    // Before the download finishes there is no local path, so only the generic
                    // icon shows.
                    String attURIString = imMsg.getAttLocalURIString();

                    if(attURIString != null){

                        if(attURIString.startsWith("content") == false){

                            File file = new File(attURIString);

                            if(file.exists()){
                                // isMine is false so updateFileIcon picks the _fill_black
                                // variants.
                                updateFileIcon(imMsg.getText().toString(), false, holder.ivLeftFileIcon);
                            }
                        }
                    }

                }else if(imMsg.getType() == IMMsg.Type.CONTENT_IMAGE || imMsg.getType() == IMMsg.Type.CONTENT_VIDEO){

                    holder.tvLeftMsgText.setVisibility(View.GONE);

                    Bitmap attBitmap = null;
                    // Encrypted previews are decrypted to bytes before a bitmap is built.
                    if(imMsg.isEncrypted()){

                        byte[] decAtt = CryptoHandler.decryptImage(imMsg.getAttPreviewLocalURIString());
                        attBitmap = mIMDBAccessor.getAttPreview(decAtt);

                    }else{
                        attBitmap = mIMDBAccessor.getAttPreview(imMsg.getAttPreviewLocalURIString());
                    }

                    // A preview that loads marks the message DONE. The state switch below then
                    // shows the time and unread count instead of progress.
                    if(attBitmap != null){

                        imMsg.setTransferState(IMMsg.TransferState.DONE);

                        holder.rlLeftPreview.setVisibility(View.VISIBLE);
                        // The peer preview uses the wider left-side width and is recycled inside
                        // refineAttPreview.
                        holder.ivLeftPreview.setImageBitmap(refineAttPreview(attBitmap, mPrevRendWidthInPxForLeft));

                        holder.rlLeftInfo.setVisibility(View.VISIBLE);

                    }else{

                        // No preview yet: if the message is READY, one download is requested. The
                        // state flips to IN_PROGRESS first, so later binds of the same row do not
                        // request again.
                        if(imMsg.getTransferState() == IMMsg.TransferState.READY){

                            holder.rlLeftInfo.setVisibility(View.GONE);

                            imMsg.setTransferState(IMMsg.TransferState.IN_PROGRESS);

                            // Without a room the request is skipped, but the state has already
                            // moved to IN_PROGRESS.
                            if(mIMRoom != null){
                                // with down streaming
                                mIMDBAccessor.requestDownloadingAtt(imMsg.getIndex(), mIMRoom.getRoomID(), true, mIMDBAccessor.genAttIdentifier(imMsg.getTalker()), imMsg.getAttURIString(), 0);
                            }
                        }
                    }

                    if(imMsg.getType() == IMMsg.Type.CONTENT_VIDEO){
                        holder.ivLeftPlayMark.setVisibility(View.VISIBLE);
                    }
                }

                // Peer info bars sit to the right of the content, bottom-aligned with the anchor.
                RelativeLayout.LayoutParams flInfoBarLayoutParams = (RelativeLayout.LayoutParams)holder.flLeftInfoBar.getLayoutParams();

                int infoBarDoNotBeConvedBottomAnchor = anchorResId;

                flInfoBarLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, infoBarDoNotBeConvedBottomAnchor);
                flInfoBarLayoutParams.addRule(RelativeLayout.RIGHT_OF, anchorResId);
                holder.flLeftInfoBar.setLayoutParams(flInfoBarLayoutParams);

                switch(imMsg.getTransferState()){

                    // Progress for these states comes through updateProgressBarByTID, so the views
                    // are left as they are.
                    case PREPROCESSING:
                    case IN_PROGRESS:
                    break;

                    case READY:
                    {
                        // READY: time cleared, a waiting label shown, and the split progress bar
                        // reset to empty.
                        holder.tvLeftTime.setText("");
                        holder.tvLeftProgressText.setText(mActivity.getString(R.string.text_waiting));

                        updateProgressBar(0, 0, 0, holder, false);
                    }
                    break;

                    case DONE:
                    {
                        // DONE: unread count and time, then the progress views are hidden.
                        if(imMsg.getUnreadCount() > 0){
                            holder.tvLeftUnreadCnt.setText(Integer.toString(imMsg.getUnreadCount()));
                            holder.tvLeftUnreadCnt.setVisibility(View.VISIBLE);
                        }else{
                            holder.tvLeftUnreadCnt.setVisibility(View.GONE);
                        }

                        Date sndUTCTime = imMsg.getTime();

                        if(sndUTCTime != null){

                            String sndTime = mDateFormat.format(sndUTCTime);
                            holder.tvLeftTime.setText(sndTime);

                        }else{
                            holder.tvLeftTime.setText("");
                        }

                        // Ratio -1 restores the info block and hides the bar and its text.
                        updateProgressBar(-1, 0, 0, holder, false);
                    }
                    break;

                    default:
                    {
                        // Other states, such as FAILURE after a preview download error, hide the
                        // info block, the progress bar and its text.
                        holder.rlLeftInfo.setVisibility(View.GONE);
                        holder.llLeftProgressBar.setVisibility(View.GONE);
                        holder.tvLeftProgressText.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }

        return rowView;
    }

    /**
     * Handles only failed preview downloads: the message is marked FAILURE, the partly written
     * file is deleted, and the list is refreshed. A failed full download is ignored here.
     */
    @Override
    public void onAttDownStreamFailure(long tid, final int msgIdx, boolean isPreview, final String attFileName,
                                     SnailPhoneEngine.ErrorType errType, SnailPhoneEngine.ReasonType reason,
                                     String detail) {

        if(isPreview == true){

            IMMsg imMsg = this.getIMMsgByMsgIdx(msgIdx);

            if(imMsg != null){

                imMsg.setTransferState(IMMsg.TransferState.FAILURE);

                // remove unused error file
                File errorFile = new File(attFileName);
                // File.delete returns false when nothing was written, and that result is not
                // checked.
                errorFile.delete();

                // The refresh and scroll are posted to the UI thread through runOnUiThread.
                mActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {

                                IMMsgListAdapter.this.notifyDataSetChanged();
                                scrollListViewToBottom();
                            }
                        });

            }
        }
    }

    /**
     * Handles progress for full (non-preview) downloads. It stores offset and size on the message,
     * then repaints the row on the UI thread.
     */
    @Override
    public void onAttDownStreamProgress(final long tid, final int msgIdx, final boolean isPreview, final long offset, final long len) {

        if(isPreview == false){

            final IMMsg imMsg = this.getIMMsgByMsgIdx(msgIdx);
            if(imMsg != null){

                long currTime = System.currentTimeMillis();
                // Throttle: update on the first event, when more than 100 ms have passed since the
                // last update, or on the final chunk. Example: events at 0, 40 and 120 ms update
                // at 0 and 120 only; an event with offset == len always updates.
                if(imMsg.getPrevTs() == -1 || currTime - imMsg.getPrevTs() > 100 || offset == len){

                    imMsg.setPrevTs(currTime);

                    // Stored on the message so updateProgressBarByTID can compute the ratio when
                    // it runs later on the UI thread.
                    imMsg.setAttOffset(offset);
                    imMsg.setAttSize(len);

                    mActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Both tid and msgIdx are passed, so the row is found by
                                    // either key.
                                    updateProgressBarByTID(tid, msgIdx, imMsg.isMine());
                                }
                            });
                }
            }
        }
    }

    /**
     * A preview download or any file download marks the message DONE and records the new path.
     * File paths are stored as they are; preview paths are encrypted in place and flagged. Both go
     * to the database when a room exists. A file download is then opened once the list has been
     * refreshed. Completed full downloads of other types only reach the log line.
     */
    @Override
    public void onAttDownStreamSuccess(long tid, final int msgIdx, boolean isPreview, final String attFileName) {

        final IMMsg imMsg = this.getIMMsgByMsgIdx(msgIdx);

        if(imMsg != null){

            // Any open progress dialog is closed for every matched message, whatever its type.
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if(isPreview == true || imMsg.getType() == IMMsg.Type.CONTENT_FILE){

                imMsg.setTransferState(IMMsg.TransferState.DONE);

                // update db(s)
                if(imMsg.getType() == IMMsg.Type.CONTENT_FILE){

                    // Setting the local path lets getView choose the type-specific file icon on
                    // its next bind.
                    imMsg.setAttLocalURIString(attFileName);

                    if(mIMRoom != null){
                        mIMDBAccessor.updateMsgAttLocalURIString(mIMRoom.getRoomID(), imMsg.getIndex(), attFileName);
                    }
                }else{

                    // The encrypted flag takes encryptImage's result. getView then decrypts the
                    // preview before decoding it.
                    imMsg.setAttPreviewLocalURIString(attFileName);
                    imMsg.setEncrypted(CryptoHandler.encryptImage(imMsg.getAttPreviewLocalURIString()));

                    if(mIMRoom != null){
                        mIMDBAccessor.updateMsgAttPreviewLocalURIString(mIMRoom.getRoomID(), imMsg.getIndex(), imMsg.getAttPreviewLocalURIString());
                    }
                }

                // The refresh must come before loadAttFile in the same runnable, so the row shows
                // DONE when the file is opened.
                mActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {

                                IMMsgListAdapter.this.notifyDataSetChanged();
                                scrollListViewToBottom();

                                if(imMsg.getType() == IMMsg.Type.CONTENT_FILE){

                                    // Opens the downloaded file, passing the message text as the
                                    // file name and the downloaded path.
                                    mIMDBAccessor.loadAttFile(imMsg.getText().toString(), attFileName, false);
                                }
                            }
                        });
            }

            Log.i(LOGTAG, "[onAttDownStreamSuccess] imMsg.getType() = " + imMsg.getType() + " isPreview = " + isPreview + " | attLocalURIString = " + attFileName);
        }
    }

    /**
     * Handles only non-preview upload failures. Marking FAILURE makes getView's default branch
     * show the resend button after the refresh.
     */
    @Override
    public void onAttUpStreamFailure(long tid, boolean isPreview, SnailPhoneEngine.ErrorType errType, SnailPhoneEngine.ReasonType reason,
            String detail) {

        if(isPreview == false){

            final IMMsg imMsg = this.getIMMsgByTID(tid);

            if(imMsg != null){
                imMsg.setTransferState(IMMsg.TransferState.FAILURE);

                mActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                IMMsgListAdapter.this.notifyDataSetChanged();
                            }
                        });
            }
        }
    }

    /**
     * Same 100 ms throttle as the download side, keyed by TID. Its index argument to
     * updateProgressBarByTID is the message's own index, which updateProgressBarByTID ignores when
     * it is -3.
     */
    @Override
    synchronized public void onAttUpStreamProgress(final long tid, final boolean isPreview, final long offset, final long len) {

        if(isPreview == false){

            final IMMsg imMsg = this.getIMMsgByTID(tid);

            if(imMsg != null){

                long currTime = System.currentTimeMillis();
                if(imMsg.getPrevTs() == -1 || currTime - imMsg.getPrevTs() > 100 || offset == len){

                    imMsg.setPrevTs(currTime);

                    imMsg.setAttOffset(offset);
                    imMsg.setAttSize(len);

                    mActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressBarByTID(tid, imMsg.getIndex(), imMsg.isMine());
                                }
                            });
                }
            }
        }
    }

    /**
     * A successful full upload encrypts an image or video preview if there is one, then appends
     * the message to the media list. It does not change the transfer state or refresh the list.
     */
    @Override
    public void onAttUpStreamSuccess(long tid, boolean isPreview) {

        if(isPreview == false){

            final IMMsg imMsg = this.getIMMsgByTID(tid);

            if(imMsg != null){

                // The list is created here, before the runnable, so the posted add never sees
                // null.
                if(mMediaDataSource == null){
                    mMediaDataSource = new ArrayList<IMMsg>();
                }

                // A sent photo or video has its preview (when it has one) encrypted; every sent
                // attachment is added to the media list.
                if((imMsg.getType() == IMMsg.Type.CONTENT_IMAGE || imMsg.getType() == IMMsg.Type.CONTENT_VIDEO) && imMsg.getAttPreviewLocalURIString() != null)
                    imMsg.setEncrypted(CryptoHandler.encryptImage(imMsg.getAttPreviewLocalURIString()));
                // The add runs on the UI thread through runOnUiThread.
                mActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                mMediaDataSource.add(imMsg);
                            }
                        });
            }
        }
    }

    /**
     * Appends a date signal row when the list is empty or the last message's day is earlier than
     * today. Days are counted as (millis + offset) / 1000 / 86400. Example with offset 0: now
     * 1,700,000,000,000 ms is day 19675; a last message at 1,699,900,000,000 ms is day 19674, so a
     * date row is added.
     */
    synchronized public void putDateIMMsgIfDateChanged(){

        int timeOffs = SynapseUtils.getTimeOffset();
        Date dateCurr = new Date();

        // The result is a day count since the epoch, well within int range.
        int unixTime = (int)(((dateCurr.getTime() + (long)timeOffs) / 1000) / (24 * 60 * 60));

        SimpleDateFormat fullDateFormat = new SimpleDateFormat(this.getContext().getResources().getString(R.string.format_full_date), Locale.getDefault());

        // The date row copies the last message's index. Later messages with larger indexes then
        // sort after it in putIMMsgOrderedByIdx. On an empty list it keeps index 0.
        int sameDateLastItemIdx = 0;
        // an empty list always gets a date item
        boolean dateChanged = true;

        int itemCount = this.getCount();
        if(itemCount > 0){

            // Only the last row is checked, so its day decides whether a divider is needed.
            IMMsg imMsg = this.getItem(getCount() - 1);
            Date time = imMsg.getTime();

            // A last message with a null time, or one from today or later, means no date row is
            // added.
            if(time != null && (int)(((time.getTime() + (long)timeOffs) / 1000) / (24 * 60 * 60)) < unixTime){

                sameDateLastItemIdx = imMsg.getIndex();
            }else{

                dateChanged = false;
            }
        }

        if(dateChanged == true){

            IMMsg dateIMMsg = new IMMsg();
            dateIMMsg.setIndex(sameDateLastItemIdx);
            dateIMMsg.setTime(dateCurr);
            dateIMMsg.setType(IMMsg.Type.SIGNAL_DATE);
            dateIMMsg.setText(fullDateFormat.format(dateCurr));

            // The divider is appended at the end, after the last message.
            this.add(dateIMMsg);
        }
    }

    /**
     * Moves a locally queued message to the end and marks it with index -3. Ordered inserts and
     * index matching then skip it. remove() relies on the message's equals.
     */
    synchronized public void putIMMsg(IMMsg imMsg){

        this.remove(imMsg);
        imMsg.setIndex(-3);
        this.add(imMsg);
    }

    /**
     * Removes the message, then scans from the end for the first message whose index is not -3 and
     * is at most the new index, and inserts right after it. If none is found, it goes to the
     * front. Example: indexes [3, 5, -3] and new index 4 give [3, 4, 5, -3]; an equal index lands
     * after the existing one.
     */
    synchronized public void putIMMsgOrderedByIdx(IMMsg imMsg){

        this.remove(imMsg);

        // The count is taken after the removal, so the scan covers only the other rows.
        int itemCount = this.getCount();

        if(this.getCount() > 0){

            for(int iIndex = itemCount - 1 ; iIndex >= 0 ; iIndex--){

                IMMsg item = this.getItem(iIndex);

                int contextMsgIdx = item.getIndex();

                if(contextMsgIdx != -3){

                    if(contextMsgIdx <= imMsg.getIndex()){

                        this.insert(imMsg, iIndex + 1);
                        return;
                    }
                }
            }

            this.insert(imMsg, 0);

        }else{ // If list empty

            // An empty list just takes the message.
            this.add(imMsg);
        }
    }

    /**
     * For history batches, each message is ordered only among the positions filled earlier in the
     * same batch, which keeps the batch at the head of the list. Example: the first message goes
     * to position 0; the second compares with position 0 only and lands at 0 or 1. Unread ranges
     * are applied after all inserts, so the new rows are counted too.
     */
    synchronized public void putIMMsgsOrderedByIdxAndUpdateUnreadUserCount(ArrayList<IMMsg> imMsgs, ArrayList<IMDBHelper.Range> unreadRanges, boolean isHistoryMsg){

        int iIndex = 0;

        for(IMMsg imMsg : imMsgs){

            if(isHistoryMsg == true){

                putIMMsgOrderedByIdx(imMsg, iIndex);
                iIndex++;
            }else{
                putIMMsgOrderedByIdx(imMsg);
            }
        }

        // Each range lowers the unread count of matching rows by one.
        for(IMDBHelper.Range unreadRange : unreadRanges){
            updateUnreadUserCount(unreadRange);
        }
    }

    /**
     * Texts under 1000 bytes (not characters) are shown whole. Longer ones are cut to their first
     * 1000 bytes, decoded as UTF-8, shortened by two characters and given a fixed suffix; tapping
     * them opens IMRoomMoreDetailMsgActivity with the full text. Every text gets a long-press
     * context menu.
     */
    public void setMsgText(TextView holderTextView, final CharSequence msgText){

        final String appendStr = msgText.toString();

        int BYTE_LIMIT = 1000;

        // getBytes uses the platform default charset, which is UTF-8 on Android. A 400-character
        // Korean message at 3 bytes per character is 1200 bytes and is cut.
        if(appendStr.getBytes().length < BYTE_LIMIT){

            holderTextView.setText(msgText);
            // Clears any tap handler a recycled row got from an earlier long message.
            holderTextView.setOnClickListener(null);

        }else{

            // The 1000-byte cut can end inside a multi-byte character, which decoding turns into
            // replacement characters at the end. The substring then removes the final two
            // characters.
            byte[] remainBytes = Arrays.copyOfRange(appendStr.getBytes(), 0, BYTE_LIMIT);

            String asdf = null;

            try {

                asdf = new String(remainBytes, "UTF-8");
                asdf = asdf.substring(0,  asdf.length() - 2);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                asdf = appendStr;
            }

            // The escaped suffix is a fixed label appended after the ellipsis.
            holderTextView.setText(asdf + "...\n\n\ud130\uce58\ud558\uc5ec \uc0c1\uc138\ubcf4\uae30");

            // The full string is captured for the click handler, not the shortened one.
            final String fullText = appendStr;

            holderTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The full text travels in an Intent extra under this key to the detail
                    // activity.
                    Intent moreInfoIntent = new Intent()
                            .setClass(mActivity, IMRoomMoreDetailMsgActivity.class)
                            .putExtra("com.melridex.synapse.IM.Msg.FullText", fullText);

                    mActivity.startActivity(moreInfoIntent);
                }
            });
        }

        // Long press hands the text to the hosting IMRoomActivity, then registers, opens and
        // unregisters a context menu on this view. The cast fails if the adapter is hosted by
        // another activity.
        holderTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                ((IMRoomActivity)mActivity).setMenuDataSource(msgText);
                mActivity.registerForContextMenu(v);
                mActivity.openContextMenu(v);
                mActivity.unregisterForContextMenu(v);

                return true;
            }
        });
    }

    /**
     * Callers pass ratio -1 for finished, 0 for just started, or a fraction while running; the
     * exact float comparisons rely on those literal values. Own rows use the donut; peer rows
     * split a bar into two weighted halves. The label shows finalSize in MB with one decimal, e.g.
     * 12.345 becomes "12.3 MB".
     */
    public void updateProgressBar(float ratio, float initSize, float finalSize, ViewHolder holder, boolean isMine){

        if(isMine == true){

            if(ratio == -1){ // progress done!!

                holder.rlRightInfo.setVisibility(View.VISIBLE);
                holder.tvRightProgressText.setVisibility(View.GONE);
                holder.rightDonutProgress.setVisibility(View.GONE);
            }else{

                // Truncates to a whole percent: 0.999 gives 99, and only a full ratio of 1 reaches
                // 100.
                holder.rightDonutProgress.setProgress((int)(ratio * 100));

                if(ratio == 0){

                    holder.rlRightInfo.setVisibility(View.GONE);
                    holder.tvRightProgressText.setVisibility(View.VISIBLE);
                    holder.rightDonutProgress.setVisibility(View.VISIBLE);
                    holder.rightDonutProgress.setProgress(0);
                }else{

                    // String.format uses the default locale, so some locales show a comma as the
                    // decimal separator.
                    String formatted = String.format("%.1f", finalSize);
                    holder.tvRightProgressText.setText(formatted  + " MB");
                }
            }

        }else{

            if(ratio == -1){

                holder.rlLeftInfo.setVisibility(View.VISIBLE);
                holder.llLeftProgressBar.setVisibility(View.GONE);
                holder.tvLeftProgressText.setVisibility(View.GONE);
            }else{

                // Weights split the bar: ratio 0.25 gives the filled left half weight 0.25 and the
                // right 0.75, so a quarter appears filled.
                LinearLayout.LayoutParams leftProgressBarLayoutParam = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, ratio);

                LinearLayout.LayoutParams rightProgressBarLayoutParam = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1 - ratio);

                holder.llLeftProgressBarLeft.setLayoutParams(leftProgressBarLayoutParam);
                holder.llLeftProgressBarRight.setLayoutParams(rightProgressBarLayoutParam);

                if(ratio == 0){

                    // At ratio 0 the info block hides and the empty bar and its label appear.
                    holder.rlLeftInfo.setVisibility(View.GONE);
                    holder.llLeftProgressBar.setVisibility(View.VISIBLE);
                    holder.tvLeftProgressText.setVisibility(View.VISIBLE);
                }else{

                    String formatted = String.format("%.1f", finalSize);
                    holder.tvLeftProgressText.setText(formatted + " MB");
                }
            }
        }
    }

    // range 안에 있는 모든 row 의 unread count 를 하나씩 줄인다.
    synchronized public boolean updateUnreadUserCount(IMDBHelper.Range unreadRange){

        // Ranges are inclusive. A start of 0 or a start above end changes nothing and returns
        // false. Any other range returns true even if no row matched. Example: range 10..12 over
        // counts 2, 0, 1 gives 1, 0, 0.
        boolean isNeedUpdate = false;

        if(unreadRange.start != 0 && unreadRange.start <= unreadRange.end){

            int iIndex = 0;
            int itemCount = this.getCount();

            for(iIndex = 0 ; iIndex < itemCount ; iIndex++){

                IMMsg item = getItem(iIndex);

                if(item.getIndex() >= unreadRange.start && item.getIndex() <= unreadRange.end){

                    // Counts never go below zero.
                    if(item.getUnreadCount() > 0){

                        item.decreaseUnreadCount();
                    }
                }
            }

            isNeedUpdate = true;
        }

        return isNeedUpdate;
    }

    /**
     * Non-history overload: each message is ordered against the whole list, then the unread ranges
     * are applied.
     */
    synchronized public void putIMMsgsOrderedByIdxAndUpdateUnreadUserCount(ArrayList<IMMsg> imMsgs, ArrayList<IMDBHelper.Range> unreadRanges){

        for(IMMsg imMsg : imMsgs){
            putIMMsgOrderedByIdx(imMsg);
        }

        for(IMDBHelper.Range unreadRange : unreadRanges){
            updateUnreadUserCount(unreadRange);
        }
    }

    /**
     * Appends the media messages from the given list without clearing, so passing the same list
     * twice adds its entries twice. A null list does nothing.
     */
    public void buildMediaList(ArrayList<IMMsg> imMsgs){

        if(imMsgs == null){
            return;
        }

        if(mMediaDataSource == null){
            mMediaDataSource = new ArrayList<IMMsg>();
        }

        for(IMMsg imMsg : imMsgs){

            if(imMsg.getType() == IMMsg.Type.CONTENT_IMAGE || imMsg.getType() == IMMsg.Type.CONTENT_VIDEO){
                mMediaDataSource.add(imMsg);
            }else if(imMsg.getType() == IMMsg.Type.CONTENT_FILE){
                mMediaDataSource.add(imMsg);
            }
        }
    }

    /**
     * Like putIMMsgOrderedByIdx, but the backward scan starts just below idxFrom, so only the
     * first idxFrom positions are compared. If none qualifies, the message goes to position 0.
     */
    synchronized public void putIMMsgOrderedByIdx(IMMsg imMsg, int idxFrom){

        this.remove(imMsg);

        if(this.getCount() > 0){

            for(int iIndex = idxFrom - 1 ; iIndex >= 0 ; iIndex--){

                IMMsg item = this.getItem(iIndex);
                int contextMsgIdx = item.getIndex();

                if(contextMsgIdx != -3){

                    if(contextMsgIdx <= imMsg.getIndex()){

                        this.insert(imMsg, iIndex + 1);
                        return;
                    }
                }
            }

            this.insert(imMsg, 0);

        }else{

            this.add(imMsg);
        }
    }

    /**
     * One holder per inflated row, holding the views of the signal, own and peer layouts. getView
     * toggles which root is visible.
     */
    public class ViewHolder{

        // signal
        public LinearLayout llSignalRoot;
        public TextView tvSignalMsgText;

        // right container
        public RelativeLayout rlRightRoot;
        public FrameLayout flRightInfoBar;
        public RelativeLayout rlRightInfo;
        public TextView tvRightUnreadCnt;
        public TextView tvRightTime;
        public CircularProgressView cpvRightIndicator;
        public TextView tvRightProgressText;
        public GifMovieView gmvRightSticonAni;
        public ImageView ivRightSticker;
        public TextView tvRightMsgText;
        public Button btnRightResend;

        // right preview
        public RelativeLayout rlRightPreview;
        public ImageView ivRightPreview;
        public ImageView ivRightPlayMark;

        // contact 에는 contact 용
        public LinearLayout llRightContact;
        public TextView tvRightContactTitle;
        public TextView tvRightContactContent;

        // file 에는 file 용
        public LinearLayout llRightFile;
        public ImageView ivRightFileIcon;
        public TextView tvRightFileTitle;
        public TextView tvRightFileContent;

        public DonutProgress rightDonutProgress;

        // left container
        public RelativeLayout rlLeftRoot;
        public ImageView ivLeftPhoto;
        public TextView tvLeftName;
        public FrameLayout flLeftInfoBar;
        public RelativeLayout rlLeftInfo;
        public TextView tvLeftTime;
        public TextView tvLeftUnreadCnt;
        public GifMovieView gmvLeftSticonAni;
        public ImageView ivLeftSticker;
        public TextView tvLeftMsgText;
        public LinearLayout llLeftProgressBar;
        public LinearLayout llLeftProgressBarLeft;
        public LinearLayout llLeftProgressBarRight;
        public TextView tvLeftProgressText;

        // left preview
        public RelativeLayout rlLeftPreview;
        public ImageView ivLeftPreview;
        public ImageView ivLeftPlayMark;

        public LinearLayout llLeftContact;
        public TextView tvLeftContactTitle;
        public TextView tvLeftContactContent;

        public LinearLayout llLeftFile;
        public ImageView ivLeftFileIcon;
        public TextView tvLeftFileTitle;
        public TextView tvLeftFileContent;

        /**
         * Private constructor: only this adapter creates holders.
         */
        private ViewHolder(){}
    }
}
