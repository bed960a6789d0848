/*
 * Lets a signed-in user report a Sharing with a short text. onCreate loads the sharing from the
 * intent, wires the back and OK buttons, and attaches a TextCountPrompt sized by REPORT_MAX_LEN to
 * the text box. save goes ahead only when mPrompt.canSave() is true and the trimmed text is not
 * empty; it then shows a blocking progress, creates a report task through TaskFactory and runs it.
 * The callback closes the screen with a success toast, or shows the server note and leaves the
 * text for another try. A login screen is started first when no account is signed in, and the
 * activity closes if that login does not return RESULT_OK.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.util.TextCountPrompt;

/**
 * 举报的入口类
 *
 */
public class ReportActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Passed to TextCountPrompt as the length limit for the report text.
     */
    public static final int REPORT_MAX_LEN = 100;
    private TextCountPrompt mPrompt;
    private EditText mEditText;
    private Sharing mSharing;
    private static final int REQUEST_CODE_LOGIN = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Login is started for a result while the screen keeps building; onActivityResult closes
        // the activity if login is not completed.
        if (Frame.getInstance().getAccountId() <= 0) {
			//如果没有登陆先执行登陆
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		}
        setContentView(R.layout.input_text);

        mSharing = (Sharing)getIntent().getParcelableExtra("sharing");
        // Without a sharing the activity closes and neither button is wired, so save cannot run
        // with a null mSharing or mPrompt.
        if (mSharing == null) {
            Log.e(getClass().getName(), "start activity faild, sharing is null.");
            finish();
        } else {
            TextView title = (TextView)findViewById(R.id.title);
            title.setText(R.string.reportTitle);
            findViewById(R.id.btnBack).setOnClickListener(this);
            findViewById(R.id.btnOK).setOnClickListener(this);
            ((TextView)findViewById(R.id.btnOK)).setText(R.string.report);
            findViewById(R.id.commentBottomLay).setVisibility(View.GONE);
            mEditText = (EditText) findViewById(R.id.input_text);
            mPrompt = new TextCountPrompt(this, (TextView) findViewById(R.id.reminderText), REPORT_MAX_LEN);
            mEditText.addTextChangedListener(mPrompt);
        }
    }
    
    private void save() {
		// When the prompt refuses, nothing happens here, not even a toast.
		if (mPrompt.canSave()) {
	    	if(mEditText.getText().toString().trim().length()>0){
	    		TaskFactory tf = TaskFactory.getInstance();
	   			NetBlockProgress.show(ReportActivity.this,null,null);	
	   			// The trimmed text is sent, so leading and trailing spaces are dropped.
	   			tf.createReportTask(mSharing.getSharingId(), 
	   							mEditText.getText().toString().trim(), 
	   							new ITaskCallback() {
	            	@Override
	    			public void onStart(Task task) {
	    			}
					@Override
					public boolean onFinish(Task task, final Response res) {
						ReportActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	NetBlockProgress.dismiss();
                                if (res.isSucceeded()) {
                                    finish();
                                    Toast.makeText(ReportActivity.this, R.string.succeed, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ReportActivity.this, res.note, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
						// Reports the outcome to the task framework, apart from the UI update
						// posted above.
						return res.isSucceeded();
					}
	            });
	   			tf.run();
	    	}else{
	    		Toast.makeText(this, R.string.txtNotNull, Toast.LENGTH_SHORT).show();
	    	}
		}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnOK:
                save();
                break;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any login result other than RESULT_OK closes the report screen.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode != RESULT_OK) {
			finish();
		}
	}
}
