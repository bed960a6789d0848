/*
 * Shows one medal's picture, name, description, rule text and expiry note in a dialog using the
 * medal_dialog style. The constructor inflates the layout and fills each view from the Medal only
 * when that view is found. It loads the picture through ImageLoader and sets the content view
 * last; if inflation yields null, the dialog is left with no content. The claim button is shown
 * and wired to the given click listener only when the medal's flag is 1, its type is not 1 and a
 * listener was passed; otherwise it is hidden.
 */
package com.jalvotra.expenser.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Medal;
import com.jalvotra.expenser.util.ImageLoader;

public class MedalDialog extends Dialog implements DialogInterface {

	/**
	 * 勋章图片
	 */
	private AspectImageView mImgView;
	/**
	 * 图片加载
	 */
	private ImageLoader mImageLoader;
	/**
	 * 勋章名字
	 */
	private TextView mTVName;
	/**
	 * 勋章说明
	 */
	private TextView mTVDescr;
	/**
	 * 勋章规则描述
	 */
	private TextView mTVCond;
	/**
	 * 时间
	 */
	private TextView mTVDes;
	/**
	 * 领取按钮
	 */
	private Button mBtGetMedal;

	public MedalDialog(Context context, Medal medal,
			View.OnClickListener onDeleteClickListener) {
		super(context, R.style.medal_dialog);
		LayoutInflater inflate = LayoutInflater.from(context);
		View viewContent = inflate.inflate(R.layout.medal_dialog, null);
		if (viewContent != null) {
			mImgView = (AspectImageView) viewContent
					.findViewById(R.id.bg_imageView_medal);
			mImageLoader = new ImageLoader(context);
			ImageFile file = medal.getImg(); 
			// The image is fetched from the file's URL; nothing is loaded when the medal has no
			// image or the layout has no image view.
			if (file != null && mImgView != null) {
				mImageLoader.loadImage(mImgView, file.getUrl(), 960, null);
			}
			mTVName = (TextView) viewContent.findViewById(R.id.tv_name);
			if (mTVName != null) {
				mTVName.setText(medal.getName());
			}
			mTVDescr = (TextView) viewContent
					.findViewById(R.id.tv_description);
			if (mTVDescr != null) {
				mTVDescr.setText(medal.getDescr());
			}
			mTVCond = (TextView) viewContent.findViewById(R.id.tv_conditions);
			if (mTVCond != null) {
				mTVCond.setText(medal.getRuleDesc());
			}
			mTVDes = (TextView) viewContent.findViewById(R.id.tv_time);
			if (mTVDes != null) {
				String str = medal.getExpireDes();
				// A null or empty expiry text hides the time row instead of leaving it blank.
				if (str != null && str.length() > 0) {
					mTVDes.setText(medal.getExpireDes());
				} else {
					mTVDes.setVisibility(View.GONE);
				}
			}
			mBtGetMedal = (Button) viewContent.findViewById(R.id.bt_getMedal);
			if (mBtGetMedal != null) {
				if (medal.getFlag() == 1 && onDeleteClickListener != null && medal.getType() != 1) {
					mBtGetMedal.setVisibility(View.VISIBLE);
					mBtGetMedal.setOnClickListener(onDeleteClickListener);
				} else {
					mBtGetMedal.setVisibility(View.GONE);
				}
			}
			setContentView(viewContent);
		}

	}
}
