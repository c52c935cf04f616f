/*
 * Shows one person's contact details in a list under a profile header, using a day or night
 * layout. Only one instance may be live: a second onCreate finishes right away, and onDestroy
 * clears the static instance and PERSON_OBJECT. The person is found in this order: a serialized
 * Person in the intent, then a database lookup by email and domain, then a contacts lookup by
 * email, then PERSON_OBJECT. Clicks are routed through onClick to the inherited button handlers.
 */
package com.melridex.synapse.MiscContactInfo;

import android.content.Intent;
import android.content.res.Configuration;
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
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

public class ContactInfoActivity extends BaseInfoActivity 
	implements 
		View.OnClickListener
{
	
	public static Person PERSON_OBJECT = null;
	
	////////////////////////////////////////////////////////////
	// 
	// activity instance stuff
	//
	private static ContactInfoActivity instance = null;

	/**
	 * The instance is set in onCreate and cleared in onDestroy; static synchronized access keeps
	 * the check and the set on one class lock.
	 */
	private static synchronized boolean isAlreadyUsed()
    {
        return (instance != null);
	}

	private static final synchronized void setInstance(ContactInfoActivity activity)
	{
		instance = activity;
	}

	////////////////////////////////////////////////////////////
	// 
	// activity's methods
	//
	@Override
	public void onClick(View view) 
	{
		int viewId = view.getId();
        
		switch (viewId) 
        {
            case R.id.contact_info_btnAdd:
                this.onAddButtonClick();
                break;

            case R.id.contact_info_btnFavorite:
                this.onFavoriteButtonClick();
                break;

            case R.id.contact_info_btnRetry:
            	this.syncPerson();
            	break;

            case R.id.contact_info_btnCancel:
                this.onCancelButtonClick();
                break;

            case R.id.contact_info_btnDone:
                this.onDoneButtonClick();
            	break;

            case R.id.contact_info_btnBack:
                this.onBackButtonClick();
                break;

            case R.id.contact_info_btnEdit:
                this.onEditButtonClick();
                break;

            case R.id.profile_header_ibtnThumbnail:
                this.onThumbnailButtonClick();
                break;

            case R.id.profile_header_llCallButton:
                this.onCallButtonClick();
                break;

            case R.id.profile_header_llChatButton:
                this.onChatButtonClick();
                break;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);

        // Masks uiMode for the night bits; UI_MODE_NIGHT_YES selects contact_info_v2, and anything
        // else selects contact_info.
        Boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    	
        if(!isNightMode){
    		setContentView(R.layout.contact_info);
    	}else {
    		setContentView(R.layout.contact_info_v2);
    	}

        // If the service isn't ready, the layout stays up with no views wired and the activity is
        // not registered as the instance.
        if (!SynapseService.isReady())
        {
            Log.i("ContactInfoActivity", "[ContactsInfoActvity.onCreate] SynapseService.isReady() = false");
            return;
        }

        if (isAlreadyUsed())
        {
            Log.i("ContactInfoActivity", "[ContactsInfoActvity.onCreate] isAlreadyUsed() = true");
            finish();
            return;
        }

        setInstance(this);

        
		Intent intent = getIntent();

        mPerson = (Person) intent.getSerializableExtra("com.melridex.synapse.Person");
        if(mPerson == null)
        {
            // Missing extras give a null email or domain, which are still passed to the lookups.
            String email = (String) intent.getSerializableExtra("com.melridex.synapse.PersonEmail");
            String domain = (String) intent.getSerializableExtra("com.melridex.synapse.PersonDomain");
            try
            {
                mPerson = mPersonDBAccessor.getPerson(email, domain);
                
                if(mPerson == null)
                {
                	mPerson = mPersonDBAccessor.getPersonByEmailAddrFromContacts(email);
                }
            }
            catch (Exception exception)
            {
                // Any exception from either lookup closes the activity.
                finish();
                return;
            }
        }
        else {
        	Log.i("ContactInfoActivity", "[ContactsInfoActvity.onCreate] mPersion is not NULL.");
        }
        
        // fall back to the person handed over through the static field
        if(mPerson == null){
        	// Used only when the intent and both lookups produced no person.
        	mPerson = PERSON_OBJECT;
        }
        
        // True only when a person exists and getCNLType returns 1; a null person gives false.
        mIsJCotanct = mPerson != null ? mPerson.getCNLType() == 1 : false;
        // Syncing defaults to true when the extra is absent.
        mIsSyncNeeded = intent.getBooleanExtra("com.melridex.synapse.BaseInfo.IsSyncNeeded", true);
        mCustomizer = (Customizer) intent.getSerializableExtra("com.melridex.synapse.BaseInfo.Customizer");
        if (mCustomizer == null)
        {
            // A default Customizer is made when none was passed, so later code can read
            // mCustomizer without a null check.
            mCustomizer = new Customizer(this);
        }

        mRlTopBar = (RelativeLayout) findViewById(R.id.contact_info_rlTopBar);
        mBtnBack = (ImageButton) findViewById(R.id.contact_info_btnBack);
        mBtnAdd = (ImageButton) findViewById(R.id.contact_info_btnAdd);
        mBtnFavorite = (ImageButton) findViewById(R.id.contact_info_btnFavorite);
        mCpvProgress = (CircularProgressView) findViewById(R.id.contact_info_cpvProgress);
        mBtnRetry = (Button) findViewById(R.id.contact_info_btnRetry);
        mBtnEdit = (ImageButton) findViewById(R.id.contact_info_btnEdit);
        mBtnCancel = (Button) findViewById(R.id.contact_info_btnCancel);
        mBtnDone = (Button) findViewById(R.id.contact_info_btnDone);

        mLvContent = (ListView) findViewById(R.id.contact_info_lvContent);
        mProfileHeader = new ProfileHeader(this, mLvContent, mIsJCotanct, true, null, this);
        // The header is added before initialize() so it sits above the list rows.
        mLvContent.addHeaderView(mProfileHeader.getView());

        mBtnBack.setOnClickListener(this);
        mBtnAdd.setOnClickListener(this);
        mBtnFavorite.setOnClickListener(this);
        mBtnRetry.setOnClickListener(this);
        mBtnEdit.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);

        // Runs after every view is found and every listener is set.
        initialize();

        // A new contact opens straight into edit mode.
        if (mCustomizer.isNewJContact)
        {
            onEditButtonClick();
        }
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        setInstance(null);
        // Cleared so that a later launch cannot fall back to a stale person.
        PERSON_OBJECT = null;
    }

}
