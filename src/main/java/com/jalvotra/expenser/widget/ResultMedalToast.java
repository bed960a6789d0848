/*
 * Builds a centred toast whose inflated layout shows a success or failure message and a matching
 * icon, chosen once by the constructor flag, so the caller only needs to call show.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.R;

public class ResultMedalToast extends Toast {

    private TextView mTVcontent;
    private ImageView mIVImage;

    public ResultMedalToast(Context context, boolean isSuccess) {
        super(context);

        // The view is inflated with no parent because the toast owns it through setView; a missing
        // text or image view is skipped rather than failing.
        View customView = LayoutInflater.from(context).inflate(R.layout.result_toast, null);

        mTVcontent = (TextView) customView.findViewById(R.id.tv_toast);
        if (mTVcontent != null) {
            if (isSuccess)
                mTVcontent.setText(context.getResources().getString(R.string.successGetMedal));
            else
                mTVcontent.setText(context.getResources().getString(R.string.failGetMedal));
        }

        mIVImage = (ImageView) customView.findViewById(R.id.iv_toastImg);
        if (mIVImage != null) {
            if (isSuccess)
                mIVImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_result_success));
            else
                mIVImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_result_fail));
        }

        this.setGravity(Gravity.CENTER, 0, 0);

        this.setView(customView);
    }
}
