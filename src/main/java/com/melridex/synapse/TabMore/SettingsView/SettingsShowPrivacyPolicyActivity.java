/*
 * Shows privacy info HTML in a WebView. onCreate uses content cached in the "generic"
 * SharedPreferences file when it is present; otherwise it asks the engine with uamGetPrivInfoCont
 * and waits for the PrivInfoCallback methods. On success the bytes are wrapped in an HTML body
 * whose background follows the night mode, and on failure the screen closes with RESULT_CANCELED.
 * The nested WebViewClient shows a progress spinner from page start to page finish, and the engine
 * listener added in onCreate is removed in onDestroy.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

import app.audio.SnailPhoneManager;
import app.audio.PrivInfoCallback;

public class SettingsShowPrivacyPolicyActivity extends BaseActivity implements PrivInfoCallback{
    private WebView mWebView;
    private CircularProgressView mProgressView;
    private ImageButton mBtnBack;
    private SnailPhoneManager mSPManager;
    private String mUrl;

    /**
     * Inserts content into the body unescaped, so it must already be HTML body markup; the
     * background is white in light mode and gray in night mode, and word-break lets long unbroken
     * strings wrap.
     */
    private void loadContent(String content){

        Boolean isDarkTheme = false;
        if ( (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ) {
            isDarkTheme = true;
        }

        String html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        if( !isDarkTheme ) {
            html += "<html><body bgcolor=\"#ffffff\" style=\"word-break:break-all\">";
        }else{
            html += "<html><body bgcolor=\"#B0B0B0\" style=\"word-break:break-all\">";
        }

        html += content;
        html +="</body></html>";

        // The cache and history are cleared before loading, so an earlier page does not stay in
        // the back history.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        // A null base URL loads the string as an inline document, not fetched from any address.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * Loads the same themed frame with an empty body, blanking whatever the WebView showed.
     */
    private void resetWebView(){
        Boolean isDarkTheme = false;
        if ( (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ) {
            isDarkTheme = true;
        }

        String html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        if( !isDarkTheme ) {
            html +="<html><body bgcolor=\"#ffffff\"></body></html>";
        }else{
            html +="<html><body bgcolor=\"#B0B0B0\"></body></html>";
        }

        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Boolean isDarkTheme = false;
        if ( (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ) {
            isDarkTheme = true;
        }

        if( !isDarkTheme ) {
            setContentView(R.layout.settings_show_privacy_policy);
        }else{
            setContentView(R.layout.settings_show_privacy_policy_v2);
        }

        // Check SynapseService life
        if(SynapseService.doCheckDead(this )){
            setResult(RESULT_CANCELED);
            finish();
            return ;
        }

        mSPManager = SnailPhoneManager.getInstance();
        // Registration is required for onGetPrivInfoContSuccess and onGetPrivInfoContFailure to
        // reach this activity.
        mSPManager.engineListener.addListener(this);

        mBtnBack = (ImageButton) findViewById(R.id.settings_show_privacypolicy_btnBack);
        mWebView = (WebView)findViewById(R.id.settings_show_privacypolicy_webView);
        mProgressView = (CircularProgressView)findViewById(R.id.settings_show_privacypolicy_progressView);

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        WebSettings webSet = mWebView.getSettings();
        // JavaScript is enabled inside the loaded content, and the built-in zoom controls are
        // turned off.
        webSet.setJavaScriptEnabled(true);
        webSet.setBuiltInZoomControls(false);
        webSet.setDefaultTextEncodingName("UTF-8");
        mWebView.setWebViewClient(new Callback());
        // A system font scale above 1.0 raises the text zoom, capped at 120: a scale of 1.1 gives
        // 110, 1.3 gives 120, and 1.0 or less keeps the WebView default.
        float fontScale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
        if( fontScale > 1.0 ) {
            if( fontScale >= 1.2 )
                webSet.setTextZoom(120);
            else
                webSet.setTextZoom((int) (fontScale * 100));
        }

        SharedPreferences sharedpreferences = getSharedPreferences("generic", Context.MODE_PRIVATE);
        String html = sharedpreferences.getString("generic_alert_content", null);
        // The engine request is made only when the cached key is missing; any stored string,
        // including one the engine never sent, is shown as-is.
        if( html!= null ) {
            loadContent(html);
        }else {
            mSPManager.engine.uamGetPrivInfoCont(0, 0L);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SynapseService.runIfServiceIsReady(new Runnable(){
            @Override
            public void run() {
                SnailPhoneManager.getInstance().engineListener.removeListener(SettingsShowPrivacyPolicyActivity.this);
            }
        });
    }

    public class Callback extends WebViewClient {
        /**
         * The private constructor is still reachable from the enclosing activity, which is the
         * only place that creates this client.
         */
        private Callback() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url ) {

            // Returning false lets the WebView load navigated links itself instead of handing them
            // to another app.
            return false;
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // The spinner stays visible from page start until onPageFinished hides it.
            mProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view,String url ){
            super.onPageFinished(view, url);
            mProgressView.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onGetPrivInfoContSuccess(long reqId, final byte[] privInfoData) {
        // new String(byte[]) decodes the bytes with the platform default charset; the load is
        // posted to the main thread because WebView calls belong there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadContent(new String(privInfoData));
            }
        });
    }

    @Override
    public void onGetPrivInfoContFailure(long reqId, SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String description) {
        // Any failure closes the screen, so no error text is shown in the WebView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
