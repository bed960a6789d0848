/*
 * Builds an update prompt from one inflated layout, showing either a two-button area or a
 * single-button area as picked by the constructor. The setters only store the message and button
 * texts; show applies them and tags each button with a DialogInterface button constant. onClick
 * reads that tag to call the matching listener and then dismisses, so the setters must run before
 * show.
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

public class UpdateVersionDialog extends Dialog implements DialogInterface, View.OnClickListener {
	private Context mContext;
	private DialogInterface.OnClickListener mPositiveButtonListener;
	private CharSequence mPositiveButtonText;
	private String mMessage;
	private android.content.DialogInterface.OnClickListener mNegativeButtonListener;
	private DialogInterface.OnClickListener mNeutralButtonListener;
	private CharSequence mNeutralButtonText;
	private CharSequence mNegativeButtonText;
	private View mRootView;
	private View mDownloadLayout;
	private View mCancelLayout;
	
	/**
	 *  
	 * @param context
	 * @param isTowBtn 是否是两个按钮
	 * @param isOK OK 或者 取消
	 */
	public UpdateVersionDialog(Context context,boolean isTowBtn,boolean isOK) {
		// isTowBtn shows the download area and hides the cancel area, or the reverse; isOK only
		// changes the single button's text and background.
		super(context,R.style.medal_dialog);
		this.mContext=context;
		LayoutInflater inflater=LayoutInflater.from(mContext);
		mRootView = inflater.inflate(R.layout.update_version_dialog,null);
		if(mRootView!=null){
			mDownloadLayout=mRootView.findViewById(R.id.layout_download);
			mCancelLayout=mRootView.findViewById(R.id.layout_cancel);
			if(mDownloadLayout!=null&&mCancelLayout!=null){
				mDownloadLayout.setVisibility(isTowBtn ? View.VISIBLE : View.GONE);
				mCancelLayout.setVisibility(isTowBtn ? View.GONE : View.VISIBLE);
				Button btnCancaz=(Button)mRootView.findViewById(R.id.btnCancel);
				btnCancaz.setText(isOK ? R.string.ok :R.string.cancel);
				btnCancaz.setBackgroundDrawable(isOK ? context.getResources().getDrawable(R.drawable.btn_download) :context.getResources().getDrawable(R.drawable.btn_download_cancel));
				// The single button gets its listener here, yet show hides it unless neutral text
				// was supplied.
				btnCancaz.setOnClickListener(this);
			}
			setContentView(mRootView);
		}
	}

	@Override
	public void show() {
		TextView mContentTv = (TextView) mRootView.findViewById(R.id.tv_content);
		if (mContentTv != null) {
			mContentTv.setText(mMessage);
		}
		Button okBtn = (Button) mRootView.findViewById(R.id.btn_download);
		if (okBtn != null) {
			okBtn.setTag(BUTTON_POSITIVE);
			// A button whose text was never set or is empty is hidden and gets no click listener.
			if (mPositiveButtonText != null && mPositiveButtonText.length() > 0) {
				okBtn.setText(mPositiveButtonText);
				okBtn.setOnClickListener(this);
			} else {
				okBtn.setVisibility(View.GONE);
			}
		}
		Button noBtn = (Button) mRootView.findViewById(R.id.btn_cancel);
		if (noBtn != null) {
			noBtn.setTag(BUTTON_NEGATIVE);
			if (mNegativeButtonText != null && mNegativeButtonText.length() > 0) {
				noBtn.setText(mNegativeButtonText);
				noBtn.setOnClickListener(this);
			} else {
				noBtn.setVisibility(View.GONE);
			}
		}
		Button btnCancel = (Button) mRootView.findViewById(R.id.btnCancel);
		if (btnCancel != null) {
			btnCancel.setTag(BUTTON_NEUTRAL);
			if (mNeutralButtonText != null && mNeutralButtonText.length() > 0) {
				btnCancel.setText(mNeutralButtonText);
				btnCancel.setOnClickListener(this);
			} else {
				btnCancel.setVisibility(View.GONE);
			}
		}
		
		super.show();
	}

	public void setMessage(int messageId) {
		mMessage = (String) mContext.getText(messageId);
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	/**
	 * The text is resolved from the resource id immediately; with a null listener, a click only
	 * dismisses.
	 */
	public void setPositiveButton(int buttonText, DialogInterface.OnClickListener listener) {
		mPositiveButtonText = mContext.getText(buttonText);
		mPositiveButtonListener = listener;
	}

	public void setNegativeButton(int buttonText, DialogInterface.OnClickListener listener) {
		mNegativeButtonText = mContext.getText(buttonText);
		mNegativeButtonListener = listener;
	}

	public void setNeutralButton(int buttonText, DialogInterface.OnClickListener listener) {
		mNeutralButtonText = mContext.getText(buttonText);
		mNeutralButtonListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The single button dismisses by id here, before its tag is dispatched below.
		switch(v.getId()){
		case R.id.btnCancel:
			dismiss();
			break;
			default:
				break;
		}
		// Tags are set only in show; the listener receives this dialog and the same constant as
		// its which argument.
		int tag = (Integer) v.getTag();
		switch (tag) {
		case BUTTON_POSITIVE:
			if (mPositiveButtonListener != null) {
				mPositiveButtonListener.onClick(this, tag);
			}
			dismiss();
			break;
		case BUTTON_NEGATIVE:
			if (mNegativeButtonListener != null) {
				mNegativeButtonListener.onClick(this, tag);
			}
			dismiss();
			break;

		case BUTTON_NEUTRAL:
			if (mNeutralButtonListener != null) {
				mNeutralButtonListener.onClick(this, tag);
			}
			dismiss();
			break;
		}
	}

}
