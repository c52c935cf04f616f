/*
 * Hosts the notice screen: it inflates a top bar chosen by the system night mode, inflates the
 * main layout, and hands both containers to NoticeMain, which carries the screen's behaviour.
 * Before any of that, the activity finishes with RESULT_CANCELED if the global service is reported
 * dead or is missing. Resume and destroy are forwarded to NoticeMain, and the Back key consults
 * it.
 */
package com.melridex.synapse.TabMore.NoticeView;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

public class NoticeListActivity extends BaseActivity {
	
	private NoticeMain mNoticeMain;
	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		
		// Both early exits return before mNoticeMain is created, leaving it null.
		if (SynapseService.doCheckDead(this)) {
        	setResult(RESULT_CANCELED);
            finish();
            return;
        }
		// make sure global service is there
        if (SynapseService.getInstance() == null) {
        	setResult(RESULT_CANCELED);
            finish();
            return;
        }
		
		LinearLayout llTopbar = (LinearLayout) findViewById(R.id.notice_llTopbar);
		Boolean isDarkMode = false;
		// Only the night bits of uiMode are compared; UI_MODE_NIGHT_YES selects the dark top bar,
		// and the other values keep the light one.
		int nightModeFlags = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;

        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
            	isDarkMode = true;
            	break;

            case Configuration.UI_MODE_NIGHT_NO:
            	isDarkMode = false;
            	break;
            	
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            	isDarkMode = false;
            	break;
        }
        
		if (!isDarkMode) {
			getLayoutInflater().inflate(R.layout.notice_topbar, llTopbar);
		}else {
			getLayoutInflater().inflate(R.layout.notice_topbar_v2, llTopbar);
		}
		
		LinearLayout llMain = (LinearLayout) findViewById(R.id.notice_llMain);
		getLayoutInflater().inflate(R.layout.notice_main, llMain);
		// NoticeMain is built only after both layouts are inflated into their containers.
		mNoticeMain = new NoticeMain(this, llTopbar, llMain);
		
		

		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Not created when onCreate finished early
		if (mNoticeMain != null) {
			mNoticeMain.onDestroy();
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press skips the default handling while NoticeMain reports its web content
		// as visible; repeats and other keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (mNoticeMain.getWvContentVisibility()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onResume() {
		super.onResume();
		mNoticeMain.onResume();
	}
	
	
	
	
}
