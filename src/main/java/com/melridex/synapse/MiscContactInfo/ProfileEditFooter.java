/*
 * Builds the editable footer of a profile screen in one of three layouts chosen by a type code,
 * and moves values between its fields and a Person. The constructor inflates the layout and keeps
 * that layout's widgets in a holder object, and every later method casts that holder according to
 * the same type code. update() copies a Person and fills the fields. finish() writes the trimmed
 * field texts back into that copy and returns it, so update() has to run first. The group and
 * status-message picker dialogs call back into this object, which puts the picked text into the
 * matching field.
 */
package com.melridex.synapse.MiscContactInfo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.Utilities.Selectors.GroupSelector;
import com.melridex.synapse.Utilities.Selectors.StatusMsgSelector;
import com.melridex.synapse.Utilities.SynapseUtils;

/**
 * Serves as the result listener for both picker dialogs, so a single instance receives choices
 * from whichever selector its layout created.
 */
public class ProfileEditFooter
        implements GroupSelector.DialogListener, StatusMsgSelector.DialogListener {

    /**
     * Type codes for the constructor. In the constructor, finish, update and onGroupSelected, any
     * value other than 1 or 2 falls into the contact-info branch through the shared default label.
     */
    public static final int EDIT_TYPE_CONTACT_INFO = 0;
    public static final int EDIT_TYPE_MY_INFO = 1;
    public static final int EDIT_TYPE_NEW_CONTACT = 2;

    /**
     * Copy made in update() and handed out by finish(). Edits are written into this copy and not
     * into the Person that was passed to update().
     */
    private Person mPerson;

    private int mType;

    private View mView;
    /**
     * Holds the type's widgets as a ContactInfoContext, MyInfoContext or NewContactContext. The
     * casts in finish, update and the callbacks are only valid while mType still matches the
     * holder that the constructor built.
     */
    private Object mContext;

    // either a EditText etGroup, or the EditText etDuty for the mType EDIT_TYPE_MY_INFO
    private EditText mEtLast;

    private Activity mActivity;

    /**
     * The type is fixed here. The layout, the holder class and the window token used to hide the
     * keyboard all depend on it.
     */
    public ProfileEditFooter(Activity activity, ViewGroup parent, int type) {

        mActivity = activity;
        mType = type;

        switch(mType) {
            case EDIT_TYPE_CONTACT_INFO:
            default: {
                // attachToRoot is false, so the footer is not added to parent. The caller has to
                // place getView() into the hierarchy itself.
                mView = activity.getLayoutInflater().inflate(R.layout.contact_info_edit_footer,
                        parent, false);

                // get necessary elements for group label editing
                final ContactInfoContext context = new ContactInfoContext();
                context.etGroup = (EditText) mView.findViewById(R.id.contact_info_edit_footer_etGroup);
                // The unlabeled-group text is shown only as a hint. onGroupSelected turns that
                // same text into an empty field, so the hint appears in place of a stored label.
                context.etGroup.setHint(mActivity.getString(R.string.text_unlabeled_group));
                context.ibtnGroup = (ImageButton) mView.findViewById(R.id.contact_info_edit_footer_ibtnGroup);
                // The group list is fetched once, when the footer is built. Passing this makes
                // onGroupSelected receive the user's pick.
                context.groupSelector = new GroupSelector(activity,
                        SynapseApp.PersonChangeHandler.getGroupStrings(), true, this);

                // set ibtnGroup listener to launch the group editing dialog
                context.ibtnGroup.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        context.groupSelector.show();
                    }
                });
                mContext = context;

                // Its window token is what hideSoftKeyboard passes to the input method manager.
                mEtLast = context.etGroup;

                break;
            }
            case EDIT_TYPE_MY_INFO: {
                mView = activity.getLayoutInflater().inflate(R.layout.my_info_edit_footer,
                        parent, false);
                final MyInfoContext context = new MyInfoContext();
                context.etName = (EditText) mView.findViewById(R.id.my_info_edit_footer_etName);
                context.etStatusMsg =
                        (EditText) mView.findViewById(R.id.my_info_edit_footer_etStatusMsg);
                context.ibtnStatusMsg =
                        (ImageButton) mView.findViewById(R.id.my_info_edit_footer_ibtnStatusMsg);
                context.statusMsgSelector = new StatusMsgSelector(activity, this);
                context.ibtnStatusMsg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        context.statusMsgSelector.show();
                    }
                });
                context.etDuty = (EditText) mView.findViewById(R.id.my_info_edit_footer_etDuty);
                mContext = context;

                mEtLast = context.etDuty;

                // if using eMC, hide the unnecessary duty and name
                if (SynapseUtils.isFlavorname_eMC()) {
                    // These rows are only hidden. finish still reads etName and etDuty, so their
                    // values from update() are written back unchanged unless the user edits them.
                    mView.findViewById(R.id.my_info_edit_footer_rlName).setVisibility(View.GONE);
                    mView.findViewById(R.id.my_info_edit_footer_viewSeparator)
                            .setVisibility(View.GONE);
                    mView.findViewById(R.id.my_info_edit_footer_rlDuty).setVisibility(View.GONE);
                }
                break;
            }
            case EDIT_TYPE_NEW_CONTACT: {
                mView = activity.getLayoutInflater().inflate(R.layout.new_contact_edit_footer,
                        parent, false);

                // get necessary elements for group label editing
                final NewContactContext context = new NewContactContext();
                context.rlObjName =
                        (RelativeLayout) mView.findViewById(R.id.new_contact_edit_footer_rlObjName);
                context.tvEmailAddr =
                        (TextView) mView.findViewById(R.id.new_contact_edit_footer_tvEmailAddrContent);
                context.tvObjName =
                        (TextView) mView.findViewById(R.id.new_contact_edit_footer_tvObjNameContent);
                context.etGroup = (EditText) mView.findViewById(R.id.new_contact_edit_footer_etGroup);
                context.etGroup.setHint(mActivity.getString(R.string.text_unlabeled_group));
                context.ibtnGroup = (ImageButton) mView.findViewById(R.id.new_contact_edit_footer_ibtnGroup);
                context.groupSelector = new GroupSelector(activity,
                        SynapseApp.PersonChangeHandler.getGroupStrings(), true, this);

                // set ibtnGroup listener to launch the group editing dialog
                context.ibtnGroup.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        context.groupSelector.show();
                    }
                });
                mContext = context;

                mEtLast = context.etGroup;

                break;
            }
        }
    }

    /** Updates the content of mPerson and returns it.
     *  The parameter hideKeyboard specifies whether the soft keyboard should be hidden. */
    public Person finish(boolean hideKeyboard) {
        // The type code picks which fields are read. Contact info and new contact write only the
        // group, while my info writes name, status message and duty.
        switch(mType) {
            case EDIT_TYPE_CONTACT_INFO:
            default: {
                ContactInfoContext context = (ContactInfoContext) mContext;
                // Trimming drops surrounding spaces, so "  Friends " is stored as "Friends" and an
                // all-blank field is stored as "".
                mPerson.setGroup(context.etGroup.getText().toString().trim());
                break;
            }
            case EDIT_TYPE_MY_INFO: {
                MyInfoContext context = (MyInfoContext) mContext;
                mPerson.setName(context.etName.getText().toString().trim());
                mPerson.setStatusMsg(context.etStatusMsg.getText().toString().trim());
                mPerson.setDuty(context.etDuty.getText().toString().trim());
                break;
            }
            case EDIT_TYPE_NEW_CONTACT: {
                NewContactContext context = (NewContactContext) mContext;
                mPerson.setGroup(context.etGroup.getText().toString().trim());
                break;
            }
        }
        if (hideKeyboard) {
            hideSoftKeyboard();
        }
        return mPerson;
    }

    public Object getContext() {
        return mContext;
    }

    public View getView() {
        return mView;
    }

    public void hideSoftKeyboard() {
        // The keyboard is hidden from the window that holds mEtLast, so this works whichever field
        // currently has focus.
        InputMethodManager inputMethodManager = (InputMethodManager)mActivity.
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mEtLast.getWindowToken(), 0);
    }

    @Override
    public void onGroupSelected(String group) {
        // Picking the unlabeled entry clears the field. finish() then stores an empty group rather
        // than the label text.
        if (group.equals(mActivity.getResources().getString(R.string.text_unlabeled_group))) {
            group = "";
        }
        switch(mType) {
            case EDIT_TYPE_CONTACT_INFO:
            default: {
                ContactInfoContext context = (ContactInfoContext) mContext;
                context.etGroup.setText(group);
                context.etGroup.setSelection(group.length()); // set the cursor to the end of the text
                context.etGroup.requestFocus();
                break;
            }
            // The my-info layout has no group selector, so nothing is changed here.
            case EDIT_TYPE_MY_INFO:
                break;
            case EDIT_TYPE_NEW_CONTACT: {
                NewContactContext context = (NewContactContext) mContext;
                context.etGroup.setText(group);
                context.etGroup.setSelection(group.length());
                context.etGroup.requestFocus();
                break;
            }
        }
    }

    @Override
    public void onStatusMsgSelected(String statusMsg) {
        // The "none" entry maps to an empty status message, in the same way the unlabeled group
        // maps to an empty group.
        if (statusMsg.equals(mActivity.getResources().
                getString(R.string.text_status_msg_select_none))) {
            statusMsg = "";
        }
        // Only the my-info layout creates a StatusMsgSelector, so for the other types a selection
        // has no effect.
        switch(mType) {
            case EDIT_TYPE_MY_INFO: {
                MyInfoContext context = (MyInfoContext) mContext;
                context.etStatusMsg.setText(statusMsg);
                context.etStatusMsg.setSelection(statusMsg.length());
                context.etStatusMsg.requestFocus();
                break;
            }
        }
    }

    public void update(Person person) {
        // Each call replaces the working copy, which discards any field values already written by
        // an earlier finish().
        mPerson = new Person(person);

        switch(mType) {
            case EDIT_TYPE_CONTACT_INFO:
            default: {
                ContactInfoContext context = (ContactInfoContext) mContext;
                context.etGroup.setText(mPerson.getGroup());
                break;
            }
            case EDIT_TYPE_MY_INFO: {
                MyInfoContext context = (MyInfoContext) mContext;
                context.etName.setText(mPerson.getName());
                context.etStatusMsg.setText(mPerson.getStatusMsg());
                context.etDuty.setText(mPerson.getDuty());
                break;
            }
            case EDIT_TYPE_NEW_CONTACT: {
                NewContactContext context = (NewContactContext) mContext;
                context.tvEmailAddr.setText(mPerson.getEmailAddr());
                context.tvObjName.setText(mPerson.getObjectNames());
                context.etGroup.setText(mPerson.getGroup());
                // A CNL type of 1 hides the object-name row. Nothing in this method makes the row
                // visible again.
                if (mPerson.getCNLType() == 1) {
                    context.rlObjName.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Plain holders for the inflated widgets of each layout, kept in mContext and exposed through
     * getContext().
     */
    public class ContactInfoContext {
        public EditText etGroup;
        public GroupSelector groupSelector;
        public ImageButton ibtnGroup;
    }

    public class MyInfoContext {
        public EditText etDuty;
        public EditText etName;
        public EditText etStatusMsg;
        public ImageButton ibtnStatusMsg;
        public StatusMsgSelector statusMsgSelector;
    }

    public class NewContactContext {
        public EditText etGroup;
        public GroupSelector groupSelector;
        public ImageButton ibtnGroup;
        public RelativeLayout rlObjName;
        public TextView tvEmailAddr;
        public TextView tvObjName;
    }
}
