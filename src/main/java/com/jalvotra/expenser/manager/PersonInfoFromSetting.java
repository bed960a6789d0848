/*
 * Handles the personal info screen reached from settings. It sets the settings layout, wires the
 * back, OK, nickname-clear and tags controls to the shared click listener and sets the title. On a
 * load failure it shows the note, closes the progress and finishes the activity.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.util.NetBlockProgress;

public class PersonInfoFromSetting extends PersonInfoManager {

	protected PersonInfoFromSetting(Activity activity) {
		super(activity);
	}
	
	@Override
	public void initViews(){
		// The layout is set first so it is in place when the base initialisation runs.
		mActivity.setContentView(R.layout.activity_setting_personal_info);
		super.initViews();
	}
	
	@Override
	protected void initPersonalInfoViews(){
		super.initPersonalInfoViews();
		View view = mActivity.findViewById(R.id.btnBack);
		view.setOnClickListener(mOnClickListener);
		
		view = mActivity.findViewById(R.id.btnOK);
		view.setOnClickListener(mOnClickListener);
		
		view = mActivity.findViewById(R.id.ImageView_Nickname_Delete);
		view.setOnClickListener(mOnClickListener);
		
		view = mActivity.findViewById(R.id.RelativeLayout_Tags);
		view.setOnClickListener(mOnClickListener);
		
		((TextView)mActivity.findViewById(R.id.title)).setText(R.string.settings_title);
	}
	
	@Override
	protected void loadFaid(String note) {
		// 异常，关闭页面
		Toast.makeText(mActivity, note, 1000).show();
		NetBlockProgress.dismiss();
		mActivity.finish();
	}

}
