/*
 * Imports device contacts into the main database as an AsyncTask behind a non-cancelable progress
 * dialog. onPreExecute shows the dialog and deletes the old device contacts from the main
 * database. doInBackground then fetches every PersonItem, adds each one, publishes progress and
 * posts an insert callback, then posts finish. Callbacks run through a Handler tied to the
 * constructing thread, and cancel() sets a flag the loop checks before each item.
 */
package com.melridex.synapse.Utilities.contactSync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.MainDBHelper;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import java.util.LinkedList;

public class ContactSyncTask extends AsyncTask<Integer, String, Integer> {

	public interface Listener {
		void insert(PersonItem personItem);		
		void finish(boolean isCanceled);
	}	

	private Listener mCommand;
	
	private SynapseService mMainService;
	private MainDBHelper mMainDBHelper;
	private DevContactsDBHelper mDevContactsDBHelper;

	private Context mContext; 
	private ProgressDialog mPD;
	
	/**
	 * new Handler() binds to the looper of the thread running the constructor, which must have
	 * one.
	 */
	private Handler mHandler = new Handler();
	private boolean mIsCanceled;
	
	public ContactSyncTask(Context context, Listener command) {
		mContext = context;
		mCommand = command;
		
		mMainService = SynapseService.getInstance();
		mMainDBHelper = mMainService.getMainDBHelper();
		mDevContactsDBHelper = mMainService.getDevContactsDBHelper();

		mDevContactsDBHelper.enableGetAllPersonItems(true);			
		mIsCanceled = false;
	}
	
	/**
	 * This overloads rather than overrides AsyncTask.cancel(boolean), so the task keeps running
	 * until the loop reads the flag, and onPostExecute still dismisses the dialog.
	 */
	public void cancel() {
		mDevContactsDBHelper.enableGetAllPersonItems(false);			
		mIsCanceled = true;
	}
	
	@Override
	public void onPreExecute() {
		mPD = new ProgressDialog(mContext);
		mPD.setMessage(mContext.getString(R.string.pd_tit_importing_dev_contacts)+"\n"+mContext.getString(R.string.pd_msg_prepareing_import_dev_contacts));
		mPD.setCancelable(false);
		mPD.show();

		mMainDBHelper.deleteAllDevContacts();
		super.onPreExecute();
	}

	@Override
	public Integer doInBackground(Integer... params) {

	    LinkedList<PersonItem> persons = null;
	    
	    try {
	    	persons = mDevContactsDBHelper.getAllPersonItems();
	    }
	    catch (Exception e) {
	    	Log.i("BaseFragmentActivity", "ContactSyncTask >>>> doInBackground Exception:  " +  e.toString());
	    	// A failed fetch leaves persons null, so no progress is published and finish reports
	    	// true.
	    	mIsCanceled = true;
	    }
	    
	    if (persons != null) {
	        // With three persons the dialog shows "1 / 3", "2 / 3" and "3 / 3", ending at progress
	        // 3 of max 3.
	        int i = 1;
	        int maxProgress = persons.size();
	        publishProgress("max",Integer.toString(maxProgress));

	        for(final PersonItem personItem : persons) {
	        	if (mIsCanceled)
	        		break;

		        mMainDBHelper.addNewDevContact(personItem);
		        publishProgress("progress",Integer.toString(i),Integer.toString(i)+" / "+Integer.toString(maxProgress));
		        i++;
		        mHandler.post( new Runnable() { public void run() {
					if (mCommand != null)
						mCommand.insert(personItem);
		        }}); // add Async Ui
	        };
        }
        // Posted after every insert, so the listener receives finish last, also when the loop
        // broke early.
        mHandler.post( new Runnable() { public void run() {
			if (mCommand != null)
				mCommand.finish(mIsCanceled);
        }}); // add Async Ui
		return 0;
	}

	@Override
	public void onPostExecute(Integer id) {
		mPD.dismiss();
	}
	
	@Override
	public void onProgressUpdate(String... text) {

		if (text[0].equals("progress")) {
			mPD.setProgress(Integer.parseInt(text[1]));
			mPD.setMessage(mContext.getString(R.string.pd_tit_importing_dev_contacts)+"\n"+text[2]);
		}
		else if (text[0].equals("max")) {
			mPD.setMax(Integer.parseInt(text[1]));
		}
	}
}
