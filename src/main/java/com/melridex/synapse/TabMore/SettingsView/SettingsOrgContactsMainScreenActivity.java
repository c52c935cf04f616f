/*
 * Settings screen for choosing the default org-contacts view, stored as def_org_view_type in the
 * "contacts" settings section. onCreate reads the stored value and shows one of two checkmarks;
 * tapping either row stores "root" or "my" and saves the settings file at once.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import app.audio.SnailPhoneManager;

public class SettingsOrgContactsMainScreenActivity extends BaseActivity implements View.OnClickListener {
	private SnailPhoneManager mSPManager;
    private ImageButton bn_back;

    private ImageView iv_main_screen_root;
    private ImageView iv_main_screen_my_div;
    private RelativeLayout rl_main_screen_all;
    private RelativeLayout rl_main_screen_my_div;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Boolean isDarkTheme = false;
        if ( (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ) {
            isDarkTheme = true;
        }

        if( !isDarkTheme ) {
            setContentView(R.layout.settings_org_contacts_main_screen);
        }else{
            setContentView(R.layout.settings_org_contacts_main_screen_v2);
        }

        // Check SynapseService life
        if(SynapseService.doCheckDead(this )){
            setResult(RESULT_CANCELED);
            finish();
            return ;
        }

        mSPManager = SnailPhoneManager.getInstance();

        // The field named root is bound to the view whose id ends in _all, and that pairing is
        // used throughout the class.
        iv_main_screen_root = (ImageView)findViewById(R.id.iv_org_contacts_main_screen_all);
        iv_main_screen_my_div = (ImageView)findViewById(R.id.iv_org_contacts_main_screen_my_div);

        rl_main_screen_all = (RelativeLayout)findViewById(R.id.rl_org_contacts_main_screen_all);
        rl_main_screen_my_div = (RelativeLayout)findViewById(R.id.rl_org_contacts_main_screen_my_div);

        rl_main_screen_all.setOnClickListener(this);
        rl_main_screen_my_div.setOnClickListener(this);

        bn_back = (ImageButton) findViewById(R.id.settings_image_btnBack);
        bn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        iv_main_screen_root.setVisibility(View.INVISIBLE);
        iv_main_screen_my_div.setVisibility(View.INVISIBLE);
        // Null or "root" checks the all row; any other string, such as "my", checks the my_div
        // row. Nothing is written back here.
        String defViewType = mSPManager.config.getAppSettingsParser().getString("contacts", "def_org_view_type");
        if( defViewType != null ) {
            if (defViewType.equals("root")) {
                iv_main_screen_root.setVisibility(View.VISIBLE);
            } else {
                iv_main_screen_my_div.setVisibility(View.VISIBLE);
            }
        }else{
            iv_main_screen_root.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Both checkmarks are cleared before one is shown; value stays "root" if the view matches
        // neither row.
        iv_main_screen_root.setVisibility(View.INVISIBLE);
        iv_main_screen_my_div.setVisibility(View.INVISIBLE);
        String value = "root";
        if(rl_main_screen_all == view) {
            iv_main_screen_root.setVisibility(View.VISIBLE);
            value = "root";
        }else if(rl_main_screen_my_div == view) {
            iv_main_screen_my_div.setVisibility(View.VISIBLE);
            value = "my";
        }
        mSPManager.config.getAppSettingsWriter().setString("contacts", "def_org_view_type", value);
        mSPManager.config.saveAppSettingsFile();

    }
}
