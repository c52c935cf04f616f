/*
 * Tracks failed passcode attempts and a timed lockout, and keeps both the remaining wait and a
 * second try counter in the "passcode" SharedPreferences. There are two counters. One is in
 * memory, resets to MAX_TRY_COUNT, and starts a 30-second countdown when it reaches zero. The
 * other is the inner RemainTryCount, which is persisted and takes its limit from the app-lock
 * config. The countdown runs on a Timer thread: each second it notifies the listener, decrements,
 * saves the value, and at zero stops itself and restores the in-memory count.
 * createRemainTryCountObj must run before resetTryCount, decreaseTryCount or doNeedLock, which
 * dereference that object.
 */
package com.melridex.synapse.MiscCommonView;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

import app.audio.SnailPhoneManager;

public class PasscodeContext
{
	// Constants
	public static final int MAX_TRY_COUNT		=	5;
	public static final int MAX_WAIT_SECONDS	=	30; 

    /////////////////////////////////////////////////////////////
    //
    // constructor
    //
	public PasscodeContext(Context p_context)
	{
		mContext = p_context;

		mIsPasscodeNeeded = true;
		mRemainTryCount	= MAX_TRY_COUNT;
		mRemainWaitSeconds = 0;
		mLockingTimer = null;
	}

    //////////////////////////////////////////////////////////////
    //
    // Private variables
    //
	private boolean mNeedLock;

	private Context mContext;

	private boolean mIsPasscodeNeeded;

	private int mRemainTryCount;

	/**
	 * Seconds left in the current lockout; the Timer thread decrements it under this object's
	 * lock.
	 */
	private int mRemainWaitSeconds;
	
	/**
	 * Non-null exactly while a countdown is running, which is what isLocking reports.
	 */
	private Timer mLockingTimer;
	
	private PasscodeListener mListener = null;
    /**
     * Stays null until createRemainTryCountObj creates it; later calls keep the same object.
     */
    private RemainTryCount mRemainTryCountObj = null;
    
    //---------------------------------------------------------
    // [ Listener Interface definition ]
    //---------------------------------------------------------
	public interface PasscodeListener
	{
    	public void onRemainWaitTimeUpdated(int uncheckedTime);
	}	

    //---------------------------------------------------------
    // [ Listener Interface Actions ]
    //---------------------------------------------------------
	public synchronized void setListener(PasscodeListener listenerObj)
	{
		mListener = listenerObj;
	}

    //---------------------------------
    // Class RemainTryCount
    //---------------------------------
    public class RemainTryCount
    {
		private int mMaxTryCount;
    	private int mCount;

    	public RemainTryCount()
    	{
    		// A configured try count of zero disables locking and leaves mMaxTryCount at 0, so the
    		// prefs default read below is also 0.
    		if(SnailPhoneManager.getInstance().config.parserHolder.getAppLockTryCount() == 0)
    		{
    			mNeedLock = false;
    		}
    		else
    		{
    			mNeedLock = true;
    			mMaxTryCount = SnailPhoneManager.getInstance().config.parserHolder.getAppLockTryCount();
    		}

        	// A stored count wins over the configured limit, so remaining tries survive a restart;
        	// for example, config 5 and stored 2 give mCount 2.
        	mCount = getRemainTryCountFromPrefs();
    	}

    	private int getRemainTryCountFromPrefs()
    	{
    		SharedPreferences prefs = mContext.getSharedPreferences("passcode", Context.MODE_PRIVATE);
    		return prefs.getInt("passcode_remain_try_count", mMaxTryCount);
    	}

    	private void setRemainTryCountFromPrefs(int remainCount)
    	{
    		SharedPreferences.Editor editor = mContext.getSharedPreferences("passcode", Context.MODE_PRIVATE).edit();
    		editor.putInt("passcode_remain_try_count", remainCount);
    		// commit writes synchronously, so the new count is on disk before decrease or reset
    		// returns.
    		editor.commit();
    	}

    	//
    	// Methods for RemainTryCount
    	//
    	public int  decrease()
    	{
    		int currentCount = mCount;

    		// Clamped at zero: with mCount 0 the result is -1, then 0, so repeated failures keep
    		// returning 0; this counter never starts the timer.
    		currentCount--;
    		if(currentCount < 0)
    		{
    			currentCount = 0;
    		}

    		setRemainTryCountFromPrefs(currentCount);
    		mCount = currentCount;

    		return currentCount;
    	}

    	public boolean doNeedLock()
    	{
    		return mNeedLock;
    	}

    	public int getCount()
    	{
    		return mCount;
    	}

    	public void reset()
    	{
    		// Re-reads the config so that a changed limit takes effect on reset.
    		mMaxTryCount = SnailPhoneManager.getInstance().config.parserHolder.getAppLockTryCount();
    		mCount = mMaxTryCount;

    		setRemainTryCountFromPrefs(mCount);
    	}
    }

    //---------------------------------
    // Public methods
    //---------------------------------
    public synchronized boolean isLocking()
	{
		if(mLockingTimer != null)
		{
			return true;
		}
		return false;
	}
    
	public void createRemainTryCountObj()
	{
		if(mRemainTryCountObj == null)
		{
			mRemainTryCountObj = new RemainTryCount();
		}
	}
	
	public synchronized int decreaseRemainTryCount()
	{
		// remainCount equals the new field value, and the lockout starts only on the call that
		// hits exactly zero. Five failures return 4, 3, 2, 1, 0 and start 30 seconds; further
		// calls go negative until the timer ends and resets the count.
		int remainCount = mRemainTryCount - 1; 
		mRemainTryCount--;
		
		if(remainCount == 0)
		{
			startLockingTimer(MAX_WAIT_SECONDS);
		}
		
		return remainCount;
	}
	
	public synchronized void onNormalViewStarted()
	{
		// Resumes a countdown interrupted earlier; if 12 seconds were saved, the lock restarts at
		// 12.
		int remainWaitSeconds = getRemainWaitSecondsFromPrefs();
		if(remainWaitSeconds > 0)
		{
			startLockingTimer(remainWaitSeconds);
		}
	}
	
	public synchronized void resetRemainTryCount()
	{
		mRemainTryCount = MAX_TRY_COUNT;
	}
	
	/**
	 * Throws a NullPointerException unless createRemainTryCountObj ran first.
	 */
	public void resetTryCount()
	{
		mRemainTryCountObj.reset();
	}
	
	public int decreaseTryCount()
	{
		return mRemainTryCountObj.decrease();
	}

	//---------------------------------
	// Private methods
	//---------------------------------
	private int getRemainWaitSecondsFromPrefs()
	{
		SharedPreferences prefs = mContext.getSharedPreferences("passcode", Context.MODE_PRIVATE);
		return prefs.getInt("passcode_remain_wait_sec", /* defValue = */ 0);
	}
	
	private void setRemainWaitSecondsFromPrefs(int remainWaitSeconds)
	{
		SharedPreferences.Editor editor = mContext.getSharedPreferences("passcode", Context.MODE_PRIVATE).edit();
		editor.putInt("passcode_remain_wait_sec", remainWaitSeconds);
		editor.commit();
	}
	
	private void startLockingTimer(int seconds)
	{
		// Stops any running countdown so that only one timer ticks at a time.
		if(mLockingTimer != null)
		{
			mLockingTimer.cancel();
        	mLockingTimer.purge();
        	mLockingTimer = null;
		}

		mRemainWaitSeconds = seconds;
		// Saved at once so that onNormalViewStarted can resume the lock after a restart.
		setRemainWaitSecondsFromPrefs(seconds);
		
		mLockingTimer = new Timer();
		// The first tick runs immediately (delay 0), then every 1000 ms on the Timer's own thread,
		// so the listener is not called on the UI thread.
		mLockingTimer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				updateRemainWaitTime();
			}
		}, 0, 1000); 
	}

	private synchronized void updateRemainWaitTime()
	{
		if(mRemainWaitSeconds > 0)
		{
			if(mListener != null)
			{
				// Reports before decrementing, so a 30-second lock reports 30 down to 1, and the
				// next tick ends the lock and reports 0.
				mListener.onRemainWaitTimeUpdated(mRemainWaitSeconds);
			}
			mRemainWaitSeconds--;
		}
		else
		{
			// Ending the countdown nulls the timer, so isLocking turns false, and the in-memory
			// tries return to MAX_TRY_COUNT.
			mLockingTimer.cancel();
        	mLockingTimer.purge();
        	mLockingTimer = null;

        	mRemainTryCount = MAX_TRY_COUNT;
        	mRemainWaitSeconds = 0;
        	if(mListener != null)
        	{
       			mListener.onRemainWaitTimeUpdated(0);
        	}
		}
		
		// Saved on every tick, including the final 0, so a finished lockout leaves no positive
		// wait in prefs.
		setRemainWaitSecondsFromPrefs(mRemainWaitSeconds);
	}

    public synchronized int getRemainWaitSeconds()
	{
		return mRemainWaitSeconds;
	}

    //---------------------------------
    // Public methods ( Getter and Setter )
    //---------------------------------
	public boolean isPasscodeNeeded()
	{
		return mIsPasscodeNeeded;
	}

	public void setPasscodeNeeded(boolean isNeeded)
	{
		mIsPasscodeNeeded = isNeeded;
	}
	
	public boolean doNeedLock()
	{
		return mRemainTryCountObj.doNeedLock();
	}
}
