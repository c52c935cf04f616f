/*
 * Hosts an in-app browser screen that loads a home URL from the engine preferences, or a fixed
 * address when that value is missing or empty. onCreate runs first: it wires the toolbar buttons
 * to onClick, configures the WebView and installs the Callback client. Callback's page start and
 * finish events toggle the progress spinner, swap the reload and stop buttons and refresh whether
 * back and forward are enabled. onClick maps each toolbar button to a navigation call, and
 * loadHome is shared by startup and the home button.
 */
package com.melridex.synapse.WebView;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.widget.CircularProgress.CircularProgressView;

import audio.PhoneManager;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class WebActivity extends BaseActivity implements View.OnClickListener
{
	private ImageButton mBtnBackward;
	private ImageButton mBtnForward;
	private ImageButton mBtnReload;
	private ImageButton mBtnStop;
	private ImageButton mBtnHome;
	private CircularProgressView mPrgressView;
	private WebView mWebView;
	private String mHomeUrl;
	
	// WebViewClient that keeps the toolbar in step with page loads; its constructor is private, so
	// only this activity creates it.
	public class Callback extends WebViewClient
	{
		private Callback() {}

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	    	super.onPageStarted(view, url, favicon);
	    	// For the whole load the spinner is shown and stop replaces reload, until
	    	// onPageFinished reverses both.
	    	mPrgressView.setVisibility(View.VISIBLE);
	    	mBtnReload.setVisibility(View.INVISIBLE);
	    	mBtnStop.setVisibility(View.VISIBLE);
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	    	super.onPageFinished(view, url);
	    	// Back and forward are re-evaluated only here, so their enabled state reflects the
	    	// history after each finished load.
	    	mPrgressView.setVisibility(View.INVISIBLE);
	        if (mWebView.canGoBack())
	        {
	        	mBtnBackward.setEnabled(true);
	        } else
	        {
	        	mBtnBackward.setEnabled(false);
	        }
	        
	        if (mWebView.canGoForward())
	        {
	        	mBtnForward.setEnabled(true);
	        } else 
	        {
	        	mBtnForward.setEnabled(false);
	        }
	        mBtnReload.setVisibility(View.VISIBLE);
	    	mBtnStop.setVisibility(View.INVISIBLE);
	    }
	    
	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false lets the WebView itself load every link, so navigation stays inside
			// this screen.
			return false;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Any certificate error cancels the load instead of proceeding with the page.
			handler.cancel();
		}
	}
	
	private void loadHome()
	{
		// The spinner is shown before loading so it appears even before onPageStarted fires.
		mPrgressView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(mHomeUrl);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        // When this check returns true, the activity ends with RESULT_CANCELED and skips all
        // setup, so none of the view fields are assigned.
        if (SynapseService.doCheckDead(this))
        {
        	setResult(RESULT_CANCELED);
    		finish();
    		return;
        }
        mWebView = (WebView)findViewById(R.id.web_webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mBtnBackward = (ImageButton)findViewById(R.id.web_ibtnBackward);
        mBtnForward = (ImageButton)findViewById(R.id.web_ibtnForward);
        mBtnReload = (ImageButton)findViewById(R.id.web_ibtnReload);
        mBtnStop = (ImageButton)findViewById(R.id.web_ibtnStop);
        mBtnHome = (ImageButton)findViewById(R.id.web_ibtnHome);
        mBtnBackward.setOnClickListener(this);
        mBtnForward.setOnClickListener(this);
        mBtnReload.setOnClickListener(this);
        mBtnStop.setOnClickListener(this);
        mBtnHome.setOnClickListener(this);
        findViewById(R.id.web_btnClose).setOnClickListener(this);
        mPrgressView = (CircularProgressView)findViewById(R.id.web_progressView);
        String url = PhoneManager.getInstance().config.engine.getPreferences().getString("web", "url");
        // A null or empty preference value falls back to the default home URL.
        if (url != null && url.length() > 0)
        {
        	mHomeUrl = url;
        } else 
        {
        	mHomeUrl = "http://www.webhome.example";
		}
        WebSettings s = mWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setBuiltInZoomControls(true);
        // Pinch zoom stays enabled, while the on-screen zoom buttons are hidden on API 11 and
        // above.
        if (SystemInfo.Version.sdkAboveOrEqual(android.os.Build.VERSION_CODES.HONEYCOMB))
        {
        	s.setDisplayZoomControls(false);
        }
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        mWebView.setWebViewClient(new Callback());
        // History is cleared before the first load, so the home page starts with nothing to go
        // back to.
        mWebView.clearHistory();
        // Follow the system font scale, capped at 120%
        float ft = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1.f);
        // A scale at or below 1 keeps the WebView's default text zoom; for example, 1.1 gives 110
        // and 1.3 is capped to 120.
        if (ft > 1.f)
        {
	        if (ft >= 1.2d)
	        {
	        	s.setTextZoom(120);	
			} else 
			{
				s.setTextZoom((int)(ft * 100));
			}
        }
        
        loadHome();
    }

	@Override
	public void onClick(View v)
	{
		// Any id not listed below falls through to default and does nothing.
		switch (v.getId())
        {
            case R.id.web_btnClose:
            {
                finish();
                break;
            }
            case R.id.web_ibtnBackward:
            {
            	// The canGoBack and canGoForward checks turn a press into a no-op when there is no
            	// history, which matters before the first onPageFinished has set the button
            	// states.
            	if (mWebView.canGoBack())
            	{
            		mWebView.goBack();	
            	}
                break;
            }
            case R.id.web_ibtnForward:
            {
                if (mWebView.canGoForward())
                {
                	mWebView.goForward();
                }
                break;
            }
            case R.id.web_ibtnReload:
            {
            	// Reload and stop act on the current page, and Callback swaps which of the two is
            	// visible.
            	mWebView.reload();
                break;
            }
            case R.id.web_ibtnStop:
            {
                mWebView.stopLoading();
                break;
            }
            case R.id.web_ibtnHome:
            {
                loadHome();
                break;
            }
            default:
            {
                break;
            }
        }
	}
}
