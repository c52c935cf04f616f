/*
 * Renders RecordItem rows with a contact photo and name, a watermark, the duration and a relative
 * start time, plus a checkbox or delete button depending on the current function type. Each row's
 * contact is looked up in the person database or the device contacts helper; without a match it
 * falls back to a default rounded thumbnail and the hyphenated username. setFunctionType switches
 * between play, share and remove modes and redraws the rows. getView reads the held list directly
 * by position, the same list given to the superclass.
 */
package com.melridex.synapse.TabMore.RecordsView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CheckableButton;

import java.util.Date;
import java.util.LinkedList;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

public class RecordListAdapter extends ArrayAdapter<RecordItem> implements CheckableButton.OnCheckedChangeListener  {
	//=======================
	// Private data members
	//=======================
	private PersonDBAccessor mPersonDBAccessor;
	private Resources mRes;
	
	private int mFunctionType;
	private Bitmap mUnknownThumbnailBitmap;
	/// The item data for list view ui
	private LinkedList<RecordItem> mItems;

	/// The bound listener of the users' clicking event
	private View.OnClickListener mOnClickListener;
	
	/// For drawing item view
	private LayoutInflater mLayoutInflater;
	
	public RecordListAdapter(Context context, LinkedList<RecordItem> items, final View.OnClickListener onClickListener) {
		
		super(context, R.layout.record_item, items);
		// The global service must already exist when the adapter is built.
		mPersonDBAccessor = SynapseService.getInstance().getPersonDBAccessor();
		
		mRes = context.getResources();
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUnknownThumbnailBitmap = ImageUtils.decodeResource(mRes, R.drawable.thumb_profile);
		
		// Corner radius is a tenth of the decoded width, e.g. 20 px for a 200 px wide image; the
		// same rule is applied to contact photos.
		int cornerRadius = mUnknownThumbnailBitmap.getWidth() / 10;
		mUnknownThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(mUnknownThumbnailBitmap, ImageUtils.dpToPx(mRes, 24), cornerRadius); 
		
		mItems = items;
		// New adapters start in play mode.
		mFunctionType = RecordsActivity.FunctionTypePlay;
		mOnClickListener = onClickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	
		View v = null;
		if (convertView == null) {
			v = mLayoutInflater.inflate(R.layout.record_item, parent, false);
		} else {
			v = convertView;
		}
		// No holder is cached, so the child views are looked up on every call.
		ImageView ivSmallImage = (ImageView) v.findViewById(R.id.record_item_ivSmallImage);
		TextView tvName = ((TextView) v.findViewById(R.id.record_item_tvName));
		TextView tvWatermark = (TextView) v.findViewById(R.id.record_item_tvWatermark);
		TextView tvDuration = (TextView) v.findViewById(R.id.record_item_tvDuration);
		TextView tvTime = (TextView) v.findViewById(R.id.record_item_tvTime);
		CheckableButton cbtnCheckBox = (CheckableButton) v.findViewById(R.id.record_item_cbtnCheckBox);
		ImageButton btnDelete = (ImageButton) v.findViewById(R.id.record_item_btnDelete);
		
		RecordItem item = mItems.get(position);
		
		String dispName = null;
		Bitmap personPhoto = null;
		
		PersonItem person = null;
		long contactID = item.getContactID();
		
		// Normal voice tries the stored contact ID first, then a lookup by username and domain;
		// legacy voice uses the device contacts only when that config flag is on and the ID is
		// non-negative; any other type gets no contact.
		if (item.getType().equals(Record.TYPE_NORMAL_VOICE)) {
			if (contactID >= 0) {
				person = mPersonDBAccessor.getPerson((int) contactID);
			}
			if (person == null) {
				person = mPersonDBAccessor.getPersonItemByObjNameFromContacts(item.getUsername(), item.getDomain());
			}
		}
		else if (item.getType().equals(Record.TYPE_LEGACY_VOICE) 
				&& SnailPhoneManager.getInstance().config.isDevContactsUsed()) {
			if (contactID >= 0) {
				person = SynapseService.getInstance().getDevContactsDBHelper().getSimplePerson(contactID);
			}
		}
		
		// Without a contact, the row uses the default thumbnail and the username with hyphens
		// inserted.
		if (person == null) {
			if (ivSmallImage != null) {
				personPhoto = mUnknownThumbnailBitmap;
				ivSmallImage.setImageBitmap(personPhoto);
			}
			dispName = SynapseUtils.PhoneNumber.insertHyphen(item.getUsername());
		} else {
			if (ivSmallImage != null) {				
				byte[] smallImage = person.getPhoto().getSmallImage();
				if (smallImage == null) {
					personPhoto = mUnknownThumbnailBitmap;
				} else {
					personPhoto = ImageUtils.decodeByteArray(smallImage);
					if (personPhoto != null) {
						int cornerRadius = personPhoto.getWidth() / 10;
						personPhoto = ImageUtils.createRoundedCornerBitmap(personPhoto, 
								ImageUtils.dpToPx(getContext().getResources(), 24), cornerRadius); 
					}
				}
			}
			dispName = person.getDispName();
		}
		
		if (ivSmallImage != null && personPhoto != null) {
			
			boolean isShowWatermark = false;
			SnailPhoneConfig config = SnailPhoneManager.getInstance().config;
			if (config != null && config.parserHolder.isWatermarkEnabled()) {
				isShowWatermark = true;
			}
			String sessionId = SnailPhoneManager.getInstance().getSessionId();
			// The photo watermark needs both the spec's watermark flag and a session id.
			if (isShowWatermark && sessionId != null) {
				personPhoto = ImageUtils.drawWatermarkTextToBitmap(personPhoto, sessionId);
			}
			ivSmallImage.setImageBitmap(personPhoto);
		}
		if (tvName != null) {
			tvName.setText(dispName);
		}
		
		{
			// The text watermark uses the same two conditions; when either fails, the label is
			// left as it was.
			boolean isShowWatermark = false;
			SnailPhoneConfig config = SnailPhoneManager.getInstance().config;
			if (config != null && config.parserHolder.isWatermarkEnabled()) {
				isShowWatermark = true;
			}
			
			String sid = SnailPhoneManager.getInstance().getSessionId();
			
			if (isShowWatermark && sid != null) {
				tvWatermark.setText(sid);
			}
		}
		
		if (tvDuration != null) {
			// If the seconds split into 1 h 2 min 5 s, the text reads "1 hour 2 minutes 5 seconds"
			// using the singular strings for 1; zero parts are skipped, so a zero duration shows
			// empty text.
			SynapseUtils.TimeHMS recordTimeHMS = SynapseUtils.getTimeBySeconds(item.getDuration());
			String timeString = "";
			
			if (recordTimeHMS.hour != 0) {
				timeString += recordTimeHMS.hour + " " + (recordTimeHMS.hour == 1 ? mRes.getString(R.string.text_hour) : mRes.getString(R.string.text_hours)) + " ";
			}
			
			if (recordTimeHMS.minute != 0) {
				timeString += recordTimeHMS.minute + " " + (recordTimeHMS.minute == 1 ? mRes.getString(R.string.text_minute) : mRes.getString(R.string.text_minutes)) + " ";
			}
			
			if (recordTimeHMS.second != 0) {
				timeString += recordTimeHMS.second + " " + (recordTimeHMS.second == 1 ? mRes.getString(R.string.text_second) : mRes.getString(R.string.text_seconds));
			}
			tvDuration.setText(timeString);
		}
		
		if (tvTime != null) {
			String timeString = null;
			// The seconds are widened to long before multiplying by 1000, so the millisecond value
			// cannot overflow int.
			Date timestamp = new Date((long)item.getStartTsInSec() * 1000);
			long diffDays = SynapseUtils.getDiffDaysFromToday(timestamp);
			// Same day rules as the notice list: today shows the time, 1 shows yesterday, 2 or 3
			// shows days ago, otherwise the date.
			if (diffDays == 0) {
				timeString = SynapseUtils.getTimeString(this.getContext(), timestamp);
			}else if (diffDays == 1) {
				 timeString = mRes.getString(R.string.text_yesterday);
			} else if (diffDays >= 2 && diffDays <= 3) {
				timeString = diffDays + mRes.getString(R.string.text_days_ago);
			} else {
				timeString = SynapseUtils.getDateString(this.getContext(), timestamp);
			}
			
			tvTime.setText(timeString);
		}
		
		// Share mode shows a checkbox mirroring the item's selection; remove mode hides the time
		// and shows the delete button tagged with its item; any other value behaves like play
		// mode.
		if (mFunctionType == RecordsActivity.FunctionTypeShare) {
			tvTime.setVisibility(View.VISIBLE);
			
			btnDelete.setVisibility(View.INVISIBLE);
			cbtnCheckBox.setVisibility(View.VISIBLE);
			cbtnCheckBox.setChecked(item.isSelected());
			
			// Clearing the listener stops a reused row from reacting to delete taps outside remove
			// mode.
			btnDelete.setOnClickListener(null);
		} else if (mFunctionType == RecordsActivity.FunctionTypeRemove) {
			tvTime.setVisibility(View.INVISIBLE);
			
			btnDelete.setVisibility(View.VISIBLE);
			cbtnCheckBox.setVisibility(View.GONE);
			
			btnDelete.setTag(item);
			btnDelete.setOnClickListener(mOnClickListener);
		} else {
			tvTime.setVisibility(View.VISIBLE);
			
			btnDelete.setVisibility(View.INVISIBLE);
			cbtnCheckBox.setVisibility(View.GONE);
			
			btnDelete.setOnClickListener(null);
		}
		
		return v;
	}

	@Override
	public boolean onCheckedChanged(CheckableButton buttonView,
			boolean isChecked) {
		// Check changes are not handled here; each row's checkbox is set from the item's selection
		// flag when drawn.
		return false;
	}
	
	/**
	 * Redraws all rows so their controls match the new mode.
	 */
	public void setFunctionType(int functionType) {
		mFunctionType = functionType;
		notifyDataSetChanged();
	}

}
