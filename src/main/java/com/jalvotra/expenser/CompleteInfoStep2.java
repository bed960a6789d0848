/*
 * Step 2 hands its profile fields to a PersonInfoManager bound to this activity and the shared
 * user. On nextStep it checks the email, then asks the activity to upload and advance to step 3.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.manager.PersonInfoManager;
import com.jalvotra.expenser.util.HelpUtil;

/**
 * 个人信息第二步
 *
 */
public class CompleteInfoStep2 extends CompleteInfoBase {
    private CompleteInfoActivity mActivity;
    private User mUser;
    private PersonInfoManager mPersonInfoManager;

    @Override
    public int getLayoutId() {
        return R.layout.complete_info_step2;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.nextStep:
            // Email is optional: an empty value passes, and a non-empty one must be valid.
            if ((mUser.getEmail().length() > 0
                && !HelpUtil.isValidEmail(mUser.getEmail()))) {
                Toast.makeText(mActivity, R.string.personal_info_email_err, Toast.LENGTH_SHORT)
                    .show();
            } else {
                mActivity.sendUserInfo(3);
            }
            break;
        }
    }

    @Override
    public void initUI(CompleteInfoActivity activity, View parentView, User user) {
        mActivity = activity;
        parentView.findViewById(R.id.nextStep).setOnClickListener(this);
        mUser = user;
        mPersonInfoManager = PersonInfoManager.initByFromPage(activity, 2, mUser);
    }

    @Override
    public int getStep() {
        return 2;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null until initUI has run for this step.
        if (mPersonInfoManager != null) {
            mPersonInfoManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
