/*
 * Turns a row of image views into a star rating. Clicking the star at list position i shows that
 * star and every star before it as selected and the rest as normal, then stores i + 1 as the
 * Sharing's satisfaction. An optional callback runs after each click.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.data.Sharing;

import java.util.ArrayList;

public class SatisfactionManager implements View.OnClickListener {

    /**
     * Star view ids in display order; the list position, not the id, sets the rating.
     */
    private ArrayList<Integer> mStarIds;

    private Activity mActivity;

    private Sharing mSharing;

    private IOnClickCallBack mIOnClickCallBack;

    public SatisfactionManager(Activity activity, ArrayList<Integer> starIds, Sharing sharing) {
        this.mStarIds = starIds;
        this.mActivity = activity;
        this.mSharing = sharing;
        init(activity, starIds);
    }

    /**
     * Ids with no matching view are logged and skipped.
     */
    private void init(Activity activity, ArrayList<Integer> starIds) {
        for (int star : starIds) {
            View view = activity.findViewById(star);
            if (view != null) {
                view.setOnClickListener(this);
            } else {
                Log.e(this.getClass().getName(),
                        "invalid starId where id = " + String.valueOf(star));
            }
        }
    }

    /**
     * For example, with five stars, tapping the third (i = 2) selects stars 0 to 2, resets stars 3
     * and 4, and sets satisfaction to 3. An id listed twice matches at each position, so the last
     * match decides.
     */
    public void onClick(View v) {

        final int length = this.mStarIds.size();
        for (int i = 0; i < length; i++) {
            if (v.getId() == mStarIds.get(i).intValue()) {
                for (int j = 0; j <= i; j++) {
                    View star = mActivity.findViewById(mStarIds.get(j).intValue());
                    if (star != null) {
                        ((ImageView) star).setImageResource(R.drawable.star_big_select);
                    }

                }
                for (int k = i + 1; k < length; k++) {
                    View star = mActivity.findViewById(mStarIds.get(k).intValue());
                    if (star != null) {
                        ((ImageView) star).setImageResource(R.drawable.star_big_normal);
                    }

                }

                mSharing.setSatisfaction(i + 1);
            }
        }

        // Runs after the Sharing is updated, so the callback sees the new rating.
        if (this.mIOnClickCallBack != null) {
            this.mIOnClickCallBack.onClick();
        }
    }

    public void setIOnClickCallBack(IOnClickCallBack callBack) {
        this.mIOnClickCallBack = callBack;
    }

    public interface IOnClickCallBack {
        public void onClick();
    }
}
