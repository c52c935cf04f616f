/*
 * Shows a web page in an in-app browser screen with back, forward, reload/stop, home and close
 * buttons. onCreate picks the home URL from the launching intent, then from the "web"/"url" entry
 * of the configuration spec, then a fixed default. It sets up the WebView and calls loadHome. The
 * Callback client keeps navigation on HTTPS, refuses pages with certificate errors, and swaps the
 * reload and stop buttons and the progress spinner as loads start and finish. onClick maps each
 * toolbar button to the matching WebView action.
 */
package com.melridex.synapse.TabMore.WebView;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melridex.neutron.android.SKVParser;
import com.melridex.neutron.android.SystemInfo;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class WebActivity extends BaseActivity implements View.OnClickListener {
	private WebView mWebView;
	private ImageButton mBtnBackward;
	private ImageButton mBtnForward;
	private ImageButton mBtnReload;
	private ImageButton mBtnStop;
	private ImageButton mBtnHome;
	private TextView mTvTitle;
	private CircularProgressView mPrgressView;

	// Home address used by loadHome. It is rewritten in place the first time a notice URL is
	// signed, so later home loads reuse that signed URL.
	private String mHomeUrl;
	private void loadHome() {
		mPrgressView.setVisibility( View.VISIBLE );
		// Notice pages get the organisation, account and a signed timestamp appended
		if ( mHomeUrl.contains( "/notice" ) && !mHomeUrl.contains( "notice/" ) ) {
			SnailPhoneConfig engine = SnailPhoneManager.getInstance().config;
			engine.getMyPerson();
			mHomeUrl += "/" + engine.getOrgCode();
			mHomeUrl += "," + engine.getObjName();
			mHomeUrl += "@" + engine.getSipRealm();
			// Unix time in seconds. The same value is appended to the URL and included in the
			// hashed string, so the URL carries the timestamp that was hashed.
			long ts = System.currentTimeMillis() / 1000;
			mHomeUrl += "," + String.valueOf( ts );
			// The hashed input is orgCode:timestamp:passphrase, with the passphrase read from the
			// user authinfo config. Only its MD5 digest enters the URL, giving
			// base/ORG,NAME@REALM,TS,DIGEST.
			String	pw = engine.getOrgCode() + ":" + String.valueOf( ts ) + ":"
					+ engine.getConfigString( SnailPhoneEngine.ConfigType.User, "authinfo", "obj_passphrase" );
			String	pwmd5 = SynapseUtils.getMD5DigestString( pw );
			mHomeUrl += "," + pwmd5;
		}
		
		mWebView.loadUrl( mHomeUrl );
	}
	
	// WebView client installed in onCreate. Its page-start and page-finish hooks keep the toolbar
	// in step with the loading state.
	public class Callback extends WebViewClient {
		private Callback() {
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view,
				String url ) {
			// A plain http link is reloaded as https, and returning true marks the navigation as
			// handled here. Returning false lets the WebView load other URLs itself.
			if ( url.startsWith( "http:" ) ) {
				view.loadUrl( url.replaceFirst( "http:", "https:" ) );
				return true;
			}
			else
				return false;
		}
		
		@Override
		public void onReceivedSslError( WebView view, SslErrorHandler
				handler, SslError error ) {
			// Cancelling makes the WebView refuse any page whose certificate check fails instead
			// of showing it.
			handler.cancel();
		}
		
		@Override
		public void onPageStarted( WebView view, String url, Bitmap bitmap ) {
			super.onPageStarted( view, url, bitmap );
			mPrgressView.setVisibility( View.VISIBLE );
			mBtnReload.setVisibility( View.INVISIBLE );
			mBtnStop.setVisibility( View.VISIBLE );
		}
		
		@Override
		public void onPageFinished( WebView view, String url ) {
			super.onPageFinished( view, url );
			mPrgressView.setVisibility( View.INVISIBLE );
			// Back and forward buttons are enabled from the WebView history after each finished
			// load; page start does not touch them.
			if ( mWebView.canGoBack() )
				mBtnBackward.setEnabled( true );
			else
				mBtnBackward.setEnabled( false );
			if ( mWebView.canGoForward() )
				mBtnForward.setEnabled( true );
			else
				mBtnForward.setEnabled( false );
			mBtnReload.setVisibility( View.VISIBLE );
			mBtnStop.setVisibility( View.INVISIBLE );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.web );
		// If doCheckDead reports true, the screen closes with RESULT_CANCELED before any view
		// lookup. The return keeps the rest of onCreate from running on a finishing activity.
		if ( SynapseService.doCheckDead( this ) ) {
			setResult( RESULT_CANCELED );
			finish();
			return;
		}
		
		mWebView = (WebView) findViewById( R.id.web_webView );
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled( true );
		mBtnBackward = (ImageButton) findViewById( R.id.web_ibtnBackward );
		mBtnForward = (ImageButton) findViewById( R.id.web_ibtnForward );
		mBtnReload = (ImageButton) findViewById( R.id.web_ibtnReload );
		mBtnStop = (ImageButton) findViewById( R.id.web_ibtnStop );
		mBtnHome = (ImageButton) findViewById( R.id.web_ibtnHome );
		mBtnBackward.setOnClickListener( this );
		mBtnForward.setOnClickListener( this );
		mBtnReload.setOnClickListener( this );
		mBtnStop.setOnClickListener( this );
		mBtnHome.setOnClickListener( this );
		findViewById( R.id.web_btnClose ).setOnClickListener( this );

		mPrgressView = (CircularProgressView) findViewById( R.id.web_progressView );

		SKVParser ini = SnailPhoneManager.getInstance().config.parserHolder.getSpec();
		mTvTitle = (TextView) findViewById( R.id.web_tvTitle );

		Intent intent = getIntent();
		String title = intent.getStringExtra( "com.melridex.synapse.WebView.Title" );
		if ( title != null && title.length() > 0 )
			mTvTitle.setText( title );
		String url = intent.getStringExtra( "com.melridex.synapse.WebView.Url" );
		// A URL from the intent takes priority over the configured one, and an empty string counts
		// as missing at both levels.
		if ( url != null && url.length() > 0 ) {
			Log.i( "BaseActivity", "WebView url 0 " + url );
			mHomeUrl = url;
		}
		else {
			url = ini.getString( "web", "url" );
			Log.i( "BaseActivity", "WebView url " + url );
			if ( url != null && url.length() > 0 )
				mHomeUrl = url;
			else
				mHomeUrl = "https://www.vendor.example";
		}

		settings.setJavaScriptEnabled( true );
		settings.setBuiltInZoomControls( true );
		// Pinch zoom stays on, but the on-screen zoom buttons are hidden on Honeycomb and later.
		if ( SystemInfo.Version.sdkAboveOrEqual( Build.VERSION_CODES.HONEYCOMB ) )
			settings.setDisplayZoomControls( false );
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		mWebView.setWebViewClient( new Callback() );
		
		// To apply large font to web view
		float	fontScale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1);
	    // Text zoom follows the system font scale above 1.0, capped at 120 percent. For example,
	    // scale 1.15 gives 115 and scale 1.3 gives 120, while scale 1.0 or less keeps the default.
	    if(fontScale > 1.0) {
	        if (fontScale >= 1.2) {
	            settings.setTextZoom(120);
	        } else {
	            int newDPI = (int)(fontScale * 100.0f);
	            settings.setTextZoom(newDPI);
	        }
	    }

		// Clearing history before the first load means the home page starts with no back entries.
		mWebView.clearHistory();
		loadHome();
	}

	@Override
	public void onClick( View view ) {
		switch ( view.getId()) {
		case R.id.web_ibtnBackward:
			if ( mWebView.canGoBack() )
				mWebView.goBack();
			break;
		case R.id.web_ibtnForward:
			if ( mWebView.canGoForward() )
				mWebView.goForward();
			break;
		case R.id.web_ibtnReload:
			mWebView.reload();
			break;
		case R.id.web_ibtnStop:
			mWebView.stopLoading();
			break;
		case R.id.web_ibtnHome:
			// Home re-runs loadHome, which signs a notice URL only if it has not been signed
			// already.
			loadHome();
			break;
		case R.id.web_btnClose:
			finish();
			break;
		}
	}
}
