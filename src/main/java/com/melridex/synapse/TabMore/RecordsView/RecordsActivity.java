/*
 * Shows the stored audio records as a list and lets the user play, share or delete them, switching
 * between three modes held in mFunctionType and mirrored into the list adapter. onCreate loads the
 * records from the main database newest first and wires every button to onClick. onClick
 * dispatches to the mode switches (startShare/shareDone, startRemove/removeDone), which swap the
 * visible header buttons with one shared fade-in animation. Row taps are interpreted according to
 * the current mode. A static instance is set at the end of onCreate and cleared in onDestroy, so
 * other code can reach a live screen and push new records in through onNewRecordAdded.
 */
package com.melridex.synapse.TabMore.RecordsView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.Contact.ContactItem;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.MainDBHelper;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.widget.CheckableButton;
import com.melridex.synapse.Utilities.widget.CustomFastScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Acts as the click listener for its own buttons and the rows' delete buttons, and as the scroll
 * listener for the fast-scroll container.
 */
public class RecordsActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * Set once onCreate has finished and reset to null in onDestroy; read through the synchronized
     * static accessors.
     */
    private static RecordsActivity instance;
    /**
     * Mode codes compared against mFunctionType and passed to the adapter, which uses them to
     * decide how rows are drawn.
     */
    public static int FunctionTypePlay = 0;
    public static int FunctionTypeShare = 1;
    public static int FunctionTypeRemove = 2;

    private ImageButton mIbtnBack;
    private Button mBtnShare;
    private Button mBtnShareDone;
    private Button mBtnShareAction;
    private ImageButton mBtnRemove;
    private Button mBtnRemoveDone;
    private Button mBtnRemoveAll;
    private TextView mTvNoItems;
    private CustomFastScrollView mCfsvRecords;

    private SynapseService mMainService;
    private MainDBHelper mMainDBHelper;
    /**
     * Number of rows currently checked in share mode; the send button accepts clicks only while
     * this is above zero.
     */
    private int mSelectedItemCount = 0;
    /**
     * Kept newest first, so an index here is the same as the row position the list view reports on
     * a click.
     */
    private LinkedList<RecordItem> mRecordItems;
    private RecordListAdapter mRecordListAdapter;
    private Animation mAniShow;
    private int mFunctionType;
    /**
     * Row whose delete button is showing in place of its time text; a touch scroll restores that
     * row and clears this field.
     */
    private View mSelectedItemView;
    private int mSelectedItemPosition;

    public RecordsActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the light or dark layout from the current night-mode flag; both layouts must
        // define the same view ids, because the lookups below do not check for null.
        Boolean hasDarkMode = false;
        final int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        hasDarkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
        if (!hasDarkMode) {
            setContentView(R.layout.records);
        } else {
            setContentView(R.layout.records_v2);
        }

        // Leaves before any service lookup, because everything below dereferences the service
        // instance and its database helper.
        if (SynapseService.doCheckDead(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mMainService = SynapseService.getInstance();
        mMainDBHelper = mMainService.getMainDBHelper();

        // One 300 ms fade-in shared by all the header buttons; it is cancelled before each reuse
        // so that two transitions never overlap.
        mAniShow = new AlphaAnimation(0.0f, 1.0f);
        mAniShow.setDuration(300);

        mIbtnBack = findViewById(R.id.records_btnBack);
        mBtnShare = findViewById(R.id.records_btnShare);
        // Appends the label on a second line under whatever text the layout already gives the
        // button.
        mBtnShare.append("\n");
        mBtnShare.append(getString(R.string.button_share));
        mBtnRemove = findViewById(R.id.records_btnRemove);
        mBtnShareDone = findViewById(R.id.records_btnShareDone);
        mBtnShareAction = findViewById(R.id.records_btnShareAction);
        mBtnShareAction.append("\n");
        mBtnShareAction.append(getString(R.string.button_send));
        mBtnRemoveDone = findViewById(R.id.records_btnRemoveDone);
        mBtnRemoveAll = findViewById(R.id.records_btnRemoveAll);
        mBtnRemoveAll.append("\n");
        mBtnRemoveAll.append(getString(R.string.subtab_title_recents_all));
        mTvNoItems = findViewById(R.id.records_tvNoItems);
        mCfsvRecords = findViewById(R.id.records_cfsvRecords);
        ListView lvRecords = findViewById(R.id.records_lvRecords);

        mIbtnBack.setOnClickListener(this);
        mBtnShare.setOnClickListener(this);
        mBtnRemove.setOnClickListener(this);
        mBtnShareDone.setOnClickListener(this);
        // The send button starts without a listener and gets one only once a row is checked in
        // share mode.
        mBtnShareAction.setOnClickListener(null);
        mBtnRemoveDone.setOnClickListener(this);
        mBtnRemoveAll.setOnClickListener(this);

        mFunctionType = FunctionTypePlay;
        mRecordItems = new LinkedList<RecordItem>();
        Record record;
        LinkedList<Record> records = mMainDBHelper.getAllRecords();
        RecordItem recordItem;
        // addFirst reverses the database order, so if the helper returns A, B, C the list holds C,
        // B, A and the last record returned ends up on top.
        for (Iterator<Record> iterator = records.iterator(); iterator.hasNext();) {
            record = iterator.next();
            recordItem = new RecordItem(record);
            mRecordItems.addFirst(recordItem);
        }
        mRecordListAdapter = new RecordListAdapter(RecordsActivity.this, mRecordItems, RecordsActivity.this);
        mRecordListAdapter.setFunctionType(FunctionTypePlay);
        lvRecords.setAdapter(mRecordListAdapter);

        lvRecords.setOnItemClickListener(getRecordItemClickListener());
        mCfsvRecords.setOnScrollListener(RecordsActivity.this);

        // No animation on first display; this also decides whether the empty-state text or the
        // share and remove buttons appear.
        showNoItems(false);
        // Published last, so onNewRecordAdded can never run against fields that are not yet
        // initialised.
        setInstance(RecordsActivity.this);
    }

    // Show Android basic AlertDialog, change title text color and divider color

    private void deleteRecord(RecordItem recordItem) {
        // Copied to a final local so the anonymous dialog listener can capture it.
        final RecordItem item = recordItem;
        AlertDialog recordAlertDialog = new AlertDialog.Builder(RecordsActivity.this)
                .setTitle(getString(R.string.alert_title_delete_the_record_item))
                .setMessage(getString(R.string.alert_msg_are_you_sure))
                .setPositiveButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the file first, then the database row, then the list entry.
                        // After the list is refreshed, an empty list ends remove mode and shows
                        // the empty-state text.
                        removeFile(item.getFilePathName());
                        mMainDBHelper.deleteRecord(item.getID());
                        mRecordItems.remove(item);
                        refreshListView();
                        if (mRecordItems.size() == 0) removeDone();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), null)
                .show();

        // Change divider color and alert title color
        int dividerId = recordAlertDialog.getContext().getResources().getIdentifier(
                "android:id/titleDivider", null, null);
        // getIdentifier returns 0 when the framework has no such id, and findViewById can still
        // return null on themes without that view. Both checks are needed, and the lookup only
        // works after show() has created the dialog's views.
        if(dividerId != 0) {
            View divider = recordAlertDialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
            }
        }
        int alertTitleId = recordAlertDialog.getContext().getResources().getIdentifier(
                "android:id/alertTitle", null, null);
        if(alertTitleId != 0) {
            TextView alertTitle = recordAlertDialog.findViewById(alertTitleId);
            if (alertTitle != null) {
                alertTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
            }
        }
    }

    /**
     * Asks for confirmation, then wipes every record row, file and list entry, and restyles the
     * dialog title in the same way as deleteRecord.
     */
    private void removeAllRecords() {
        AlertDialog recordAlertDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.alert_title_clear_all_records))
                .setMessage(getResources().getString(R.string.alert_msg_are_you_sure))
                .setPositiveButton(getResources().getString(R.string.button_delete),new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mMainDBHelper.deleteAllRecords();
                                        // Must run before mRecordItems.clear(), because
                                        // removeAllFiles walks that list to find the file names.
                                        removeAllFiles();
                                        mRecordItems.clear();
                                        refreshListView();
                                        // Always true after the clear, so confirming always ends
                                        // remove mode and shows the empty-state text.
                                        if (mRecordItems.size() == 0) removeDone();
                                    }
                                })
                .setNegativeButton(getResources().getString(R.string.button_cancel),null)
                .show();
        // Change divider color and alert title color
        int dividerId = recordAlertDialog.getContext().getResources().getIdentifier(
                "android:id/titleDivider", null, null);
        if(dividerId != 0) {
            View divider = recordAlertDialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.mainAppColor));
            }

        }
        int alertTitleId = recordAlertDialog.getContext().getResources().getIdentifier(
                "android:id/alertTitle", null, null);
        if(alertTitleId != 0) {
            TextView alertTitle = recordAlertDialog.findViewById(alertTitleId);
            if (alertTitle != null) {
                alertTitle.setTextColor(getResources().getColor(R.color.mainAppColor));
            }
        }
    }

    /**
     * Returns null when no records screen is alive; callers should check isReady or test for null
     * first.
     */
    public static final synchronized RecordsActivity getInstance() {
        return instance;
    }

    public static synchronized boolean isReady() {
        return (instance != null);
    }

    /**
     * Called from outside with a freshly stored record. If the list was empty, it first reveals
     * the buttons and the list that showNoItems hid. Because it touches views, it has to run on
     * the main thread.
     */
    public void onNewRecordAdded(Record record) {
        if (mRecordItems.size() == 0) {
            mBtnShare.setVisibility(View.VISIBLE);
            mBtnRemove.setVisibility(View.VISIBLE);
            mCfsvRecords.setVisibility(View.VISIBLE);
            mTvNoItems.setVisibility(View.INVISIBLE);
        }
        // Inserted at the front so the list stays newest first, just as onCreate builds it.
        mRecordItems.addFirst(new RecordItem(record));
        refreshListView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the static reference so outside callers stop pushing records into a destroyed
        // screen.
        setInstance(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.records_btnBack :
                finish();
                break;
            case R.id.records_btnShare :
                startShare();
                break;
            case R.id.records_btnShareDone :
                shareDone();
                break;
            case R.id.records_btnShareAction :
                sendEmail();
                break;
            case R.id.records_btnRemove :
                startRemove();
                break;
            case R.id.records_btnRemoveDone:
                removeDone();
                break;
            case R.id.records_btnRemoveAll :
                removeAllRecords();
                break;
            // The row's delete button carries its RecordItem as the view tag, and the cast here
            // relies on that.
            case R.id.record_item_btnDelete:
                deleteRecord((RecordItem) v.getTag());
                break;
        }
    }

    public static final synchronized void setInstance(RecordsActivity instance) {
        RecordsActivity.instance = instance;
    }

    /**
     * Builds the row tap handler. In play mode it re-links the record to a contact and opens the
     * audio. In share mode it toggles the row's check box. In remove mode taps do nothing here.
     */
    private AdapterView.OnItemClickListener getRecordItemClickListener() {
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (mFunctionType == FunctionTypePlay) {
                    // The RecordItem is read as a Record, so the position indexes straight into
                    // the newest-first list.
                    final Record record = mRecordItems.get(position);
                    // Records of type "voice" are matched by id first and then by name against the
                    // person database. When the match's cache id differs from the stored contact
                    // id, both the in-memory record and its database row are updated.
                    if (record.getType().equals("voice")) {
                        PersonDBAccessor personDBAccessor = mMainService.getPersonDBAccessor();
                        ContactItem mMatchedContactItem;
                        mMatchedContactItem = personDBAccessor.getPersonByObjID(record.getUsername(), record.getDomain());
                        if (mMatchedContactItem == null) {
                            mMatchedContactItem = personDBAccessor.getPersonByObjNameFromContacts(record.getUsername(), record.getDomain());
                        }
                        if (mMatchedContactItem != null) {
                            // match contact item, check contactID and update if need
                            if (record.getContactID() != mMatchedContactItem.getCacheDBID()) {
                                record.setContactID(mMatchedContactItem.getCacheDBID());
                                mMainService.getMainDBHelper().updateRecordContactID(record.getID(), mMatchedContactItem.getCacheDBID());
                            }
                        }

                    } else if (record.getType().equals("lvoic")) {
                        // for Native Contacts
                        final DevContactsDBHelper dbHelper = mMainService.getDevContactsDBHelper();
                        long contactID = dbHelper.searchFirstContactIDByPhoneNumber(record.getUsername(), true);
                        Person mMatchedContactItem = null;
                        if (contactID >= 0)
                            mMatchedContactItem = dbHelper.getSimplePerson(contactID);

                        if (mMatchedContactItem != null) {
                            // match contact item, check contactID and update if need
                            if (record.getContactID() != contactID) {
                                record.setContactID(contactID);
                                mMainService.getMainDBHelper().updateRecordContactID(record.getID(), contactID);
                            }
                        }
                    }
                    // The file path is the service's records directory plus the record's stored
                    // file name.
                    Intent recodePlay = new Intent().setAction(android.content.Intent.ACTION_VIEW);
                    File f_recordFile = new File(mMainService.getRecordsPathName() + "/" + record.getFilePathName());
                    Log.i("BaseActivity", "[recodePlay.path]  = " + mMainService.getRecordsPathName() + "/" + record.getFilePathName());
                    if(f_recordFile.exists()) {
                        if(SystemInfo.Version.sdkAboveOrEqual(24)){
                            Uri uriForFile = FileProvider.getUriForFile(RecordsActivity.this,
                                    getApplicationContext().getPackageName() + ".provider", f_recordFile);
                            recodePlay.setDataAndType(uriForFile, "audio/*");
                            recodePlay.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }else{
                            recodePlay.setDataAndType(Uri.fromFile(f_recordFile), "audio/*");
                            recodePlay.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        startActivity(recodePlay);
                    }else{
                        // A record whose file is gone shows a toast instead of starting a player.
                        Toast.makeText(RecordsActivity.this,
                                RecordsActivity.this.getResources().getString(R.string.toast_no_voice_rec_file),
                                Toast.LENGTH_LONG).show();
                    }
                } else if (mFunctionType == FunctionTypeShare) {
                    // Toggles the row's own check box and keeps the count in step. For example,
                    // checking two rows and unchecking one leaves a count of 1, so the send button
                    // stays bold, white and clickable; unchecking the last row greys it out and
                    // drops its listener.
                    CheckableButton checkableButton = (CheckableButton) view.findViewById(R.id.record_item_cbtnCheckBox);
                    checkableButton.toggle();
                    boolean isChecked = checkableButton.isChecked();
                    RecordItem item = mRecordItems.get(position);
                    item.setSelected(isChecked);
                    if (isChecked)
                        mSelectedItemCount += 1;
                    else
                        mSelectedItemCount -= 1;
                    if (mSelectedItemCount > 0) {
                        mBtnShareAction.setOnClickListener(RecordsActivity.this);
                        mBtnShareAction.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        mBtnShareAction.setTextColor(getResources().getColor(R.color.whiteText));
                    } else {
                        mBtnShareAction.setOnClickListener(null);
                        mBtnShareAction.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        mBtnShareAction.setTextColor(getResources().getColor(R.color.grayText));
                    }
                }
            }
        };
        return listener;
    }

    /**
     * Both the adapter and the fast-scroll container must be told, otherwise the scroll index no
     * longer matches the rows.
     */
    private void refreshListView() {
        mRecordListAdapter.notifyDataSetChanged();
        mCfsvRecords.listItemsChanged();
    }

    /**
     * Deletes the file behind every listed record; it reads mRecordItems, so it has to run while
     * the list is still full.
     */
    private void removeAllFiles() {
        RecordItem item;
        for (Iterator<RecordItem> iterator = mRecordItems.iterator(); iterator.hasNext();) {
            item = iterator.next();
            removeFile(item.getFilePathName());
        }
    }

    /**
     * A file that no longer exists is skipped without any error.
     */
    private void removeFile(String fileName) {
        File f = new File(mMainService.getRecordsPathName() + "/" + fileName);
        if (f.exists())
            f.delete();
    }

    /**
     * Sends every checked record's file as an attachment through a multi-send intent, building
     * each URI with the same API 24 split as playback. Only rows flagged by share-mode taps are
     * included.
     */
    private  void sendEmail() {
        Uri uri = Uri.parse("mailto:");
        Intent sedEmail = new Intent("android.intent.action.SEND_MULTIPLE", uri);
        sedEmail.putExtra(Intent.EXTRA_SUBJECT, "");
        sedEmail.putExtra(Intent.EXTRA_TEXT, "");

        sedEmail.setType("audio/*");
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (Iterator<RecordItem> i = mRecordItems.iterator(); i.hasNext(); ) {
            RecordItem temp = i.next();
            if(temp.isSelected()){
                String RecordingPath = mMainService.getRecordsPathName();
                File file = new File(RecordingPath+"/"+temp.getFilePathName());
                if (SystemInfo.Version.sdkAboveOrEqual(24)) {
                    Uri uriForFile = FileProvider.getUriForFile(RecordsActivity.this,
                            getApplicationContext().getPackageName() + ".provider", file);
                    imageUris.add(uriForFile);
                } else {
                    imageUris.add(Uri.fromFile(file));
                }
            }
        }
        sedEmail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        startActivity(sedEmail);
    }

    /**
     * Leaves share mode by hiding the done and send buttons and fading the share and remove
     * buttons back in. It then returns to play mode, clears every selection flag and the count,
     * and drops the send listener so the next share session starts disabled.
     */
    private void shareDone() {
        mAniShow.cancel();

        hideView(mBtnShareDone);
        hideView(mBtnShareAction);
        showView(mBtnShare, mAniShow);
        showView(mBtnRemove, mAniShow);

        startAnimation(mBtnShare, mBtnRemove);

        mFunctionType = FunctionTypePlay;
        mRecordListAdapter.setFunctionType(FunctionTypePlay);
        refreshListView();

        for (Iterator<RecordItem> iterator = mRecordItems.iterator();iterator.hasNext();)
            iterator.next().setSelected(false);
        mSelectedItemCount = 0;
        mBtnShareAction.setOnClickListener(null);
    }

    /**
     * Enters share mode. The send button is drawn grey and normal weight with no listener until
     * the first row is checked, and the list is refreshed so the adapter can redraw its rows for
     * share mode.
     */
    private void startShare() {
        mAniShow.cancel();

        hideView(mBtnShare);
        hideView(mBtnRemove);
        showView(mBtnShareDone, mAniShow);
        showView(mBtnShareAction, mAniShow);

        startAnimation(mBtnShareDone, mBtnShareAction);

        mFunctionType = FunctionTypeShare;
        mRecordListAdapter.setFunctionType(FunctionTypeShare);

        mBtnShareAction.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        mBtnShareAction.setTextColor(getResources().getColor(R.color.grayText));
        refreshListView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a finger-driven scroll hides the revealed delete button; flings and idle states
        // leave it alone.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            if (mSelectedItemView != null) {
                TextView tvRecordTime = (TextView) mSelectedItemView.findViewById(R.id.record_item_tvTime);
                ImageButton ibtnDelete = (ImageButton) mSelectedItemView.findViewById(R.id.record_item_btnDelete);
                tvRecordTime.setVisibility(View.VISIBLE);
                ibtnDelete.setVisibility(View.INVISIBLE);
                mSelectedItemView = null;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Leaves remove mode without refreshing the list itself; the delete paths refresh before
     * calling this. showNoItems(true) brings back the share and remove buttons if records remain,
     * or the empty-state text otherwise.
     */
    private void removeDone() {
        mAniShow.cancel();

        hideView(mBtnRemoveDone);
        hideView(mBtnRemoveAll);
        showNoItems(true);

        startAnimation(mBtnShare, mBtnRemove);

        mFunctionType = FunctionTypePlay;
        mRecordListAdapter.setFunctionType(FunctionTypePlay);
    }

    /**
     * Enters remove mode. It forgets any revealed row and swaps the share and remove buttons for
     * the done and delete-all buttons.
     */
    private void startRemove() {
        mSelectedItemView = null;
        mAniShow.cancel();

        hideView(mBtnShare);
        hideView(mBtnRemove);
        showView(mBtnRemoveDone, mAniShow);
        showView(mBtnRemoveAll, mAniShow);

        startAnimation(mBtnRemoveDone, mBtnRemoveAll);

        mFunctionType = FunctionTypeRemove;
        mRecordListAdapter.setFunctionType(FunctionTypeRemove);
    }

    /**
     * Uses the one shared fade for both views. Both are disabled while it runs and enabled again
     * at its end, so taps during the 300 ms transition are ignored. Each call replaces the
     * previous listener, and the second view may be null.
     */
    private void startAnimation(View viewA, View viewB) {
        final View winner = viewA;
        final View loser = viewB;
        mAniShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                winner.setEnabled(false);
                if (loser != null)
                    loser.setEnabled(false);
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                winner.setEnabled(true);
                if (loser != null)
                    loser.setEnabled(true);
            }
        });

        mAniShow.start();
    }
    /**
     * A null animation makes the view appear at once, which is how showNoItems does a non-animated
     * show.
     */
    private void showView(View view, Animation animation) {
        view.setAnimation(animation);
        view.setVisibility(View.VISIBLE);
    }
    /**
     * INVISIBLE keeps the view's layout space, so the buttons sharing the header slot stay in
     * place.
     */
    private void hideView(View view) {
        view.setAnimation(null);
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * With records present it shows the share and remove buttons and hides the empty-state text.
     * Otherwise it hides those buttons and the list and shows the text. The list itself is made
     * visible again only by onNewRecordAdded.
     */
    private void showNoItems(boolean isAnimated) {
        Animation aniShow = null;
        if (isAnimated)
            aniShow = mAniShow;
        if (mRecordItems.size() > 0) {
            showView(mBtnShare, aniShow);
            showView(mBtnRemove, aniShow);
            hideView(mTvNoItems);
        } else {
            hideView(mBtnShare);
            hideView(mBtnRemove);
            hideView(mCfsvRecords);
            showView(mTvNoItems, aniShow);
        }
    }
}
