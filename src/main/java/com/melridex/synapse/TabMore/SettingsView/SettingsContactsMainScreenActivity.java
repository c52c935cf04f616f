/*
 * Settings screen for choosing which contacts view (org, personal or favorites) opens first.
 * onCreate hides the rows for sources the parsed config disables, reads def_view_type from the
 * "contacts" settings section and shows one checkmark; if the stored choice names a disabled
 * source, a fallback is picked and written back through the setScreen helpers. Tapping a row
 * stores "org", "per" or "fav" and saves the settings file at once.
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

public class SettingsContactsMainScreenActivity extends BaseActivity implements View.OnClickListener {
	private SnailPhoneManager mSPManager;
    private ImageButton bn_back;

    private ImageView iv_main_screen_org;
    private ImageView iv_main_screen_personal;
    private ImageView iv_main_screen_favorites;
    private RelativeLayout rl_main_screen_org;
    private RelativeLayout rl_main_screen_personal;
    private RelativeLayout rl_main_screen_favorites;

    /**
     * Shows the org checkmark and persists "org"; onCreate calls it as a fallback after it has
     * hidden all checkmarks.
     */
    private void setScreenOrg() {
        iv_main_screen_org.setVisibility(View.VISIBLE);
        mSPManager.config.getAppSettingsWriter().setString("contacts", "def_view_type", "org");
        mSPManager.config.saveAppSettingsFile();
    }

    /**
     * Same as setScreenOrg, but stores "per" for the personal view.
     */
    private void setScreenPersonal() {
        iv_main_screen_personal.setVisibility(View.VISIBLE);
        mSPManager.config.getAppSettingsWriter().setString("contacts", "def_view_type", "per");
        mSPManager.config.saveAppSettingsFile();
    }

    /**
     * Same as setScreenOrg, but for the favorites tab ("fav").
     */
    private void setScreenFavorites() {
        iv_main_screen_favorites.setVisibility(View.VISIBLE);
        mSPManager.config.getAppSettingsWriter().setString("contacts", "def_view_type", "fav");
        mSPManager.config.saveAppSettingsFile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Boolean isDarkTheme = false;
        if ( (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ) {
            isDarkTheme = true;
        }

        if( !isDarkTheme ) {
            setContentView(R.layout.settings_contacts_main_screen);
        }else{
            setContentView(R.layout.settings_contacts_main_screen_v2);
        }

        // Check SynapseService life
        if(SynapseService.doCheckDead(this )){
            setResult(RESULT_CANCELED);
            finish();
            return ;
        }

        mSPManager = SnailPhoneManager.getInstance();

        iv_main_screen_org = (ImageView)findViewById(R.id.iv_contacts_main_screen_org);
        iv_main_screen_personal = (ImageView)findViewById(R.id.iv_contacts_main_screen_personal);
        iv_main_screen_favorites = (ImageView)findViewById(R.id.iv_contacts_main_screen_favorites);

        rl_main_screen_org = (RelativeLayout)findViewById(R.id.rl_contacts_main_screen_org);
        rl_main_screen_personal = (RelativeLayout)findViewById(R.id.rl_contacts_main_screen_personal);
        rl_main_screen_favorites = (RelativeLayout)findViewById(R.id.rl_contacts_main_screen_favorites);

        rl_main_screen_org.setOnClickListener(this);
        rl_main_screen_personal.setOnClickListener(this);
        rl_main_screen_favorites.setOnClickListener(this);

        bn_back = (ImageButton) findViewById(R.id.settings_image_btnBack);
        bn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // All three checkmarks start hidden so that the branches below show exactly one.
        iv_main_screen_org.setVisibility(View.INVISIBLE);
        iv_main_screen_personal.setVisibility(View.INVISIBLE);
        iv_main_screen_favorites.setVisibility(View.INVISIBLE);

        boolean hasOrgContacts = mSPManager.config.parserHolder.isBizContactsEnabled();
        boolean hasPersonalContacts = mSPManager.config.parserHolder.isDevContactsEnabled();
        boolean hasFavoritesContacts = mSPManager.config.parserHolder.isFavoritesEnabled();
        if ( !hasOrgContacts ){
            // GONE removes the row and its space, so a disabled source cannot be tapped.
            rl_main_screen_org.setVisibility(View.GONE);
        }
        if ( !hasPersonalContacts ){
            rl_main_screen_personal.setVisibility(View.GONE);
        }
        if ( !hasFavoritesContacts ){
            rl_main_screen_favorites.setVisibility(View.GONE);
        }

        String defViewType = mSPManager.config.getAppSettingsParser().getString("contacts", "def_view_type");
        // A null value means nothing is stored; that case shows the org checkmark without saving
        // and without checking hasOrgContacts.
        if( defViewType != null ) {
            if (defViewType.equals("org")) {
                // Fallback for a stored "org" with org disabled: favorites only when personal is
                // off and favorites is on, otherwise personal; for example, org and personal off
                // with favorites on writes "fav".
                if ( hasOrgContacts ) {
                    iv_main_screen_org.setVisibility(View.VISIBLE);
                }else if( !hasPersonalContacts && hasFavoritesContacts ){
                    setScreenFavorites();
                }else{
                    setScreenPersonal();
                }
            } else if (defViewType.equals("per")) {
                if (hasPersonalContacts) {
                    iv_main_screen_personal.setVisibility(View.VISIBLE);
                }else if( !hasOrgContacts && hasFavoritesContacts ){
                    setScreenFavorites();
                }else{
                    setScreenOrg();
                }
            } else {
                // Any stored value other than "org" or "per" is treated as favorites; if favorites
                // is disabled, org is tried before personal.
                if (hasFavoritesContacts) {
                    iv_main_screen_favorites.setVisibility(View.VISIBLE);
                }else if( hasOrgContacts ){
                    setScreenOrg();
                }else {
                    setScreenPersonal();
                }
            }
        }else{
            iv_main_screen_org.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Clears every checkmark and shows the tapped row's; value stays "org" if the view matches
        // none of the rows.
        iv_main_screen_org.setVisibility(View.INVISIBLE);
        iv_main_screen_personal.setVisibility(View.INVISIBLE);
        iv_main_screen_favorites.setVisibility(View.INVISIBLE);
        String value = "org";
        if(rl_main_screen_org == view) {
            iv_main_screen_org.setVisibility(View.VISIBLE);
            value = "org";
        }else if(rl_main_screen_personal == view) {
            iv_main_screen_personal.setVisibility(View.VISIBLE);
            value = "per";
        }else if(rl_main_screen_favorites == view) {
            iv_main_screen_favorites.setVisibility(View.VISIBLE);
            value = "fav";
        }
        mSPManager.config.getAppSettingsWriter().setString("contacts", "def_view_type", value);
        mSPManager.config.saveAppSettingsFile();

    }
}
