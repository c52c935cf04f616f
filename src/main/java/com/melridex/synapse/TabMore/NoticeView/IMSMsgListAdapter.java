/*
 * Binds IMSMsg items to row views that show a title, a relative time, a new mark for unconfirmed
 * messages and, in edit mode, a delete button. The constructor works out two title width limits
 * from the screen width once. getView then picks one of them per row, depending on whether the
 * message is confirmed. Rows are recycled through a ViewHolder kept as the view tag, so getView
 * resets every field it may change. reloadData swaps in a new list with a single change
 * notification, and setEditMode redraws all rows to show or hide the delete controls.
 */
package com.melridex.synapse.TabMore.NoticeView;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.Databases.IMData.IMSMsg;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;
import java.util.Date;

public class IMSMsgListAdapter extends ArrayAdapter<IMSMsg> {

	// ====================
	// Private data members
	// ====================
	private LayoutInflater		mLayoutInflater;
	private Resources 			mRes;
	/**
	 * Layout inflated for each new row; it must contain the five view IDs looked up in getView.
	 */
	private int 				mResourceID;
	
	/// The bound listener of the users' clicking event
	private View.OnClickListener mOnClickListener;
	
	/// The maximal pixels for title
	private int					mMaxPixelsForTitle;
	
	/// The maximal pixels for title with new mark
	private int					mMaxPixelsForNewMark;

	/// Indicate the list is in edit mode
	private boolean				mEditMode = false;
	
	// ======================
	// Public data subclasses
	// ======================
	public class ViewHolder {
		public TextView tvNewMark;
		public TextView tvTitle;
		public TextView tvTime;
		public ImageView ivMore;
		public ImageButton btnDelete;
		/**
		 * Message last bound to this row, rewritten on every getView so it follows the recycled
		 * view.
		 */
		public IMSMsg imSMsg;
	}
	
	// ====================
	// Constructor
	// ====================
	public IMSMsgListAdapter(final Context context, int resourceID,
			                 final ArrayList<IMSMsg> imSMsgs,
			                 final View.OnClickListener onClickListener) {
		// Assign the super
		super(context, resourceID, imSMsgs);
		
		// Record the resource ID
		mRes = context.getResources();
		mResourceID = resourceID;
		
		// Assign the internal listener of the users' clicking event
		mOnClickListener = onClickListener;
		
		// Calculate the maximal pixels for title
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		// Execution only gets here when the context is an Activity; any other Context makes the
		// cast above throw ClassCastException.
		Point size = new Point();
		display.getSize(size);
		// Title limit is the screen width minus 16 dp and 40 dp, e.g. a 1080 px wide screen at
		// density 3 gives 1080 - 48 - 120 = 912 px.
		mMaxPixelsForTitle = 
				size.x
				- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mRes.getDisplayMetrics())
				- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mRes.getDisplayMetrics());
		
		// Unconfirmed rows give up another 32 dp for the new mark, so the same screen gives 912 -
		// 96 = 816 px.
		mMaxPixelsForNewMark = 
				mMaxPixelsForTitle - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mRes.getDisplayMetrics());
		// Create the layout inflater for ResourceID
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	// =============
	// Public method
	// =============
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder viewHolder;

		// A null convertView means there is no row to reuse, so one is inflated and its child
		// views are cached in a ViewHolder tag to avoid repeated lookups.
		if (convertView == null) {
			// Inflate
			v = mLayoutInflater.inflate(mResourceID, null);
			
			viewHolder = new ViewHolder();
			viewHolder.tvNewMark = (TextView) v.findViewById(R.id.imsmsg_item_tvNewMark);
			viewHolder.tvTitle = (TextView) v.findViewById(R.id.imsmsg_item_tvTitle);
			viewHolder.tvTime = (TextView) v.findViewById(R.id.imsmsg_item_tvTime);
			viewHolder.ivMore = (ImageView) v.findViewById(R.id.imsmsg_item_ivMore);
			viewHolder.btnDelete =  (ImageButton) v.findViewById(R.id.imsmsg_item_btnDelete);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		IMSMsg imsmsg = getItem(position);
		viewHolder.imSMsg = imsmsg;
		// A null title shows as empty text rather than leaving the previous message's title on a
		// reused row.
		viewHolder.tvTitle.setText(imsmsg.getTitle() == null? "" : imsmsg.getTitle());
		if (!imsmsg.isConfirmed()) {
			viewHolder.tvTitle.setMaxWidth(mMaxPixelsForNewMark);
		} else {
			// Restore the full width on a recycled view
			viewHolder.tvTitle.setMaxWidth(mMaxPixelsForTitle);
		}
		if (imsmsg.getTime() != null) {
			Date msgDay = imsmsg.getTime();
			long diffDays = SynapseUtils.getDiffDaysFromToday(msgDay);
			String timeString = null;
			// 0 days shows the clock time, 1 shows the yesterday text, 2 or 3 shows e.g. "3"
			// followed by the days-ago text, and anything else, negative values included, shows
			// the date.
			if (diffDays == 0) {
				timeString = SynapseUtils.getTimeString(this.getContext(), msgDay);
			}else if (diffDays == 1) {
				 timeString = mRes.getString(R.string.text_yesterday);
			} else if (diffDays >= 2 && diffDays <= 3) {
				timeString = diffDays + mRes.getString(R.string.text_days_ago);
			} else {
				timeString = SynapseUtils.getDateString(this.getContext(), msgDay);
			}
			viewHolder.tvTime.setText(timeString);
		} else {
			// Clear the label so a reused row does not keep an older message's time.
			viewHolder.tvTime.setText("");
		}
		
		// The delete button carries its message as tag, so the shared click listener can tell
		// which row was tapped.
		viewHolder.btnDelete.setTag(imsmsg);
		// INVISIBLE rather than GONE keeps the row's layout unchanged while the delete button
		// takes the place of the time and more icon.
		if (mEditMode) {
			viewHolder.tvTime.setVisibility(View.INVISIBLE);
			viewHolder.ivMore.setVisibility(View.INVISIBLE);
			
			viewHolder.btnDelete.setVisibility(View.VISIBLE);
			viewHolder.btnDelete.setOnClickListener(mOnClickListener);
		} else {
			viewHolder.tvTime.setVisibility(View.VISIBLE);
			viewHolder.ivMore.setVisibility(View.VISIBLE);
			
			viewHolder.btnDelete.setVisibility(View.INVISIBLE);
			// Dropping the listener stops a reused row from still reacting to delete taps after
			// edit mode ends.
			viewHolder.btnDelete.setOnClickListener(null);
		}
		
		viewHolder.tvNewMark.setVisibility(imsmsg.isConfirmed() ? View.INVISIBLE : View.VISIBLE);
		
		return v;
	}
	
	/**
	 * Replaces all items; notifications stay off during the clear and inserts, so the list redraws
	 * only once at the end.
	 */
	public synchronized void reloadData(ArrayList<IMSMsg> imsmsgs) {
		this.setNotifyOnChange(false);
		this.clear();
		for (IMSMsg msg : imsmsgs) {
			// Inserting at the current count appends, keeping the input order.
			this.insert(msg, this.getCount());
		}
		this.setNotifyOnChange(true);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Redraws every visible row so each picks up the new mode in getView.
	 */
	public void setEditMode(boolean isOn) {
		mEditMode = isOn;
		this.notifyDataSetChanged();
	}
}
