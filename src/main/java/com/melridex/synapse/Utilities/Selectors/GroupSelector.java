/*
 * Builds a list dialog of contact group names and hands the tapped name to a DialogListener. When
 * default groups are requested, the list is the three default groups, then the given groups that
 * match neither a default nor the favorites mark (ignoring case), then the unlabeled group last.
 * Otherwise it is the given groups minus exact favorites-mark matches. The constructor builds the
 * dialog once, show() displays it, and the click handler indexes the same mGroups list the adapter
 * displays.
 */
package com.melridex.synapse.Utilities.Selectors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import com.melridex.synapse.R;

import java.util.ArrayList;

public class GroupSelector {

	public interface DialogListener {
	    void onGroupSelected(String group);
	}
	
	private AlertDialog mGroupSelectDialog;
	private DialogListener mListener;
	private ArrayList<String> mGroups;
	
	/**
	 * groups may be null or empty; in the default branch the list still holds the three defaults
	 * plus the unlabeled group.
	 */
	public GroupSelector(Context context, String[] groups, boolean needDefaultGroups, DialogListener listener) {

		Resources resources = context.getResources();
        
		String titleGroup = resources.getString(R.string.text_unlabeled_group);
		
		mListener = listener;

		String favoritesTxt = context.getString(R.string.text_favorite_section_mark);
		mGroups = new ArrayList<String>();
		if (needDefaultGroups) {
			mGroups.add(resources.getString(R.string.text_family));
			mGroups.add(resources.getString(R.string.text_friends));
			mGroups.add(resources.getString(R.string.text_colleagues));

			if (groups != null && groups.length > 0 ) {
				boolean add = true;
	            int groupCount = groups.length;
	            // the trailing unlabeled group is skipped here and appended at the end
	            if(groups[groupCount-1].equals(titleGroup)) {
	            	groupCount--;
	            }

	            // Example: groups {"Work", "FRIENDS", unlabeled} gives groupCount 2; "Work" is
	            // kept, and "FRIENDS" matches the friends default ignoring case, so it is dropped.
	            for(int i = 0; i < groupCount; i++) {
		            add = true;
	            	// Only indexes 0 to 2, the defaults, are compared, so a name repeated within
	            	// groups is added each time it appears.
	            	for(int j = 0; j < 3; j++) {
	                    if(groups[i].compareToIgnoreCase(favoritesTxt) == 0) {
		            		add = false;
		            		break;
	                    } else if(groups[i].compareToIgnoreCase(mGroups.get(j)) == 0) {
		            		add = false;
		            		break;
	                    }
	            	}

	            	if(add) {
	            		mGroups.add(groups[i]);
	            	}
	            }
			}

			mGroups.add(titleGroup);
			
		} else {
        	if (groups != null && groups.length > 0) {
		        for (String group : groups) {
		            if(group.compareTo(favoritesTxt) != 0) {
		                mGroups.add(group);
		            }
		        }             	
        	} 
		}
        
        ArrayAdapter<String> groupSelectAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, mGroups);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resources.getString(R.string.alert_title_select_group));
        builder.setAdapter(groupSelectAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onGroupSelected(mGroups.get(which));
            }
        });
        mGroupSelectDialog = builder.create();		
	}
	
	public void show() {
		mGroupSelectDialog.show();
	}
}
