/*
 * Binds chat-room member rows for a list, built from PersonItem objects. The row at position 0 is
 * always drawn as an invite row with no person data. Every other row shows the person's rounded
 * photo, or a shared placeholder, with an optional session-id watermark. It also shows the display
 * name, the rank name read from the organisation database and the status message. From position 2
 * on, a status button is added; it is refreshed from the person database on each bind and sends
 * clicks to the listener given at construction.
 */
package com.melridex.synapse.MiscIMRoom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.ImageUtils;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.List;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

public class MemberListAdapter extends ArrayAdapter<PersonItem>
{
    private LayoutInflater  mLayoutInflater;
    private OrgDBAccessor   mOrgDBAccessor;
    private PersonDBAccessor mPersonDBAccessor;
    private Activity        mActivity;
    private View.OnClickListener mOnClickListener;
    private Bitmap          mUnknownThumbnailBitmap;
    /**
     * SynapseService.getInstance() must already return a live service, and the context is cast to
     * Activity, so passing a non-Activity context throws ClassCastException. The placeholder
     * thumbnail is decoded and rounded once here and then shared by every row that has no photo.
     */
    public MemberListAdapter(Context context, List<PersonItem> objects, View.OnClickListener onClickListener)
    {
        super(context, R.layout.imroom_more_view_member_item, objects);
        SynapseService synapseService = SynapseService.getInstance();
        mOrgDBAccessor = synapseService.getOrgDBAccessor();
        mPersonDBAccessor = synapseService.getPersonDBAccessor();
        mActivity = (Activity)context;
        mOnClickListener = onClickListener;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mUnknownThumbnailBitmap = ImageUtils.decodeResource(mActivity.getResources(), R.drawable.thumb_profile);
        // The rounding call receives 24dp converted to pixels plus a value equal to one tenth of
        // the decoded bitmap's width. For example, a 200-pixel-wide image passes 20.
        mUnknownThumbnailBitmap = ImageUtils.createRoundedCornerBitmap(mUnknownThumbnailBitmap, 
                ImageUtils.dpToPx(mActivity.getResources(), 24.0F), mUnknownThumbnailBitmap.getWidth() / 10);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // Follows the view-holder pattern: child views are looked up only when a row is first
        // inflated, then cached in the tag, and recycled rows reuse them.
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.imroom_more_view_member_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.ivThumbImg = (ImageView)convertView.findViewById(R.id.imroom_more_view_member_item_ivSmallImage);
            viewHolder.tvName = (TextView)convertView.findViewById(R.id.imroom_more_view_member_item_tvName);
            viewHolder.tvRank = (TextView)convertView.findViewById(R.id.imroom_more_view_member_item_tvRankName);          
            viewHolder.tvStatusMsg = (TextView)convertView.findViewById(R.id.imroom_more_view_member_item_tvStatusMsg);
            viewHolder.tvAdd = (TextView)convertView.findViewById(R.id.imroom_more_view_member_item_tvAdd);
            viewHolder.btnStatus = (ImageButton)convertView.findViewById(R.id.imroom_more_view_member_item_ibtnStatus);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }
 
        // Position 0 becomes the invite row whatever item sits at that index. Both branches set
        // the visibility of every child, so a recycled view never keeps the layout of the other
        // row kind.
        if(position == 0)
        {
            viewHolder.tvAdd.setVisibility(View.VISIBLE);
            viewHolder.tvName.setVisibility(View.GONE);
            viewHolder.tvRank.setVisibility(View.GONE);
            viewHolder.tvStatusMsg.setVisibility(View.GONE);
            viewHolder.btnStatus.setVisibility(View.GONE);
            
            viewHolder.ivThumbImg.setImageResource(R.drawable.thumb_invite);
        }
        else
        {
            viewHolder.tvAdd.setVisibility(View.GONE);
            viewHolder.tvName.setVisibility(View.VISIBLE);
            viewHolder.tvRank.setVisibility(View.VISIBLE);
            viewHolder.tvStatusMsg.setVisibility(View.VISIBLE);
            // This visibility is only provisional: the position check further down sets the status
            // button's final visibility.
            viewHolder.btnStatus.setVisibility(SynapseUtils.isFlavorname_eMC() ? View.GONE : View.VISIBLE);
            
            PersonItem dataItem = getItem(position);
            // Thumb Image
            byte[] smallImage = dataItem.getPhoto().getSmallImage();
            Bitmap photoBitmap;
            if (smallImage == null)
            {
                photoBitmap = mUnknownThumbnailBitmap;
            }
            else
            {
                // Decoding can return null. In that case no bitmap is assigned below, and the
                // rounding step is skipped because it reads the width.
                photoBitmap = ImageUtils.decodeByteArray(smallImage);
                if (photoBitmap != null)
                    photoBitmap = ImageUtils.createRoundedCornerBitmap(photoBitmap, ImageUtils.dpToPx(
                            mActivity.getResources(), 24.0F), photoBitmap.getWidth() / 10);
            }
            if (photoBitmap != null)
            {
                // A watermark is drawn only when the phone config exists, watermarking is enabled
                // in it, and a session id is present. If any of these is missing, the rounded
                // photo is shown unchanged.
                SnailPhoneConfig spmng = SnailPhoneManager.getInstance().config;
                boolean showWatermark = (spmng != null && spmng.parserHolder.isWatermarkEnabled());
                String watermarkText = SnailPhoneManager.getInstance().getSessionId();
                
                Bitmap input = photoBitmap;
                if (showWatermark && watermarkText != null) {
                    photoBitmap = ImageUtils.drawWatermarkTextToBitmap(input, watermarkText);
                }
                viewHolder.ivThumbImg.setImageBitmap(photoBitmap);
            }
            // Profile data
            viewHolder.tvName.setText(dataItem.getDispName());
            // The rank is looked up on every bind by the item's RID. It is set to an empty string
            // when none is found, so a recycled row never shows the previous person's rank.
            String rankName = mOrgDBAccessor.getRankName(dataItem.getRID());
            if (rankName != null)
            {
                viewHolder.tvRank.setText(rankName);
            }
            else
            {
                viewHolder.tvRank.setText("");
            }
            String statusMsg = dataItem.getStatusMsg();
            // A null or empty status message hides the view, overriding the VISIBLE set above.
            if (statusMsg != null && statusMsg.length() > 0)
            {
                viewHolder.tvStatusMsg.setVisibility(View.VISIBLE);
                viewHolder.tvStatusMsg.setText(statusMsg);
            }
            else
            {
                viewHolder.tvStatusMsg.setVisibility(View.GONE);
            }

            // Rows 0 and 1 never show a status button. From row 2 on, a non-null status id from
            // the database replaces the item's stored one before the icon is chosen. The item is
            // stored as the button's tag so the shared click listener can tell which person was
            // tapped.
            if (position > 1)
            {
                String statusID = mPersonDBAccessor.requestStatusInList(2001, 0, position, dataItem.getEmailAddr(),
                        dataItem.getDomain(), dataItem.getStatusStr());
                if (statusID != null)
                {
                    dataItem.setStatusID(statusID);
                }
                int statusDrawbleID = SynapseUtils.getStatusDrawableID(dataItem.getStatusID());
                Bitmap statusBitmap = ImageUtils.decodeResource(getContext().getResources(), statusDrawbleID);
                viewHolder.btnStatus.setImageBitmap(statusBitmap);
                viewHolder.btnStatus.setTag(dataItem);
                viewHolder.btnStatus.setOnClickListener(mOnClickListener);
                viewHolder.btnStatus.setVisibility(SynapseUtils.isFlavorname_eMC() ? View.GONE : View.VISIBLE);
            }
            else
            {
                viewHolder.btnStatus.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
    public class ViewHolder
    {
        public ImageView   ivThumbImg;
        public TextView   tvName;
        public TextView   tvRank;
        public TextView   tvStatusMsg;
        public TextView   tvAdd;
        public ImageButton btnStatus;

        private ViewHolder() {}
    }
}
