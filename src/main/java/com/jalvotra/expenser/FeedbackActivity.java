/*
 * Screen for typing feedback and sending it through a background task, with the length capped by a
 * TextCountPrompt. The send button needs mPrompt.canSave() and non-empty trimmed text, then
 * sendFeedback starts the task and shows a blocking progress view. The task callback posts
 * HTTP_SUCCESS or HTTP_FAIL to mHandler, which dismisses the progress and either closes the screen
 * or toasts the error note. mIsHttpRunning blocks a second send until the callback clears it.
 */
package com.jalvotra.expenser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.util.TextCountPrompt;

public class FeedbackActivity extends BaseActivity {
	
	/**
	 * Character limit passed to TextCountPrompt, which decides canSave().
	 */
	public final static int FEEDBACK_MAX_LEN = 500;
	
	private EditText mEditText;
	private TextCountPrompt mPrompt;
	private boolean mIsHttpRunning;
	/**
	 * Message codes for mHandler; no other codes are handled.
	 */
	private static final int HTTP_SUCCESS = 2;
	private static final int HTTP_FAIL = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_text);
		
		initView();
	}
	
	private void initView() {
		View backBtn = findViewById(R.id.btnBack);
		backBtn.setOnClickListener(mOnClickListener);
		
		TextView saveBtn = (TextView)findViewById(R.id.btnOK);
		saveBtn.setText(R.string.send);
		saveBtn.setOnClickListener(mOnClickListener);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.settings_feedback);
		
		View bottomLay = findViewById(R.id.commentBottomLay);
		// The shared input_text layout's bottom bar is hidden on this screen.
		bottomLay.setVisibility(View.GONE);
		
		mEditText = (EditText)findViewById(R.id.input_text);
		mPrompt = new TextCountPrompt(this, (TextView)findViewById(R.id.reminderText),  FEEDBACK_MAX_LEN);
		mEditText.addTextChangedListener(mPrompt);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				FeedbackActivity.this.finish();
				break;
			case R.id.btnOK:
				// When the prompt reports the text cannot be saved, the click does nothing.
				if (mPrompt.canSave()) {
					String feedback = mEditText.getText().toString().trim();
					if (feedback == null || feedback.length() <= 0) {
						Toast.makeText(FeedbackActivity.this, R.string.input_empty, Toast.LENGTH_SHORT).show();
					} else {
						sendFeedback(feedback);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	private ITaskCallback mITaskCallback = new ITaskCallback() {
		
		@Override
		public void onStart(Task task) {
		}
		
		@Override
		public boolean onFinish(Task task, Response res) {
			boolean ret = false;
			if (res.isSucceeded()) {
				mIsHttpRunning = false;
				// UI work is posted to mHandler, which is created with the activity and so runs on
				// the main thread.
				mHandler.sendEmptyMessage(HTTP_SUCCESS); 
				ret = true;
			} else {
				Message msg = new Message();
				msg.what = HTTP_FAIL;
				// The failure note becomes the toast text; the handler calls toString on it, so it
				// must not be null.
				msg.obj = res.note;

				mHandler.sendMessage(msg);
				mIsHttpRunning = false;
			}
			return ret;
		}
	};
	
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HTTP_SUCCESS:
                NetBlockProgress.dismiss();
                Toast.makeText(FeedbackActivity.this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
                FeedbackActivity.this.finish();
                break;
            case HTTP_FAIL:
                NetBlockProgress.dismiss();
                Toast.makeText(FeedbackActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };
	
	private void sendFeedback(String feedback) {
		// Repeated clicks while a request is running are ignored; the flag is cleared only in the
		// task callback.
		if (!mIsHttpRunning) {
			mIsHttpRunning = true;
			final TaskFactory task = TaskFactory.getInstance();
			task.createFeedbackTask(feedback,  mITaskCallback);
			task.run();
			
			String title = getString(R.string.settings_feedback);
			final String message = getString(R.string.feedback_msg);
			NetBlockProgress.show(this, title, message);
		}
	}
}
