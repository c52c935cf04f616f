/*
 * Turns a list of IM rooms into list rows, each showing a rounded thumbnail, a title, a summary of
 * the latest message, a relative time, and either an unread badge or an exit button depending on
 * the edit mode. The constructor prepares the shared default bitmaps and a base title width from
 * the screen size. getView recycles rows through ViewHolder tags, narrows the title width by the
 * measured time label, and may stamp the session id as a watermark. updateRooms replaces the whole
 * contents and rebuilds default titles from cached person records, while setEditMode redraws every
 * row.
 */
package com.melridex.synapse.TabIM;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.IMData.IMRoom;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MiscIMRoom.IconPool;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;
import java.util.Date;

import app.audio.SnailPhoneManager;

/**
 * Custom array adapter for list of IM rooms
 */
public class IMRoomListAdapter extends ArrayAdapter<IMRoom> {
	//////////////////////////////////////////////////////////////////////////////////
	// Types
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Edit mode
	 * */
	public enum EditMode {
		NONE,
		/**
		 * In getView this mode hides the time and the badge and shows the exit button, tagged with
		 * the row's room id and wired to the click listener passed to the constructor.
		 */
		ONEPASS,
		/**
		 * getView changes no badge, time or exit button visibility for this mode, so a recycled
		 * row keeps whatever the last binding set.
		 */
		TWOPASS
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////////////////
	private int 				mResourceID;
	private Resources			mRes;
	/**
	 * Shared rounded default, used when a room has no members or its single member has no small
	 * image.
	 */
	private Bitmap				mUnknownThumbnailBitmap;
	/**
	 * Shared rounded thumbnail for rooms with two or more members.
	 */
	private Bitmap				mTeamThumbnailBitmap;
	
	private LayoutInflater 		mLayoutInflater;
	private PersonDBAccessor 	mPersonDBAccessor;
	
	private EditMode			mEditMode = EditMode.NONE;

	private View.OnClickListener	mOnClickListener;
	/**
	 * Screen width minus 80.5dp and 11dp; getView further subtracts the time label's width before
	 * capping the title width.
	 */
	private int					mBaseMaxPixelsForName;
	
	//////////////////////////////////////////////////////////////////////////////////
	// Types
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Local view holder
	 */
	public class ViewHolder {
		/**
		 * Room id of the bound room; in ONEPASS mode it becomes the exit button's tag, so the
		 * shared click listener can tell which row was tapped.
		 */
		public String	rid;
		public ImageView 	ivThumbImg;
		public TextView		tvTitle;
		public TextView		tvLatestMsg;
		public TextView		tvNumMembers;
		public TextView		tvBadgeNum;
		public TextView		tvWatermark;
		public TextView		tvLatestMsgTime;
		public ImageView	ivAlarmDisableMark;
		public ImageButton	btnExitButton;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// Method
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param resourceId
	 * @param objects
	 * @param l
	 */
	public IMRoomListAdapter(Context context, int resourceId, ArrayList<IMRoom> objects, View.OnClickListener l) {
		super(context, resourceId, objects);
		mOnClickListener 	= l;
		// SynapseService must already exist here, since its instance is dereferenced without a
		// check.
		mPersonDBAccessor	= SynapseService.getInstance().getPersonDBAccessor();
		Log.i("IMRoomListAdapter", "[IMRoomListAdapter] new");
		
		mRes = context.getResources();
		mResourceID = resourceId;
		mUnknownThumbnailBitmap = ImageUtils.decodeResource(context.getResources(), R.drawable.thumb_profile);
		mTeamThumbnailBitmap = ImageUtils.decodeResource(context.getResources(), R.drawable.thumb_groupchat);
		
		// Both defaults are rounded once here, so rows reuse the same bitmaps instead of
		// processing them on every bind.
		mUnknownThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(mUnknownThumbnailBitmap, ImageUtils.dpToPx(context.getResources(), 24.0f), mUnknownThumbnailBitmap.getWidth() / 10);
		mTeamThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(mTeamThumbnailBitmap, ImageUtils.dpToPx(context.getResources(), 24.0f), mTeamThumbnailBitmap.getWidth() / 10);
		
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay(); 
		Point point = new Point();
		display.getSize(point);
		
		// For example, on a 1080 px wide screen where the two dp values convert to 241 px and 33
		// px, the base width is 806 px.
		mBaseMaxPixelsForName = point.x - SynapseUtils.getPxFromDIP(mRes, (float)80.5);
		mBaseMaxPixelsForName -= SynapseUtils.getPxFromDIP(mRes, 11);
		
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Builds the default title of the room from its members' names
	 * 
	 * @param room
	 */
	private void updateRoomTitle(IMRoom room) {
		// Joins member names with ", ", falling back to the email address when the display name is
		// null or a single space. For example, "Kim" plus a member named " " gives "Kim, "
		// followed by that member's email. Every member must have a cached person, since the
		// result is used without a null check.
		int numMembers = room.getNumOfMembers();
		
		if (numMembers > 0) {
			String title = "";
			for (int i = 0; i < numMembers; i++) {
				PersonItem personItem = mPersonDBAccessor.getCachedPersonRef(room.getMember(i));
				if (i > 0) {
					title += ", ";
				}
				if ((personItem.getDispName() != null) && !personItem.getDispName().equals(" ")) {
					title += personItem.getDispName();
				} else {
					title += personItem.getEmailAddr();
				}
			}

			room.setDefaultTitle(title);
		} else {
			// A room with zero members gets a fixed resource string instead of a joined list.
			room.setDefaultTitle(getContext().getResources().getString(R.string.text_imroom_no_chat_members));
		}
	}
	
	/**
	 * Returns current edit mode
	 * 
	 * @return
	 */
	public EditMode getEditMode() {
		return (mEditMode);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// Create view if necessary
		if (convertView == null) {
			// Inflate
			convertView = mLayoutInflater.inflate(mResourceID, null);
			
			// Instantiate holder
			viewHolder = new ViewHolder();
			viewHolder.ivThumbImg			= (ImageView)convertView.findViewById(R.id.imroom_item_ivSmallImage);
			viewHolder.tvBadgeNum			= (TextView)convertView.findViewById(R.id.imroom_item_tvBadgeNum);
			viewHolder.tvTitle				= (TextView)convertView.findViewById(R.id.imroom_item_ivTitle);
			viewHolder.tvWatermark			= (TextView)convertView.findViewById(R.id.imroom_item_tvWatermark);
			viewHolder.tvLatestMsg			= (TextView)convertView.findViewById(R.id.imroom_item_tvLatestMsg);
			viewHolder.tvNumMembers			= (TextView)convertView.findViewById(R.id.imroom_item_tvNumMembers);
			viewHolder.tvLatestMsgTime		= (TextView)convertView.findViewById(R.id.imroom_item_tvLastesMsgTime);
			viewHolder.ivAlarmDisableMark	= (ImageView)convertView.findViewById(R.id.imroom_item_ivAlarmMark);
			viewHolder.btnExitButton		= (ImageButton)convertView.findViewById(R.id.imroom_item_btnExit);
			
			// Set tag
			convertView.setTag(viewHolder);
		} else {
			// A recycled row reuses its holder, so any view not set during this bind keeps the
			// previous room's value.
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Get room
		IMRoom room = getItem(position);
		
		// Set room id
		viewHolder.rid = room.getRoomID();
		
		// Set max width
		int maxWidth = mBaseMaxPixelsForName;
		
		// Set thumbnail image
		int numMembers = room.getNumOfMembers();
		// Only group rooms fill this, and it is appended to either the custom or the default
		// title.
		String strMember = null; 								// For team room's join string
		Bitmap thumbImageBitmap = null;
		if (numMembers == 0) {
			// No members
			thumbImageBitmap = mUnknownThumbnailBitmap;
			
			//remove (1)
			viewHolder.tvNumMembers.setVisibility(View.GONE);
			strMember = null;
		} else if (numMembers == 1) {
			// Get profile
			byte[] smallImg = mPersonDBAccessor.getCachedPersonRef(room.getMember(0)).getPhoto().getSmallImage();
			// If decoding fails, thumbImageBitmap stays null and the image view is left unchanged.
			if (smallImg != null) {
				Bitmap bitmap = ImageUtils.decodeByteArray(smallImg);
				if (bitmap != null)
					thumbImageBitmap = ImageUtils.createRoundedCornerBitmap(bitmap, ImageUtils.dpToPx(getContext().getResources(), 24.0f), bitmap.getWidth() / 10);
			} else {
				thumbImageBitmap = mUnknownThumbnailBitmap;
			}
			
			//remove (1)
			viewHolder.tvNumMembers.setVisibility(View.GONE);
			strMember = null;
		} else{
			// Group chat view
			thumbImageBitmap = mTeamThumbnailBitmap;
			
			//set (num)
			viewHolder.tvNumMembers.setVisibility(View.GONE);
			// The shown count is numMembers + 1, so 3 members display "(4)".
			viewHolder.tvNumMembers.setText("(" + Integer.toString(numMembers + 1) + ")");
			strMember = " (" + Integer.toString(numMembers + 1) + ")";
			
			// Measure
			viewHolder.tvNumMembers.measure(0, 0);
		}
		
		if (thumbImageBitmap != null) {
			// Check if watermark is necessary
			boolean isWMNecessary = false;
			// The watermark is drawn only when a config exists, watermarking is enabled and a
			// session id is available.
			if ((SnailPhoneManager.getInstance().config != null) && SnailPhoneManager.getInstance().config.parserHolder.isWatermarkEnabled()) {
				isWMNecessary = true;
			}
			
			// Watermark text
			String user_id = SnailPhoneManager.getInstance().getSessionId();
			
			// Check watermark necessity
			if (isWMNecessary && (user_id != null)) {
				// Draw watermark mark
				thumbImageBitmap = ImageUtils.drawWatermarkTextToBitmap(thumbImageBitmap, user_id);
			}
			// Set bitmap
			viewHolder.ivThumbImg.setImageBitmap(thumbImageBitmap);
		}
		// Set title
		if (room.getCustomTitle() != null) {
			// A custom title wins; otherwise the default title is rebuilt from member names on
			// every bind.
			viewHolder.tvTitle.setText(room.getCustomTitle() + ((strMember == null) ? "" : strMember));
		} else {
			updateRoomTitle(room);
			viewHolder.tvTitle.setText(room.getDefaultTitle() + ((strMember == null) ? "" : strMember));
		}
		
		// Check if watermark is necessary
		boolean isWMNecessary = false;
		if ((SnailPhoneManager.getInstance().config != null) && SnailPhoneManager.getInstance().config.parserHolder.isWatermarkEnabled()) {
			isWMNecessary = true;
		}
		
		// Watermark text
		String user_id = SnailPhoneManager.getInstance().getSessionId();
		
		// Check watermark necessity
		if (isWMNecessary && (user_id != null)) {
			// The same watermark condition also puts the session id in the text label.
			viewHolder.tvWatermark.setText(user_id);
		}
		// Set latest message
		String msg = room.getLatestMsgText();
		// Set resource pool
		IconPool iconInstance = IconPool.getInstance();
				
		if (msg != null) {	
			// For sticker-like text, item type 2 or 3 selects a label; any other type leaves the
			// previous text in place.
			if (iconInstance.findStickerLikeItemInText(msg) == true) {
				if (iconInstance.getIMMsgResItemType() == 2) {
					viewHolder.tvLatestMsg.setText(getContext().getString(R.string.text_sticon));
				} else if (iconInstance.getIMMsgResItemType() == 3) {
					viewHolder.tvLatestMsg.setText(getContext().getString(R.string.text_sticker));
				}
			} else if (msg.startsWith("(emo") == true) {
				// Text starting with "(emo" is replaced by a fixed label instead of being shown
				// raw.
				viewHolder.tvLatestMsg.setText("이모티콘");
			} else {
				viewHolder.tvLatestMsg.setText(msg);
			}
		} else {
			viewHolder.tvLatestMsg.setText("");
		}
		
		if (room.getLatestMsgTime() != null) {
			Date latestMsgTime = room.getLatestMsgTime();
			// A difference of 0 days shows the time, 1 shows the yesterday string, 2 or 3 shows
			// the number followed by the days-ago string (for example "2" plus that suffix), and
			// any other value, including negatives, shows the date.
			long diffDays = SynapseUtils.getDiffDaysFromToday(latestMsgTime);
			String strTime = "";
			// Show today's date in time format
			if (diffDays == 0) {
				strTime = SynapseUtils.getTimeString(getContext(), latestMsgTime);
			} else if(diffDays == 1) {
				strTime = mRes.getString(R.string.text_yesterday);
			} else if ((diffDays >= 2) && (diffDays <= 3)) {
				strTime = diffDays + mRes.getString(R.string.text_days_ago);
			} else {
				strTime = SynapseUtils.getDateString(getContext(), latestMsgTime);
			}
			// Set to text
			viewHolder.tvLatestMsgTime.setText(strTime);
			// Measure
			viewHolder.tvLatestMsgTime.measure(0, 0);
			// Set max width
			maxWidth -= (SynapseUtils.getPxFromDIP(mRes, 6) + viewHolder.tvLatestMsgTime.getMeasuredWidth());
		} else {
			viewHolder.tvLatestMsgTime.setText("");
		}

		// Set max width for name
		viewHolder.tvTitle.setMaxWidth(maxWidth);
		
		switch (mEditMode) {
			case NONE: {	
				// Set badge num
				int badgeNum = room.getBadgeNum();
				if (badgeNum > 0) {
					// Counts above 999 are capped, so 1500 shows as "999".
					if (badgeNum > 999) {
						badgeNum = 999;
					}
					viewHolder.tvBadgeNum.setVisibility(View.VISIBLE);
					viewHolder.tvBadgeNum.setText(Integer.toString(badgeNum));
				} else {
					viewHolder.tvBadgeNum.setVisibility(View.GONE);
				}
				// Set latest msg time
				viewHolder.tvLatestMsgTime.setVisibility(View.VISIBLE);
				// Set exit button visibility
				viewHolder.btnExitButton.setVisibility(View.INVISIBLE);
				// The tag and listener are cleared so that a row recycled from edit mode stops
				// reacting to exit taps.
				viewHolder.btnExitButton.setTag(null);
				viewHolder.btnExitButton.setOnClickListener(null);
				break;
			}
			
			case ONEPASS: {
				// latest time visibility. unvisible
				viewHolder.tvLatestMsgTime.setVisibility(View.INVISIBLE);
				// badge num visibility. unvisible
				viewHolder.tvBadgeNum.setVisibility(View.INVISIBLE);
				// Set exit button visibility.
				viewHolder.btnExitButton.setVisibility(View.VISIBLE);
				// Set tag and listener item for remove
				viewHolder.btnExitButton.setTag(viewHolder.rid);
				viewHolder.btnExitButton.setOnClickListener(mOnClickListener);
				break;
			}
			
			case TWOPASS:
			// Nothing is reset in TWOPASS or any other mode, so row visibility carries over from
			// the previous binding.
			default:
				break;
		}
		return (convertView);
	}
	
	/**
	 * Sets new edit mode
	 * 
	 * @param mode
	 */
	public void setEditMode(EditMode mode) {
		mEditMode = mode;
		// Notifying forces every visible row through getView again, so the new mode shows at once.
		this.notifyDataSetChanged();
	}
	
	/**
	 * Update badge for the room
	 * 
	 * @param room
	 * @param badgeNum
	 */
	public void updateRoomBadge(IMRoom room, int badgeNum) {
		// Only the room object changes; no notification is sent, so rows show the new badge only
		// on their next bind.
		room.setBadgeNum(badgeNum);
	}
	
	/**
	 * Update room informations from updated rooms list
	 * 
	 * @param updateRooms
	 */
	synchronized public void updateRooms(ArrayList<IMRoom> updateRooms) {
		// The contents are cleared and refilled inside a synchronized method, so concurrent calls
		// cannot interleave their adds.
		this.clear();
		for (IMRoom room : updateRooms) {
			// Update title
			updateRoomTitle(room);
			// Add
			this.add(room);
		}
		this.notifyDataSetChanged();
	}
}
