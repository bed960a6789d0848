/*
 * A TextWatcher that measures the edited text with HelpUtil.getShareContentLength and keeps a
 * prompt TextView showing either the characters left or how many are over the limit. canSave
 * checks the last measured length against the limit and shows a toast when it is over.
 */
package com.jalvotra.expenser.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.R;

public class TextCountPrompt implements TextWatcher {

    public static final int    MAX_COMMENT_SUPPORTED = 150;

    private int  mMaxTextSupported;

    private Context mContext;
    
    private TextView mPrompt;
    
    /**
     * Updated only in onTextChanged, so it stays 0 until the first edit after the watcher is
     * attached.
     */
    private int        mCurrentTextLength;

    public TextCountPrompt(Context cxt, TextView reminderText, int maxTextSupport) {
    	
        mContext = cxt;
        mPrompt = reminderText;
        mMaxTextSupported = maxTextSupport;
        // The prompt starts out showing the full limit as available.
        mPrompt.setText(mContext.getResources().getString(R.string.characterCanInput, maxTextSupport));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
        mCurrentTextLength = HelpUtil.getShareContentLength(s.toString());
        // With a limit of 150 and a length of 160 the result is -10, so the prompt says 10 over
        // and is disabled.
        int  limitedTextCount = mMaxTextSupported - mCurrentTextLength;
        
        if( limitedTextCount < 0 ) {
        	mPrompt.setText(mContext.getResources().getString(R.string.inputTextExceedCount,-limitedTextCount));
        	mPrompt.setEnabled(false);
        	
        } else {
        	mPrompt.setText(mContext.getResources().getString(R.string.characterCanInput,limitedTextCount));
        	mPrompt.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
    
    public boolean canSave() {
    	
    	boolean canSave = false;
    	
    	// Uses the stored length, not the current text, so it depends on onTextChanged having run.
    	int  limitedTextCount = mMaxTextSupported - mCurrentTextLength;
		if(limitedTextCount < 0) {
			Toast.makeText(mContext, R.string.txtCountOutBound, Toast.LENGTH_SHORT).show();
		} else {
			
			canSave = true;
		}
		
		return canSave;
    }
}
