/*
 * Builds the header view of a contact profile screen and keeps it in step with one Person. The
 * constructor inflates the layout and, depending on its flags, wires a photo-edit dialog, a
 * chat/call button row and a list of recent call entries grouped under headers. Photo picks from
 * the dialog go through PhotoSelector, whose callback onPhotoSelectionResult puts the selector's
 * thumbnail, or a default image, on the thumbnail button. update must run before
 * setEditable(true), because edit mode seeds the selector from the stored Person's photo bytes.
 * update only hides or disables buttons and never makes them visible again; setEditable(false) is
 * what sets the whole row visible.
 */
package com.melridex.synapse.MiscContactInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.R;
import com.melridex.synapse.TabRecents.Recent;
import com.melridex.synapse.TabRecents.RecentItem;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.Selectors.PhotoSelector;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.Date;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

public class ProfileHeader implements View.OnClickListener, PhotoSelector.ResultListener
{
	private Activity mActivity = null;
	private Resources mRes = null;
	/**
	 * Set by update and null until then; setEditable(true) reads its photo when an edit button
	 * exists.
	 */
	private Person mPerson = null;

	/**
	 * Inflated with attachToRoot false, so the caller must add the view from getView to its own
	 * hierarchy.
	 */
	private View mView = null;

	private RelativeLayout mRlInfo = null;
	/**
	 * Receives the caller's click listener only when the config marks thumbnails as clickable.
	 */
	private ImageButton mIbtnThumbnail = null;
	/**
	 * Non-null only when the header was built editable; setEditable uses this null check to tell
	 * whether edit mode has a photo editor.
	 */
	private ImageButton mIbtnEditPhoto = null;
	private TextView mTvFullName = null;
	private TextView mTvStatusMsg = null;

	/**
	 * This field and the other button-row views below are looked up only when showButtons is true,
	 * and stay null otherwise.
	 */
	private LinearLayout mLlButtons = null;
	private LinearLayout mLlChatButton = null;
	private TextView mTvChatButtonTitle = null;
	private LinearLayout mLlCallButton = null;
	private TextView mTvCallButtonTitle = null;
	private View mLlButtonSeparator = null;

	/**
	 * Non-null only when recent items were passed to the constructor; holds the rows that
	 * showRecents adds.
	 */
	private LinearLayout mLlRecentDetails = null;

	/**
	 * The selector and the dialog below are created only in editable mode.
	 */
	private PhotoSelector mPhotoSelector = null;
	private Bitmap mUnknownThumbnailBitmap = null;

	private AlertDialog mDialog = null;

	private SnailPhoneManager mSPManager;
	private SnailPhoneConfig mCfgHandler;

	/**
	 * Hours and minutes are left out when zero, but seconds are always appended. If the time
	 * splits into hour 1, minute 0, second 5, the result is "1 " plus the singular hour string,
	 * then "5 " plus the plural seconds string. A second count of 0 or 1 uses the singular form.
	 */
	private String getHumanReadableDuration(int seconds)
	{
		String ori = "";

		SynapseUtils.TimeHMS time = SynapseUtils.getTimeBySeconds(seconds);

		if(time.hour != 0)
		{
			ori += "" + time.hour + " " + (time.hour == 1 ? mRes.getString(R.string.text_hour) : mRes.getString(R.string.text_hours)) + " ";
		}

		if(time.minute != 0)
		{
			ori += "" + time.minute + " " + (time.minute == 1 ? mRes.getString(R.string.text_minute) : mRes.getString(R.string.text_minutes)) + " ";
		}

		ori += "" + time.second + " " + (time.second <= 1 ? mRes.getString(R.string.text_second) : mRes.getString(R.string.text_seconds));

		return ori;
	}

	/**
	 * Adds one row per recent entry to mLlRecentDetails, then a closing notice box, which is added
	 * even when the list is empty. A title block is inserted before a row whenever the call
	 * direction or the simple date string differs from the previously drawn entry.
	 */
	@SuppressLint("RtlHardcoded") private void showRecents(RecentItem recentItems)
	{
		int i;
		Recent target, behind = null;
		String dateStr;
		LinearLayout.LayoutParams params;
		// top margin of the next row, in dp
		int marginTopSpacer = 0;

		int len = recentItems.size();

		// Walks the entries from the last index down to 0, so rows are drawn in reverse of the
		// list's order.
		for(i = len-1; i >= 0; i--)
		{
			target = recentItems.get(i);

			dateStr = SynapseUtils.getSimpleDateString(target.getStartTsInSec()*1000L);

			// new Type
			if(behind == null || behind.isIncoming() != target.isIncoming() || !dateStr.equals(SynapseUtils.getSimpleDateString(behind.getStartTsInSec()*1000L)))
			{
				// title container
				LinearLayout llTitleContainer = new LinearLayout(mActivity);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mRes.getDisplayMetrics()));

				if(behind != null)
				{
					marginTopSpacer = 14;
				}

				params.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTopSpacer, mRes.getDisplayMetrics()), 0, 0);
				llTitleContainer.setLayoutParams(params);
				llTitleContainer.setOrientation(LinearLayout.VERTICAL);
				llTitleContainer.setBackgroundResource(R.color.recentDetailsTitleBoxBg);

				marginTopSpacer = 14;

				// topline
				if(i != len-1)
				{
					View tvTopLine = new View(mActivity);
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, mRes.getDisplayMetrics()));
					tvTopLine.setLayoutParams(params);
					tvTopLine.setBackgroundResource(R.color.recentDetailsSeparator);
					llTitleContainer.addView(tvTopLine);
				}

				// title box
				LinearLayout llTitleBox = new LinearLayout(mActivity);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
				llTitleBox.setLayoutParams(params);
				llTitleBox.setOrientation(LinearLayout.HORIZONTAL);

				TextView title = new TextView(mActivity);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
				params.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mRes.getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mRes.getDisplayMetrics()), 0, 0);

				title.setLayoutParams(params);
				title.setText(target.isIncoming() ? mRes.getString(R.string.text_incoming_calls) : mRes.getString(R.string.text_outgoing_calls));
				SynapseUtils.setTextAppearanceCompat(title, R.style.RecentDetailsTitleBoxType);

				llTitleBox.addView(title);

				// date
				TextView date = new TextView(mActivity);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
				params.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mRes.getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mRes.getDisplayMetrics()), 0);
				date.setLayoutParams(params);
				date.setGravity(Gravity.RIGHT);

				// A day difference of 0 or 1 shows the today or yesterday string, and 2 or 3 shows
				// the number followed by the days-ago string, e.g. "2" plus that text. Any other
				// difference keeps the simple date string computed above.
				long dayDiff = SynapseUtils.getDiffDaysFromToday(new Date(target.getStartTsInSec()*1000L));

				if(dayDiff == 0)
				{
					dateStr = mRes.getString(R.string.text_today);
				}
				else if(dayDiff == 1)
				{
					dateStr = mRes.getString(R.string.text_yesterday);
				}
				else if(dayDiff >= 2 && dayDiff <= 3)
				{
					dateStr = "" +dayDiff + mRes.getString(R.string.text_days_ago);
				}

				date.setText(dateStr);
				SynapseUtils.setTextAppearanceCompat(date, R.style.RecentDetailsTitleBoxDate);

				llTitleBox.addView(date);
				llTitleContainer.addView(llTitleBox);

				// bottomline
				View tvBottomLine = new View(mActivity);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, mRes.getDisplayMetrics()));
				tvBottomLine.setLayoutParams(params);
				tvBottomLine.setBackgroundResource(R.color.recentDetailsSeparator);
				llTitleContainer.addView(tvBottomLine);

				mLlRecentDetails.addView(llTitleContainer);
			}
			else
			{
				marginTopSpacer = 12;
			}

			LinearLayout llRow = new LinearLayout(mActivity);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,marginTopSpacer, mRes.getDisplayMetrics()), 0, 0);

			llRow.setLayoutParams(params);
			llRow.setOrientation(LinearLayout.HORIZONTAL);

			// time
			TextView time = new TextView(mActivity);
			params = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, mRes.getDisplayMetrics()), LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mRes.getDisplayMetrics()), 0, 0, 0);
			time.setLayoutParams(params);

			time.setText(SynapseUtils.getTimeString(mActivity, target.getStartTsInSec()*1000L));
			SynapseUtils.setTextAppearanceCompat(time,R.style.RecentDetailsContentTime);

			llRow.addView(time);

			// info
			TextView info = new TextView(mActivity);
			String infoStr = "";

			// Each listed code selects a fixed label, and codes 7 and 8 prefix the formatted
			// duration. Any unlisted code shows only the duration.
			switch(target.getDescType())
			{
				case 1:
					infoStr = mRes.getString(R.string.text_missed);
					break;

				case 2:
					infoStr = target.isIncoming() ? mRes.getString(R.string.text_decline) : mRes.getString(R.string.text_declined);
					break;

				case 3:
					infoStr = mRes.getString(R.string.text_canceled);
					break;

				case 4:
					infoStr = mRes.getString(R.string.text_canceled_during_call);
					break;

				case 5:
					infoStr = mRes.getString(R.string.text_busy);
					break;

				case 6:
					infoStr = mRes.getString(R.string.text_timed_out);
					break;

				case 8:
					infoStr = getHumanReadableDuration(target.getDuration()) + " (" + mRes.getString(R.string.text_call_transfered) + ")";
					break;

				case 7:
					infoStr = getHumanReadableDuration(target.getDuration()) + " (" + mRes.getString(R.string.text_call_transfering) + ")";
					break;

				case 9:
					// With a positive duration the row shows the duration plus a transfer label;
					// with zero duration it shows a label that depends on whether the call was
					// incoming.
					if(target.getDuration() > 0)
					{
						infoStr = getHumanReadableDuration(target.getDuration()) + " (" + mRes.getString(R.string.button_mobile_transfer) + ")";
					}
					else
					{
						infoStr = target.isIncoming() ? mRes.getString(R.string.button_answercall_mobile) : mRes.getString(R.string.button_safe_call_on_keypad);
					}

					break;

				default:
					infoStr = getHumanReadableDuration(target.getDuration());
					break;
			}

			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mRes.getDisplayMetrics()), 0, 0, 0);
			info.setLayoutParams(params);
			info.setText(infoStr);
			SynapseUtils.setTextAppearanceCompat(info, R.style.RecentDetailsContentInfo);

			llRow.addView(info);

			mLlRecentDetails.addView(llRow);

			behind = target;
		}

		// Closing box: 25dp tall, with one separator line at its top and another pushed down 24dp,
		// so it ends as a framed empty strip.
		LinearLayout llNoticeContainer = new LinearLayout(mActivity);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, mRes.getDisplayMetrics()));
		params.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, mRes.getDisplayMetrics()), 0, 0);

		llNoticeContainer.setLayoutParams(params);
		llNoticeContainer.setOrientation(LinearLayout.VERTICAL);
		llNoticeContainer.setBackgroundResource(R.color.recentDetailsTitleBoxBg);

		// top line
		View viewTopLine = new View(mActivity);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, mRes.getDisplayMetrics()));
		viewTopLine.setLayoutParams(params);
		viewTopLine.setBackgroundResource(R.color.recentDetailsSeparator);
		llNoticeContainer.addView(viewTopLine);

		// bottom line
		View viewBottomLine = new View(mActivity);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, mRes.getDisplayMetrics()));
		params.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mRes.getDisplayMetrics()), 0, 0);
		viewBottomLine.setLayoutParams(params);
		viewBottomLine.setBackgroundResource(R.color.recentDetailsSeparator);
		llNoticeContainer.addView(viewBottomLine);

		mLlRecentDetails.addView(llNoticeContainer);
	}

	/**
	 * Inflates the header and wires only the parts its flags ask for. isEditable creates the photo
	 * dialog and selector, showButtons wires the button row to btnListener and otherwise hides it,
	 * and a non-null recentItems adds the recent-calls section.
	 */
	public ProfileHeader(Activity activity, ViewGroup parent, boolean isEditable, boolean showButtons, RecentItem recentItems, View.OnClickListener btnListener)
	{
		mSPManager = SnailPhoneManager.getInstance();
		mCfgHandler = SnailPhoneManager.getInstance().config;

		mActivity = activity;
		mRes = activity.getResources();
		mView = mActivity.getLayoutInflater().inflate(R.layout.profile_header, parent, false);

		mRlInfo = (RelativeLayout) mView.findViewById(R.id.profile_header_rlInfo);
		mIbtnThumbnail = (ImageButton) mView.findViewById(R.id.profile_header_ibtnThumbnail);
		mTvFullName = (TextView) mView.findViewById(R.id.profile_header_tvName);
		mTvStatusMsg = (TextView) mView.findViewById(R.id.profile_header_tvStatusMsg);

		if(isEditable)
		{
			mIbtnEditPhoto = (ImageButton) mView.findViewById(R.id.profile_header_btnEditPhoto);
			mIbtnEditPhoto.setOnClickListener(this);

			mPhotoSelector = new PhotoSelector(mActivity, this);

			String title = mRes.getString(R.string.alert_title_select_photo);
			String arr[] = {mRes.getString(R.string.alert_item_take_from_camera), mRes.getString(R.string.alert_item_select_from_gallery), mRes.getString(R.string.alert_item_remove_photo)};

			// Item 0 and item 1 start the selector with different selection types. Item 2 resets
			// the selector and calls the result handler directly, so the thumbnail is refreshed
			// from the selector's state without starting any picker.
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case 0:
							mPhotoSelector.setSelectionType(1);
							mPhotoSelector.setSelectionOption(1, 0, 0);
							mPhotoSelector.action();
							break;

						case 1:
							mPhotoSelector.setSelectionType(3);
							mPhotoSelector.setSelectionOption(1, 0, 0);
							mPhotoSelector.action();
							break;

						case 2:
							mPhotoSelector.reset();
							onPhotoSelectionResult(2);
							break;
					}
				}
			};

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, arr);

			mDialog = new AlertDialog.Builder(mActivity).setTitle(title).setAdapter(adapter, onClickListener).create();

			// Dialog.create forces the dialog's views to be built now, so the platform title and
			// divider can be found and recolored before the dialog is first shown.
			mDialog.create();
			// getIdentifier returns 0 when the platform has no such id, and findViewById can still
			// return null, so both checks are needed before recoloring.
			int dialogTitleTextViewId = mDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			if(dialogTitleTextViewId != 0)
			{
				TextView titleView = (TextView) mDialog.findViewById(dialogTitleTextViewId);
				if(titleView != null)
				{
					titleView.setTextColor(mDialog.getContext().getResources().getColor(R.color.mainAppColor));
				}
			}

			int dialogTitleDividerId = mDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			if(dialogTitleDividerId != 0)
			{
				View titleDivider = mDialog.findViewById(dialogTitleDividerId);
				if(titleDivider != null)
				{
					titleDivider.setBackgroundColor(mDialog.getContext().getResources().getColor(R.color.mainAppColor));
				}
			}
		}

		if(showButtons)
		{
			mLlButtons = (LinearLayout) mView.findViewById(R.id.profile_header_llButtons);
			mLlChatButton = (LinearLayout) mView.findViewById(R.id.profile_header_llChatButton);
			mTvChatButtonTitle = (TextView) mView.findViewById(R.id.profile_header_tvChatButtonTitle);
			mLlCallButton = (LinearLayout) mView.findViewById(R.id.profile_header_llCallButton);
			mTvCallButtonTitle = (TextView) mView.findViewById(R.id.profile_header_tvCallButtonTitle);
			mLlButtonSeparator = mView.findViewById(R.id.profile_header_vButtonSeparator);

			// The separator is hidden from the start, and the code does not set it visible again.
			mLlButtonSeparator.setVisibility(View.GONE);
			mLlChatButton.setOnClickListener(btnListener);
			mLlCallButton.setOnClickListener(btnListener);
		}
		else
		{
			View v = mView.findViewById(R.id.profile_header_llButtons);
			v.setVisibility(View.GONE);
		}

		if(recentItems != null )
		{
			LinearLayout viewRecentsDetail = (LinearLayout) mView.findViewById(R.id.llRecentContainer);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates the recent section directly into its container, so the details list must be
			// looked up afterwards from the root view.
			inflater.inflate(R.layout.recent_header, viewRecentsDetail, true);

			mLlRecentDetails = (LinearLayout) mView.findViewById(R.id.recent_header_llRecentDetails);

			showRecents(recentItems);
		}

		if(mSPManager.config.parserHolder.isThumbnailClickable() == true)
		{
			mIbtnThumbnail.setOnClickListener(btnListener);
		}

		// Decoded last; it is the fallback image for update when a person has no small photo and
		// for onPhotoSelectionResult when the selector has no thumbnail.
		mUnknownThumbnailBitmap = ImageUtils.decodeResource(mRes, R.drawable.thumb_profile);
	}

	/**
	 * Releases the photo selector, which exists only for an editable header.
	 */
	public void destroy()
	{
		if(mPhotoSelector != null)
		{
			mPhotoSelector.destroy();
		}
	}

	public PhotoSelector getPhotoSelector()
	{
		return mPhotoSelector;
	}

	public View getView()
	{
		return mView;
	}

	/**
	 * Only the edit-photo button is handled here. It is registered with this listener only in
	 * editable mode, which is also the only mode where mDialog exists.
	 */
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.profile_header_btnEditPhoto)
		{
			mDialog.show();
		}
	}

	/**
	 * The selection type is ignored; the displayed image always comes from the selector's current
	 * thumbnail, with the default image when it has none.
	 */
	@Override
	public void onPhotoSelectionResult(int selectionType)
	{
		Bitmap bitmap = mPhotoSelector.getThumbnailBitmap();

		if (bitmap == null)
		{
			mIbtnThumbnail.setImageBitmap(mUnknownThumbnailBitmap);
		}
		else
		{
			mIbtnThumbnail.setImageBitmap(bitmap);
		}
	}

	/**
	 * true switches to edit styling and hides the name, status, buttons and recent list. false
	 * restores the view styling and makes those parts visible again, including the whole button
	 * row even if update had hidden it.
	 */
	public void setEditable(boolean isEnabled)
	{
		if(isEnabled)
		{
			mRlInfo.setBackgroundResource(R.color.commonGrayBackground);
			// The thumbnail is disabled while editing so it does not fire the caller's click
			// listener.
			mIbtnThumbnail.setEnabled(false);
			mTvFullName.setTextColor(SynapseUtils.getColorCompat(mActivity,R.color.profileHeaderEditName));
			mTvStatusMsg.setTextColor(SynapseUtils.getColorCompat(mActivity,R.color.profileHeaderEditStatusMsg));

			if(mIbtnEditPhoto != null)
			{
				mIbtnEditPhoto.setVisibility(View.VISIBLE);
				mTvFullName.setVisibility(View.GONE);
				mTvStatusMsg.setVisibility(View.GONE);

				// The selector is cleared and then seeded with the person's current small and
				// large photo bytes, so edits start from the stored photo. This needs update to
				// have set mPerson first.
				mPhotoSelector.reset();
				mPhotoSelector.setThumbnailByteArray(mPerson.getPhoto().getSmallImage());
				mPhotoSelector.setPhotoByteArray(mPerson.getPhoto().getLargeImage());
			}

			if(mLlButtons != null)
			{
				mLlButtons.setVisibility(View.GONE);
			}

			if(mLlRecentDetails != null)
			{
				mLlRecentDetails.setVisibility(View.GONE);
			}
		}
		else
		{
			// Masks uiMode down to its night bits so the comparison below is not affected by other
			// mode flags.
			int nightModeFlags =
					mActivity.getResources().getConfiguration().uiMode &
							Configuration.UI_MODE_NIGHT_MASK;

			if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
			{
				mRlInfo.setBackgroundResource(R.color.actionBarNormal);
			}
			else
			{
				mRlInfo.setBackgroundResource(R.color.commonBlueBackground);
			}
			mIbtnThumbnail.setEnabled(true);
			mTvFullName.setTextColor(SynapseUtils.getColorCompat(mActivity,R.color.profileHeaderInfoName));
			mTvStatusMsg.setTextColor(SynapseUtils.getColorCompat(mActivity,R.color.profileHeaderInfoStatusMsg));

			if(mIbtnEditPhoto != null)
			{
				mIbtnEditPhoto.setVisibility(View.GONE);
				mTvFullName.setVisibility(View.VISIBLE);
				mTvStatusMsg.setVisibility(View.VISIBLE);
			}

			if(mLlButtons != null)
			{
				mLlButtons.setVisibility(View.VISIBLE);
			}

			if(mLlRecentDetails != null)
			{
				mLlRecentDetails.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setThumbnailButtonEnabled(boolean enabled)
	{
		mIbtnThumbnail.setEnabled(enabled);
	}

	/**
	 * Stores the person, then refreshes the thumbnail, name and status. When a button row exists,
	 * a chain of checks hides or disables its buttons. Later checks read the visibility left by
	 * earlier ones, so their order matters.
	 */
	public void update(Person person, BaseInfoActivity.Customizer customizer)
	{
		mPerson = person;

		byte[] thumbnailBytes = person.getPhoto().getSmallImage();

		// A null small image falls back to the default bitmap. The rounded copy uses a 24dp
		// radius, and if rounding returns null the button keeps its previous image.
		Bitmap thumbnailBitmap = thumbnailBytes == null ? mUnknownThumbnailBitmap : ImageUtils.decodeByteArray(thumbnailBytes);
		Bitmap roundBitmap = ImageUtils.createRoundedCornerBitmap(thumbnailBitmap, ImageUtils.dpToPx(mActivity.getResources(), 24), 1);
		if(roundBitmap != null)
		{
			SnailPhoneConfig manager = SnailPhoneManager.getInstance().config;

			// The watermark is drawn only when the config exists, its watermark flag is on and a
			// session id is available.
			boolean showWaterMark = manager != null ? manager.parserHolder.isWatermarkEnabled() : false;

			String wMark = SnailPhoneManager.getInstance().getSessionId();
			Bitmap image = showWaterMark && wMark != null ? ImageUtils.drawWatermarkTextToBitmap(roundBitmap, wMark) : roundBitmap;
			mIbtnThumbnail.setImageBitmap(image);
		}

		String fullName = person.getDispName();
		// An empty display name is shown as the unknown-contact string.
		mTvFullName.setText(fullName.length() > 0 ? fullName : mActivity.getString(R.string.text_unknown));

		if(person.isDevContact())
		{
			// INVISIBLE rather than GONE, so the status line keeps its space in the layout.
			mTvStatusMsg.setVisibility(View.INVISIBLE);
		}

		String statusMsg = person.getStatusMsg();
		if(statusMsg == null || statusMsg.length() == 0)
		{
			mTvStatusMsg.setText(mActivity.getString(R.string.text_no_status_msg));
		}
		else
		{
			mTvStatusMsg.setText(statusMsg);
		}

		if(mLlButtons != null)
		{
			// Without a customizer only the default call title is set, and the checks that combine
			// chat and call flags are skipped.
			if(customizer != null)
			{
				boolean isChatButtonUsed;
				// Chat counts as used only when the config enables IM and the customizer asks for
				// it.
				if(mCfgHandler.parserHolder.isImEnabled())
				{
					isChatButtonUsed = customizer.isChatButtonUsed;
				}
				else
				{
					isChatButtonUsed = false;
				}

				// A status id above 9 switches off the call button by writing to the caller's
				// customizer object, so the change outlives this call.
				if(person.getStatusID() > 9) {
					Log.i("BaseActivity", "ProfileHeader >>>> person.getStatusID(): " + person.getStatusID());
					customizer.isCallButtonUsed = false;
				}

				// Chat only hides the call button, call only hides the chat button, and neither
				// hides the whole row. When both are used nothing is hidden here.
				if(isChatButtonUsed && !customizer.isCallButtonUsed)
				{
					mLlCallButton.setVisibility(View.GONE);
					mLlButtonSeparator.setVisibility(View.GONE);
				}
				else if(!isChatButtonUsed && customizer.isCallButtonUsed)
				{
					mLlChatButton.setVisibility(View.GONE);
					mLlButtonSeparator.setVisibility(View.GONE);
				}
				else if(!isChatButtonUsed && !customizer.isCallButtonUsed)
				{
					mLlButtons.setVisibility(View.GONE);
				}

				mTvCallButtonTitle.setText(customizer.callButtonTitle);
			}
			else
			{
				mTvCallButtonTitle.setText(mActivity.getString(R.string.button_call));
			}

			// The first object name is checked as a phone number, and when the check reports it as
			// unusable the call button is hidden.
			if(SynapseUtils.checkUnvalidPhoneNumber(mPerson.getObjectName(0))){
				mLlCallButton.setVisibility(View.GONE);
			}


			boolean isExternalDomain = mCfgHandler.isExternalSipDomain(person.getDomain());

			// Device contacts and contacts on an external SIP domain get the SMS title; all others
			// get the chat title.
			if(person.isDevContact() || isExternalDomain)
			{
				mTvChatButtonTitle.setText(mActivity.getString(R.string.button_sms));
			}
			else
			{
				mTvChatButtonTitle.setText(mActivity.getString(R.string.button_chatting));
			}

			// An email address that is null or at most 3 characters long hides the whole row, and
			// the checks in the else branch are skipped.
			if(person.getEmailAddr()==null || person.getEmailAddr().length()<=3) {
				mLlCallButton.setVisibility(View.GONE);
				mLlChatButton.setVisibility(View.GONE);
				mLlButtons.setVisibility(View.GONE);
			}
			else {
				boolean isExistObj = false;
				boolean isExistTel = false;

				if (person.getObjectArray() != null) {
					if (person.getObjectArray().size() > 0) {
						isExistObj = true;
					}
				}

				if (person.getCNumberArray() != null) {
					if (person.getCNumberArray().size() > 0) {
						isExistTel = true;
					}
				}

				// Both buttons are enabled if the person has at least one object or one number.
				// For example, with no objects and two numbers, both are enabled, but the chat
				// button is then hidden below.
				if (isExistObj || isExistTel) {
					mLlChatButton.setEnabled(true);
					mLlCallButton.setEnabled(true);
				} else {
					mLlChatButton.setEnabled(false);
					mLlCallButton.setEnabled(false);
				}

				// Losing the chat button hides the whole row only if an earlier step already hid
				// the call button.
				if (!isExistObj) {
					mLlChatButton.setVisibility(View.GONE);
					if (mLlCallButton.getVisibility() == View.GONE) {
						mLlButtons.setVisibility(View.GONE);
					}
				}

				// When no call type is enabled in the config, the call button goes, and the row
				// goes too if chat is already hidden.
				if (!SnailPhoneManager.getInstance().config.parserHolder.isAnyCallEnabled()) {
					mLlCallButton.setVisibility(View.GONE);
					if (mLlChatButton.getVisibility() == View.GONE) {
						mLlButtons.setVisibility(View.GONE);
					}
				}
			}

		}
	}
}
