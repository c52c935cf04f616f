/*
 * Activity shown over the keyguard that wakes the screen, starts the service's registration
 * worker, and closes itself after one second. If the service is dead, it finishes with
 * RESULT_CANCELED before taking any wake lock. The full wake lock taken in onCreate is released in
 * onDestroy.
 */
package com.melridex.synapse.MiscCommonView;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

public class RegWorkerActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreateWithoutActiveStateNotifier(savedInstanceState);

        getWindow().addFlags
        (
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );            

        setContentView(R.layout.reg_worker_activity);
        
        if (SynapseService.doCheckDead(this))
        {
        	setResult(RESULT_CANCELED);
        	finish();
        	return;
        }

        // take a full wake lock to turn on screen (only once the service is known to be alive);
        // onDestroy releases it
        SynapseService.getInstance().acquireWakeLockFull();
            
        Log.i("BaseActivity", "[RegWorkerActivity onCreate]" + "  >>>>>  SynapseService.getInstance().runRegWorker starts!!!");
        SynapseService.getInstance().runRegWorker(false, true, false);
        
        Handler handler = new Handler();
        // Finishing after 1000 ms triggers onDestroy, which releases the wake lock, so the screen
        // is held on for about a second.
        handler.postDelayed
        (
        	new Runnable()
        	{
				public void run()
				{
					RegWorkerActivity.this.finish();
				}
			}, 
			1000
		);
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The release goes through runIfServiceIsReady, so getInstance is only used once the
		// service is ready.
		SynapseService.runIfServiceIsReady
		(	
			new Runnable()
			{
				public void run() 
				{
					SynapseService.getInstance().releaseWakeLockFull();
				}
			}
		);
	}
}
