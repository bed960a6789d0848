/*
 * Shows one medal passed in the launching intent under EXTRA_MEDAL: its image, name, description,
 * rule text and optional expiry text. Some medals also get a collect button. Pressing that button
 * finishes with RESULT_OK, so the caller can tell it apart from other ways of leaving.
 */
package com.jalvotra.expenser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Medal;
import com.jalvotra.expenser.util.ImageLoader;
import com.jalvotra.expenser.widget.AspectImageView;

public class DetailMedalActivity extends Activity{
    private Medal mMedal;
    private AspectImageView mImgView;
    private TextView mTVName;
    private TextView mTVDes;
    private TextView mTVDescr;
    private TextView mTVCond;
    private View mBaselayout;

    private ImageLoader mImageLoader;
    /**
     * Request code for starting this screen for a result; this class does not read it.
     */
    public static final int REQUESTCODE_DETAILMEDAL = 2;

    public static final String EXTRA_MEDAL = "medal";
    private Button mBtGetMedal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMedal = (Medal) getIntent().getParcelableExtra(EXTRA_MEDAL);
        // Without a medal the activity closes before any layout is set.
        if (mMedal == null) {
            finish();
        }
        else {
            setContentView(R.layout.medal_dialog);
            intiView();
        }
    }

    private void intiView(){
        mBaselayout = findViewById(R.id.baselayout);

        mImgView = (AspectImageView)findViewById(R.id.bg_imageView_medal);
        mImageLoader = new ImageLoader(this);
        ImageFile imageFile = mMedal.getImg();
        // Each view is null-checked, so the layout may leave any of them out.
        if(imageFile != null && mImgView != null){
            mImageLoader.loadImage(mImgView, imageFile.getUrl(), 960, null);
        }

        mTVName = (TextView)findViewById(R.id.tv_name);
        if( mTVName != null){
            mTVName.setText(mMedal.getName());
        }
        mTVDescr = (TextView)findViewById(R.id.tv_description);
        if(mTVDescr != null){
            mTVDescr.setText(mMedal.getDescr());
        }
        mTVCond = (TextView)findViewById(R.id.tv_conditions);
        if(mTVCond != null){
            mTVCond.setText(mMedal.getRuleDesc());
        }
        mTVDes = (TextView)findViewById(R.id.tv_time);
        if(mTVDes != null){
            String des = mMedal.getExpireDes();
            // Null or empty expiry text hides its view instead of showing a blank line.
            if(des != null && des.length() > 0){
                mTVDes.setText(mMedal.getExpireDes());
            }
            else{
                mTVDes.setVisibility(View.GONE);
            }
        }

        mBtGetMedal = (Button)findViewById(R.id.bt_getMedal);
        if(mBtGetMedal != null){
            // Only a medal with flag 1 and type 2 can be collected here
            if(mMedal.getFlag() == 1 &&
                mMedal.getType() == 2){
                mBtGetMedal.setVisibility(View.VISIBLE);
                mBtGetMedal.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // RESULT_OK is set only here; other exits keep the default canceled
                        // result.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
            else{
                mBtGetMedal.setVisibility(View.GONE);
            }
        }
    }
}
