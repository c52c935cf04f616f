/*
 * An ArrayAdapter that turns a linked list of grouped recent-call entries into list rows. getView
 * inflates or recycles a row, picks the item's last Recent and looks up a Person in contacts by
 * email, then in synced data by SIP realm or domain, then in device contacts for session type 1.
 * It then fills in the name, number, group count, call icon, time, thumbnail and status button.
 * Pixel widths worked out once in the constructor from the display width are cut down per row by
 * the measured widths of the count, number and time text. setEditMode stores the mode that getView
 * uses to pick which buttons appear, then redraws every row.
 */
package com.melridex.synapse.TabRecents;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.SnailPhoneManager;

import com.melridex.synapse.BaseFragment;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.Date;
import java.util.LinkedList;

public class RecentListAdapter extends ArrayAdapter<RecentItem>
{

	/**
	 * Holds the row's child views, found once when the row is inflated and stored as the row's
	 * tag, so a recycled row skips findViewById.
	 */
	public class ViewHolder
	{
		// Small image
		public ImageView ivSmallImage;

		// Name
		public TextView tvName;
		public TextView tvCount;

		// In/out calls
		public LinearLayout llInOutCalls;

		// Phone number
		public TextView tvPhoneNumber;

		// Watermark
		public TextView tvWatermark;

		// Call time
		public TextView tvTime;

		// Button
		public ImageButton ibtnStatus;
		public ImageButton ibtnDelete;
	}

	/**
	 * Read by getView: NONE shows the status button when the number passes the check and hides
	 * delete, ONEPASS hides status and shows delete, TWOPASS only makes status unclickable and
	 * leaves visibility as the recycled row had it.
	 */
	public enum EditMode {
		NONE,
		ONEPASS,
		TWOPASS
	};

	private Activity mActivity;
	private BaseFragment mOwnerFragment;
	private SnailPhoneManager mSPManager;
	private PersonDBAccessor mPersonDBAccessor;
	/**
	 * Passed as the first argument of every requestStatusInList call made from getView.
	 */
	private int mPersonReqOwnerID;
	private Resources mRes;
	/**
	 * The same list handed to the superclass; getView reads rows from it by position.
	 */
	private LinkedList<RecentItem> mItems;
	private LayoutInflater mLayoutInflater;
	private View.OnClickListener mOnClickListener;
	/**
	 * Shared rounded placeholder, used when no person is found or the person has no small image.
	 */
	private Bitmap mUnknownThumbnailBitmap;
	/**
	 * Both bases equal the display width minus 80.5 dp and 52 dp, e.g. 1080 px at 3x density gives
	 * about 1080 - 241 - 156 = 683 px; getView narrows copies of them per row.
	 */
	private int mBaseMaxWidthPixelsForName;
	private int mBaseMaxWidthPixelsForInOutCalls;
	private EditMode mEditMode = EditMode.NONE;

	public RecentListAdapter(Activity activity, BaseFragment ownerFragment, LinkedList<RecentItem> data,
			int personReqOwnerID, View.OnClickListener onClickListener)
	{
		super(activity, R.layout.recent_item, data);
		mActivity = activity;
		mOwnerFragment = ownerFragment;
		mSPManager = SnailPhoneManager.getInstance();
		mPersonDBAccessor = SynapseService.getInstance().getPersonDBAccessor();
		mPersonReqOwnerID = personReqOwnerID;
		mRes = mActivity.getResources();
		mItems = data;
		mOnClickListener = onClickListener;
		mLayoutInflater = (LayoutInflater)mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Create unknown thumbnail bitmap
		mUnknownThumbnailBitmap = ImageUtils.decodeResource(mActivity.getResources(), R.drawable.thumb_profile);
		// Rounded once here so every row can share one bitmap; the extra arguments are 24 dp in
		// pixels and a tenth of the decoded width.
		mUnknownThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(mUnknownThumbnailBitmap,
				ImageUtils.dpToPx(mActivity.getResources(), 24), mUnknownThumbnailBitmap.getWidth() / 10);

		// Get display size
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		// Measured only at construction, so the widths are not recalculated if the display size
		// changes later.
		Point size = new Point();
		display.getSize(size);

		// Calculate line name max width
		mBaseMaxWidthPixelsForName = size.x
				- SynapseUtils.getPxFromDIP(mRes, 80.5f)
				- SynapseUtils.getPxFromDIP(mRes, 52.0f);

		// Calculate line in/out call width
		mBaseMaxWidthPixelsForInOutCalls = size.x
				- SynapseUtils.getPxFromDIP(mRes, 80.5f)
				- SynapseUtils.getPxFromDIP(mRes, 52.0f);
	}

	/**
	 * Appends a single icon for the item's last call only, so the caller must clear the layout
	 * first or icons pile up on a recycled row.
	 */
	private void layoutInOutCalls(View view, RecentItem recentItem, LinearLayout layout)
	{
		recentItem.size();

		// Get resources
		Resources resources = view.getResources();
		Recent last = recentItem.getLast();

		// Set margin setting
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Arguments run left, top, right, bottom: 4 dp above and 4 dp to the right of the icon.
		params.setMargins(0
				, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics())
				, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics())
				, 0);

		// Draw icon of the last call
		ImageView imageView = new ImageView(view.getContext());
		// Missed is checked before direction, so a missed call shows the missed icon whatever its
		// direction.
		if (last.isMissed())
		{
			imageView.setImageResource(R.drawable.icn_s_call_in_missed);
		}
		else
		{
			imageView.setImageResource(last.isIncoming() ?
					R.drawable.icn_s_call_incoming : R.drawable.icn_s_call_outgoing);
		}
		imageView.setLayoutParams(params);
		layout.addView(imageView);
	}

	public EditMode getEditMode()
	{
		return mEditMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Create resource view
		View rowView;
		ViewHolder vh;
		// attachToRoot is false because the ListView adds the returned row itself.
		if (null == convertView)
		{
			rowView = mLayoutInflater.inflate(R.layout.recent_item, parent, false);

			vh = new ViewHolder();
			vh.ivSmallImage = (ImageView)rowView.findViewById(R.id.recent_item_ivSmallImage);
			vh.tvName = (TextView)rowView.findViewById(R.id.recent_item_tvName);
			vh.tvCount = (TextView)rowView.findViewById(R.id.recent_item_tvCount);
			vh.llInOutCalls = (LinearLayout)rowView.findViewById(R.id.recent_item_llInOutCalls);
			vh.tvPhoneNumber = (TextView)rowView.findViewById(R.id.recent_item_tvPhoneNumber);
			vh.tvWatermark = (TextView)rowView.findViewById(R.id.recent_item_tvWatermark);
			vh.tvTime = (TextView)rowView.findViewById(R.id.recent_item_tvTime);
			vh.ibtnStatus = (ImageButton)rowView.findViewById(R.id.recent_item_ibtnStatus);
			vh.ibtnDelete = (ImageButton)rowView.findViewById(R.id.recent_item_ibtnDelete);
			rowView.setTag(vh);
		}
		else
		{
			rowView = convertView;
			// A recycled row still shows the previous item's data, so every view below must be set
			// again.
			vh = (ViewHolder)convertView.getTag();
		}

		// Get RecentItem instance
		RecentItem recentItem = mItems.get(position);
		// All per-row fields except the count come from this last Recent.
		Recent last = recentItem.getLast();
		boolean isMissedLog = last.isMissed();

		// Try to get a person info by email address
		Person person = null;
		// Emails of three characters or fewer skip both email lookups.
		if (last.getEmail() != null && last.getEmail().length() > 3)
		{
			person = mPersonDBAccessor.getPersonByEmailAddrFromContacts(last.getEmail());
			if (person == null)
			{
				// Uses the SIP realm, or the SIP domain when no realm is set. A hit writes the
				// person's cache id into the recent record, and a miss writes -1, on each bind
				// where the contacts lookup misses.
				String domain = mSPManager.config.getSipRealm();
				if (domain == null)
				{
					domain = mSPManager.config.getSipDomain();
				}
				person =
						mPersonDBAccessor.getPersonSynced(last.getEmail(), domain);
				if (person != null)
				{
					// Update recent db contact id
					SynapseService.getInstance().getMainDBHelper().updateRecentContactID(last.getID()
							, person.getCacheDBID());
				}
				else
				{
					// Cleaning contact id
					SynapseService.getInstance().getMainDBHelper().updateRecentContactID(last.getID(), -1);
				}
			}
		}

		// Try to get a person info from the device contacts
		if (last.getSessionType() == 1
				&& person == null
				&& mSPManager.config.isDevContactsUsed()
				&& (last.getEmail() == null || last.getEmail().length() <= 3))
		{
			// Reached only for session type 1 with device contacts enabled and no usable email, so
			// it never overrides an email match.
			long contactID = last.getContactID();
			person = SynapseService.getInstance().getDevContactsDBHelper().getSimplePerson(contactID);
		}

		// Put view data
		String dispname;
		String phoneNumber;
		Bitmap thumbnailBitmap;
		if (person == null)
		{
			// Set thumbnail bitmap
			thumbnailBitmap = mUnknownThumbnailBitmap;

			// Preset data
			String displayName415EPhone = mRes.getString(R.string.text_unknown);
			// With no username the text stays the "unknown" string; for session type 1 the
			// username is shown with hyphens inserted.
			if (last.getUsername() != null)
			{
				displayName415EPhone = last.getSessionType() == 1
						? SynapseUtils.PhoneNumber.insertHyphen(last.getUsername()) : last.getUsername();
			}

			// Get display name
			dispname = last.getDispname();
			// An empty display name falls back to the number text, so both lines then show the
			// same value.
			if (dispname == null || dispname.length() == 0)
			{
				dispname = displayName415EPhone;
			}

			// Get phone number
			phoneNumber = displayName415EPhone;
		}
		else
		{
			// Get display name
			dispname = person.getDispName();
			// Job title wins over rank name; only one is appended, after a space.
			if (person.getJobTitle().length() > 0)
			{
				dispname += " " + person.getJobTitle();
			}
			else if (person.getRankName().length() > 0)
			{
				dispname += " " + person.getRankName();
			}

			// Get thumbnail bitmap
			byte[] smallImageBytes = person.getPhoto().getSmallImage();
			if (smallImageBytes == null)
			{
				thumbnailBitmap = mUnknownThumbnailBitmap;
			}
			else
			{
				thumbnailBitmap = ImageUtils.decodeByteArray(smallImageBytes);
				// A failed decode leaves the bitmap null, which skips the image update below.
				if (thumbnailBitmap != null)
					thumbnailBitmap = ImageUtils.createRoundedCornerBitmap(thumbnailBitmap
							, ImageUtils.dpToPx(mActivity.getResources(), 24)
							, thumbnailBitmap.getWidth() / 10);
			}

			// Get phone number
			phoneNumber = last.getSessionType() == 1
					? SynapseUtils.PhoneNumber.insertHyphen(last.getUsername()) : last.getUsername();
		}

		// Set thumbnail bitmap to image view
		if (thumbnailBitmap != null)
		{
			boolean watermarkDecreationOn = false;
			// With no config the watermark stays off.
			if (SnailPhoneManager.getInstance().config != null)
			{
				watermarkDecreationOn = SnailPhoneManager.getInstance().config.parserHolder.isWatermarkEnabled();
			}
			String watermarkString = SnailPhoneManager.getInstance().getSessionId();

			Bitmap waterThumbNailBmp;
			// The session id text is drawn over the thumbnail only when watermarks are enabled and
			// an id exists.
			if (watermarkDecreationOn == true && watermarkString != null)
			{
				waterThumbNailBmp = ImageUtils.drawWatermarkTextToBitmap(thumbnailBitmap, watermarkString);
			}
			else
			{
				waterThumbNailBmp = thumbnailBitmap;
			}
			vh.ivSmallImage.setImageBitmap(waterThumbNailBmp);
		}

		// Initialize count text view
		final int recentGroupCount = recentItem.size();
		int maxWidthPixelsForName = mBaseMaxWidthPixelsForName;
		int maxWidthPixelsForInOutCalls = mBaseMaxWidthPixelsForInOutCalls;

		// Set the values to the view objects
		vh.tvName.setText(dispname);
		// Set text color
		vh.tvName.setTextColor(SynapseUtils.getColorCompat(rowView.getContext(),
				R.color.recentsTableViewCellNameText));
		vh.tvPhoneNumber.setTextColor(isMissedLog
				? SynapseUtils.getColorCompat(rowView.getContext(), R.color.recentsTableViewCellMissedCallNameText)
				: SynapseUtils.getColorCompat(rowView.getContext(), R.color.recentsTableViewCellPhoneNumberText));
		vh.tvTime.setTextColor(isMissedLog
				? SynapseUtils.getColorCompat(rowView.getContext(), R.color.recentsTableViewCellMissedCallNameText)
				: SynapseUtils.getColorCompat(rowView.getContext(), R.color.recentsTableViewCellTimeText));

		// Count text view
		if (recentGroupCount > 1)
		{
			vh.tvCount.setVisibility(TextView.VISIBLE);
			vh.tvCount.setText("(" + recentGroupCount + ")");

			vh.tvCount.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int px = SynapseUtils.getPxFromDIP(mRes, 6);
			// E.g. count text 60 px wide plus 6 dp (18 px at 3x) takes 78 px from the name width.
			maxWidthPixelsForName -= vh.tvCount.getMeasuredWidth() + px;
		}
		else
		{
			vh.tvCount.setVisibility(TextView.GONE);
		}

		// Phone number text view
		vh.tvPhoneNumber.setText(phoneNumber);

		// Initialize call layout
		vh.llInOutCalls.removeAllViews();
		// Fresh params also clear any weight set below while this row showed another item.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		vh.llInOutCalls.setLayoutParams(llp);

		// Add icons of in/out calls
		layoutInOutCalls(rowView, recentItem, vh.llInOutCalls);
		// The number shares its line with the icons, so its width plus a 6 dp gap comes off the
		// icon width.
		vh.tvPhoneNumber.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int px = SynapseUtils.getPxFromDIP(mRes, 6);
		maxWidthPixelsForInOutCalls -= vh.tvPhoneNumber.getMeasuredWidth() + px;

		// Time text view
		// Time value
		String calltimeString;
		// The long literal makes the product long, so large second counts cannot overflow int.
		Date callTimeDate = new Date(last.getStartTsInSec() * 1000l);
		long diffDays = SynapseUtils.getDiffDaysFromToday(callTimeDate);
		// Day difference 0 shows the clock time, 1 shows yesterday, 2 or 3 shows the number plus
		// the days-ago text, and any other value shows a date.
		if (diffDays == 0)
		{
			// Today
			// Get hours and minutes
			calltimeString = SynapseUtils.getTimeString(getContext(), callTimeDate);
		}
		else if (diffDays == 1)
		{
			// Yesterday
			calltimeString = mRes.getString(R.string.text_yesterday);
		}
		else if (diffDays >= 2 && diffDays <= 3)
		{
			// Days ago
			calltimeString = diffDays + mRes.getString(R.string.text_days_ago);
		}
		else
		{
			// Date month day
			calltimeString = SynapseUtils.getDateString(getContext(), callTimeDate);
		}
		vh.tvTime.setText(calltimeString);

		// Computing max widths 
		vh.tvTime.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		px = SynapseUtils.getPxFromDIP(mRes, 11);
		// Time width plus 11 dp comes off both lines, e.g. 683 - 78 - (120 + 33) = 472 px left for
		// the name.
		int callTimeWidth = vh.tvTime.getMeasuredWidth() + px;
		maxWidthPixelsForInOutCalls -= callTimeWidth;
		vh.tvName.setMaxWidth(maxWidthPixelsForName - callTimeWidth);

		// Only non-missed rows measure the icon layout; an overflowing one gets a weight equal to
		// the pixels still free.
		if (!isMissedLog)
		{
			vh.llInOutCalls.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			int inOutCallsLayoutWidth = vh.llInOutCalls.getMeasuredWidth();
			if (inOutCallsLayoutWidth > maxWidthPixelsForInOutCalls)
			{
				LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams)vh.llInOutCalls
						.getLayoutParams();
				lp.weight = maxWidthPixelsForInOutCalls;
			}
		}

		// Update presence info
		if (person != null && last.getSessionType() == 0 && parent.getVisibility() == View.VISIBLE
				&& mOwnerFragment.isTabSettled()
				)
		{
			// Presence is requested only for session type 0 rows while the list is visible and the
			// tab is settled; a new id changes only this Person object.
			String newStatusID = mPersonDBAccessor.requestStatusInList(mPersonReqOwnerID, 0
					, position, person.getEmailAddr(), person.getDomain(), person.getStatusStr());
			if (newStatusID != null)
			{
				person.setStatusID(newStatusID);
			}
		}

		// Button
		vh.ibtnStatus.setTag(last);
		// The shared click listener reads these tags to find the Recent for the status button or
		// the RecentItem for the delete button.
		vh.ibtnDelete.setTag(recentItem);

		// Status button click
		vh.ibtnStatus.setOnClickListener(mOnClickListener);

		// Set edit button
		switch (mEditMode)
		{
		case NONE:
			{
				vh.ibtnStatus.setClickable(true);
				// The status button is hidden when checkUnvalidPhoneNumber reports the shown
				// number.
				if (false == SynapseUtils.checkUnvalidPhoneNumber(phoneNumber))
				{
					vh.ibtnStatus.setVisibility(View.VISIBLE);

				}
				else
				{
					vh.ibtnStatus.setVisibility(View.GONE);
				}
				vh.ibtnDelete.setVisibility(View.GONE);
				// Removing the listener stops a recycled row from an earlier delete mode reacting
				// to clicks.
				vh.ibtnDelete.setOnClickListener(null);
			}
			break;
		case ONEPASS:
			{
				vh.ibtnStatus.setVisibility(View.GONE);
				vh.ibtnDelete.setVisibility(View.VISIBLE);
				vh.ibtnDelete.setOnClickListener(mOnClickListener);
			}
			break;
		case TWOPASS:
			{
				// Visibility and listeners keep whatever the recycled row last had.
				vh.ibtnStatus.setClickable(false);
			}
			break;
		}

		// Presence
		int statusDrawableID = 0;
		if (person != null && last.getSessionType() == 0)
		{
			// Get resource id
			statusDrawableID = SynapseUtils.getStatusDrawableID(person.getStatusID());

			// Status id
			final int statusID = person.getStatusID();
			// Status ids above 9 replace the shared listener set earlier with one that shows a
			// toast for that id.
			if (statusID > 9)
			{
				vh.ibtnStatus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						SynapseService.CommmonToast.showStatusID(statusID);
					}

				});
			}
			else
			{
				vh.ibtnStatus.setOnClickListener(mOnClickListener);
			}

			// Set status image
			vh.ibtnStatus.setImageBitmap(ImageUtils.decodeResource(getContext().getResources(), statusDrawableID));
		}
		else
		{
			// Default status image
			vh.ibtnStatus.setImageBitmap(ImageUtils.decodeResource(getContext().getResources(), R.drawable.icn_call_online));
		}

		return rowView;
	}

	/**
	 * notifyDataSetChanged rebinds the visible rows, so the buttons pick up the new mode at once.
	 */
	public void setEditMode(EditMode editMode)
	{
		mEditMode = editMode;
		notifyDataSetChanged();
	}

}
