/*
 * Shows a division path as list rows, using the same list that was passed to ArrayAdapter. Row 0
 * is drawn as a plain parent with no icon, the last row as the current division in bold, and rows
 * in between with an icon in the parent colour. Inflated rows are recycled through a ViewHolder
 * stored in the row's tag.
 */
package com.melridex.synapse.TabContacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.Databases.Contact.ContactItem;
import com.melridex.synapse.Databases.Contact.DivisionItem;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;

public class DivHierarchyListAdapter extends ArrayAdapter<DivisionItem> {

  private final Activity mActivity;
  /**
   * The same list is given to the superclass, so getCount and the position lookups in getView see
   * identical data.
   */
  private final ArrayList<DivisionItem> mDivItems;
  
  public static class ViewHolder {
    public ImageView ivIcon;
    public TextView  tvDivName;
  }
  
  public DivHierarchyListAdapter(Activity activity, ArrayList<DivisionItem> divItems) {
    super(activity, R.layout.divhierarchy_item, divItems);
    mActivity = activity;
    mDivItems = divItems;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // reuse views
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with attachToRoot false, since the ListView attaches the row itself; the holder
      // is created only for new rows and kept in the tag.
      convertView = inflater.inflate(R.layout.divhierarchy_item, parent, false);

      // configure view holder
      com.melridex.synapse.TabContacts.DivHierarchyListAdapter .ViewHolder viewHolder = new com.melridex.synapse.TabContacts.DivHierarchyListAdapter .ViewHolder();
      viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.divhierarchy_item_ivIcon);
      viewHolder.tvDivName = (TextView) convertView.findViewById(R.id.divhierarchy_item_tvDivName);
      convertView.setTag(viewHolder);
    }
    
    com.melridex.synapse.TabContacts.DivHierarchyListAdapter.ViewHolder holder = (com.melridex.synapse.TabContacts.DivHierarchyListAdapter.ViewHolder)convertView.getTag();
    
    // Only getName is needed, so the DivisionItem is read through its ContactItem type.
    ContactItem contact = mDivItems.get(position);
    holder.tvDivName.setText(contact.getName());
    
    // Each branch sets visibility, typeface and colour because a recycled row keeps the previous
    // row's styling. In a one-item list, position 0 is also the last, and the first branch wins:
    // no icon, normal text.
    if(position == 0) {
      holder.ivIcon.setVisibility(View.GONE);
      holder.tvDivName.setTypeface(null, Typeface.NORMAL);
      holder.tvDivName.setTextColor(SynapseUtils.getColorCompat(mActivity,R.color.divisionHierarchyTableViewCellParentDivText));
    } else if(position == this.getCount() - 1) {
      holder.ivIcon.setVisibility(View.VISIBLE);
      holder.tvDivName.setTypeface(null, Typeface.BOLD);
      holder.tvDivName.setTextColor(SynapseUtils.getColorCompat(mActivity,R.color.divisionHierarchyTableViewCellCurDivText));
    } else {
      holder.ivIcon.setVisibility(View.VISIBLE);
      holder.tvDivName.setTypeface(null, Typeface.NORMAL);
      holder.tvDivName.setTextColor(SynapseUtils.getColorCompat(mActivity,R.color.divisionHierarchyTableViewCellParentDivText));
    }
    return convertView;
  }
}
