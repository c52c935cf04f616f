/*
 * Backs an org-chart list: setDivContext loads a DivisionContext's child nodes as rows, and
 * getView inflates one shared layout per row, showing only the sub-layout for that row's item type
 * (own division, current division title, child division or person). Person rows fill in missing
 * details from the person database and start one info request per position, tracked in the
 * DivisionContext. Per-row progress flags live in an array sized by setDivContext, and
 * showProgress keeps at most one flag set. The caller's selected-person list is edited in place by
 * setChecked, setCheckedAll and toggleChecked, matching people by identityEquals according to the
 * view mode. setDivContext must run before getView, showProgress or hideProgress, because
 * mDivContext and mIsProgressMarkVisible stay null until then.
 */
package com.melridex.synapse.TabContacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridex.synapse.BaseFragment;
import com.melridex.synapse.Databases.Contact.ContactItem;
import com.melridex.synapse.Databases.Contact.DivisionItem;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.MainDBHelper;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CheckableButton;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

import java.util.ArrayList;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

public class OrgChartListAdapter extends ArrayAdapter<ContactItem>
{
	/**
	 * Both accessors come from the SynapseService singleton in the constructor and are reused by
	 * every bind and selection check.
	 */
	private PersonDBAccessor				mPersonDBAccessor;
	private OrgDBAccessor				    mOrgDBAccessor;

	private Context							mContext;
	private DivisionContext					mDivContext				= null;
	private BaseFragment					mOwnerFragment;
	private ContactSelectActivity.ViewMode	mViewMode;

	/**
	 * Shared with the caller and changed in place by the selection methods; when null, setChecked
	 * and toggleChecked do nothing and every row reads as unchecked.
	 */
	private ArrayList<PersonItem>			mSelectedPersonItems;
	/**
	 * People matched here by identityEquals are disabled outside normal mode, and their checkbox
	 * shows mIsExPersonItemChecked instead of the selection state.
	 */
	private ArrayList<PersonItem>           mExcludedPersonItems;
	private boolean                         mIsExPersonItemChecked;
	/**
	 * When true, isItemSynapsePerson requires a non-empty email address and domain, and a domain
	 * the config does not treat as an external SIP domain.
	 */
	private boolean							mIsSynapsePersonItem;
	/**
	 * When true, every person bind refills the item from MainDBHelper before it is drawn.
	 */
	private boolean							mIsFavoriteContacts;
	private View.OnClickListener			mOnClickListener;

	private LayoutInflater					mLayoutInflater;
	/**
	 * Default thumbnails for people without a photo and for division rows, prepared once in the
	 * constructor.
	 */
	private Bitmap							mUnknownThumbnailBitmap;
	private Bitmap							mTeamThumbnailBitmap;
	/**
	 * One flag per child node of the current division, indexed by list position; reallocated by
	 * setDivContext, so positions past the node count throw.
	 */
	private boolean[]						mIsProgressMarkVisible;
	/**
	 * Passed as the owner id to both list requests: 0 in normal view mode, 1 in any other mode.
	 */
	private int								mPersonReqOwnerID;

	/**
	 * Base holder kept as the row view's tag; getView compares itemTypeId with the row's type to
	 * tell whether a recycled view needs a new holder.
	 */
	public class ViewHolder
	{
		public int itemTypeId;

		public LinearLayout	myDivLayout;
		public LinearLayout	divTitleLayout;
		public LinearLayout	childDivLayout;
		public LinearLayout	personLayout;

		private ViewHolder() {}
	}

	public class MyDivisionViewHolder extends ViewHolder
	{
		public TextView				tvDivName;
		public TextView             tvMyInfo;
		public ImageView            ivRightIcon;
		public CircularProgressView	cpvProgress;

		private MyDivisionViewHolder() {}
	}

	public class DivTitleViewHolder extends ViewHolder
	{
		public TextView				tvDivName;
		public ImageView            ivSmallImage;

		private DivTitleViewHolder() {}
	}

	public class DivisionViewHolder extends ViewHolder
	{
		public TextView				tvDivName;
		public TextView				tvWatermark;
		public ImageView            ivSmallImage;
		public ImageView            ivRightIcon;
		public ImageButton			ibtnFavorite;
		public CircularProgressView	cpvProgress;

		private DivisionViewHolder() {}
	}

	public class PersonViewHolder extends ViewHolder
	{
		public ImageView			ivSmallImage;
		public TextView				tvName;
		public TextView				tvRank;
		public TextView				tvWatermark;
		public ImageView			ivPhoneIcon;
		public TextView				tvObjectName;
		public TextView             tvStatusMsg;
		public ImageButton			ibtnStatus;
		public CheckableButton		cbtnCheckBox;
		public CircularProgressView	cpvProgress;

		private PersonViewHolder() {}
	}

	public OrgChartListAdapter(Context context, BaseFragment fragment, ContactSelectActivity.ViewMode viewMode,
	        ArrayList<PersonItem> selectedPersonItems, ArrayList<PersonItem> excludedPersonItems, boolean isExPersonItemChecked,
			boolean isSynapsePersonItem, boolean isFavoriteContacts,
			View.OnClickListener onClickListener)
	{
		// Starts with an empty list; rows are added only through setDivContext.
		super(context, R.layout.orgchart_item, new ArrayList<ContactItem>());

		SynapseService service = SynapseService.getInstance();
		mOrgDBAccessor = service.getOrgDBAccessor();
		mPersonDBAccessor = service.getPersonDBAccessor();

		mContext = context;
		mOwnerFragment = fragment;
		mViewMode = viewMode;

		mSelectedPersonItems = selectedPersonItems;
		mExcludedPersonItems = excludedPersonItems;
		mIsExPersonItemChecked = isExPersonItemChecked;
		mIsSynapsePersonItem = isSynapsePersonItem;
		mIsFavoriteContacts = isFavoriteContacts;
		mOnClickListener = onClickListener;

		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mUnknownThumbnailBitmap = ImageUtils.decodeResource(context.getResources(), R.drawable.thumb_profile);
		mTeamThumbnailBitmap = ImageUtils.decodeResource(context.getResources(), R.drawable.thumb_team);

		// Rounds both default thumbnails with a 24dp value and a tenth of the bitmap width, for
		// example 12 for a 120-pixel-wide image.
		mUnknownThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(mUnknownThumbnailBitmap, ImageUtils.dpToPx(context.getResources(), 24.0F), mUnknownThumbnailBitmap.getWidth() / 10);
		mTeamThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(mTeamThumbnailBitmap, ImageUtils.dpToPx(context.getResources(), 24.0F), mTeamThumbnailBitmap.getWidth() / 10);

		SnailPhoneConfig config = SnailPhoneManager.getInstance().config;
        // A watermark is drawn only when the config exists, enables watermarks and a session id is
        // available; the same test is repeated on each bind.
        boolean isWatermarkEnabled = (config != null && config.parserHolder.isWatermarkEnabled());
	    String sessionID = SnailPhoneManager.getInstance().getSessionId();

		if (isWatermarkEnabled && sessionID != null)
		{
			mUnknownThumbnailBitmap = ImageUtils.drawWatermarkTextToBitmap(mUnknownThumbnailBitmap, sessionID);
			mTeamThumbnailBitmap = ImageUtils.drawWatermarkTextToBitmap(mTeamThumbnailBitmap, sessionID);
        }

		// Normal mode uses owner id 0 and every selection mode uses 1, so the two kinds of screen
		// pass different owner ids with their requests.
		if (ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode))
			mPersonReqOwnerID = 0;
		else
			mPersonReqOwnerID = 1;
	}

	/**
	 * Looks up the four shared sub-layouts plus the widgets of the given type; the position
	 * argument is not used, and any type outside the four cases gives null.
	 */
	private ViewHolder createViewHolder(ContactItem.ItemType itemType, int position, View view)
	{
		ViewHolder itemHolder = null;

		switch (itemType)
		{
			case MY_DIVISION:
				MyDivisionViewHolder myDivisionViewHolder = new MyDivisionViewHolder();
				itemHolder = myDivisionViewHolder;
				itemHolder.itemTypeId = itemType.id();
				itemHolder.myDivLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llMyDivision);
				itemHolder.divTitleLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llDivTitle);
				itemHolder.childDivLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llDivision);
				itemHolder.personLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llContact);

				myDivisionViewHolder.tvDivName = (TextView) view.findViewById(R.id.orgchart_item_mydiv_tvDivName);
				myDivisionViewHolder.tvMyInfo = (TextView) view.findViewById(R.id.orgchart_item_mydiv_tvMyInfo);
				myDivisionViewHolder.ivRightIcon = (ImageView) view.findViewById(R.id.orgchart_item_mydiv_ivRightIcon);
				myDivisionViewHolder.cpvProgress = (CircularProgressView) view.findViewById(R.id.orgchart_item_mydiv_cpvProgressMark);
				break;

			case CUR_DIVISION:
				DivTitleViewHolder divTitleViewHolder = new DivTitleViewHolder();
				itemHolder = divTitleViewHolder;
				itemHolder.itemTypeId = itemType.id();
				itemHolder.myDivLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llMyDivision);
				itemHolder.divTitleLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llDivTitle);
				itemHolder.childDivLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llDivision);
				itemHolder.personLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llContact);

				divTitleViewHolder.tvDivName = (TextView) view.findViewById(R.id.orgchart_item_divtitle_tvDivName);
				divTitleViewHolder.ivSmallImage = (ImageView) view.findViewById(R.id.orgchart_item_division_ivSmallImage);
				// The team thumbnail is set once when the holder is built, because binds never
				// change it.
				divTitleViewHolder.ivSmallImage.setImageBitmap(mTeamThumbnailBitmap);
				break;

			case CHILD_DIVISION:
				DivisionViewHolder divisionViewHolder = new DivisionViewHolder();
				itemHolder = divisionViewHolder;
				itemHolder.itemTypeId = itemType.id();
				itemHolder.myDivLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llMyDivision);
				itemHolder.divTitleLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llDivTitle);
				itemHolder.childDivLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llDivision);
				itemHolder.personLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llContact);

				divisionViewHolder.tvDivName = (TextView) view.findViewById(R.id.orgchart_item_division_tvDivName);
				divisionViewHolder.tvWatermark = (TextView) view.findViewById(R.id.orgchart_item_division_tvWatermark);
				divisionViewHolder.ivRightIcon = (ImageView) view.findViewById(R.id.orgchart_item_division_ivRightIcon);
				divisionViewHolder.ibtnFavorite = (ImageButton) view.findViewById(R.id.orgchart_item_division_ibtnFavorite);
				divisionViewHolder.cpvProgress = (CircularProgressView) view.findViewById(R.id.orgchart_item_division_cpvProgressMark);

				divisionViewHolder.ivSmallImage = (ImageView) view.findViewById(R.id.orgchart_item_division_ivSmallImage);
				divisionViewHolder.ivSmallImage.setImageBitmap(mTeamThumbnailBitmap);
				// Click listeners are attached once per holder; getView puts the current item in
				// the button's tag so the shared listener can tell which row was tapped.
				divisionViewHolder.ibtnFavorite.setOnClickListener(mOnClickListener);
				break;

			case PERSON:
				PersonViewHolder personViewHolder = new PersonViewHolder();
				itemHolder = personViewHolder;
				itemHolder.itemTypeId = itemType.id();
				itemHolder.myDivLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llMyDivision);
				itemHolder.divTitleLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llDivTitle);
				itemHolder.childDivLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llDivision);
				itemHolder.personLayout = (LinearLayout) view.findViewById(R.id.orgchart_item_llContact);

				personViewHolder.ivSmallImage = (ImageView) view.findViewById(R.id.orgchart_item_contact_ivSmallImage);
				personViewHolder.tvName = (TextView) view.findViewById(R.id.orgchart_item_contact_tvName);
				personViewHolder.tvRank = (TextView) view.findViewById(R.id.orgchart_item_contact_tvRankName);
				personViewHolder.tvWatermark = (TextView) view.findViewById(R.id.orgchart_item_contact_tvWatermark);
				personViewHolder.ivPhoneIcon = (ImageView) view.findViewById(R.id.orgchart_item_contact_ivPhoneIcon);
				personViewHolder.tvObjectName = (TextView) view.findViewById(R.id.orgchart_item_contact_tvObjectName);
				personViewHolder.tvStatusMsg = (TextView) view.findViewById(R.id.orgchart_item_contact_tvStatusMsg);
				personViewHolder.ibtnStatus = (ImageButton) view.findViewById(R.id.orgchart_item_contact_ibtnStatus);
				personViewHolder.cbtnCheckBox = (CheckableButton) view.findViewById(R.id.orgchart_item_contact_cbtnCheckBox);
				personViewHolder.cpvProgress = (CircularProgressView) view.findViewById(R.id.orgchart_item_contact_cpvProgressMark);

				personViewHolder.ibtnStatus.setOnClickListener(mOnClickListener);
				break;

			default:
				break;
		}

		return itemHolder;
	}

	/**
	 * Linear scan by identityEquals; a null exclusion list excludes nobody.
	 */
	private boolean isExcludedPersonItem(PersonItem item)
    {
        if (mExcludedPersonItems != null)
        {
            for (PersonItem excludedPersonItem : mExcludedPersonItems)
            {
                if (excludedPersonItem.identityEquals(item))
                    return true;
            }
        }

        return false;
    }

	/**
	 * Always true unless the Synapse-person filter is on; with the filter on, a person lacking an
	 * email address or domain is rejected before the domain is checked.
	 */
	private boolean isItemSynapsePerson(PersonItem item)
	{
        boolean isSynapsePerson = true;

        if (mIsSynapsePersonItem)
        {
            if (item.getEmailAddr() == null || item.getDomain() == null || item.getEmailAddr().length() <= 0 || item.getDomain().length() <= 0)
                isSynapsePerson = false;
            else
                isSynapsePerson = !SnailPhoneManager.getInstance().config.isExternalSipDomain(item.getDomain());
        }

        return isSynapsePerson;
	}

	public DivisionContext getDivContext()
	{
		return mDivContext;
	}

	@Override
	public int getItemViewType(int position)
	{
		// The row's view type is the item type's id, and getViewTypeCount reports the number of
		// item types, so ListView recycles rows only among rows of the same type.
		ContactItem item = getItem(position);
		return item.getType().id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final int itemViewType = getItemViewType(position);
		final ContactItem.ItemType itemType = ContactItem.ItemType.toItemType(itemViewType);
		// Every item type inflates the same layout, so a recycled view of another type is kept and
		// only its holder is rebuilt for the new type.
		View view = convertView;
		ViewHolder holder;

		if (view == null)
		{
			view = mLayoutInflater.inflate(R.layout.orgchart_item, parent, false);
			holder = createViewHolder(itemType, position, view);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();

			if (holder.itemTypeId != itemViewType)
			{
				holder = createViewHolder(itemType, position, view);
				view.setTag(holder);
			}
		}

		switch (itemType)
		{
			case MY_DIVISION:
			{
				// Each branch shows exactly one of the four sub-layouts and hides the others,
				// since a recycled view may have shown a different one.
				holder.myDivLayout.setVisibility(View.VISIBLE);
				holder.divTitleLayout.setVisibility(View.GONE);
				holder.childDivLayout.setVisibility(View.GONE);
				holder.personLayout.setVisibility(View.GONE);

				MyDivisionViewHolder myDivisionViewHolder = (MyDivisionViewHolder) holder;
				DivisionItem divItem = (DivisionItem) getItem(position);

				// A root or unknown division in the first row hides its own-division block, while
				// the row itself stays in the list.
				if (position == 0 && (divItem.isRoot() || divItem.isUnknown()))

					holder.myDivLayout.setVisibility(View.GONE);

				else
				{
					// Only the part before the first " | " is shown, so a name "A | B" displays
					// "A".
					String[] tokens = divItem.getName().split(" \\| ");
					myDivisionViewHolder.tvDivName.setText(tokens[0]);

					SnailPhoneConfig config = SnailPhoneManager.getInstance().config;
					// The second line combines the current user's name from the config with the
					// config's object name, not data from the division item.
					String myInfo = config.getMyPerson().getName() + ", " + config.getObjName();

					myDivisionViewHolder.tvMyInfo.setText(myInfo);

					// The progress spinner and the right-hand arrow icon take the same slot, and
					// exactly one of them is visible.
					if (mIsProgressMarkVisible[position])
					{
						myDivisionViewHolder.ivRightIcon.setVisibility(View.INVISIBLE);
						myDivisionViewHolder.cpvProgress.setVisibility(View.VISIBLE);
					}
					else
					{
						myDivisionViewHolder.cpvProgress.setVisibility(View.INVISIBLE);
						myDivisionViewHolder.ivRightIcon.setVisibility(View.VISIBLE);
					}
				}

				break;
			}
			case CUR_DIVISION:
			{
				holder.myDivLayout.setVisibility(View.GONE);
				holder.divTitleLayout.setVisibility(View.VISIBLE);
				holder.childDivLayout.setVisibility(View.GONE);
				holder.personLayout.setVisibility(View.GONE);

				DivTitleViewHolder divTitleViewHolder = (DivTitleViewHolder) holder;
				DivisionItem divItem = (DivisionItem) getItem(position);

				// The title comes from the owning fragment's current hierarchy name rather than
				// from the row item, so the owner fragment must be a ContactsFragment.
				divTitleViewHolder.tvDivName.setText(((ContactsFragment) mOwnerFragment).getCurrentDivHierachyName());
				break;
			}
			case CHILD_DIVISION:
			{
				holder.myDivLayout.setVisibility(View.GONE);
				holder.divTitleLayout.setVisibility(View.GONE);
				holder.childDivLayout.setVisibility(View.VISIBLE);
				holder.personLayout.setVisibility(View.GONE);

				DivisionViewHolder divisionViewHolder = (DivisionViewHolder) holder;
				DivisionItem divItem = (DivisionItem) getItem(position);

				divisionViewHolder.tvDivName.setText(divItem.getName());

				SnailPhoneConfig config = SnailPhoneManager.getInstance().config;
				boolean isWatermarkEnabled = (config != null && config.parserHolder.isWatermarkEnabled());
				String sessionID = SnailPhoneManager.getInstance().getSessionId();

				// Watermark text is written only when watermarking is active; otherwise the text
				// view keeps whatever it already holds.
				if (isWatermarkEnabled && sessionID != null)
					divisionViewHolder.tvWatermark.setText(sessionID);

				if (mIsProgressMarkVisible[position])
				{
					divisionViewHolder.cpvProgress.setVisibility(View.VISIBLE);
					divisionViewHolder.ivRightIcon.setVisibility(View.INVISIBLE);
				}
				else
				{
					divisionViewHolder.cpvProgress.setVisibility(View.INVISIBLE);
					divisionViewHolder.ivRightIcon.setVisibility(View.VISIBLE);
				}

				// In normal mode the favorite state is read again from the org database on every
				// bind and stored on the item before the icon is chosen.
				if (ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode))
				{
					divisionViewHolder.ibtnFavorite.setVisibility(View.VISIBLE);
					divisionViewHolder.ibtnFavorite.setTag(divItem);

                    boolean isFavDivItem = mOrgDBAccessor.hasFavDivItem(divItem.getDID());
                    divItem.setFavorite(isFavDivItem);

					if (divItem.isFavorite())
						divisionViewHolder.ibtnFavorite.setImageResource(R.drawable.nav_icn_fav_press);
					else
						divisionViewHolder.ibtnFavorite.setImageResource(R.drawable.nav_icn_fav);
				}
				else
					divisionViewHolder.ibtnFavorite.setVisibility(View.GONE);

                // The global favorites switch is checked last, so it hides the button even in
                // normal mode.
                if (! SnailPhoneManager.getInstance().config.parserHolder.isFavoritesEnabled())
                    ((DivisionViewHolder) holder).ibtnFavorite.setVisibility(View.GONE);

				break;
			}
			case PERSON:
			{
				holder.myDivLayout.setVisibility(View.GONE);
				holder.divTitleLayout.setVisibility(View.GONE);
				holder.childDivLayout.setVisibility(View.GONE);
				holder.personLayout.setVisibility(View.VISIBLE);

				PersonViewHolder personViewHolder = (PersonViewHolder) holder;
				PersonItem personItem = (PersonItem) getItem(position);

				// Favorite-contact lists reload each person from MainDBHelper, with device
				// contacts and org persons filled by separate calls.
				if (mIsFavoriteContacts)
				{
					MainDBHelper mainDBHelper = SynapseService.getInstance().getMainDBHelper();

					if (personItem.isDevContact())
						mainDBHelper.fillDevContactItem(personItem);
					else
						mainDBHelper.fillPersonItem(personItem);
				}

				// Device contacts skip both the cache fill and the info request below.
				if (! personItem.isDevContact())
				{
					// Initialize fully person item in list.
					if (! mDivContext.isPersonCached(position))
					{
						// The full record is copied into the list item once per position; if the
						// database has no record the position is not marked cached and the lookup
						// is retried on the next bind.
						PersonItem fullPersonItem = mPersonDBAccessor.getPersonSynced(personItem.getEmailAddr(), personItem.getDomain());

						if (fullPersonItem != null)
						{
							fullPersonItem.copyTo(personItem);
							mDivContext.setPersonCached(position, true);
						}
					}

					// Request person information in list.
					int state = mDivContext.getRequestPersonInfoState(position);

					// State 0 means no request yet; the state is set to 1 before the request
					// starts, so later binds of the same position do not send it again.
					if (state == 0)
					{
						mDivContext.setRequestPersonInfoState(position, 1);
						mPersonDBAccessor.requestPersonInList(mPersonReqOwnerID, mDivContext.getDivItem().getDID(), position, personItem, false, true);
					}
				}

				// A null small image falls back to the default thumbnail; image bytes that fail to
				// decode give null, and then no image is set on this bind.
				byte[] image = personItem.getPhoto().getSmallImage();
				Bitmap thumbnailBitmap;

				if (image == null)
				{
                    thumbnailBitmap = mUnknownThumbnailBitmap;
				}
				else
				{
					thumbnailBitmap = ImageUtils.decodeByteArray(image);
					if (thumbnailBitmap != null)
                        thumbnailBitmap = ImageUtils.createRoundedCornerBitmap(thumbnailBitmap, ImageUtils.dpToPx(mContext.getResources(), 24.0F), thumbnailBitmap.getWidth() / 10);
                }

                // A decoded photo is watermarked again on every bind, creating a new bitmap each
                // time.
                if (thumbnailBitmap != null)
                {
                    SnailPhoneConfig config = SnailPhoneManager.getInstance().config;
                    boolean isWatermarkEnabled = (config != null && config.parserHolder.isWatermarkEnabled());
                    String sessionID = SnailPhoneManager.getInstance().getSessionId();

                    if (isWatermarkEnabled && sessionID != null)
                    {
                        Bitmap watermarkedBitmap = ImageUtils.drawWatermarkTextToBitmap(thumbnailBitmap, sessionID);
                        personViewHolder.ivSmallImage.setImageBitmap(watermarkedBitmap);
                    }
                    else
                    {
                        personViewHolder.ivSmallImage.setImageBitmap(thumbnailBitmap);
                    }
                }

				// A missing display name shows the localized unknown text.
				String personName = personItem.getDispName();
				if (personName != null)
					personViewHolder.tvName.setText(personName);
				else
					personViewHolder.tvName.setText(mContext.getString(R.string.text_unknown));

				String jobTitle;

				// A non-empty job title is used first; otherwise the rank name comes from the org
				// database when it has a division table, or else from the item itself.
				if (personItem.getJobTitle() != null && personItem.getJobTitle().length() > 0)
					jobTitle = personItem.getJobTitle();
				else
				{
					if (mOrgDBAccessor.hasDivsionTalble())
						jobTitle = mOrgDBAccessor.getRankName(personItem.getRID());
					else
						jobTitle = personItem.getRankName();
				}

				// A null title hides the rank line entirely instead of leaving it blank.
				if (jobTitle != null)
				{
					personViewHolder.tvRank.setVisibility(View.VISIBLE);
					personViewHolder.tvRank.setText(jobTitle);
				}
				else
				{
					personViewHolder.tvRank.setVisibility(View.GONE);
				}

				SnailPhoneConfig config = SnailPhoneManager.getInstance().config;
				boolean isWatermarkEnabled = (config != null && config.parserHolder.isWatermarkEnabled());
				String sessionID = SnailPhoneManager.getInstance().getSessionId();

                if (isWatermarkEnabled && sessionID != null)
                    personViewHolder.tvWatermark.setText(sessionID);

				// Search-result rows show the person's division path in place of the phone icon
				// and status message, because results can come from several divisions.
				if (mDivContext.isSearchResults())
				{
					personViewHolder.ivPhoneIcon.setVisibility(View.GONE);
					personViewHolder.tvStatusMsg.setVisibility(View.GONE);

					String divName = null;
                    // The division path comes from the org database when it has a division table,
                    // otherwise from the division name stored on the person.
                    if (mOrgDBAccessor.hasDivsionTalble())
						divName = mOrgDBAccessor.getDivisionPath(personItem.getDID());
					else
						divName = personItem.getDivName();

					if (divName != null)
					{
						personViewHolder.tvObjectName.setVisibility(View.VISIBLE);
						personViewHolder.tvObjectName.setText(divName);
					}
					else
					{
						personViewHolder.tvObjectName.setVisibility(View.GONE);
					}
				}
				else
				{
					personViewHolder.ivPhoneIcon.setVisibility(View.VISIBLE);
					// Outside search results the object-name line lists the person's object names,
					// and the status message shows only when it is non-empty.
					personViewHolder.tvObjectName.setText(personItem.getObjectNames());

					String statusMsg = personItem.getStatusMsg();
					if (statusMsg != null && statusMsg.length() > 0)
					{
						personViewHolder.tvStatusMsg.setVisibility(View.VISIBLE);
						personViewHolder.tvStatusMsg.setText(statusMsg);
					}
					else
					{
						personViewHolder.tvStatusMsg.setVisibility(View.GONE);
					}
				}

            	if (ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode))
                {
            		// The status request is issued on every bind in normal mode; a non-null
            		// returned status id is stored on the item before the status icon is chosen
            		// from it.
            		String statusID = mPersonDBAccessor.requestStatusInList(mPersonReqOwnerID, mDivContext.getDivItem().getDID(), position, personItem.getEmailAddr(), personItem.getDomain(), personItem.getStatusStr());

            		if (statusID != null)
						personItem.setStatusID(statusID);

					int resourceId = SynapseUtils.getStatusDrawableID(personItem.getStatusID());
					Bitmap statusBitmap = ImageUtils.decodeResource(getContext().getResources(), resourceId);

					personViewHolder.ibtnStatus.setImageBitmap(statusBitmap);
					personViewHolder.ibtnStatus.setTag(personItem);
					personViewHolder.ibtnStatus.setVisibility(View.VISIBLE);
					personViewHolder.cbtnCheckBox.setVisibility(View.GONE);

					// The progress spinner replaces the status button in the same slot while this
					// row's progress flag is set.
					if (mIsProgressMarkVisible[position])
					{
						personViewHolder.ibtnStatus.setVisibility(View.INVISIBLE);
						personViewHolder.cpvProgress.setVisibility(View.VISIBLE);
					}
					else
					{
						personViewHolder.ibtnStatus.setVisibility(View.VISIBLE);
						personViewHolder.cpvProgress.setVisibility(View.INVISIBLE);
					}

					// Checked after the progress step, so a disabled status feature or an invalid
					// first object name hides the status button even when no progress is shown.
					if (! SnailPhoneManager.getInstance().config.parserHolder.isStatusEnabled() || SynapseUtils.checkUnvalidPhoneNumber(personItem.getObjectName(0)))
						personViewHolder.ibtnStatus.setVisibility(View.INVISIBLE);

					// The phone icon appears only when some call type is enabled and the first
					// object name passes the phone-number check; in search results the division
					// path line stays visible either way.
					if (SnailPhoneManager.getInstance().config.parserHolder.isAnyCallEnabled() && !SynapseUtils.checkUnvalidPhoneNumber(personItem.getObjectName(0)))
					{
						personViewHolder.ivPhoneIcon.setVisibility(View.VISIBLE);
						personViewHolder.tvObjectName.setVisibility(View.VISIBLE);
					}
					else
					{
						personViewHolder.ivPhoneIcon.setVisibility(View.GONE);

						if (!mDivContext.isSearchResults())
							personViewHolder.tvObjectName.setVisibility(View.GONE);
					}
                }
                else if (ContactSelectActivity.VIEW_MODE_IS_PERSON_SELECTION(mViewMode))
                {
                   	personViewHolder.ibtnStatus.setVisibility(View.GONE);

					// The checkbox appears only for the Default contacts type and only for people
					// with a non-empty object array.
					if (((ContactsFragment) mOwnerFragment).getSelectionContactsType() == ContactsFragment.ContactsType.Default)
					{
						if (personItem.getObjectArray() != null && ! personItem.getObjectArray().isEmpty())
							personViewHolder.cbtnCheckBox.setVisibility(View.VISIBLE);
						else
							personViewHolder.cbtnCheckBox.setVisibility(View.GONE);
					}
					else
					{
						personViewHolder.cbtnCheckBox.setVisibility(View.GONE);
					}

                    // Excluded people show the fixed excluded check state; everyone else shows
                    // whether they are in the selected list.
                    if (isExcludedPersonItem(personItem))
                        personViewHolder.cbtnCheckBox.setChecked(mIsExPersonItemChecked);
                    else
                        personViewHolder.cbtnCheckBox.setChecked(isChecked(personItem));

				   	if (mIsProgressMarkVisible[position])
					{
						personViewHolder.cpvProgress.setVisibility(View.VISIBLE);
					}
					else
					{
						personViewHolder.cpvProgress.setVisibility(View.INVISIBLE);
					}
            	}
                else if (mViewMode == ContactSelectActivity.ViewMode.DIVISION_SELECTION)
                {
                    personViewHolder.ibtnStatus.setVisibility(View.GONE);
                    personViewHolder.cbtnCheckBox.setVisibility(View.GONE);
                    personViewHolder.cpvProgress.setVisibility(View.GONE);
                }

                break;
			}
			default:
			{
				// An unrecognised item type returns no view.
				view = null;
				break;
			}
		}

		return view;
	}

	@Override
	public int getViewTypeCount()
	{
		return ContactItem.ItemType.getTypeCount();
	}

	public void hideProgress(int position)
	{
		// Clears only this row's flag; any other row's flag stays unchanged.
		mIsProgressMarkVisible[position] = false;
		notifyDataSetChanged();
	}

	/*
	 * Note : DID divison item can not be checked.
	 */
	public boolean isChecked(int position)
	{
		// Only person rows can be checked: single selection compares with the first selected
		// entry, multiple selection scans the whole list, and any other mode reports false.
		boolean isChecked = false;

		if (mSelectedPersonItems == null || mSelectedPersonItems.isEmpty())
			return isChecked;

		ContactItem item = getItem(position);

		if (item.getType() == ContactItem.ItemType.PERSON)
		{
			if (mViewMode == ContactSelectActivity.ViewMode.SINGLE_PERSON_SELECTION)
			{
				isChecked = ((PersonItem) getItem(position)).identityEquals(mSelectedPersonItems.get(0));
			}
			else if (mViewMode == ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION)
			{
				PersonItem personItem = (PersonItem) getItem(position);

				for (PersonItem checkedPersonItem : mSelectedPersonItems)
				{
					if (personItem.identityEquals(checkedPersonItem))
					{
						isChecked = true;
						break;
					}
				}
			}
		}

		return isChecked;
	}

	public boolean isCheckedAll()
	{
		// Disabled person rows and non-person rows are skipped, so a list with no enabled person
		// rows counts as all checked.
		for (int index = 0; index < getCount(); index++)
		{
			if (getItem(index).getType() == ContactItem.ItemType.PERSON)
			{
				if (isEnabled(index) && !isChecked(index))
				{
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public synchronized boolean isEnabled(int position)
	{
		// Positions past the end are reported disabled instead of failing in getItem.
		if (position >= getCount())
			return false;

		boolean retVal = true;
		ContactItem item = getItem(position);

		if (item.getType() == ContactItem.ItemType.PERSON)
		{
			// In normal mode every person row is enabled; in other modes a row is enabled only if
			// it passes the Synapse-person filter and is not excluded.
			if (! ContactSelectActivity.VIEW_MODE_IS_NORMAL(mViewMode))
            {
			    PersonItem personItem = (PersonItem) item;
                retVal = isItemSynapsePerson(personItem);

				if (retVal)
                    retVal = ! isExcludedPersonItem(personItem);
            }
		}
		else
		{
			// Non-person rows use ArrayAdapter's default, which enables them.
			retVal = super.isEnabled(position);
		}

		return retVal;
	}

	/*
	 * Note : DID item can not be checked.
	 */
	public void setChecked(int position, boolean isChecked)
	{
		// Does nothing for non-person rows, for rows isEnabled rejects, or in modes other than
		// single and multiple selection.
		if (mSelectedPersonItems == null)
			return;

		ContactItem item = getItem(position);

		if (item.getType() == ContactItem.ItemType.PERSON)
		{
			if (isEnabled(position))
			{
				if (mViewMode == ContactSelectActivity.ViewMode.SINGLE_PERSON_SELECTION)
				{
					// In single selection, checking replaces the whole selection with this person,
					// and unchecking clears the selection only if this person is the one selected.
					if (isChecked)
					{
						if (!mSelectedPersonItems.isEmpty())
							mSelectedPersonItems.clear();

						mSelectedPersonItems.add((PersonItem) getItem(position));
					}
					else
					{
						if (! mSelectedPersonItems.isEmpty())
						{
							PersonItem personItem = (PersonItem) getItem(position);

							if (personItem.identityEquals(mSelectedPersonItems.get(0)))
								mSelectedPersonItems.clear();
						}
					}

					notifyDataSetChanged();
				}
				else if (mViewMode == ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION)
				{
					PersonItem personItem = (PersonItem) getItem(position);
					PersonItem removeItem = null;

					// The stored entry is found by identityEquals, so removal removes that stored
					// instance even when it is a different object from the row item.
					if (! mSelectedPersonItems.isEmpty())
					{
						for (PersonItem checkedPersonItem : mSelectedPersonItems)
						{
							if (personItem.identityEquals(checkedPersonItem))
							{
								removeItem = checkedPersonItem;
								break;
							}
						}
					}

					// Checking an already selected person or unchecking an unselected one leaves
					// the list unchanged, although the adapter is still notified.
					if (isChecked )
					{
						if (removeItem == null)
							mSelectedPersonItems.add(personItem);
					}
					else
					{
						if (removeItem != null)
							mSelectedPersonItems.remove(removeItem);
					}

					notifyDataSetChanged();
				}
			}
		}
	}

	public void setCheckedAll(boolean isChecked)
	{
		// Runs setChecked on every row; in single selection checking all leaves only the last
		// enabled person selected, for example enabled persons at rows 1, 2 and 4 end with row 4
		// selected.
		for (int index = 0; index < getCount(); index++)
		{
			setChecked(index, isChecked);
		}
	}

	public void setDivContext(DivisionContext divContext)
	{
		// Replaces every row with the context's child nodes, so each list position equals a
		// child-node index, which the progress flags and per-position person state rely on.
		mDivContext = divContext;

		clear();

		for (ContactItem divNode : mDivContext.getChildNodeArray())
		{
			add(divNode);
		}

		// The flag array matches the node count, so no progress mark survives a change of
		// division.
		int progressSize = mDivContext.getChildNodeArray().size();
		mIsProgressMarkVisible = new boolean[progressSize];

		for (int index = 0; index < progressSize; index++)
		{
			mIsProgressMarkVisible[index] = false;
		}
	}

	public void showProgress(int position)
	{
		// Clearing every flag first keeps at most one progress mark visible in the list.
		for (int index = 0; index < mIsProgressMarkVisible.length; index++)
		{
			mIsProgressMarkVisible[index] = false;
		}

		mIsProgressMarkVisible[position] = true;
		notifyDataSetChanged();
	}

	/*
	 * Note : DID item can not be checked.
	 */
	public void toggleChecked(int position)
	{
		// Unlike setChecked, this does not check isEnabled, so any person row can be toggled,
		// including excluded or filtered-out ones.
		if (mSelectedPersonItems == null)
			return;

		ContactItem item = getItem(position);

		if (item.getType() == ContactItem.ItemType.PERSON)
		{
			if (mViewMode == ContactSelectActivity.ViewMode.SINGLE_PERSON_SELECTION)
			{
				PersonItem personItem = (PersonItem) getItem(position);

				// Single selection: an empty selection gets this person, a click on the selected
				// person clears it, and a click on anyone else replaces it.
				if (mSelectedPersonItems.isEmpty())
				{
					mSelectedPersonItems.add(personItem);
				}
				else
				{
					if (personItem.identityEquals(mSelectedPersonItems.get(0)))
					{
						mSelectedPersonItems.clear();
					}
					else
					{
						mSelectedPersonItems.clear();
						mSelectedPersonItems.add(personItem);
					}
				}

				notifyDataSetChanged();
			}
			else if (mViewMode == ContactSelectActivity.ViewMode.MULTIPLE_PERSON_SELECTION)
			{
				PersonItem toggledPersonItem = (PersonItem) getItem(position);
				PersonItem foundPersonItem = null;

				if (!mSelectedPersonItems.isEmpty())
				{
					for (PersonItem personItem : mSelectedPersonItems)
					{
						if (toggledPersonItem.identityEquals(personItem))
						{
							foundPersonItem = personItem;
							break;
						}
					}
				}

				// Multiple selection flips membership: the matching stored entry is removed,
				// otherwise the row's item is added.
				if (foundPersonItem != null)
					mSelectedPersonItems.remove(foundPersonItem);
				else
					mSelectedPersonItems.add(toggledPersonItem);

				notifyDataSetChanged();
			}
		}
	}


	private boolean isChecked(PersonItem item)
	{
		boolean isChecked = false;

		// Used by getView for the checkbox; it does the same identity scan in every view mode, and
		// a null list, empty list or null item counts as unchecked.
		if (mSelectedPersonItems == null || mSelectedPersonItems.isEmpty() || item == null)
			return isChecked;

		for (PersonItem checkedPersonItem : mSelectedPersonItems)
		{
			if (item.identityEquals(checkedPersonItem))
			{
				isChecked = true;
				break;
			}
		}

		return isChecked;
	}

}
