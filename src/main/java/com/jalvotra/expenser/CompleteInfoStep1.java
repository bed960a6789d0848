/*
 * Step 1 asks for the nickname. It prefills the field from the shared user and blocks invalid
 * input as it is typed. On nextStep it trims and validates the name, writes it into the user and
 * asks the activity to upload and move on to step 2.
 */
package com.jalvotra.expenser;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.util.HelpUtil;

public class CompleteInfoStep1 extends CompleteInfoBase implements TextWatcher{
    private EditText mEditText;
    private CompleteInfoActivity mActivity;
    private User mUser;

    @Override
    public int getLayoutId() {
        return R.layout.complete_nickname;
    }

    @Override
    public void initUI(CompleteInfoActivity activity, View parentView, User user) {
        mActivity = activity;
        parentView.findViewById(R.id.nextStep).setOnClickListener(this);
        mEditText = (EditText) activity.findViewById(R.id.nickname);
        mEditText.setText(user.getNickname());
        mEditText.addTextChangedListener(this);
        mUser = user;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.nextStep:
            String nickname = mEditText.getText().toString().trim();
            // Empty and invalid names get separate messages; only a valid name reaches the user
            // object and the upload.
            if (nickname.length() <= 0) {
                Toast.makeText(mActivity, R.string.personal_info_nickname_null,
                    Toast.LENGTH_SHORT).show();
            } else if (!HelpUtil.isValidUserName(nickname)) {
                Toast.makeText(mActivity, R.string.personal_info_nickname_err,
                    Toast.LENGTH_SHORT).show();
            } else {
                mUser.setNickname(nickname);
                mActivity.sendUserInfo(2);
            }
            break;
        }
    }

    @Override
    public int getStep() {
        return 1;
    }
    
    /**
     * Text before the latest edit, kept so an invalid edit can be undone.
     */
    private String textTemp;

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        textTemp = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit that makes the text an invalid user name is reverted to the saved text, keeping
        // the cursor state; an empty field is allowed so the user can clear it.
        if (!HelpUtil.isValidUserName(s.toString()) && s.length() > 0) {
            mEditText.setTextKeepState(textTemp);
        }
    }
}
