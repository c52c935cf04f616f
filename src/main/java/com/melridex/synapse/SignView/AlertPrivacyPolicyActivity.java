/*
 * Shows a scrollable HTML page with a checkbox and one button, in one of two modes: a notice when
 * the intent's type extra is "noti", otherwise a privacy-policy consent screen. The page text
 * comes from an intent extra, or else from the profile held in config. In consent mode a checked
 * box sends an account update carrying the current time in seconds, and the screen closes only
 * when the engine reports success through the listener methods. The activity is registered as an
 * engine listener in onCreate and removed in onDestroy. In notice mode the button always closes
 * the screen, marking the message read first if the box is checked.
 */
package com.melridex.synapse.SignView;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melridex.neutron.android.SKVParser;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

import java.util.Date;

import app.audio.SnailPhoneManager;
import app.audio.UserAccountInfoUpdateListener;

public class AlertPrivacyPolicyActivity extends BaseActivity implements UserAccountInfoUpdateListener {
    private CircularProgressView mPrgressView;
    private CheckBox mCheckBox;
    private Button mBtnNext;
    private WebView mWebView;

    private void loadContent(String content) {
        // The fragment is wrapped in a full page with a white background, and break-all lets long
        // unbroken strings wrap instead of widening the page. Cache and history are cleared so
        // stale content is never shown.
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body bgcolor=\"#ffffff\" style=\"word-break:break-all\">" + content + "</body></html>";
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
    }

    /**
     * Used when no content was found, so the view shows a blank white page rather than nothing.
     */
    private void resetWebView() {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.loadDataWithBaseURL(null, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><body bgcolor=\"#ffffff\"></body></html>", "text/html", "utf-8", null);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_privacy_policy);
        // When doCheckDead reports true, the screen returns RESULT_CANCELED and closes before any
        // listener or web setting is set up.
        if (SynapseService.doCheckDead(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final String alert_type = getIntent().getStringExtra("com.melridex.synapse.AlertPrivacyPolicy.Type");
        Log.i("BaseActivity","[AlertPrivacyPolicyActivity.onCreate] alert_type = " + alert_type );
        mWebView = findViewById(R.id.alert_privacy_policy_webView);
        mCheckBox = findViewById(R.id.alert_privacy_policy_cbAgree);
        mBtnNext = findViewById(R.id.alert_privacy_policy_btnNext);
        mPrgressView = findViewById(R.id.alert_privacy_policy_progressView);

        // Both this test and the later "noti".equals calls give false for a missing type, so a
        // missing extra means consent mode.
        if ( alert_type != null && alert_type.equals("noti") ) {
            TextView mTitle = findViewById(R.id.alert_privacy_policy_title);
            mTitle.setText(R.string.text_settings_notice);
            TextView  mCheckMessage = findViewById(R.id.alert_check_message);
            mCheckMessage.setText("\ub2e4\uc2dc \ub744\uc6b0\uc9c0 \uc54a\uae30");
            mBtnNext.setText(R.string.button_close);
        }

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = mCheckBox.isChecked();
                if ( "noti".equals(alert_type) ) {
                    if ( checked ) {
                        IMDBAccessor mdbAccessor = SynapseService.getInstance().getIMDBAccessor();
                        // The index defaults to 0 when the intent has no such extra.
                        int msgid = getIntent().getIntExtra("com.melridex.synapse.AlertPrivacyPolicy.Content_idx", 0);
                        Log.i("BaseActivity","[AlertPrivacyPolicyActivity.mBtnNext.setOnClickListener]  Landing Noti Index =  " + msgid );
                        mdbAccessor.requestSendingReadForSingleMessage(msgid);
                    } else {
                        Log.i("BaseActivity","[AlertPrivacyPolicyActivity.mBtnNext.setOnClickListener]  Unchecked : Landing Noti");
                    }
                    finish();
                } else {
                    if (checked) {
                        // Milliseconds are divided down to whole seconds before the cast, so 5500
                        // ms becomes 5.
                        int timestamp = (int) (new Date().getTime() / 1000);
                        SKVWriter writer = new SKVWriter();
                        writer.setUInt32("up", "pits.ui32", timestamp);
                        SnailPhoneEngine.RetVal ret = SnailPhoneManager.getInstance().uamHelper.updateUserAccountInfo(null, null, writer.getDoc(), null, null, 2);
                        // The writer is released whatever the call returned.
                        writer.destroy();
                        // The screen closes when the server has taken the consent. When the request
                        // cannot be sent it shows a toast and stays open so the user can retry.
                        if (ret != SnailPhoneEngine.RetVal.OK) {
                            Toast.makeText(AlertPrivacyPolicyActivity.this, "개인정보 처리방침에 대한 동의가 실패하였습니다.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        // Consent mode never closes on an unchecked box; the user stays on the
                        // screen.
                        Toast.makeText(AlertPrivacyPolicyActivity.this, "동의하지 않으면 앱 이용이 불가합니다." + "\n" + "종료시 뒤로가기 버튼을 누르세요.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Without this registration the success callback would never reach this activity, so a
        // checked consent would never close it.
        SnailPhoneManager.getInstance().engineListener.addListener(this);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        mWebView.setWebViewClient(new Callback());

        // Follow the system font scale, capped at 120%
        float fontScale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
        // Only scales above 1.0 change the zoom: 1.1 gives 110, while 1.3 is capped to 120, and
        // 1.0 or less keeps the default.
        if (fontScale > 1.0) {
            if (fontScale >= 1.2)
                settings.setTextZoom(120);
            else
                settings.setTextZoom((int) (fontScale * 100));
        }

        // Content passed in the intent wins. Otherwise the profile's "noti" or "picont" string is
        // used, chosen by mode.
        String content = getIntent().getStringExtra("com.melridex.synapse.AlertPrivacyPolicy.Content");
        if (content == null) {
            SKVParser parser = SnailPhoneManager.getInstance().config.getProfileParser();
            if ( "noti".equals(alert_type)) {
                content = parser.getString("up", "noti");
            } else {
                content = parser.getString("up", "picont");
            }
        }
        if (content != null)
            loadContent(content);
        else
            resetWebView();
    }

    @Override
    public void onDestroy() {
        SnailPhoneManager.getInstance().engineListener.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not a held-key repeat, goes to onKeyBackToGoHome. When that
        // returns false, default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (SynapseUtils.onKeyBackToGoHome(this, keyCode, event))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * After a successful update, the stored policy text is cleared from config and saved, and the
     * screen closes.
     */
    @Override
    public void onUpdateUserAccountInfoSuccess() {
        SKVParser parser = SnailPhoneManager.getInstance().config.getProfileParser();
        SKVWriter writer = new SKVWriter(parser.getSKV());
        // The copy keeps every other profile value and only sets "picont" to null before it is
        // handed back to config.
        writer.setString("up", "picont", null);
        SnailPhoneManager.getInstance().config.refreshMyProfile(writer.getDoc());
        writer.destroy();
        finish();
    }

    /**
     * A failed update takes no action here, so the screen remains open with the checkbox as it
     * was.
     */
    @Override
    public void onUpdateUserAccountInfoFailure(SnailPhoneEngine.ErrorType errType, SnailPhoneEngine.ReasonType reason, String msg) {
    }


    /**
     * Shows the progress view while a page loads and hides it when loading ends.
     */
    public class Callback extends WebViewClient {
        private Callback() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load the link itself instead of passing it to
            // another app.
            return false;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mPrgressView.setVisibility(View.INVISIBLE);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mPrgressView.setVisibility(View.VISIBLE);
        }
    }


}
