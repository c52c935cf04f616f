/*
 * Screen that takes a Person from its launching intent, shows it in a list made of a ProfileHeader
 * and a ProfileEditFooter, and saves it as a new local contact. onCreate leaves early when the
 * service check fails, when MainActivity has no instance or when the extra is missing. Done takes
 * the edited Person from the footer, marks it favourite, rejects it if a matching contact exists,
 * then inserts it, refreshes the org chart and recents, and returns it.
 */
package com.melridex.synapse.MiscContactInfo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;

/**
 * Screen for saving a new contact passed in as the "com.melridex.synapse.Person" extra. On success
 * it returns the saved Person under the same key.
 */
public class NewContactActivity extends BaseActivity implements View.OnClickListener {

    private Button mBtnCancel;
    private Button mBtnDone;
    private MainActivity mMainActivity;
    private ListView mLvContent;
    private ProfileHeader mProfileHeader;
    private ProfileEditFooter mProfileEditFooter;
    private ProgressDialog mPD;
    /**
     * Created with the activity, so it posts to the main thread; the save runs there after the
     * click returns, which lets the progress dialog appear first.
     */
    private Handler mHandler = new Handler();


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.new_contact_btnCancel:
                mProfileEditFooter.finish(true);

                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.new_contact_btnDone:
                SynapseService binder = SynapseService.getInstance();
                // With no service instance the click does nothing and the screen stays open.
                if (binder != null) {
                    final Person p = mProfileEditFooter.finish(true);

                    p.setFavorite(true);

                    // Check if the local DB contains person.
                    // If so, it won't record new person.
                    PersonItem item;

                    // Duplicate check by e-mail address against local contacts, and for a phone
                    // contact by its device ID; a match keeps the screen open so the user can edit.
                    item = binder.getPersonDBAccessor().getPersonItemByEmailAddrFromContacts(p.getEmailAddr());
                    if (item == null && p.isStoredDevContact()) item = binder.getMainDBHelper().getDevContactItem(p.getDevContactID());
                    if (item != null) {
                        Toast.makeText(this, getString(R.string.toast_already_recorded_email_addr) + " '" + item.getDispName() + "'", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Both buttons are disabled before the posted save so a second tap cannot
                    // start another insert. The dialog can be cancelled, but that does not remove
                    // the posted save.
                    mBtnCancel.setEnabled(false);
                    mBtnDone.setEnabled(false);
                    mPD = ProgressDialog.show(this, "", getString(R.string.progress_saving_contact), false, true);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Need to update all local DB.
                            int id = SynapseApp.PersonChangeHandler.insertPerson(p);
                            // The id returned by the insert is stored on p before p goes into the
                            // result intent, so the caller receives the local database id.
                            p.setLocalDBID(id);

                            SynapseApp.PersonChangeHandler.updateOrgChart();
                            SynapseApp.PersonChangeHandler.updateRecents(null);

                            if (mPD != null) {
                                mPD.dismiss();
                            }

                            Intent intent = new Intent().putExtra("com.melridex.synapse.Person", p);
                            setResult(RESULT_OK, intent);

                            finish();
                        }
                    });
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_contact);

        if (SynapseService.doCheckDead(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mMainActivity = MainActivity.getInstance();
        if (mMainActivity == null) {
            finish();
            return;
        }

        // The Person must arrive as a Serializable extra under this key; without it the screen
        // closes with no result set.
        Person person = (Person) getIntent().getSerializableExtra("com.melridex.synapse.Person");
        if (person == null) {
            finish();
            return;
        }

        mBtnCancel = findViewById(R.id.new_contact_btnCancel);
        mBtnDone = findViewById(R.id.new_contact_btnDone);
        mLvContent = findViewById(R.id.new_contact_lvContent);
        mProfileHeader = new ProfileHeader(this, mLvContent, false, false, null, this);
        mProfileEditFooter = new ProfileEditFooter(this, mLvContent, 2);

        // Header and footer are added before setAdapter, which older ListView versions require;
        // with the null adapter they are the list's only rows.
        mLvContent.addHeaderView(mProfileHeader.getView());
        mLvContent.addFooterView(mProfileEditFooter.getView());
        mLvContent.setAdapter(null);
        mProfileHeader.update(person, null);
        mProfileHeader.setEditable(true);
        mProfileEditFooter.update(person);

        mBtnCancel.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate may finish before the header is built
        if (mProfileHeader != null) {
            mProfileHeader.destroy();
        }
    }
}
