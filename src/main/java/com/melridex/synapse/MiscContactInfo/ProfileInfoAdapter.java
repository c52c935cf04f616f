/*
 * Builds each row of a contact's profile detail list from a list of string maps, where every map
 * names a field tag, a row type and holds the field's value under the tag's own name. getView
 * first turns the tag into a row title, then lets the row type and tag decide which of two image
 * buttons appear and what they do: compose an email, open an IM room, start an in-app call through
 * SynapseService, open Android SMS, or place a call picked from a dialog. Feature switches come
 * from the SnailPhoneConfig captured at construction, and click handlers act on the single Person
 * the adapter was built for. Last, the value is written, with phone-type fields hyphenated and
 * email addresses in the account's own domain cut to their local part.
 */
package com.melridex.synapse.MiscContactInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.MainActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.TabIM.IMFragment;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;
import java.util.Map;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

public class ProfileInfoAdapter extends ArrayAdapter<Map<String, String>> {
    private final Activity mActivity;
    private final Person mPersonRef;
    /**
     * The same list handed to the ArrayAdapter superclass, so the positions getView reads here
     * match the rows the adapter counts.
     */
    private final ArrayList<Map<String, String>> mDataArray;
    /**
     * Read once in the constructor; its parser switches such as isImEnabled are still queried on
     * every bind and every click, so later switch changes take effect without rebuilding the
     * adapter.
     */
    private SnailPhoneConfig mCfgHandler;

    public ProfileInfoAdapter(Activity activity, Person person, ArrayList<Map<String, String>> dataArray) {
        super(activity, R.layout.profile_info_item, dataArray);
        this.mActivity = activity;
        this.mPersonRef = person;
        this.mDataArray = dataArray;
        this.mCfgHandler = SnailPhoneManager.getInstance().config;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View profileInfoItem;
        ViewHolder viewHolder;
        // A fresh row is inflated with attachToRoot false so it takes the ListView's layout params
        // without being added to it; the ListView attaches it itself.
        if (convertView == null) {
            profileInfoItem = ((LayoutInflater) this.mActivity.getSystemService("layout_inflater")).inflate(R.layout.profile_info_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = (TextView) profileInfoItem.findViewById(R.id.profile_info_item_tvTitle);
            viewHolder.tvContent = (TextView) profileInfoItem.findViewById(R.id.profile_info_item_tvContent);
            viewHolder.ibtnAction1 = (ImageButton) profileInfoItem.findViewById(R.id.profile_info_item_btnAction1);
            viewHolder.ibtnAction2 = (ImageButton) profileInfoItem.findViewById(R.id.profile_info_item_btnAction2);
            // The holder rides on the view as its tag, so a recycled convertView skips the four
            // findViewById lookups.
            profileInfoItem.setTag(viewHolder);
        } else {
            profileInfoItem = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Each map uses two fixed keys plus one key named after the field: for example
        // {"!@_<tag>_@!": "legm", "!@_<type>_@!": "type_two_action", "legm": "5551234"} gives tag
        // legm, row type type_two_action and content 5551234.
        Map<String, String> map = this.mDataArray.get(position);
        final String tag = map.get("!@_<tag>_@!");
        String rowType = map.get("!@_<type>_@!");
        final String content = map.get(tag);
        // Set only for telephone tags; at the end it decides whether the content is shown through
        // insertHyphen or as is.
        boolean isAndroidPhoneExceptionMEModel = false;

        if (tag.equals("emailAddr")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_email_addr));
        } else if (tag.equals("objid")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_obj_name));
        } else if (tag.equals("domain")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_domain));
        } else if (tag.equals("fext")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_ext_fixed));
        } else if (tag.equals("legf")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_tel));
            isAndroidPhoneExceptionMEModel = true;
        } else if (tag.equals("legm")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_mobile));
            isAndroidPhoneExceptionMEModel = true;
        } else if (tag.equals("gene") || tag.equals("mobi") || tag.equals("home") || tag.equals("fax") || tag.equals("work") || tag.equals("page")) {
            String string = map.get("!@_<title>_@!");
            viewHolder.tvTitle.setText(string);
            isAndroidPhoneExceptionMEModel = true;
        } else if (tag.equals("did")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_division));
        } else if (tag.equals("rid")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_rank));
        } else if (tag.equals("duty")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_duty));
        } else if (tag.equals("jobTitle")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_job_title));
        } else if (tag.equals("workType")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_work_type));
        } else if (tag.equals("companyName")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_company_name));
        } else if (tag.equals("homepage")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_homepage));
        } else if (tag.equals("address")) {
            viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_address));
        } else if (tag.equals("group")) {
            // A Person whose CNL type is 1 shows its group field titled as a memo; any other type
            // titles it as an address.
            if (this.mPersonRef.getCNLType() == 1) {
                viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_memo));
            } else {
                viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_address));
            }
        } else {
            // Unknown tags fall through and show the raw tag text as the title.
            viewHolder.tvTitle.setText(tag);
        }

        // Visibility 8 is View.GONE and 0 is View.VISIBLE, so a no-action row collapses both
        // buttons and the content takes their space.
        if (rowType.equals("type_no_action")) {
            viewHolder.ibtnAction1.setVisibility(8);
            viewHolder.ibtnAction2.setVisibility(8);
        } else if (rowType.equals("type_one_action")) {
            // In one-action rows only emailAddr gets a button, placed in the second slot; for any
            // other tag neither button is touched here.
            if (tag.equals("emailAddr")) {
                viewHolder.ibtnAction1.setVisibility(8);
                viewHolder.ibtnAction2.setVisibility(0);
                viewHolder.ibtnAction2.setImageDrawable(SynapseUtils.getDrawableCompat(this.mActivity, R.drawable.list_button_email));
                viewHolder.ibtnAction2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // ACTION_SEND with text/plain lets the user pick any mail app, and
                            // EXTRA_EMAIL must be a String array, so the single address is
                            // wrapped; with no matching app the exception is caught and a short
                            // toast (duration 0) explains it.
                            ProfileInfoAdapter.this.mActivity.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[]{content}));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ProfileInfoAdapter.this.mActivity, ProfileInfoAdapter.this.mActivity.getString(R.string.toast_no_email_client), 0).show();
                        }
                    }
                });
            }
        } else if (rowType.equals("type_two_action")) {
            if (tag.equals("objid")) {
                // The chat button depends on the IM switch, but the call button in the second slot
                // is shown for objid rows in either case.
                if (this.mCfgHandler.parserHolder.isImEnabled()) {
                    viewHolder.ibtnAction1.setVisibility(0);
                    viewHolder.ibtnAction1.setImageDrawable(SynapseUtils.getDrawableCompat(this.mActivity, R.drawable.list_button_sms));
                    viewHolder.ibtnAction1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ArrayList phoneNumberArray = ProfileInfoAdapter.this.mPersonRef.getObjectArray();
                            // A room is opened only if the person has at least one object entry;
                            // the recipient list holds the Person itself, the IM tab of the live
                            // MainActivity is preferred, the room list activity is the fallback,
                            // and with no MainActivity instance the click does nothing.
                            if (phoneNumberArray != null && phoneNumberArray.size() > 0) {
                                ArrayList recipients = new ArrayList();
                                recipients.add(ProfileInfoAdapter.this.mPersonRef);
                                MainActivity instance = MainActivity.getInstance();
                                if (instance != null) {
                                    IMFragment tabIM = instance.getIMFragment();
                                    if (tabIM != null) {
                                        tabIM.openRoom(recipients);
                                    } else {
                                        SynapseApp.startIMRoomListActivity(instance, null, recipients);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    viewHolder.ibtnAction1.setVisibility(8);
                }
                viewHolder.ibtnAction2.setVisibility(0);
                viewHolder.ibtnAction2.setImageDrawable(SynapseUtils.getDrawableCompat(this.mActivity, R.drawable.list_button_call));
                viewHolder.ibtnAction2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SynapseService.getInstance().startOutgoingCallViewForSynapse(ProfileInfoAdapter.this.mActivity, ProfileInfoAdapter.this.mPersonRef, 0);
                    }
                });
            } else if (tag.equals("fext")) {
                // With the fixed-extension switch off, both buttons are hidden, so the row shows
                // only the number.
                if (this.mCfgHandler.parserHolder.isFextEnabled()) {
                    viewHolder.ibtnAction1.setVisibility(8);
                    viewHolder.ibtnAction2.setVisibility(0);
                    viewHolder.ibtnAction2.setImageDrawable(SynapseUtils.getDrawableCompat(this.mActivity, R.drawable.list_button_call));
                    viewHolder.ibtnAction2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Separators are stripped before the lookup, so the fext CNumber is
                            // matched by bare digits; if the person has no fext entry with those
                            // digits the click does nothing.
                            String strippedPhoneNumber = SynapseUtils.removeSpecialCharactersInPhoneNumber(content);
                            PersonItem.CNumber cNumber = ProfileInfoAdapter.this.mPersonRef.getCNumberByTypeAndDigits("fext", strippedPhoneNumber);
                            if (cNumber != null) {
                                String domain = null;
                                SynapseService service;
                                Person person;
                                // The eMC flavour uses the call overload that takes no Person,
                                // while every other flavour passes the viewed person; in both, the
                                // entry's extra goes out as the domain only when checkDomain
                                // accepts it, otherwise null.
                                if (SynapseUtils.isFlavorname_eMC()) {
                                    service = SynapseService.getInstance();
                                    Activity activity = ProfileInfoAdapter.this.mActivity;
                                    if (SynapseUtils.checkDomain(cNumber.extra)) {
                                        domain = cNumber.extra;
                                    }
                                    service.startOutgoingCallViewForExtSIPServer(activity, strippedPhoneNumber, "fext", domain, null);
                                    return;
                                }
                                service = SynapseService.getInstance();
                                Activity activity2 = ProfileInfoAdapter.this.mActivity;
                                person = ProfileInfoAdapter.this.mPersonRef;
                                if (SynapseUtils.checkDomain(cNumber.extra)) {
                                    domain = cNumber.extra;
                                }
                                service.startOutgoingCallViewForExtSIPServer(activity2, person, strippedPhoneNumber, "fext", domain, null);
                            }
                        }
                    });
                } else {
                    viewHolder.ibtnAction1.setVisibility(8);
                    viewHolder.ibtnAction2.setVisibility(8);
                }
            } else if (tag.equals("legf") || tag.equals("legm") || tag.equals("gene") || tag.equals("mobi") || tag.equals("home") || tag.equals("fax") || tag.equals("work") || tag.equals("page")) {
                // When the viewed person's email equals the configured account email the profile
                // is the user's own, so both buttons are hidden; a person with no email always
                // counts as someone else.
                if (this.mPersonRef.getEmailAddr() == null || !this.mPersonRef.getEmailAddr().equals(this.mCfgHandler.getEmailAddr())) {
                    // Only the mobile (legm) tag gets the Android SMS button in the first slot.
                    if (tag.equals("legm")) {
                        viewHolder.ibtnAction1.setVisibility(0);
                        viewHolder.ibtnAction1.setImageDrawable(SynapseUtils.getDrawableCompat(this.mActivity, R.drawable.list_button_sms));
                        viewHolder.ibtnAction1.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                SynapseUtils.openAndroidSMS(ProfileInfoAdapter.this.mActivity, content);
                            }
                        });
                    } else {
                        viewHolder.ibtnAction1.setVisibility(8);
                    }
                    // The call button shows if either the leg switch or the call-method alert
                    // switch is on, since the click handler below has a path for each.
                    if (this.mCfgHandler.parserHolder.isLegEnabled() || this.mCfgHandler.parserHolder.isCallMethodAlertEnabled()) {
                        viewHolder.ibtnAction2.setVisibility(0);
                    } else {
                        viewHolder.ibtnAction2.setVisibility(8);
                    }
                } else {
                    viewHolder.ibtnAction1.setVisibility(8);
                    viewHolder.ibtnAction2.setVisibility(8);
                }
                // Icon and listener are set on every phone row after visibility is decided, even
                // when the button was hidden above.
                viewHolder.ibtnAction2.setImageDrawable(SynapseUtils.getDrawableCompat(this.mActivity, R.drawable.list_button_call));
                viewHolder.ibtnAction2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Both switches are re-read at click time: leg only starts an in-app call;
                        // leg plus alert asks the user; anything else, including alert without
                        // leg, goes to the Android dialer.
                        boolean canAddPrefix = ProfileInfoAdapter.this.mCfgHandler.parserHolder.isLegEnabled();
                        boolean mIsShowCallAlert = ProfileInfoAdapter.this.mCfgHandler.parserHolder.isCallMethodAlertEnabled();
                        if (canAddPrefix && !mIsShowCallAlert) {
                            String strippedPhoneNumber = SynapseUtils.removeSpecialCharactersInPhoneNumber(content);
                            SynapseUtils.isFlavorname_eMC();
                            // The direct in-app call strips separators, tags the number as gene
                            // and passes the person's stored domain.
                            SynapseService.getInstance().startOutgoingCallViewForExtSIPServer(ProfileInfoAdapter.this.mActivity, ProfileInfoAdapter.this.mPersonRef, strippedPhoneNumber, "gene", ProfileInfoAdapter.this.mPersonRef.getDomain(), null);
                        } else if (canAddPrefix && mIsShowCallAlert) {
                            SynapseUtils.isFlavorname_eMC();

                            // The dialog lists two fixed call-method strings; the listener maps a
                            // tap back to its method by comparing the chosen text with the same
                            // resource strings.
                            final ArrayList items = new ArrayList();
                            items.add(ProfileInfoAdapter.this.mActivity.getString(R.string.alert_item_call_method_3));
                            items.add(ProfileInfoAdapter.this.mActivity.getString(R.string.alert_item_call_method_4));
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileInfoAdapter.this.mActivity);
                            builder.setTitle(ProfileInfoAdapter.this.mActivity.getString(R.string.alert_title_call_method));
                            ArrayAdapter callMethodAdapter = new ArrayAdapter(ProfileInfoAdapter.this.mActivity, android.R.layout.select_dialog_item, items);
                            final String phoneNumber = content;
                            DialogInterface.OnClickListener callMethodListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The which index matches the items list order, so 0 is the
                                    // in-app choice and 1 the Android dialer.
                                    String selectedItem = (String) items.get(which);
                                    if (selectedItem.equals(ProfileInfoAdapter.this.mActivity.getString(R.string.alert_item_call_method_3))) {
                                        String strippedPhoneNumber = SynapseUtils.removeSpecialCharactersInPhoneNumber(phoneNumber);
                                        // This in-app path passes a null domain, unlike the direct
                                        // path above that sends the person's domain.
                                        SynapseService.getInstance().startOutgoingCallViewForExtSIPServer(ProfileInfoAdapter.this.mActivity, ProfileInfoAdapter.this.mPersonRef, strippedPhoneNumber, "gene", null, null);
                                    } else if (selectedItem.equals(ProfileInfoAdapter.this.mActivity.getString(R.string.alert_item_call_method_4))) {
                                        // The dialer receives the number as displayed, without
                                        // separators stripped.
                                        SynapseUtils.openAndroidCall(ProfileInfoAdapter.this.mActivity, phoneNumber);
                                    }
                                }
                            };
                            builder.setAdapter(callMethodAdapter, callMethodListener);
                            // show() both builds and displays the dialog; the title and divider
                            // views exist only after that, so they are looked up afterwards.
                            AlertDialog androidCallAlert = builder.show();
                            // Tint the dialog title and divider with the app colour
                            int dialogTitle = androidCallAlert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                            // getIdentifier returns 0 when no such id exists, and findViewById may
                            // still return null, so each tint step is skipped quietly rather than
                            // failing.
                            if (dialogTitle != 0) {
                                TextView dialogTitleView = (TextView) androidCallAlert.findViewById(dialogTitle);
                                if (dialogTitleView != null) {
                                    dialogTitleView.setTextColor(androidCallAlert.getContext().getResources().getColor(R.color.mainAppColor));
                                }
                            }
                            int titleDividerId = androidCallAlert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                            if (titleDividerId != 0) {
                                View titleDivider = androidCallAlert.findViewById(titleDividerId);
                                if (titleDivider != null) {
                                    titleDivider.setBackgroundColor(androidCallAlert.getContext().getResources().getColor(R.color.mainAppColor));
                                }
                            }
                        } else {
                            // With neither switch on, the raw content is handed to the Android
                            // call helper without stripping.
                            SynapseUtils.openAndroidCall(ProfileInfoAdapter.this.mActivity, content);
                        }
                    }
                });
            }
        }

        if (isAndroidPhoneExceptionMEModel) {
            viewHolder.tvContent.setText(SynapseUtils.PhoneNumber.insertHyphen(content));
        } else {
            viewHolder.tvContent.setText(content);
        }

        if (tag.equals("emailAddr")) {
            String[] emailAddrArray = content.split("@");
            String accountDomain = SnailPhoneManager.getInstance().config.parserHolder.getEmailDomain();
            if (accountDomain != null && accountDomain.length() > 0 && emailAddrArray.length > 1 && accountDomain.equals(emailAddrArray[1])) {
                viewHolder.tvTitle.setText(this.mActivity.getResources().getString(R.string.text_id));
                viewHolder.tvContent.setText(emailAddrArray[0]);
            }
        }

        return profileInfoItem;
    }

    /**
     * Holds a row's four child views so recycled rows reuse them instead of looking them up again.
     */
    public static class ViewHolder {
        public ImageButton ibtnAction1;
        public ImageButton ibtnAction2;
        public TextView tvContent;
        public TextView tvTitle;
    }
}
