/*
 * Shows the profile of a contact opened from the recents list and keeps at most one live instance
 * at a time through a static slot. onCreate picks a day or night layout, stops early if
 * SynapseService isn't ready, finishes itself if another instance holds the slot, then resolves
 * the Person from intent extras and the person database, reads the sync flag, customizer and
 * RecentItem, binds the views and calls initialize() last. Every click from the top bar and
 * profile header is dispatched by view id in onClick, and onDestroy gives the slot back only if
 * this instance owns it.
 */
package com.melridex.synapse.MiscContactInfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabRecents.RecentItem;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

public class RecentInfoActivity extends BaseInfoActivity implements View.OnClickListener {
    /**
     * Non-null while some RecentInfoActivity owns the screen; read and written only through the
     * static synchronized helpers, which lock the class object.
     */
    private static RecentInfoActivity instance;
    private static synchronized boolean isAlreadyUsed() {
        return instance != null;
    }

    private static final synchronized void setInstance(RecentInfoActivity instance) {
        RecentInfoActivity.instance = instance;
    }

    /**
     * Top-bar ids are matched first; anything else falls to a second switch for profile header
     * ids, and an unmatched id is ignored. Retry simply reruns syncPerson.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recent_info_btnAdd:
                onAddButtonClick();
                return;
            case R.id.recent_info_btnBack:
                onBackButtonClick();
                return;
            case R.id.recent_info_btnCancel:
                onCancelButtonClick();
                return;
            case R.id.recent_info_btnDone:
                onDoneButtonClick();
                return;
            case R.id.recent_info_btnEdit:
                onEditButtonClick();
                return;
            case R.id.recent_info_btnFavorite:
                onFavoriteButtonClick();
                return;
            case R.id.recent_info_btnRetry:
                syncPerson();
                return;
            default:
                switch (view.getId()) {
                    case R.id.profile_header_ibtnThumbnail:
                        onThumbnailButtonClick();
                        return;
                    case R.id.profile_header_llCallButton:
                        onCallButtonClick();
                        return;
                    case R.id.profile_header_llChatButton:
                        onChatButtonClick();
                        return;
                    default:
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isNightMode;
        super.onCreate(savedInstanceState);
        // uiMode masked with 48 (UI_MODE_NIGHT_MASK) equals 32 (UI_MODE_NIGHT_YES) only in night
        // mode, which selects the recent_info_v2 layout.
        if ((getResources().getConfiguration().uiMode & 48) == 32) {
            isNightMode = true;
        } else {
            isNightMode = false;
        }
        getResources().getConfiguration();
        getResources().getConfiguration();

        if (!isNightMode) {
            setContentView(R.layout.recent_info);
        } else {
            setContentView(R.layout.recent_info_v2);
        }
        // If the service isn't ready the activity keeps the bare layout, binds nothing and never
        // claims the instance slot.
        if (!SynapseService.isReady()) {
            return;
        }
        // A second launch while one instance is alive finishes itself and leaves the first one on
        // screen.
        if (isAlreadyUsed()) {
            finish();
            return;
        }
        setInstance(this);
        Intent intent = getIntent();
        this.mPerson = (Person) intent.getSerializableExtra("com.melridex.synapse.Person");
        String email;
        String domain;
        // Without a Person extra the lookup falls back to separate email and domain extras.
        if (this.mPerson == null) {
            email = (String) intent.getSerializableExtra("com.melridex.synapse.PersonEmail");
            domain = (String) intent.getSerializableExtra("com.melridex.synapse.PersonDomain");
            Log.i("RecentInfoActivity", "[RecentInfoActivity.onCreate] mPersion is NULL. email = " + email + " : " + domain);
        } else {
            email = this.mPerson.getEmailAddr();
            domain = this.mPerson.getDomain();
            Log.i("RecentInfoActivity", "[RecentInfoActivity.onCreate] mPersion is not NULL.  mPerson.getEmailAddr() = " + email + " : " + domain);
        }
        // The accessor is fetched from the service only when one isn't already set.
        if (this.mPersonDBAccessor == null) {
            this.mPersonDBAccessor = SynapseService.getInstance().getPersonDBAccessor();
        }

        // The database is tried by email and domain first, then contacts by email alone; a hit
        // replaces the Person from the intent, and if both miss mPerson stays as the intent gave
        // it, possibly null.
        Person person = this.mPersonDBAccessor.getPerson(email, domain);

        if (person == null) {
            person = this.mPersonDBAccessor.getPersonByEmailAddrFromContacts(email);
        }
        if (person != null) {
            this.mPerson = person;
        } else {
            Log.i("RecentInfoActivity", "[RecentInfoActivity.onCreate]  mPersonDBAccessor.getPersonByEmailAddrFromContacts is NULL.  email = " + email);
        }

        // Syncing defaults to true when the caller doesn't say otherwise.
        this.mIsSyncNeeded = intent.getBooleanExtra("com.melridex.synapse.BaseInfo.IsSyncNeeded", true);

        this.mCustomizer = (Customizer) intent.getSerializableExtra("com.melridex.synapse.BaseInfo.Customizer");
        if (this.mCustomizer == null) {
            this.mCustomizer = new Customizer(this);
        }

        this.mRecentItem = (RecentItem) intent.getSerializableExtra("com.melridex.synapse.RecentInfo.RecentItem");

        this.mRlTopBar = (RelativeLayout) findViewById(R.id.recent_info_rlTopBar);
        this.mBtnBack = (ImageButton) findViewById(R.id.recent_info_btnBack);
        this.mBtnAdd = (ImageButton) findViewById(R.id.recent_info_btnAdd);
        this.mBtnFavorite = (ImageButton) findViewById(R.id.recent_info_btnFavorite);
        this.mCpvProgress = (CircularProgressView) findViewById(R.id.recent_info_cpvProgress);
        this.mBtnRetry = (Button) findViewById(R.id.recent_info_btnRetry);
        this.mBtnEdit = (ImageButton) findViewById(R.id.recent_info_btnEdit);
        this.mBtnCancel = (Button) findViewById(R.id.recent_info_btnCancel);
        this.mBtnDone = (Button) findViewById(R.id.recent_info_btnDone);
        this.mLvContent = (ListView) findViewById(R.id.recent_info_lvContent);
        // The profile header is added as the first row of the list, so it scrolls with the profile
        // fields.
        this.mProfileHeader = new ProfileHeader(this, this.mLvContent, false, true, this.mRecentItem, this);
        this.mLvContent.addHeaderView(this.mProfileHeader.getView());

        this.mBtnBack.setOnClickListener(this);
        this.mBtnAdd.setOnClickListener(this);
        this.mBtnFavorite.setOnClickListener(this);
        this.mBtnRetry.setOnClickListener(this);
        this.mBtnEdit.setOnClickListener(this);
        this.mBtnCancel.setOnClickListener(this);
        this.mBtnDone.setOnClickListener(this);

        // Runs last, after the Person, options, views and click listeners are all in place.
        initialize();
    }

    public void onDestroy() {
        super.onDestroy();
        // Locking the class matches the lock of the static synchronized helpers, so the ownership
        // check and the clear happen together; the check keeps a duplicate that finished in
        // onCreate from freeing the slot held by the live instance.
        synchronized (RecentInfoActivity.class) {
            if (instance == this) {
                setInstance(null);
            }
        }
    }
}
