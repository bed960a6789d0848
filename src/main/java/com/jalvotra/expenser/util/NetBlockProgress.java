/*
 * Shows one cancelable spinner dialog, keeps it in a static field, and later dismisses it. A
 * second show without a dismiss in between replaces the reference, so dismiss closes only the
 * latest dialog.
 */
package com.jalvotra.expenser.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.jalvotra.expenser.R;

public class NetBlockProgress
{
    private static ProgressDialog mProgress;

    public static void show(Context ctx, String strTitle, String strContent)
    {
        mProgress = new ProgressDialog(ctx);
        mProgress.setCancelable(true);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if(strTitle != null && strTitle.length() > 0)  {
            mProgress.setTitle(strTitle);
        }
        if(strContent != null && strContent.length() > 0)  {
            mProgress.setMessage(strContent);
        }  else  {
            // A null or empty message falls back to the loading string resource.
            mProgress.setMessage(ctx.getResources().getText(R.string.loading));
        }
        
        // ctx must be an Activity or the cast throws. The dialog is not shown while that activity
        // is finishing.
        if( !((Activity)ctx).isFinishing() ) {
        	mProgress.show();
        }
    }

    public static void dismiss()
    {
        if(mProgress != null) {
            mProgress.dismiss();
            // Clearing the reference makes a repeated dismiss do nothing.
            mProgress = null;
        }
    }
}
