/*
 * Hosts the personal info screen opened from settings. PersonInfoManager builds the UI in onCreate
 * and also receives every activity result, so the manager exists before any result arrives.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;

import com.jalvotra.expenser.manager.PersonInfoManager;

/**
 * 设置里的个人信息页，界面和逻辑都在 PersonInfoManager（设置版）里
 */
public class PersonalInfoActivity extends BaseActivity {
	private PersonInfoManager mPersonInfoManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPersonInfoManager = PersonInfoManager.initByFromPage(this, PersonInfoManager.PAGE_FROM_SETTING);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 拍照、相册、裁剪的结果交给 manager
		mPersonInfoManager.onActivityResult(requestCode, resultCode, data);
	}
}
