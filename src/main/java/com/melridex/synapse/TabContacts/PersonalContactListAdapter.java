/*
 * Shows a person contact list as one flat ListView adapter built from per-section ArrayAdapters: a
 * header row, an optional favorites section, then sections keyed by name initial, by group, or one
 * single section, then an optional total-count footer. Every row is an ItemSpec in mItemSpecList
 * that points at a section adapter and an index in it, and getView hands content rows to that
 * adapter with the row position and the sub index packed into one int. insertPersonItem,
 * deletePersonItem and updatePersonItem keep the row list, the section adapters, the ordered
 * section titles and the ID lookup maps in step, and re-run any active filter. While a filter
 * result is set, mFilteredItemSpecList replaces the full list for counts, views, items and enabled
 * state, and the fast-scroll section index is switched off. Selection state lives in a list
 * supplied by the caller, which the check methods read and change in place.
 */
package com.melridex.synapse.TabContacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.BaseFragment;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.MainDBHelper;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.HangulUtils;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CheckableButton;
import com.melridex.synapse.Utilities.widget.CustomFastScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

/**
 * Adds the fast-scroll section index, filtering and the checkable-list contract of
 * ContactListAdapter on top of BaseAdapter; within this class the section adapters serve only as
 * item stores and row view factories.
 */
public class PersonalContactListAdapter extends BaseAdapter implements CustomFastScrollView.SectionIndexer, Filterable, ContactListAdapter {

    /* Static Variables */
    private static final String SECTION_TITLE_FOR_SECTION_MODE_NONE = "all";
    /**
     * Row types double as Android view types, so they must stay in the range 0 to ITEM_TYPE_COUNT
     * minus 1; convertView recycling then only hands a row a view that was inflated for the same
     * type.
     */
    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_SECTION = 1;
    public static final int ITEM_TYPE_CONTENT = 2;
    public static final int ITEM_TYPE_FOOTER = 3;
    public static final int ITEM_TYPE_COUNT = 4;

    /* Member Variables */
    private Activity mActivity;
    /**
     * Asked whether its tab has settled before presence status is requested, and cast to
     * ContactsFragment in select mode to read the selection type.
     */
    private BaseFragment mOwnerFragment;
    private ContactSelectActivity.ViewMode mViewMode;
    /**
     * Fixed at construction; it decides the sort order, how section titles are derived, how
     * section rows are drawn and which filter branch runs.
     */
    private SectionMode mSectionMode;
    private String mMyNumber;
    /**
     * Forced to false in SectionMode.None, so that mode never builds a favorites section.
     */
    private boolean mIsFavoritesIncluded;

    /**
     * Header row view, inflated on first use and then returned for every header request instead of
     * the recycled convertView.
     */
    private View mMyNumberView;
    private View mTotalCountView;
    /**
     * Number of persons in the regular sections, with favorites copies left out; set from the
     * initial list size, moved by one in insertPersonItem and deletePersonItem, and shown in the
     * footer.
     */
    private int mNumContacts;

    /**
     * Footer view and match count used only while a filter result is shown, so the total-count
     * footer keeps its own view and number.
     */
    private View mFilteredCountView;
    private int mFilteredContactCount;

    /**
     * Caller's selection list, kept by reference and edited in place by setChecked and
     * toggleChecked; null turns selection off.
     */
    private ArrayList<PersonItem> mSelectedPersonItems;
    /**
     * Persons drawn with the fixed checkbox state mIsExPersonItemChecked and disabled in select
     * mode; matched by identityEquals.
     */
    private ArrayList<PersonItem> mExcludedPersonItems;
    private boolean mIsExPersonItemChecked;
    /**
     * When true, select mode enables only persons with a non-empty email address and domain whose
     * domain the phone config does not report as an external SIP domain.
     */
    private boolean mIsSynapsePersonItem;
    /**
     * Set on each presence button, whose tag carries the PersonItem of its row.
     */
    private View.OnClickListener mOnClickListener;

    private PersonDBAccessor mPersonDBAccessor;
    /**
     * Owner ID passed to requestStatusInList; -1 turns presence requests off.
     */
    private int mPersonReqOwnerID;

    // mapping from section title to list adapter
    private HashMap<String, ArrayAdapter<PersonItem>> mMapSectionTitleToAdapter;

    // favorite section
    private String mFavoriteSectionTitle;
    /**
     * Key of the favorites section in mMapSectionTitleToAdapter and mSectionTitleList, while
     * mFavoriteSectionTitle is the text stored in its ItemSpec rows and shown on screen; both stay
     * null unless favorites are included.
     */
    private String mFavoriteSectionName;

    // section title list
    private ArrayList<String> mSectionTitleList;
    /**
     * Array copy of mSectionTitleList handed to the fast-scroll view; updateSectionTitleStrings
     * rebuilds it, so that call must follow every change to the list.
     */
    private String[] mSectionTitleStrings;
    /**
     * Title of the catch-all section: the unlabeled group text in Group mode, otherwise the
     * unlabeled name text. The Group sort and insertPersonItem place it after the named sections.
     */
    private String mUnlabeledString;
    /**
     * Section that getSectionTitleByName gives to blank names and to a first character that is not
     * a Hangul initial, alphabetic or Hanja.
     */
    private String mUnlabeledStringForName;

    // filtering
    private ArrayFilter mFilter;

    private LayoutInflater mLayoutInflater;

    /**
     * Child views of one contact_item row, stored as the row's tag so a recycled view skips the
     * findViewById lookups.
     */
    public class ViewHolder {
        ImageView ivSmallImage;
        TextView tvFullName;
        TextView tvStatusMsg;
        ImageButton ibtnStatus;
        CheckableButton cbtnCheckBox;
    }

    // One row of the combined list: header, section, content or footer
    public class ItemSpec {
        public int type;
        public String sectionTitle;
        public ArrayAdapter<PersonItem> subListAdapter;
        /**
         * Index into subListAdapter for content rows; -1 for section rows and 0 for header and
         * footer rows, which have no adapter.
         */
        public int subIndex;
        /**
         * Set only on section rows that the filter builds, to the number of matches under that
         * section.
         */
        public int filteredCount;

        public ItemSpec(int type, String sectionTitle, ArrayAdapter<PersonItem> subListAdapter, int subIndex) {
            this.type = type;
            this.sectionTitle = sectionTitle;
            this.subListAdapter = subListAdapter;
            this.subIndex = subIndex;
        }
    }

    /**
     * Full row list: header at 0, then each section row followed directly by its content rows in
     * adapter order, then the footer if enabled. Edits find a section's first content row by
     * adapter and add the item's position, so this layout must hold after every change.
     */
    private ArrayList<ItemSpec> mItemSpecList;
    /**
     * Rows produced by the last filter run; null means the full list is shown.
     */
    private ArrayList<ItemSpec> mFilteredItemSpecList;

    /**
     * Lookups from device contact ID and local DB ID to the person, filled for regular section
     * items and kept in step by insertPersonItem and deletePersonItem.
     */
    private LongSparseArray<PersonItem> mMapDevContactIDToItem = null;
    private SparseArray<PersonItem> mMapLocalDBIDToItem = null;

    /**
     * Default round-cornered avatar, built once in the constructor and used when a person has no
     * small image.
     */
    private Bitmap mUnknownThumbnailBitmap;

    /**
     * Only stored and returned by setDevContactLoaded and isDevContactLoaded.
     */
    private boolean mIsDevContactLoaded = false;

    private ContactFilterResultListener mFilterListener =  null;

    /**
     * Builds every section from personItemList, which is sorted in place; the caller's selection
     * and exclusion lists are kept by reference.
     */
    public PersonalContactListAdapter(Activity context, BaseFragment fragment,
                                      ContactSelectActivity.ViewMode viewMode, SectionMode sectionMode, String myNumber, boolean isFavoritesIncluded, boolean isShowTotalCount, int personReqOwnerID, LinkedList<PersonItem> personItemList,
                                      ArrayList<PersonItem> selectedPersonItems, ArrayList<PersonItem> excludedPersonItems, boolean isExPersonItemChecked, boolean isSynapsePersonItem, View.OnClickListener onClickListener) {
        this.mActivity = context;
        mOwnerFragment = fragment;
        mViewMode = viewMode;
        mSectionMode = sectionMode;
        mMyNumber = myNumber;
        mIsFavoritesIncluded = (mSectionMode == SectionMode.None) ? false : isFavoritesIncluded;

        mSelectedPersonItems = selectedPersonItems;
        mExcludedPersonItems = excludedPersonItems;
        mIsExPersonItemChecked = isExPersonItemChecked;

        mIsSynapsePersonItem = isSynapsePersonItem;
        mOnClickListener = onClickListener;

        // Read from the running SynapseService, so the service instance must exist before the
        // adapter is built.
        mPersonDBAccessor = SynapseService.getInstance().getPersonDBAccessor();
        mPersonReqOwnerID = personReqOwnerID;

        mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUnlabeledStringForName = mActivity.getResources().getString(R.string.text_unlabeled_name);

        mUnknownThumbnailBitmap = ImageUtils.decodeResource(mActivity.getResources(), R.drawable.thumb_profile);
        // Decoded person photos in getView are rounded with this same call, so the default avatar
        // matches them.
        mUnknownThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(mUnknownThumbnailBitmap, ImageUtils.dpToPx(mActivity.getResources(), 24.0F), mUnknownThumbnailBitmap.getWidth()/10);

        mMapDevContactIDToItem = new LongSparseArray<PersonItem>();
        mMapLocalDBIDToItem = new SparseArray<PersonItem>();
        // A LinkedHashMap keeps the section adapters in the order they were added, which
        // getPersonItemCount walks through values().
        mMapSectionTitleToAdapter = new LinkedHashMap<String, ArrayAdapter<PersonItem>>();
        mSectionTitleList = new ArrayList<String>();
        mItemSpecList = new ArrayList<ItemSpec>();

        ArrayAdapter<PersonItem> subListAdapter = null;
        String sectionTitle = null;
        // Running index of the next item inside the current section's adapter; it becomes each
        // content row's subIndex.
        int positionIndex = 0;

        // sort contact items
        Comparator<PersonItem> comparator = null;

        // The comparator fixes the order the section loop below depends on: that loop opens a new
        // section whenever the title changes from the previous item's, so each section's items
        // must come out of the sort next to each other.
        switch (mSectionMode) {
            case Group:
                mUnlabeledString = mActivity.getResources().getString(R.string.text_unlabeled_group);
                // sort by group, then by name in an alphabetical order
                comparator = new Comparator<PersonItem>() {

                    public int compare(PersonItem item1, PersonItem item2) {
                        String section1 = getSectionTitle(item1);
                        String section2 = getSectionTitle(item2);
                        int result;

                        // the unlabeled section goes last
                        boolean isSectionTitle1Unlabeled = section1.equals(mUnlabeledString);
                        boolean isSectionTitle2Unlabeled = section2.equals(mUnlabeledString);

                        // Group order: the unlabeled group goes after every named group, named
                        // groups compare by nameCompare, and two unlabeled items compare by
                        // display name directly.
                        if (isSectionTitle1Unlabeled && isSectionTitle2Unlabeled)
                            result = SynapseUtils.nameCompare(item1.getDispName(), item2.getDispName());
                        else if (isSectionTitle1Unlabeled)
                            result = 1;
                        else if (isSectionTitle2Unlabeled)
                            result = -1;
                        else
                            result = SynapseUtils.nameCompare(section1, section2);

                        // Equal group titles fall back to display name, so items inside one group
                        // are in name order.
                        if (result == 0) {
                            result = SynapseUtils.nameCompare(item1.getDispName(), item2.getDispName());
                        }

                        return result;
                    }
                };
                break;
            case Name:
            case None:
            default:
                // Name and None modes share the name-based unlabeled title; in None mode every
                // item still lands in the single constant section.
                mUnlabeledString = mUnlabeledStringForName;
                // sort by name in an alphabetical order
                comparator = new Comparator<PersonItem>() {
                    public int compare(PersonItem item1, PersonItem item2) {
                        return SynapseUtils.nameCompare(item1.getDispName(), item2.getDispName());
                    }
                };
                break;
        }
        // Sorts the caller's list itself, not a copy.
        Collections.sort(personItemList, comparator);

        mNumContacts = personItemList.size();

        // set header of the contact list view
        mItemSpecList.add(new ItemSpec(ITEM_TYPE_HEADER, null, null, 0));

        // set favorite contact items
        if (mIsFavoritesIncluded) {
            // Favorites are built before the regular sections so they come right after the header;
            // each favorite also stays in its regular section below, so it appears twice.
            mFavoriteSectionTitle = mActivity.getString(R.string.text_favorites);
            mFavoriteSectionName = mActivity.getString(R.string.text_favorite_section_mark);

            switch (mSectionMode) {
                case Group:
                    // The main list is ordered by group first in this mode, so favorites are
                    // gathered and sorted again by name on their own.
                    LinkedList<PersonItem> favoritePersonItemList = new LinkedList<PersonItem>();

                    for (PersonItem item: personItemList) {
                        if (item.getFavorite())
                            favoritePersonItemList.add(item);
                    }

                    if (!favoritePersonItemList.isEmpty()) {
                        Collections.sort(favoritePersonItemList, new Comparator<PersonItem>() {
                            @Override
                            public int compare(PersonItem item1, PersonItem item2) {
                                return SynapseUtils.nameCompare(item1.getDispName(), item2.getDispName());
                            }
                        });

                        // The section is registered under the mark string, while its rows carry
                        // the display title.
                        sectionTitle = mFavoriteSectionName;
                        subListAdapter = createContactListAdapter();
                        mMapSectionTitleToAdapter.put(sectionTitle, subListAdapter);
                        mSectionTitleList.add(sectionTitle);
                        mItemSpecList.add(new ItemSpec(ITEM_TYPE_SECTION, mFavoriteSectionTitle, subListAdapter, -1));

                        for (PersonItem item: favoritePersonItemList) {
                            mItemSpecList.add(new ItemSpec(ITEM_TYPE_CONTENT, mFavoriteSectionTitle, subListAdapter, positionIndex));
                            positionIndex ++;
                            subListAdapter.add(item);
                        }
                    }
                    break;
                case None:
                case Name:
                default:
                    // In Name and None modes the main list is already in name order, so favorites
                    // are taken in that order and the section is opened on the first one found,
                    // while positionIndex is still 0.
                    for (PersonItem item: personItemList) {
                        if (item.getFavorite()) {
                            if (positionIndex == 0) {
                                sectionTitle = mFavoriteSectionName;
                                subListAdapter = createContactListAdapter();
                                mMapSectionTitleToAdapter.put(sectionTitle, subListAdapter);
                                mSectionTitleList.add(sectionTitle);
                                mItemSpecList.add(new ItemSpec(ITEM_TYPE_SECTION, mFavoriteSectionTitle, subListAdapter, -1));
                            }

                            mItemSpecList.add(new ItemSpec(ITEM_TYPE_CONTENT, mFavoriteSectionTitle, subListAdapter, positionIndex));
                            positionIndex ++;
                            subListAdapter.add(item);
                        }
                    }
                    break;
            }
        }

        // set personal contact items
        sectionTitle = null;
        // Regular sections. Each item enters the ID lookup maps here, once, and sectionTitle was
        // reset to null above so the first item always opens a section even after the favorites
        // pass.
        for (PersonItem item: personItemList) {
            if (item.isDevContact())
                mMapDevContactIDToItem.put(item.getDevContactID(), item);
            else
                mMapLocalDBIDToItem.put(item.getLocalDBID(), item);

            String sectionTitleTmp = getSectionTitle(item);
            // A title different from the previous item's opens a new adapter, a section row and a
            // fresh subIndex counter.
            if (!sectionTitleTmp.equals(sectionTitle)) {
                sectionTitle = sectionTitleTmp;
                subListAdapter = createContactListAdapter();
                mMapSectionTitleToAdapter.put(sectionTitle, subListAdapter);
                mSectionTitleList.add(sectionTitle);
                positionIndex = 0;
                mItemSpecList.add(new ItemSpec(ITEM_TYPE_SECTION, sectionTitle, subListAdapter, -1));
            }
            mItemSpecList.add(new ItemSpec(ITEM_TYPE_CONTENT, sectionTitle, subListAdapter, positionIndex));
            positionIndex ++;
            subListAdapter.add(item);
        }

        // The snapshot is taken once here; later edits refresh it themselves.
        updateSectionTitleStrings();

        // set footer of the contact list view
        if (isShowTotalCount) {
            mItemSpecList.add(new ItemSpec(ITEM_TYPE_FOOTER, null, null, 0));
        }
    }

    /**
     * Creates an empty per-section adapter backed by a LinkedList, whose getView draws one person
     * row. The position it receives is the packed value from the outer getView, so it must not be
     * used as a plain index.
     */
    private ArrayAdapter<PersonItem> createContactListAdapter() {
        return new ArrayAdapter<PersonItem>(mActivity, R.layout.contact_item, new LinkedList<PersonItem>()) {

            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder viewHolder;

                // Check if an existing view is being reused, otherwise inflate the view
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.contact_item, parent, false);

                    viewHolder = new ViewHolder();
                    viewHolder.ivSmallImage = (ImageView) convertView.findViewById(R.id.contact_item_ivSmallImage);
                    viewHolder.tvFullName = (TextView) convertView.findViewById(R.id.contact_item_tvName);
                    viewHolder.tvStatusMsg = (TextView) convertView.findViewById(R.id.contact_item_tvStatusMsg);
                    viewHolder.ibtnStatus = (ImageButton) convertView.findViewById(R.id.contact_item_ibtnStatus);
                    viewHolder.cbtnCheckBox = (CheckableButton) convertView.findViewById(R.id.contact_item_cbtnCheckBox);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // upper 16 bits: list position, lower 16 bits: index in this sub list
                int listIndex = position >> 16;
                // Example: row 5 with subIndex 3 arrives as (5 << 16) | 3 = 327683, giving
                // listIndex 5 and itemIndex 3. subIndex must stay below 65536 to fit the lower
                // half.
                int itemIndex = position & 0x0000FFFF;

                // Get the data item for this position
                PersonItem personItem = getItem(itemIndex);

                // Fill the view if there is an item
                if (personItem != null) {
                    PersonItem item = personItem;
                    SnailPhoneConfig engine = null;

                    // Calls the main DB helper to fill the item, as a device contact or a local
                    // person, on every bind, before its photo, name and status are read below.
                    MainDBHelper dbHelper = SynapseService.getInstance().getMainDBHelper();

                    if (item.isDevContact()) {
                        dbHelper.fillDevContactItem(item);
                    } else {
                        dbHelper.fillPersonItem(item);
                    }

                    byte[] thumbnailByte = item.getPhoto().getSmallImage();

                    Bitmap thumbnailBitmap = null;

                    // Missing image bytes use the shared default avatar, and decoded bytes are
                    // rounded like it; when decoding returns null, the image view is not set.
                    if (thumbnailByte == null) {
                        thumbnailBitmap = mUnknownThumbnailBitmap;
                    } else {
                        thumbnailBitmap = ImageUtils.decodeByteArray(thumbnailByte);
                        if (thumbnailBitmap != null)
                            thumbnailBitmap = ImageUtils.createRoundedCornerBitmap(thumbnailBitmap, ImageUtils.dpToPx(mActivity.getResources(), 24.0F), thumbnailBitmap.getWidth()/10);
                    }

                    if (thumbnailBitmap != null) {
                        boolean watermarkEnabled = false;

                        // A watermark is drawn only when the phone config exists, its parser
                        // holder reports watermarks enabled and a session ID is present; the
                        // session ID is the text drawn.
                        if ( ((engine = SnailPhoneManager.getInstance().config) != null) && engine.parserHolder.isWatermarkEnabled() ) {
                            watermarkEnabled = true;
                        }

                        String accountId = SnailPhoneManager.getInstance().getSessionId();
                        Bitmap targetBitmap = watermarkEnabled && (accountId != null) ? ImageUtils.drawWatermarkTextToBitmap(thumbnailBitmap, accountId) : thumbnailBitmap;

                        viewHolder.ivSmallImage.setImageBitmap(targetBitmap);
                    }

                    String fullName = item.getDispName();

                    // A null or empty display name shows the unknown text instead.
                    if (fullName != null && fullName.length() != 0) {
                        viewHolder.tvFullName.setText(fullName);
                    } else {
                        viewHolder.tvFullName.setText(mActivity.getString(R.string.text_unknown));
                    }

                    String name = null;

                    // Normal mode shows status and never a checkbox; select mode hides the
                    // presence button and shows a checkbox.
                    if (ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode)) { // normal mode
                        // Device contacts get no status message and no presence button.
                        if (item.isDevContact()) {
                            viewHolder.tvStatusMsg.setVisibility(View.GONE);
                            viewHolder.ibtnStatus.setVisibility(View.GONE);
                        } else {
                            // status message
                            name = item.getStatusMsg();
                            if (name != null && name.length() > 0) {
                                viewHolder.tvStatusMsg.setVisibility(View.VISIBLE);
                                viewHolder.tvStatusMsg.setText(name);
                            } else {
                                viewHolder.tvStatusMsg.setVisibility(View.GONE);
                            }

                            // presence status
                            if (mPersonReqOwnerID != -1 && parent.getVisibility() == View.VISIBLE && mOwnerFragment.isTabSettled()) {
                                name = mPersonDBAccessor.requestStatusInList(mPersonReqOwnerID, listIndex, itemIndex, item.getEmailAddr(), item.getDomain(), item.getStatusStr());
                                if (name != null)
                                    item.setStatusID(name);
                            }

                            viewHolder.ibtnStatus.setTag(item);
                            viewHolder.ibtnStatus.setOnClickListener(mOnClickListener);
                            // Visibility is reset on every bind because a recycled row may carry
                            // GONE or INVISIBLE from an earlier person.
                            viewHolder.ibtnStatus.setVisibility(View.VISIBLE);
                            int id = SynapseUtils.getStatusDrawableID(item.getStatusID());
                            Bitmap bitmap = ImageUtils.decodeResource(getContext().getResources(), id);
                            // The icon is set first; the check after it then makes the button
                            // INVISIBLE, which keeps its space in the row, when status is turned
                            // off in the config or the first object name fails the phone number
                            // check.
                            viewHolder.ibtnStatus.setImageBitmap(bitmap);

                            // Case of unvalid telNum (Not Synapse person)
                            if (!SnailPhoneManager.getInstance().config.parserHolder.isStatusEnabled() || SynapseUtils.checkUnvalidPhoneNumber(item.getObjectName(0)))
                                viewHolder.ibtnStatus.setVisibility(View.INVISIBLE);
                        }

                        // check box
                        viewHolder.cbtnCheckBox.setVisibility(View.GONE);
                    } else { // select mode
                        // status message
                        if (item.isDevContact()) {
                            viewHolder.tvStatusMsg.setVisibility(View.GONE);
                        } else {
                            name = item.getStatusMsg();
                            if (name != null && name.length() > 0) {
                                viewHolder.tvStatusMsg.setVisibility(View.VISIBLE);
                                viewHolder.tvStatusMsg.setText(name);
                            } else {
                                viewHolder.tvStatusMsg.setVisibility(View.GONE);
                            }
                        }

                        // presence status
                        viewHolder.ibtnStatus.setVisibility(View.GONE);

                        // check box
                        if (((ContactsFragment) mOwnerFragment).getSelectionContactsType() == ContactsFragment.ContactsType.Personal)
                            viewHolder.cbtnCheckBox.setVisibility(View.VISIBLE);
                        else {
                            // For selection types other than Personal, only persons with at least
                            // one object get a checkbox. The owner fragment must be a
                            // ContactsFragment in select mode, since it is cast above to read that
                            // type.
                            if (item.getObjectArray() != null && !item.getObjectArray().isEmpty())
                                viewHolder.cbtnCheckBox.setVisibility(View.VISIBLE);
                            else
                                viewHolder.cbtnCheckBox.setVisibility(View.GONE);
                        }

                        // Excluded persons show the fixed state given to the constructor, whatever
                        // the selection list holds.
                        if (isExcludedPersonItem(item))
                            viewHolder.cbtnCheckBox.setChecked(mIsExPersonItemChecked);
                        else
                            viewHolder.cbtnCheckBox.setChecked(isChecked(item));
                    }
                }

                // Return the completed view to render on screen
                return convertView;
            }
        };
    }

    /**
     * Removes a person from the favorites section, matching by device contact ID or local DB ID,
     * and fixes the rows behind it. Returns true only when that leaves the section empty and it is
     * dropped.
     */
    private boolean deleteFavoriteItem(PersonItem item) {
        int i;

        ArrayAdapter<PersonItem> arrayAdapter = mMapSectionTitleToAdapter.get(mFavoriteSectionName);
        if (arrayAdapter == null)
            return false;

        if (item.isDevContact()) {
            for (i=0; i < arrayAdapter.getCount(); i++)
                if (arrayAdapter.getItem(i).getDevContactID() == item.getDevContactID())
                    break;
        } else {
            for (i=0; i < arrayAdapter.getCount(); i++)
                if (arrayAdapter.getItem(i).getLocalDBID() == item.getLocalDBID())
                    break;
        }
        if (i == arrayAdapter.getCount())
            return false;
        // Finds the favorites section's first content row; adding the item's adapter position
        // gives its own row. getPosition must run before the adapter removal below, after which
        // the item has no position.
        int j = 0;
        for (ItemSpec itemSpec: mItemSpecList) {
            if (itemSpec.type == ITEM_TYPE_CONTENT && itemSpec.subListAdapter.equals(arrayAdapter))
                break;
            j++;
        }
        int itemSpecIndex = j + arrayAdapter.getPosition(item);
        mItemSpecList.remove(itemSpecIndex);

        // Count minus one is the size the section will have after removal; zero means it held only
        // this item, so the section row just before it goes too.
        j = arrayAdapter.getCount() - 1;
        if (j == 0)
            mItemSpecList.remove(itemSpecIndex - 1);
        else {
            // Otherwise the section's later rows, which moved up by one, get their subIndex
            // lowered. Example: header 0, section 1, content 2 to 5; deleting position 1 (row 3)
            // gives j = 3, and the loop lowers rows 3 and 4 from subIndex 2 and 3 to 1 and 2.
            for (i = itemSpecIndex; i < j - arrayAdapter.getPosition(item) + itemSpecIndex; i++)
                mItemSpecList.get(i).subIndex--;
        }

        arrayAdapter.remove(item);

        // the favorite section is removed when it becomes empty
        if (arrayAdapter.getCount() == 0) {
            mMapSectionTitleToAdapter.remove(mFavoriteSectionName);

            // The title is matched with nameCompare rather than equals, and the string found is
            // the one removed from the title list.
            String sectionTitle = null;
            Iterator<String> iter = mSectionTitleList.iterator();
            while (iter.hasNext()) {
                String title = iter.next();
                if (SynapseUtils.nameCompare(title, mFavoriteSectionName) == 0) {
                    sectionTitle = title;
                    break;
                }
            }
            mSectionTitleList.remove(sectionTitle);

            updateSectionTitleStrings();

            return true;
        }

        return false;
    }

    /**
     * Derives a Name-mode section from the first character of a display name.
     */
    private String getSectionTitleByName(String fullName) {
        String result = null;

        // Leading and trailing blanks are ignored, so an empty or all-blank name goes to the
        // unlabeled name section.
        fullName = fullName.trim();
        if (fullName.length() == 0)
            return mUnlabeledStringForName;

        // The first character is upper-cased in the default locale and then passed through the
        // HangulUtils conversion before it is tested.
        result = fullName.substring(0, 1).toUpperCase(Locale.getDefault());
        char firstChar = result.charAt(0);
        firstChar = HangulUtils.convertHangulJamoChoseongIngnoringFortis(firstChar, true);

        // Only a character that passes one of these three checks becomes its own section title;
        // anything else joins the unlabeled one.
        if (HangulUtils.isHangulChoseong(firstChar) ||
                SynapseUtils.isAlphabetic(firstChar) ||
                SynapseUtils.isHanja(firstChar))
            result = firstChar + "";
        else
            result = mUnlabeledStringForName;

        return result;
    }

    /**
     * Adds a person to the favorites section in name order, creating the section right after the
     * header when needed; returns true only when it creates the section. A person already present
     * by ID is left alone.
     */
    private boolean insertFavoriteItem(PersonItem item) {
        int itemSpecIndex = 0;
        boolean isSectionChanged = false;
        int i;
        ArrayAdapter<PersonItem> arrayAdapter = mMapSectionTitleToAdapter.get(mFavoriteSectionName);
        // A new favorites section always goes first: title index 0, section row 1 and content row
        // 2, right behind the header.
        if (arrayAdapter == null) {
            arrayAdapter = createContactListAdapter();
            mMapSectionTitleToAdapter.put(mFavoriteSectionName, arrayAdapter);
            mSectionTitleList.add(0, mFavoriteSectionName);
            updateSectionTitleStrings();
            isSectionChanged = true;
            itemSpecIndex = 1;
            mItemSpecList.add(itemSpecIndex, new ItemSpec(ITEM_TYPE_SECTION, mFavoriteSectionTitle, arrayAdapter, -1));
            mItemSpecList.add(itemSpecIndex + 1, new ItemSpec(ITEM_TYPE_CONTENT, mFavoriteSectionTitle, arrayAdapter, 0));

            arrayAdapter.add(item);
            return isSectionChanged;
        } else {
            if (item.isDevContact()) {
                for (i=0; i < arrayAdapter.getCount(); i++)
                    if (arrayAdapter.getItem(i).getDevContactID() == item.getDevContactID())
                        break;
            } else {
                for (i=0; i < arrayAdapter.getCount(); i++)
                    if (arrayAdapter.getItem(i).getLocalDBID() == item.getLocalDBID())
                        break;
            }
            if (i != arrayAdapter.getCount())
                return isSectionChanged;
        }

        // search the insertion position (order by name)
        int j = arrayAdapter.getCount();
        // Finds the first item whose display name sorts after the new one, so items with an equal
        // name stay ahead of it.
        for (i=0; i < j; i++)
            if (SynapseUtils.nameCompare(arrayAdapter.getItem(i).getDispName(), item.getDispName()) > 0)
                break;

        ItemSpec itemSpec = null;
        Iterator<ItemSpec> iter = mItemSpecList.iterator();
        while (iter.hasNext()) {
            itemSpec = iter.next();
            if (itemSpec.type == ITEM_TYPE_CONTENT && itemSpec.subListAdapter.equals(arrayAdapter))
                break;
            itemSpecIndex++;
        }

        SynapseUtils.ASSERT(itemSpec != null);

        // The new item's row is the section's first content row plus its index in the adapter.
        itemSpecIndex = itemSpecIndex + i;
        int itemSpecIndexInc = itemSpecIndex + 1;
        mItemSpecList.add(itemSpecIndex, new ItemSpec(ITEM_TYPE_CONTENT, mFavoriteSectionTitle, arrayAdapter, i));
        // Rows that held positions i to count-1 move down one and get subIndex raised. Example:
        // count 3, i 1, first content row 2: the new row goes to 3 and the loop raises rows 4 and
        // 5 from 1 and 2 to 2 and 3. The adapter insert comes last so getCount still gives the old
        // size here.
        for (j = itemSpecIndexInc; j < arrayAdapter.getCount() - i + itemSpecIndexInc; j++)
            mItemSpecList.get(j).subIndex++;

        arrayAdapter.insert(item, i);
        return isSectionChanged;
    }

    /**
     * Linear identityEquals scan; a null exclusion list excludes no one.
     */
    private boolean isExcludedPersonItem(PersonItem item) {
        if (mExcludedPersonItems != null) {
            for (PersonItem excludedPersonItem: mExcludedPersonItems) {
                if (excludedPersonItem.identityEquals(item))
                    return true;
            }
        }

        return false;
    }

    /**
     * Without the Synapse-person flag every person qualifies.
     */
    private boolean isItemSynapsePerson(PersonItem item) {
        if (mIsSynapsePersonItem) {
            if (item.getEmailAddr() != null && item.getDomain() != null) {
                if (item.getEmailAddr().length() > 0 && item.getDomain().length() > 0) {
                    return  !(SnailPhoneManager.getInstance().config.isExternalSipDomain(item.getDomain()));
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Brings the favorites section in line with the person's current favorite flag, using the same
     * ID match as insert and delete; returns true when the favorites section is created or
     * removed.
     */
    private boolean updateFavoriteItem(PersonItem item) {
        boolean isSectionChanged = false;
        boolean isPersonContained;
        ArrayAdapter<PersonItem> arrayAdapter = mMapSectionTitleToAdapter.get(mFavoriteSectionName);
        if (arrayAdapter != null) {
            int i;
            if (item.isDevContact()) {
                for (i = 0; i < arrayAdapter.getCount(); i++)
                    if (arrayAdapter.getItem(i).getDevContactID() == item.getDevContactID())
                        break;
            } else {
                for (i = 0; i < arrayAdapter.getCount(); i++)
                    if (arrayAdapter.getItem(i).getLocalDBID() == item.getLocalDBID())
                        break;
            }
            if (i == arrayAdapter.getCount()) {
                isPersonContained = false;
            } else {
                isPersonContained = true;
            }
        } else {
            isPersonContained = false;
        }

        if (!item.getFavorite()) {
            if (isPersonContained) {
                if (deleteFavoriteItem(item))
                    isSectionChanged = true;
            }
        } else {
            if (!isPersonContained) {
                if (insertFavoriteItem(item))
                    isSectionChanged = true;
            }
        }

        return isSectionChanged;
    }

    /**
     * Allocates a new array instead of filling the old one, so an array handed out earlier by
     * getSectionTitleStrings or getSections keeps the old titles.
     */
    private void updateSectionTitleStrings() {
        mSectionTitleStrings = new String[mSectionTitleList.size()];
        mSectionTitleList.toArray(mSectionTitleStrings);
    }

    /**
     * Removes a person from its regular section, the ID maps and, if it is a favorite, the
     * favorites section; returns true when a section disappears. The section is found from the
     * item's current fields, so they must still give the section it was filed under, and the
     * instance must be one the adapter holds, since ArrayAdapter.getPosition looks it up by
     * equals.
     */
    public boolean deletePersonItem(PersonItem item) {

        if (item.isDevContact()) {
            mMapDevContactIDToItem.delete(item.getDevContactID());
        } else {
            mMapLocalDBIDToItem.delete(item.getLocalDBID());
        }

        boolean isSectionChanged = false;
        String sectionTitle = getSectionTitle(item);
        ArrayAdapter<PersonItem> arrayAdapter = mMapSectionTitleToAdapter.get(sectionTitle);

        int i = 0;
        ItemSpec itemSpec = null;
        Iterator<ItemSpec> specIter = mItemSpecList.iterator();
        while (specIter.hasNext()) {
            itemSpec = specIter.next();
            if (itemSpec.type == ITEM_TYPE_CONTENT && itemSpec.subListAdapter.equals(arrayAdapter))
                break;
            i++;
        }

        SynapseUtils.ASSERT(itemSpec != null);
        int itemSpecIndex = i + arrayAdapter.getPosition(item);
        mItemSpecList.remove(itemSpecIndex);
        // Same shrink rule as in deleteFavoriteItem: the section row goes when this was its last
        // item, otherwise the later rows' subIndex drops by one.
        i = arrayAdapter.getCount() - 1;
        if (i == 0)
            mItemSpecList.remove(itemSpecIndex - 1);
        else {
            for (int j = itemSpecIndex; j < i - arrayAdapter.getPosition(item) + itemSpecIndex; j++)
                mItemSpecList.get(j).subIndex--;
        }

        arrayAdapter.remove(item);

        // An emptied section loses its adapter and title and is reported as a section change.
        if (arrayAdapter.getCount() == 0) {
            mMapSectionTitleToAdapter.remove(sectionTitle);

            String tmpSectionTitle = null;
            Iterator<String> iter = mSectionTitleList.iterator();
            while (iter.hasNext()) {
                String title = iter.next();
                if (SynapseUtils.nameCompare(title, sectionTitle) == 0) {
                    tmpSectionTitle = title;
                    break;
                }
            }
            SynapseUtils.ASSERT(tmpSectionTitle != null);
            mSectionTitleList.remove(tmpSectionTitle);

            updateSectionTitleStrings();
            isSectionChanged = true;
        }

        mNumContacts--;
        // The favorites copy goes after the regular one; its row is looked up afresh inside
        // deleteFavoriteItem, so the earlier removal cannot leave it with a stale index.
        if (mIsFavoritesIncluded) {
            boolean isFavoriteSectionChanged = false;
            if (item.getFavorite()) {
                if (deleteFavoriteItem(item)) {
                    isFavoriteSectionChanged = true;
                }
            }
            if (isSectionChanged || isFavoriteSectionChanged)
                isSectionChanged = true;
        }
        // Re-runs the last constraint so a shown result reflects the change once the asynchronous
        // filter finishes.
        if (mFilter != null)
            mFilter.update();

        return isSectionChanged;
    }

    /**
     * Builds a filtered row list from the full one in performFiltering and installs it in
     * publishResults. The last constraint is kept so update can repeat it after the data changes.
     */
    public class ArrayFilter extends Filter {
        private CharSequence mConstraint;
        private PersonalContactListAdapter mAdapter;

        public ArrayFilter(PersonalContactListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public FilterResults performFiltering(CharSequence prefix) {
            mConstraint = prefix;

            FilterResults results = new FilterResults();

            Locale locale = Locale.getDefault();
            // Matching is case-insensitive in the default locale; an empty constraint gives null
            // values, which brings back the full list.
            String prefixString = prefix.toString().toLowerCase(locale);

            ArrayList<ItemSpec> filteredItemSpecList = null;
            ArrayAdapter<PersonItem> subListAdapter = null;
            int filteredContactCountTotal = 0;
            int filteredContactCountTmp = 0;

            if (prefixString.length() > 0) {
                filteredItemSpecList = new ArrayList<ItemSpec>();
                ItemSpec latestTempItemSpec = null;

                switch (mSectionMode) {
                    // Group mode matches on the group name, reading an empty group as the
                    // unlabeled group text, and skips rows of the favorites section so each person
                    // appears once.
                    case Group: {
                        String defaultGroup = mActivity.getResources().getString(R.string.text_unlabeled_group);
                        String group = null;
                        String sectionTitle = null;

                        filteredContactCountTotal = 0;
                        filteredContactCountTmp = 0;
                        for (ItemSpec itemSpec: mItemSpecList) {
                            if (itemSpec.type == ITEM_TYPE_CONTENT) {
                                group = itemSpec.subListAdapter.getItem(itemSpec.subIndex).getGroup();
                                if (group.length() == 0)
                                    group = defaultGroup;
                                if (group.toLowerCase(locale).contains(prefixString) &&
                                        !itemSpec.sectionTitle.equals(mActivity.getString(R.string.text_favorites))) {
                                    // The original content ItemSpecs are reused, so their subIndex
                                    // still points into the section adapters. A new section row is
                                    // made when the section changes and the count for the previous
                                    // one is written then; the last section's count is written
                                    // after the loop.
                                    if (!itemSpec.sectionTitle.equals(sectionTitle)) {
                                        if (latestTempItemSpec != null)
                                            latestTempItemSpec.filteredCount = filteredContactCountTmp;
                                        latestTempItemSpec = new ItemSpec(ITEM_TYPE_SECTION, itemSpec.sectionTitle, itemSpec.subListAdapter, -1);
                                        filteredItemSpecList.add(latestTempItemSpec);
                                        sectionTitle = itemSpec.sectionTitle;
                                        filteredContactCountTmp = 0;
                                    }
                                    filteredItemSpecList.add(itemSpec);
                                    filteredContactCountTmp++;
                                    filteredContactCountTotal++;
                                }
                            }
                        }
                        if (latestTempItemSpec != null)
                            latestTempItemSpec.filteredCount = filteredContactCountTmp;
                        break;
                    }
                    case Name:
                    case None:
                    default: {
                        // Name and None modes drop sections: every person from the regular
                        // sections is gathered in section order, skipping the favorites adapter
                        // when favorites are included so no one is listed twice.
                        LinkedList<PersonItem> collectionItemList = new LinkedList<PersonItem>();

                        if (mIsFavoritesIncluded) {
                            ArrayAdapter<PersonItem> arrayAdapter;
                            for (String sectionTitle: mSectionTitleList) {
                                if (!sectionTitle.equals(mFavoriteSectionName)) {
                                    arrayAdapter = mMapSectionTitleToAdapter.get(sectionTitle);
                                    if (arrayAdapter != null) {
                                        for (int j = 0, k = arrayAdapter.getCount(); j < k; j++)
                                            collectionItemList.add(arrayAdapter.getItem(j));
                                    }
                                }
                            }
                        } else {
                            ArrayAdapter<PersonItem> arrayAdapter;
                            for (String sectionTitle: mSectionTitleList) {
                                arrayAdapter = mMapSectionTitleToAdapter.get(sectionTitle);
                                if (arrayAdapter != null) {
                                    for (int j = 0, k = arrayAdapter.getCount(); j < k; j++)
                                        collectionItemList.add(arrayAdapter.getItem(j));
                                }
                            }
                        }

                        // Matches go into one new adapter, with content rows titled "" and
                        // consecutive subIndex values; no section rows are added.
                        subListAdapter = createContactListAdapter();
                        filteredContactCountTotal = 0;
                        int positionIndex = 0;

                        String tempName = prefixString.toLowerCase(locale);
                        for (PersonItem item: collectionItemList) {
                            // A person matches when getName, with a blank name read as the unknown
                            // text, or the choseong string contains the constraint.
                            String fullName = item.getName();
                            if (fullName.length() == 0) {
                                fullName = mActivity.getString(R.string.text_unknown);
                            }
                            if (fullName.toLowerCase(locale).contains(tempName) ||
                                    item.getChoseong().toLowerCase(locale).contains(tempName)) {
                                subListAdapter.add(item);
                                filteredContactCountTotal++;
                                filteredItemSpecList.add(new ItemSpec(ITEM_TYPE_CONTENT, "", subListAdapter, positionIndex));
                                positionIndex++;
                            }
                        }
                        break;
                    }
                }

                // No matches also gives null values, so the full list shows again while the
                // listener gets a count of 0; otherwise a footer row closes the list, whether or
                // not the full list has one.
                if (filteredContactCountTotal == 0) {
                    filteredItemSpecList = null;
                } else {
                    filteredItemSpecList.add(new ItemSpec(ITEM_TYPE_FOOTER, null, null, 0));
                }

                results.values = filteredItemSpecList;
                results.count = filteredContactCountTotal;
            } else {
                results.values = null;
                results.count = 0;
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            mFilteredItemSpecList = (ArrayList<ItemSpec>) results.values;
            mFilteredContactCount = results.count;
            // Android calls publishResults on the UI thread, where runOnUiThread runs the listener
            // at once; it always receives RESULT_SUCCESS.
            if (mFilterListener != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mFilterListener.onFilterResult(ContactFilterResultListener.ContactFilterResultType.RESULT_SUCCESS, mAdapter, mFilteredContactCount);
                    }
                });
            }
            notifyDataSetChanged();
        }

        /**
         * Repeats the last constraint; insertPersonItem, deletePersonItem and updatePersonItem
         * call it after their edits.
         */
        public void update() {
            filter(mConstraint);
        }
    }

    /**
     * Applies new data to a person already in the list: updatedItem is the held instance,
     * updatedResults the new values and previousItem the old ones. When previousItem is null the
     * person is always moved by delete and reinsert.
     */
    public boolean updatePersonItem(PersonItem updatedItem, PersonItem updatedResults, PersonItem previousItem) {
        boolean isSectionChanged = false;
        if (previousItem != null) {
            // If nothing that decides the section or the order changed (group and display name in
            // Group mode, display name otherwise), the new values are copied into the held item in
            // place and only favorites are adjusted.
            switch (mSectionMode) {
                case Group:
                    if (updatedResults.getGroup().equals(previousItem.getGroup()) && updatedResults.getDispName().equals(previousItem.getDispName())) {
                        updatedResults.copyTo(updatedItem);
                        if (mIsFavoritesIncluded)
                            isSectionChanged = updateFavoriteItem(updatedItem);
                        if (mFilter != null)
                            mFilter.update();
                        return isSectionChanged;
                    } else {
                        break;
                    }
                case Name:
                case None:
                default:
                    if (updatedResults.getDispName().equals(previousItem.getDispName())) {
                        updatedResults.copyTo(updatedItem);
                        if (mIsFavoritesIncluded)
                            isSectionChanged = updateFavoriteItem(updatedItem);
                        if (mFilter != null)
                            mFilter.update();
                        return isSectionChanged;
                    } else {
                        break;
                    }
            }
        }

        // Deletion runs on updatedItem before any new values reach it, so getSectionTitle still
        // finds the section it was filed under. A new PersonItem built from the results then keeps
        // the old local DB ID and device contact ID.
        if (deletePersonItem(updatedItem)) {
            isSectionChanged = true;
        }
        int localDBID = updatedItem.getLocalDBID();
        long devContactID = updatedItem.getDevContactID();
        PersonItem newItem = new PersonItem(updatedResults);
        newItem.setLocalDBID(localDBID);
        newItem.setDevContactID(devContactID);
        if (insertPersonItem(newItem)) {
            isSectionChanged = true;
        }
        if (mFilter != null)
            mFilter.update();

        return isSectionChanged;
    }

    /**
     * Files a new person into its section in name order, creating the section at its sorted place
     * when absent, and into favorites when flagged; returns true when any section is created.
     */
    public boolean insertPersonItem(PersonItem newItem) {
        boolean isSectionChanged = false;

        if (newItem.isDevContact()) {
            mMapDevContactIDToItem.put(newItem.getDevContactID(), newItem);
        } else {
            mMapLocalDBIDToItem.put(newItem.getLocalDBID(), newItem);
        }

        String sectionTitle = getSectionTitle(newItem);
        int i;
        ArrayAdapter<PersonItem> arrayAdapter;
        int itemSpecIndex = 0;

        if (mMapSectionTitleToAdapter.containsKey(sectionTitle)) {
            // search the insertion position (order by name)
            arrayAdapter = mMapSectionTitleToAdapter.get(sectionTitle);

            int j = arrayAdapter.getCount();
            for (i=0; i < j; i++)
                if (SynapseUtils.nameCompare(arrayAdapter.getItem(i).getDispName(), newItem.getDispName()) > 0)
                    break;

            ItemSpec itemSpec = null;
            Iterator<ItemSpec> iter = mItemSpecList.iterator();
            while (iter.hasNext()) {
                itemSpec = iter.next();
                if (itemSpec.type == ITEM_TYPE_CONTENT && itemSpec.subListAdapter.equals(arrayAdapter))
                    break;
                itemSpecIndex++;
            }

            SynapseUtils.ASSERT(itemSpec != null);

            // Same shifting as in insertFavoriteItem, applied to the person's own section.
            itemSpecIndex = itemSpecIndex + i;
            int itemSpecIndexInc = itemSpecIndex + 1;
            mItemSpecList.add(itemSpecIndex, new ItemSpec(ITEM_TYPE_CONTENT, sectionTitle, arrayAdapter, i));
            for (j = itemSpecIndexInc; j < arrayAdapter.getCount() - i + itemSpecIndexInc; j++)
                mItemSpecList.get(j).subIndex++;

            arrayAdapter.insert(newItem, i);
        } else {
            // a new section
            arrayAdapter = createContactListAdapter();
            mMapSectionTitleToAdapter.put(sectionTitle, arrayAdapter);
            arrayAdapter.add(newItem);

            int sectionCount = mSectionTitleList.size();

            // With no sections yet, the new one follows the header directly.
            if (sectionCount == 0) {
                mSectionTitleList.add(0, sectionTitle);
                updateSectionTitleStrings();
                mItemSpecList.add(1, new ItemSpec(ITEM_TYPE_SECTION, sectionTitle, arrayAdapter, -1));
                mItemSpecList.add(2, new ItemSpec(ITEM_TYPE_CONTENT, sectionTitle, arrayAdapter, 0));
            } else {
                // A named section is placed in sorted order; the title search starts after
                // favorites when they exist, and stops before the last title when an unlabeled
                // section exists, treating that section as the end.
                if (!sectionTitle.equals(mUnlabeledString)) {
                    int startIndex = 0;
                    // if mUnlabeledString section is in mSectionTitleList (such as "미분류" section),
                    // the mUnlabeledString section is always tied to end of list.
                    if (mMapSectionTitleToAdapter.containsKey(mUnlabeledString))
                        sectionCount--;
                    // attaches the new section title somewhere in the middle of the existing sections,
                    // avoiding "favorites" and "미분류".
                    if (mIsFavoritesIncluded && mMapSectionTitleToAdapter.containsKey(mFavoriteSectionName))
                        startIndex = 1;
                    int sectionIndex;
                    // Example, if nameCompare orders B before C before D: titles [favorites, B, D,
                    // unlabeled] with a new C give sectionCount 3 and startIndex 1, the loop stops
                    // at D (index 2), and the list becomes [favorites, B, C, D, unlabeled].
                    for (sectionIndex = startIndex; sectionIndex < sectionCount; sectionIndex ++) {
                        String tmpSectionTitle = mSectionTitleList.get(sectionIndex);
                        if (SynapseUtils.nameCompare(tmpSectionTitle, sectionTitle) <= 0)
                            continue;
                        break;
                    }
                    mSectionTitleList.add(sectionIndex, sectionTitle);
                    updateSectionTitleStrings();

                    // Looks for the first SECTION row that sorts after the new title or is the
                    // unlabeled one. It starts past the header and, with favorites, past the
                    // favorites section row, and leaves the footer out when there is one. If none
                    // is found, the section goes in at the end, before any footer.
                    int itemSpecCount = mItemSpecList.size();
                    if (mItemSpecList.get(itemSpecCount - 1).type == ITEM_TYPE_FOOTER)
                        itemSpecCount--;
                    int itemSpecIndex1;
                    for (itemSpecIndex1 = startIndex + 1; itemSpecIndex1 < itemSpecCount; itemSpecIndex1++) {
                        ItemSpec tmpItemSpec = mItemSpecList.get(itemSpecIndex1);
                        if (tmpItemSpec.type != ITEM_TYPE_SECTION)
                            continue;
                        if (SynapseUtils.nameCompare(tmpItemSpec.sectionTitle, sectionTitle) > 0 ||
                                tmpItemSpec.sectionTitle.equals(mUnlabeledString)) {
                            break;
                        }
                    }
                    // The section row and its first content row go in together at the place found,
                    // keeping each section row directly ahead of its content.
                    mItemSpecList.add(itemSpecIndex1, new ItemSpec(ITEM_TYPE_SECTION, sectionTitle, arrayAdapter, -1));
                    mItemSpecList.add(itemSpecIndex1+1, new ItemSpec(ITEM_TYPE_CONTENT, sectionTitle, arrayAdapter, 0));
                } else {
                    // The unlabeled section takes the last title slot; sectionCount equals the
                    // list size here.
                    mSectionTitleList.add(sectionCount, sectionTitle);
                    updateSectionTitleStrings();

                    // the unlabeled section goes right before the footer, or last without one
                    int sectionIndexesListSize = mItemSpecList.size();
                    // Example: 10 rows with the footer at 9 put the section at 9 and its content
                    // at 10, pushing the footer to 11; without a footer the size becomes 11, so
                    // the rows land at 10 and 11, the end.
                    if (mItemSpecList.get(sectionIndexesListSize - 1).type != ITEM_TYPE_FOOTER)
                        sectionIndexesListSize++;
                    mItemSpecList.add(sectionIndexesListSize-1, new ItemSpec(ITEM_TYPE_SECTION, sectionTitle, arrayAdapter, -1));
                    mItemSpecList.add(sectionIndexesListSize, new ItemSpec(ITEM_TYPE_CONTENT, sectionTitle, arrayAdapter, 0));
                }
            }
            isSectionChanged = true;
        }

        mNumContacts++;

        // Favorites are handled after the regular section, and a newly created favorites section
        // also makes the return value true.
        if (mIsFavoritesIncluded) {
            boolean isFavoriteSectionChanged = false;
            if (newItem.getFavorite()) {
                if (insertFavoriteItem(newItem)) {
                    isFavoriteSectionChanged = true;
                }
            }
            if (isSectionChanged || isFavoriteSectionChanged)
                isSectionChanged = true;
        }
        if (mFilter != null)
            mFilter.update();

        return isSectionChanged;
    }

    /**
     * Reports that not every row can be selected; isEnabled decides row by row.
     */
    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the row type from whichever list is shown, so it must agree with getCount.
        return (mFilteredItemSpecList == null) ?
                mItemSpecList.get(position).type : mFilteredItemSpecList.get(position).type;
    }

    @Override
    public int getCount () {
        // Counts rows of the shown list, not persons; the person total is mNumContacts.
        return (mFilteredItemSpecList == null) ? mItemSpecList.size() : mFilteredItemSpecList.size();
    }

    @Override
    public Object getItem (int position) {
        // In the full list only content rows map to a person, and header, section and footer rows
        // give null; the filtered branch reads the row's adapter directly.
        if (mFilteredItemSpecList == null) {
            ItemSpec itemSpec = mItemSpecList.get(position);
            return (itemSpec.type == ITEM_TYPE_CONTENT) ? itemSpec.subListAdapter.getItem(itemSpec.subIndex) : null;
        } else {
            ItemSpec itemSpec = mFilteredItemSpecList.get(position);
            return itemSpec.subListAdapter.getItem(itemSpec.subIndex);
        }
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        ItemSpec itemSpec = null;
        int type;

        if (mFilteredItemSpecList == null) {
            itemSpec = mItemSpecList.get(position);
            type = itemSpec.type;

            switch (type) {
                case ITEM_TYPE_HEADER:
                    // The header view is created once; with no own number, a placeholder row set
                    // to GONE keeps the header slot without showing anything.
                    if (mMyNumberView == null) {
                        if (mMyNumber == null) {
                            mMyNumberView = mLayoutInflater.inflate(R.layout.contact_item_null, parent, false);
                            mMyNumberView.setVisibility(View.GONE);
                        } else {
                            mMyNumberView = mLayoutInflater.inflate(R.layout.contact_item_mynumber, parent, false);
                        }
                    }
                    if (mMyNumber != null) {
                        TextView tvNumber = (TextView)mMyNumberView.findViewById(R.id.contact_item_mynumber);
                        tvNumber.setText(mMyNumber);
                    }
                    convertView = mMyNumberView;

                    break;
                case ITEM_TYPE_SECTION:
                    // Check if an existing view is being reused, otherwise
                    // inflate the view
                    if (convertView == null) {
                        // SectionMode.None shows no section titles, so its single section row uses
                        // the placeholder layout and the title text is skipped below.
                        if (mSectionMode == SectionMode.None)
                            convertView = mLayoutInflater.inflate(R.layout.contact_item_null, parent, false);
                        else
                            convertView = mLayoutInflater.inflate(R.layout.contact_item_section, parent, false);
                    }

                    if (mSectionMode != SectionMode.None) {
                        TextView tvSectionTitle = (TextView) convertView.findViewById(R.id.contact_item_section_title);
                        TextView tvSectionCount = (TextView) convertView.findViewById(R.id.contact_item_section_count);

                        if (tvSectionTitle != null) {
                            tvSectionTitle.setText(itemSpec.sectionTitle);
                        }
                        if (tvSectionCount != null) {
                            // The count shown is the section adapter's full size.
                            tvSectionCount.setText(itemSpec.subListAdapter.getCount() + "");
                        }
                    }
                    break;
                case ITEM_TYPE_CONTENT:
                    // Packs the outer row into the upper 16 bits and subIndex into the lower 16
                    // for the section adapter's getView.
                    convertView = itemSpec.subListAdapter.getView((position<<16) | itemSpec.subIndex, convertView, parent);
                    break;
                case ITEM_TYPE_FOOTER:
                    if (mTotalCountView == null) {
                        mTotalCountView = mLayoutInflater.inflate(R.layout.contact_item_total_count, parent, false);
                    }
                    TextView totalCountText = (TextView) mTotalCountView.findViewById(R.id.contact_item_tvTotalCount);
                    // Shows the person count followed by the contacts text, so 12 persons give
                    // "12" directly joined to that string.
                    totalCountText.setText(mNumContacts + mActivity.getString(R.string.text_contacts));
                    convertView = mTotalCountView;

                    break;
            }
        } else {
            // The filtered list has no header row, and its section rows show the per-section match
            // count.
            itemSpec = mFilteredItemSpecList.get(position);
            type = itemSpec.type;

            switch (type) {
                case ITEM_TYPE_SECTION:
                    // Check if an existing view is being reused, otherwise
                    // inflate the view
                    if (convertView == null) {
                        convertView = mLayoutInflater.inflate(R.layout.contact_item_section, parent, false);
                    }
                    TextView tvSectionTitle = (TextView) convertView.findViewById(R.id.contact_item_section_title);
                    TextView tvSectionCount = (TextView) convertView.findViewById(R.id.contact_item_section_count);

                    if (tvSectionTitle != null) {
                        tvSectionTitle.setText(itemSpec.sectionTitle);
                    }
                    if (tvSectionCount != null) {
                        tvSectionCount.setText(itemSpec.filteredCount + "");
                    }
                    break;
                case ITEM_TYPE_CONTENT:
                    convertView = itemSpec.subListAdapter.getView((position<<16) | itemSpec.subIndex, convertView, parent);
                    break;
                case ITEM_TYPE_FOOTER:
                    // A separate cached view keeps the filtered count from overwriting the
                    // total-count footer.
                    if (mFilteredCountView == null) {
                        mFilteredCountView = mLayoutInflater.inflate(R.layout.contact_item_total_count, parent, false);
                    }
                    TextView totalCountText = (TextView) mFilteredCountView.findViewById(R.id.contact_item_tvTotalCount);
                    totalCountText.setText(mFilteredContactCount + mActivity.getString(R.string.text_contacts));
                    convertView = mFilteredCountView;
                    break;
            }
        }
        return convertView;
    }

    @Override
    public ContactListAdapter.SectionMode getSectionMode() {
        return mSectionMode;
    }

    /**
     * Gives the section key of a person under the current mode. The same value keys the map and
     * the title list and labels regular section rows, so it decides where deletePersonItem looks.
     */
    public String getSectionTitle(PersonItem item) {
        String sectionTitle = null;
        switch (mSectionMode) {
            case Name:
                sectionTitle = getSectionTitleByName(item.getDispName());
                break;
            case Group:
                sectionTitle = item.getGroup();
                if (sectionTitle.equals(""))
                    sectionTitle = mUnlabeledString;
                break;
            case None:
            default:
                sectionTitle = SECTION_TITLE_FOR_SECTION_MODE_NONE;
                break;
        }

        return sectionTitle;
    }

    /**
     * Returns the current snapshot array itself, not a copy.
     */
    public String[] getSectionTitleStrings() {
        return mSectionTitleStrings;
    }

    /**
     * Finds only persons added by the constructor or insertPersonItem and not deleted since;
     * LongSparseArray gives null otherwise.
     */
    public PersonItem getPersonItemByDevContactID(long devContactID) {
        return mMapDevContactIDToItem.get(devContactID);
    }

    public PersonItem getPersonItemByLocalDBID(int localDBID) {
        return mMapLocalDBIDToItem.get(localDBID);
    }

    /**
     * Sums every section adapter, favorites included, so each favorite person counts twice here,
     * once more than in mNumContacts.
     */
    public int getPersonItemCount() {
        int count = 0;
        ArrayAdapter<PersonItem> arrayAdapter = null;

        for (Object obj: mMapSectionTitleToAdapter.values().toArray()) {
            arrayAdapter = (ArrayAdapter<PersonItem>) obj;

            count += arrayAdapter.getCount();
        }

        return count;
    }

    @Override
    public Object[] getSections() {
        // Fast-scroll sections exist only for the full list; filtered results have none.
        if( mFilteredItemSpecList == null ) {
            return mSectionTitleStrings;
        } else {
            return null;
        }
    }

    @Override
    public int getPositionForSection(int section) {
        if( mFilteredItemSpecList == null ) {
            int i = 0;
            int position = 1;   // first ITEM_TYPE_HEADER is omitted
            // Walks the sections before the requested one, adding each one's items plus its
            // section row. Example: favorites with 2 items and A with 3 put section 2 at 1 + 3 + 4
            // = 8. An index past the last section gives the row after the last section's items.
            for (String sectionTitle: mSectionTitleStrings) {
                if ( i == section ) {
                    break;
                } else {
                    // +1 means ItemSpec of ITEM_TYPE_SECTION
                    position += mMapSectionTitleToAdapter.get(sectionTitle).getCount() + 1;
                    i++;
                }
            }

            return position;
        } else {
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        if( mFilteredItemSpecList == null ) {
            int sectionIndex = 0;

            int itemCount = mItemSpecList.size();

            // Positions past the end are clamped to the last row.
            if (position >= itemCount)
                position = itemCount-1;
            ItemSpec item = mItemSpecList.get(position);

            switch (item.type) {
                case ITEM_TYPE_HEADER:
                    sectionIndex = 0;
                    break;
                case ITEM_TYPE_FOOTER:
                    // The footer maps to the last section.
                    sectionIndex = mSectionTitleStrings.length-1;
                    break;
                case ITEM_TYPE_SECTION:
                case ITEM_TYPE_CONTENT:
                default:
                    // Favorites rows carry the display title, not the key, so they are matched
                    // here and mapped to section 0, where the favorites key is put whenever the
                    // section is created.
                    if (item.sectionTitle.equals(mActivity.getString(R.string.text_favorites)))
                        sectionIndex = 0;
                    else {
                        sectionIndex = 0;
                        // Linear search; a title not in the array gives the array length.
                        for (String sectionTitle: mSectionTitleStrings) {
                            if (sectionTitle.equals(item.sectionTitle))
                                break;
                            sectionIndex ++;
                        }
                    }
                    break;
            }

            return sectionIndex;
        } else {
            return 0;
        }
    }

    /**
     * Created on first request and then reused; after stopFilter a new one is made with no
     * remembered constraint.
     */
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter(this);
        }
        return mFilter;
    }

    /**
     * Drops the filter and its result, so later edits stop refiltering and the full list shows
     * again.
     */
    public void stopFilter() {
        mFilter = null;
        if (mFilteredItemSpecList != null) {
            mFilteredItemSpecList.clear();
            mFilteredItemSpecList = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isChecked(int position) {
        // Non-content rows and an empty selection are never checked; single mode compares only
        // with the first selected person, multiple mode with all of them, and other view modes
        // give false.
        if (mSelectedPersonItems == null || mSelectedPersonItems.isEmpty() || getItemViewType(position) != ITEM_TYPE_CONTENT)
            return false;

        if (mViewMode == ContactSelectActivity.ViewMode.SINGLE_PERSON_SELECTION)
            return ((PersonItem) getItem(position)).identityEquals(mSelectedPersonItems.get(0));
        else if (mViewMode == ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION) {
            PersonItem item = (PersonItem) getItem(position);
            for (PersonItem selectedPersonItem: mSelectedPersonItems) {
                if (item.identityEquals(selectedPersonItem))
                    return true;
            }
            return false;
        }
        else
            return false;
    }

    /**
     * Used when drawing a row; checks the person against the whole selection regardless of view
     * mode.
     */
    private boolean isChecked(PersonItem item) {
        if (mSelectedPersonItems != null && !mSelectedPersonItems.isEmpty() && item != null) {
            for (PersonItem selectedPersonItem: mSelectedPersonItems) {
                if (item.identityEquals(selectedPersonItem))
                    return true;
            }
        }
        return false;
    }

    public boolean isDevContactLoaded() {
        return mIsDevContactLoaded;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section and footer rows are disabled, content rows are disabled in select mode when the
        // person fails isItemSynapsePerson or is excluded, and any other row, the header, falls
        // back to BaseAdapter.
        if (mFilteredItemSpecList == null) {
            ItemSpec itemSpec = mItemSpecList.get(position);
            switch(itemSpec.type) {
                case ITEM_TYPE_SECTION:
                    return false;
                case ITEM_TYPE_CONTENT:
                    if (!ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode)) {
                        PersonItem item = itemSpec.subListAdapter.getItem(itemSpec.subIndex);

                        if (!isItemSynapsePerson(item) || isExcludedPersonItem(item))
                            return false;
                    }

                    return true;
                case ITEM_TYPE_FOOTER:
                    return false;
            }
        } else {
            ItemSpec itemSpec = mFilteredItemSpecList.get(position);
            switch(itemSpec.type) {
                case ITEM_TYPE_SECTION:
                    return false;
                case ITEM_TYPE_CONTENT:
                    if (!ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode)) {
                        PersonItem item = itemSpec.subListAdapter.getItem(itemSpec.subIndex);

                        if (!isItemSynapsePerson(item) || isExcludedPersonItem(item))
                            return false;
                    }

                    return true;
                case ITEM_TYPE_FOOTER:
                    return false;
            }
        }
        return super.isEnabled(position);
    }

    public void setFilterResultListener(ContactFilterResultListener listener) {
        mFilterListener = listener;
    }

    @Override
    public void setChecked(int position, boolean isChecked) {
        // Only enabled content rows change, and a null selection list makes this a no-op.
        if (mSelectedPersonItems == null)
            return;

        if (getItemViewType(position) != ITEM_TYPE_CONTENT || !isEnabled(position))
            return;

        if (mViewMode == ContactSelectActivity.ViewMode.SINGLE_PERSON_SELECTION) {
            // Checking replaces any earlier selection; unchecking clears it only when this row's
            // person is the one selected.
            if (isChecked)
            {
                if (!mSelectedPersonItems.isEmpty())
                    mSelectedPersonItems.clear();
                mSelectedPersonItems.add((PersonItem) getItem(position));
            } else {
                if (!mSelectedPersonItems.isEmpty() && ((PersonItem) getItem(position)).identityEquals(mSelectedPersonItems.get(0)))
                    mSelectedPersonItems.clear();
            }
            notifyDataSetChanged();
        }
        else if (mViewMode == ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION) {
            PersonItem item = (PersonItem) getItem(position);
            PersonItem selectedPersonItem = null;

            if (!mSelectedPersonItems.isEmpty()) {
                // The stored instance matched by identityEquals is what gets removed, since the
                // row's item may be a different object with the same identity.
                for (PersonItem personItem : mSelectedPersonItems) {
                    if (item.identityEquals(personItem)) {
                        selectedPersonItem = personItem;
                        break;
                    }
                }
            }
            if (isChecked) {
                if (selectedPersonItem == null)
                    mSelectedPersonItems.add(item);
            }
            else {
                if (selectedPersonItem != null)
                    mSelectedPersonItems.remove(selectedPersonItem);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void setCheckedAll(boolean isChecked) {
        // Applies setChecked to every row, whose checks leave out non-content and disabled rows.
        // In single mode checking all ends with only the last enabled person selected, and each
        // changed row triggers its own notifyDataSetChanged.
        int j = getCount();
        for (int i = 0; i < j; i++)
                setChecked(i, isChecked);
    }

    public void setDevContactLoaded(boolean devContactLoaded) {
        mIsDevContactLoaded = devContactLoaded;
    }

    @Override
    public void toggleChecked(int position) {
        if (mSelectedPersonItems == null)
            return;

        if (getItemViewType(position) != ITEM_TYPE_CONTENT)
            return;

        if (mViewMode == ContactSelectActivity.ViewMode.SINGLE_PERSON_SELECTION) {
            // An empty selection takes the item, the selected item is cleared, and any other item
            // replaces it.
            PersonItem item = (PersonItem) getItem(position);
            if (mSelectedPersonItems.isEmpty())
                mSelectedPersonItems.add(item);
            else if (item.identityEquals(mSelectedPersonItems.get(0)))
                mSelectedPersonItems.clear();
            else {
                mSelectedPersonItems.clear();
                mSelectedPersonItems.add(item);
            }
            notifyDataSetChanged();
        }
        else if (mViewMode == ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION) {
            PersonItem item = (PersonItem) getItem(position);
            PersonItem selectedPersonItem = null;

            if (!mSelectedPersonItems.isEmpty()) {
                for (PersonItem personItem : mSelectedPersonItems) {
                    if (item.identityEquals(personItem)) {
                        selectedPersonItem = personItem;
                        break;
                    }
                }
            }
            if (selectedPersonItem != null)
                mSelectedPersonItems.remove(selectedPersonItem);
            else
                mSelectedPersonItems.add(item);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isCheckedAll() {
        // True when every enabled content row is checked, and also when there are none; since
        // isChecked fails on an empty selection, any enabled content row then makes it false.
        for (int i = 0; i < getCount(); i++) {
            if (getItemViewType(i) == ITEM_TYPE_CONTENT) {
                if (isEnabled(i))
                    if (!isChecked(i))
                        return false;
            }
        }
        return true;
    }
}
