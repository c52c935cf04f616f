/*
 * Lets the user pick the size of photos attached in chat, from three rows: small, normal and
 * original. onCreate aborts if SynapseService.doCheckDead reports true. Otherwise it wires the
 * rows and shows a check image only on the row matching the stored int8 setting
 * "chatting"/"att_photo_size.i8". A row tap moves the check image and writes and saves the new
 * value at once, so the back button only has to close the screen.
 */
package com.melridex.synapse.TabMore.SettingsView;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import app.audio.SnailPhoneManager;

public class SettingsAttPhotoSizeActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Shared manager singleton; its config gives the settings parser and writer.
	 */
	private SnailPhoneManager mSPManager;
	
	private ImageButton bn_back;
	private	RelativeLayout rl_img_small;
	private	RelativeLayout rl_img_normal;
	private	RelativeLayout rl_img_original;
	private	ImageView iv_img_small;
	private	ImageView iv_img_normal;
	private	ImageView iv_img_original;
	
	@Override
	public void onClick(View v) {
		// Every check image is hidden first, so after the tap exactly one of them is visible.
		iv_img_small.setVisibility(ImageView.INVISIBLE);
		iv_img_normal.setVisibility(ImageView.INVISIBLE);
		iv_img_original.setVisibility(ImageView.INVISIBLE);
		
		// The index stays 0 (small) for a view that is none of the three rows. Only those rows are
		// registered with this listener.
		int size_selected = 0;
		// Rows are matched by reference against the clicked view.
		if( rl_img_small ==v){
			iv_img_small.setVisibility(ImageView.VISIBLE);
			size_selected = 0;
		}
		else if( rl_img_normal ==v){
			iv_img_normal.setVisibility(ImageView.VISIBLE);
			size_selected = 1;
		}
		else if( rl_img_original ==v){
			iv_img_original.setVisibility(ImageView.VISIBLE);
			size_selected = 2;
		}
		
		// The stored values map as 0 = small, 1 = normal, 2 = original. Each tap saves the file
		// immediately.
		mSPManager.config.getAppSettingsWriter().setInt8("chatting", "att_photo_size.i8", size_selected);
		mSPManager.config.saveAppSettingsFile();

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.settings_image );
		
		// On a dead-service check, the screen is cancelled before any view lookup or listener
		// setup.
		if (SynapseService.doCheckDead(this)) {
    		setResult(RESULT_CANCELED);
    		finish();
    		return;
    	}
		
		mSPManager = SnailPhoneManager.getInstance();
		
		iv_img_small = (ImageView)findViewById(R.id.iv_img_small);
		iv_img_normal = (ImageView)findViewById(R.id.iv_img_normal);
		iv_img_original = (ImageView)findViewById(R.id.iv_img_original);
		rl_img_small = (RelativeLayout)findViewById(R.id.rl_img_small);
		rl_img_normal = (RelativeLayout)findViewById(R.id.rl_img_normal);
		rl_img_original = (RelativeLayout)findViewById(R.id.rl_img_original);
		
		rl_img_small.setOnClickListener(this);
		rl_img_normal.setOnClickListener(this);
		rl_img_original.setOnClickListener(this);
		
		bn_back = (ImageButton)findViewById(R.id.settings_image_btnBack);
		bn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
	    		finish();
			}
		});
		
		//초기화
		iv_img_small.setVisibility(ImageView.INVISIBLE);
		iv_img_normal.setVisibility(ImageView.INVISIBLE);
		iv_img_original.setVisibility(ImageView.INVISIBLE);
		
		//선택된것만 보이도록
		int size_selected = mSPManager.config.getAppSettingsParser().getInt8("chatting", "att_photo_size.i8");
		
		// A stored value outside 0–2 leaves all three check images hidden.
		switch(size_selected){
			case 0:
				iv_img_small.setVisibility(ImageView.VISIBLE);
				break;
			case 1:
				iv_img_normal.setVisibility(ImageView.VISIBLE);
				break;
			case 2:
				iv_img_original.setVisibility(ImageView.VISIBLE);
				break;
		}	
	}
}
