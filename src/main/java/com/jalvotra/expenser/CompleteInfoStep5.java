/*
 * Final step: its nextStep button closes the activity with RESULT_OK, which tells the caller the
 * profile flow completed.
 */
package com.jalvotra.expenser;

import android.app.Activity;
import android.view.View;

import com.jalvotra.expenser.frame.data.User;

/**
 * 个人信息第五步
 *
 */
public class CompleteInfoStep5 extends CompleteInfoBase {
    private CompleteInfoActivity mActivity;

    @Override
    public int getLayoutId() {
        return R.layout.complete_info5;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.nextStep:
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
            break;
        }
    }

    @Override
    public void initUI(CompleteInfoActivity activity, View parentView, User user) {
        mActivity = activity;
        parentView.findViewById(R.id.nextStep).setOnClickListener(this);
    }

    @Override
    public int getStep() {
        return 5;
    }
}
