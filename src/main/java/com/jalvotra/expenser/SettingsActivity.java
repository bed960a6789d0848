/*
 * Settings menu whose buttons open the personal info, city change, Weibo binding, feedback and
 * about screens, or log out after a confirmation dialog. A single shared click listener dispatches
 * on the view id. Logging out, or returning from a successful city change, sets RESULT_OK for the
 * caller and finishes this screen.
 */
package com.jalvotra.expenser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;

public class SettingsActivity extends BaseActivity {
	/**
	 * Request code for ChangeCityActivity, matched in onActivityResult.
	 */
	public static final int REQUEST_CHANGE_CITY = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initSettingViews();
	}

	private void initSettingViews() {
		setContentView(R.layout.activity_settings);
	
		View view = findViewById(R.id.Button_Personal_Info);
		view.setOnClickListener(mOnClickListener);
		
		view = findViewById(R.id.Button_Change_City);
        view.setOnClickListener(mOnClickListener);
        
        view = findViewById(R.id.Button_Logout);
        view.setOnClickListener(mOnClickListener);
        
        view = findViewById(R.id.Button_Bind_Weibo);
        view.setOnClickListener(mOnClickListener);
        
        view = findViewById(R.id.Button_Feedback);
        view.setOnClickListener(mOnClickListener);
        
        view = findViewById(R.id.Button_About);
        view.setOnClickListener(mOnClickListener);
        
        view = findViewById(R.id.btnBack);
        view.setOnClickListener(mOnClickListener);
        // The title bar's confirm button is hidden but keeps its space, because INVISIBLE is used
        // rather than GONE.
        findViewById(R.id.btnOK).setVisibility(View.INVISIBLE);
		
		((TextView)findViewById(R.id.title)).setText(R.string.settings_title);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		 public void onClick(View v) {
			 Intent intent = null;
			 switch(v.getId()) {
	        	case R.id.Button_Personal_Info:
	        		intent = new Intent(SettingsActivity.this, PersonalInfoActivity.class);
	        		startActivity(intent);
	        		// Settings closes after opening personal info, so pressing back there does not
	        		// return to this screen.
	        		finish();
	        		break;
	        	case R.id.Button_Change_City:
	        		intent = new Intent(SettingsActivity.this, ChangeCityActivity.class);
	        		startActivityForResult(intent, REQUEST_CHANGE_CITY);
	        		break;
	        	case R.id.Button_Logout:
	        		showLogoutDialog();
	        		break;
	        	case R.id.Button_Bind_Weibo:
	        		intent = new Intent(SettingsActivity.this, BindWeiboActivity.class);
	        		startActivity(intent);
	        		break;
	        	case R.id.Button_Feedback:
                	intent = new Intent(SettingsActivity.this, FeedbackActivity.class);
                	startActivity(intent);
                	break;
	        	case R.id.Button_About:
                	intent = new Intent(SettingsActivity.this, AboutActivity.class);
                	startActivity(intent);
                	break;	
	        	case R.id.btnBack:
	        		finish();
	        		break;  
		        default:
		        	break;
			}            
	    }
	};
	
	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.logout_title);
		builder.setMessage(R.string.logout_msg);
		builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		// With a null listener, Cancel only dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Resets Frame with true and resets WeiboCenter, then returns RESULT_OK to whoever started
	 * settings and closes.
	 */
	private void logout() {
    	Frame.getInstance().reset(true);
    	WeiboCenter.getInstance().reset();
		setResult(RESULT_OK);
        finish();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens are ignored; a successful city change is passed up as
        // RESULT_OK and this screen closes.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case REQUEST_CHANGE_CITY:
        	setResult(RESULT_OK);
        	finish();
            break;

        default:
            break;
        }
    }

}
