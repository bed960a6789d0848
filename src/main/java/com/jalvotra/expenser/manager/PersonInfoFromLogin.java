/*
 * Handles the login-time personal info step: when loading fails, it shows the note, closes the
 * progress and sends the CompleteInfoActivity back one step. The activity given must be a
 * CompleteInfoActivity for that cast to work.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.widget.Toast;

import com.jalvotra.expenser.CompleteInfoActivity;
import com.jalvotra.expenser.util.NetBlockProgress;

public class PersonInfoFromLogin extends PersonInfoManager {

	public PersonInfoFromLogin(Activity activity) {
		super(activity);
		
	}

	@Override
	protected void loadFaid(String note) {
		// 异常，回到上一步
		Toast.makeText(mActivity, note, 1000).show();
		NetBlockProgress.dismiss();
		((CompleteInfoActivity)mActivity).backToLastStep();
	}

}
