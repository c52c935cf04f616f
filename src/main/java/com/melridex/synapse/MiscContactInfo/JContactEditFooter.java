/*
 * Builds and drives the contact edit form shown beneath a contact screen. The constructor inflates
 * the layout and, for an existing contact, hides the e-mail row and wires a delete button that
 * confirms and then asks the engine to delete by e-mail address. update must run first: it sets
 * mNewPerson from the Person passed in and fills every field. createJContact (new contacts) and
 * updateJContact (existing ones) then read the fields back, validate them, copy them into
 * mNewPerson and send them through the SnailPhoneManager engine, returning whether it reported OK.
 */
package com.melridex.synapse.MiscContactInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.neutron.android.SKVWriter;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.Selectors.PhotoSelector;
import com.melridex.synapse.Utilities.SynapseUtils;

import app.audio.SnailPhoneManager;

public class JContactEditFooter {
    public static final String LOGTAG = "JContactEditFooter";

    private Activity mActivity;
    private View mView;
    private SnailPhoneManager mSPManager;
    private RelativeLayout mRlGroup = null;
    private TextView mTvGroupCotent;
    private EditText mEtName;
    private RelativeLayout mRlEmailAddr = null;
    private EditText mEtEmailAddr;
    private EditText mEtJobTitle;
    private EditText mEtCompanyName;
    private EditText mEtDivName;
    private EditText mEtAddress;
    private EditText mEtHomepage;
    private EditText mEtDuty;
    private EditText mEtLegf;
    private EditText mEtLegm;
    private EditText mEtMemo;
    private Button mBtnDelete;
    /**
     * Working Person, set only by update; createJContact, updateJContact, getNewPerson and the
     * delete handler all read it, so update has to be called before them.
     */
    private Person mNewPerson;
    private ProgressDialog mPD = null;
    /**
     * Fixed at construction: false hides the e-mail row and shows the delete button, true leaves
     * both as the layout defines them.
     */
    private Boolean mIsNew;

    /**
     * Numbers found by parseCNumber for the legf and legm entries; they stay "" when the Person
     * has no such entry, so update fills those fields with empty text.
     */
    private String mLegf = "";
    private String mLegm = "";

    /**
     * A blank field is accepted; a non-blank one must pass SynapseUtils.checkNumber after
     * trimming. The first failing field gets focus and a toast, and the second field is not
     * checked after a failure.
     */
    private boolean checkPhoneNumbers() {
        String input;

        input = mEtLegf.getText().toString().trim();
        if (input.length() > 0 && !SynapseUtils.checkNumber(input)) {
            mEtLegf.requestFocus();
            Toast.makeText(mActivity, "숫자만 입력하시기 바랍니다.", Toast.LENGTH_LONG).show();
            return false;
        }

        input = mEtLegm.getText().toString().trim();
        if (input.length() > 0 && !SynapseUtils.checkNumber(input)) {
            mEtLegm.requestFocus();
            Toast.makeText(mActivity, "숫자만 입력하시기 바랍니다.".concat(input), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }


    /**
     * Scans the Person's number entries by type. If several entries share a type the last one
     * wins, and entries of any other type are ignored. A null array leaves both values unchanged.
     */
    private void parseCNumber() {
        if (mNewPerson.getCNumberArray() == null) return;

        for (PersonItem.CNumber n : mNewPerson.getCNumberArray()) {
            if (n.type.equals("legf")) {
                mLegf = n.cnumber;
            } else if (n.type.equals("legm")) {
                mLegm = n.cnumber;
            }
        }
    }


    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it; mPD keeps it for
     * hideProgressDialog.
     */
    private void showProgressDialog(String msg) {
        mPD = ProgressDialog.show(mActivity, "", msg,true,false);
    }


    public JContactEditFooter(final Activity activity, ViewGroup root, boolean isNew) {

        mActivity = activity;
        mIsNew=isNew;
        // root supplies only layout parameters (attach is false); the caller places mView itself
        // through getView.
        mView = mActivity.getLayoutInflater().inflate(R.layout.jcontact_edit_footer, root, false);
        mSPManager = SnailPhoneManager.getInstance();

        mRlGroup = (RelativeLayout) mView.findViewById(R.id.jcontact_edit_footer_rlGroup);
        mTvGroupCotent = (TextView) mView.findViewById(R.id.jcontact_edit_footer_tvGroupContent);
        mEtName = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etName);
        mRlEmailAddr = (RelativeLayout) mView.findViewById(R.id.jcontact_edit_footer_rlEmailAddr);
        mEtEmailAddr = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etEmailAddr);
        mEtJobTitle = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etJobPos);
        mEtCompanyName = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etCompName);
        mEtDivName = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etDivName);
        mEtAddress = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etAddr);
        mEtHomepage = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etHomepage);
        mEtDuty = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etDuty);
        mEtLegf = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etLegf);
        mEtLegm = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etLegm);
        mEtMemo = (EditText) mView.findViewById(R.id.jcontact_edit_footer_etMemo);
        mBtnDelete = (Button) mView.findViewById(R.id.jcontact_edit_footer_btnDelete);

        // The delete and update calls send an existing contact's e-mail address to the engine, so
        // that row is hidden and only existing contacts get a delete button.
        if(!mIsNew) {
            mRlEmailAddr.setVisibility(View.GONE);

            mBtnDelete.setVisibility(View.VISIBLE);
            mBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dlg;

                    dlg = new AlertDialog.Builder(mActivity).setTitle(mActivity.getString(R.string.alert_title_delete_contact)).setMessage(mActivity.getString(R.string.alert_msg_delete_contact)).setPositiveButton(mActivity.getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Progress is shown before the engine is called with the
                                    // stored contact's e-mail address, and the dialog remains
                                    // until hideProgressDialog is called.
                                    showProgressDialog(mActivity.getString(R.string.toast_deleting_contact));

                                    String emailAddr;
                                    emailAddr = mNewPerson.getEmailAddr();
                                    mSPManager.uamHelper.manager.engine.uamDeleteJContactInfo(emailAddr);
                                }
                            }
                    ).setNegativeButton(mActivity.getString(R.string.button_cancel), null).show();

                    // Tint the dialog title and its divider with the app colour
                    int alertTitleId = dlg.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null);
                    // getIdentifier returns 0 when the platform has no such id and findViewById
                    // may return null, so each tint step is skipped instead of failing. The
                    // lookups come after show() because the dialog's views exist only then.
                    if (alertTitleId != 0) {
                        TextView textView = (TextView) dlg.findViewById(alertTitleId);
                        if(textView!=null)
                            textView.setTextColor(dlg.getContext().getResources().getColor(R.color.mainAppColor));
                    }

                    int titleDividerId = dlg.getContext().getResources().getIdentifier( "android:id/titleDivider", null, null);
                    if (titleDividerId != 0) {
                        View view = dlg.findViewById(titleDividerId);
                        if(view!=null)
                            view.setBackgroundColor(dlg.getContext().getResources().getColor(R.color.mainAppColor));
                    }
                }
            });
        }
    }

    /**
     * Name and e-mail must be non-blank after trimming, then both number fields must pass
     * checkPhoneNumbers. Only after all three checks are name and e-mail written into mNewPerson
     * and the engine called with the user's own address from config, the entered address, type and
     * name.
     */
    public boolean createJContact(int type){
        String name;
        String emailAddr;
        boolean rv = true;

        name = mEtName.getText().toString().trim();
        if (name.length() == 0) {
            mEtName.requestFocus();
            Toast.makeText(mActivity, mActivity.getString(R.string.toast_must_input_name),Toast.LENGTH_LONG).show();
            return false;
        }
        emailAddr = mEtEmailAddr.getText().toString().trim();
        // On an existing-contact footer, update leaves this field empty and its row hidden, so
        // this check fails there.
        if (emailAddr.length() == 0) {
            mEtEmailAddr.requestFocus();
            Toast.makeText(mActivity, mActivity.getString(R.string.toast_must_input_emailaddr), Toast.LENGTH_LONG).show();
            return false;
        }

        if (checkPhoneNumbers()) {
            mNewPerson.setName(name);
            mNewPerson.setEmailAddr(emailAddr);
            String myEmailAddr = SnailPhoneManager.getInstance().config.getEmailAddr();
            if(mSPManager.uamHelper.manager.engine.uamCreateJContactInfo(myEmailAddr, mEtEmailAddr.getText().toString().trim(), type, mEtName.getText().toString().trim()) == SnailPhoneEngine.RetVal.OK){
                rv = true;
            }else{
                rv =false;
            }
        }
        else {
            rv = false;
        }

        return rv;
    }


    /**
     * Holds whatever create or update last wrote into it; it is null before update.
     */
    public Person getNewPerson() {
        return mNewPerson;
    }


    public View getView() {
        return mView;
    }


    /**
     * Any view in the window can supply the token; the name field is used here.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);
    }

    /**
     * Clearing mPD makes a repeated call do nothing.
     */
    public void hideProgressDialog() {
        if (mPD != null) {
            mPD.dismiss();
            mPD = null;
        }
    }


    /**
     * A null groupName hides the group row instead of showing text. The memo field shows the
     * Person's group value, which updateJContact writes back with setGroup.
     */
    public void update(Person newPerson, String groupName) {

        mNewPerson = new Person(newPerson);
        parseCNumber();

        if(groupName != null){
            mTvGroupCotent.setText(groupName);
        }else{
            mRlGroup.setVisibility(View.GONE);
        }

        mEtName.setText(mNewPerson.getName());
        if(mIsNew){ // an existing contact's e-mail address is not editable
            mEtEmailAddr.setText(mNewPerson.getEmailAddr());
        }
        mEtJobTitle.setText(mNewPerson.getJobTitle());
        mEtCompanyName.setText(mNewPerson.getCompanyName());
        mEtDivName.setText(mNewPerson.getDivName());
        mEtAddress.setText(mNewPerson.getAddress());
        mEtHomepage.setText(mNewPerson.getHomepage());
        mEtDuty.setText(mNewPerson.getDuty());
        mEtLegf.setText(mLegf);
        mEtLegm.setText(mLegm);
        mEtMemo.setText(mNewPerson.getGroup());

        // Posted so that focus and the soft keyboard are requested once the name field is attached
        // to a window, after the current layout pass.
        mEtName.post(new Runnable() {
            @Override
            public void run() {
                mEtName.setFocusableInTouchMode(true);
                mEtName.requestFocus();

                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtName, 0);
            }
        });
    }


    /**
     * Without a name the method focuses the field, shows a toast and returns false with nothing
     * sent. With one, every text field is copied into mNewPerson, so a blank field clears it, but
     * only non-blank values go into the "up" section of the SKV document.
     */
    public boolean updateJContact(PhotoSelector selector) {
        SnailPhoneEngine.RetVal v;
        String name, jobTitle, companyName, divName, address, homepage, duty, legf, legm, memo;

        name = mEtName.getText().toString().trim();
        jobTitle = mEtJobTitle.getText().toString().trim();
        companyName = mEtCompanyName.getText().toString().trim();
        divName = mEtDivName.getText().toString().trim();
        address = mEtAddress.getText().toString().trim();
        homepage = mEtHomepage.getText().toString().trim();
        duty = mEtDuty.getText().toString().trim();
        legf = mEtLegf.getText().toString().trim();
        legm = mEtLegm.getText().toString().trim();
        memo = mEtMemo.getText().toString().trim();

        SKVWriter w = new SKVWriter();
        int updateFlags;

        if (name.length() > 0) {
            w.setString("up", "n", name);

            mNewPerson.setName(name);

            mNewPerson.setJobTitle(jobTitle);
            if (jobTitle.length() > 0)
                w.setString("up", "jt", jobTitle);

            mNewPerson.setCompanyName(companyName);
            if (companyName.length() > 0)
                w.setString("up", "cn", companyName);

            mNewPerson.setDivName(divName);
            if (divName.length() > 0)
                w.setString("up", "dn", divName);

            mNewPerson.setAddress(address);
            if (address.length() > 0)
                w.setString("up", "ar", address);

            mNewPerson.setHomepage(homepage);
            if (homepage.length() > 0)
                w.setString("up", "hp", homepage);

            mNewPerson.setDuty(duty);
            if (duty.length() > 0)
                w.setString("up", "dt", duty);

            // The memo text is kept only as the Person's group and is not written to the SKV
            // document.
            mNewPerson.setGroup(memo);

            // Entries are keyed by consecutive indexes from "0". With both numbers filled, legf is
            // "0" and legm is "1"; with only legm filled, legm becomes "0".
            SKVWriter cnums = new SKVWriter();
            String index;
            int cnumIndex = 0;

            if (legf.length() > 0) {
                index = Integer.toString(cnumIndex);

                cnums.setString(index, "type", "legf");
                cnums.setString(index, "title", mActivity.getString(R.string.text_business_tel));
                cnums.setString(index, "cnumber", legf);
                ++cnumIndex;
            }

            if (legm.length() > 0) {
                index = Integer.toString(cnumIndex);

                cnums.setString(index, "type", "legm");
                cnums.setString(index, "title", mActivity.getString(R.string.text_mobile));
                cnums.setString(index, "cnumber", legm);
                ++cnumIndex;
            }

            // Worked values: 2 | 64 | 0xc = 78 when at least one number was added, otherwise 2 |
            // 0xc = 14. The 64 bit is set only together with setCNumbers.
            updateFlags = 2;

            if (cnumIndex > 0) {
                mNewPerson.setCNumbers(cnums.getDoc());
                updateFlags |= 64;
            }

            updateFlags |= 0xc;


            // selector must be non-null; its thumbnail and full image bytes go into both the
            // Person and the engine call.
            mNewPerson.getPhoto().setSmallImage(selector.getThumbnailByteArray());
            mNewPerson.getPhoto().setLargeImage(selector.getPhotoByteArray());

            v = mSPManager.uamHelper.manager.engine.uamUpdateJContactInfo(mNewPerson.getEmailAddr(), w.getDoc(), selector.getThumbnailByteArray(), selector.getPhotoByteArray(), cnums.getDoc(), updateFlags);

            // Both writers are destroyed after the engine call has used their documents. The
            // no-name branch destroys only w, because cnums is created on this path alone.
            w.destroy();
            cnums.destroy();

            if(v==SnailPhoneEngine.RetVal.OK) return true;
            else return false;

        } else {
            w.destroy();
            mEtName.requestFocus();
            Toast.makeText(mActivity, mActivity.getString(R.string.toast_must_input_name), Toast.LENGTH_LONG).show();
        }

        return false;
    }
}
