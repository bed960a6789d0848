/*
 * Settings screen for linking Sina (source 1) and Tencent (source 2) weibo accounts. freshWeibo
 * rebuilds both rows from WeiboCenter's data and runs on resume and after each action. Tapping a
 * bound row confirms and opens WeiboLogin to change the account. Tapping a checkbox either opens
 * WeiboLogin when nothing is bound, or confirms and sends an unbind request. That request runs as
 * a TaskFactory task; its callback clears the stored token and posts the result to mHandler, which
 * refreshes the views and hides the progress dialog. mIsHttpRunning allows only one request at a
 * time.
 */
package com.jalvotra.expenser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.data.UserSNS;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.frame.weibo.WeiboCenter.WeiboData;
import com.jalvotra.expenser.util.NetBlockProgress;

public class BindWeiboActivity extends BaseActivity {
	private static final int HTTP_SUCCESS = 2;
	private static final int HTTP_FAIL = 3;

	/**
	 * Set in sendBindWeibo and cleared in both branches of onFinish; while true, new unbind
	 * requests are ignored.
	 */
	private boolean mIsHttpRunning;
	/**
	 * Records which provider the running request is for, so onFinish clears the matching WeiboData
	 * entry.
	 */
	private int mSourceType;

	private ITaskCallback mITaskCallback = new ITaskCallback() {
		@Override
		public void onStart(Task task) {
		}

		@Override
		public boolean onFinish(Task task, Response res) {
			// On success the local token and secret are blanked and saved, matching the unbind
			// that was sent. The view update is posted to mHandler rather than done here. The
			// method returns true on success and false otherwise.
			if (res.isSucceeded()) {
				WeiboData data = WeiboCenter.getInstance().getItemByType(mSourceType);
				data.mToken = "";
				data.mTokenSecret = "";
				data.save();
				mHandler.sendEmptyMessage(HTTP_SUCCESS);
				mIsHttpRunning = false;
				return true;
			} else {
				Message msg = new Message();
				msg.what = HTTP_FAIL;
				// The response note becomes the toast text in mHandler.
				msg.obj = res.note;
				mHandler.sendMessage(msg);
				mIsHttpRunning = false;
			}
			return false;
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both outcomes redraw the rows and dismiss the blocking progress shown by
			// sendBindWeibo. Failure also shows the note as a toast.
			case HTTP_SUCCESS:
				freshWeibo();
				NetBlockProgress.dismiss();
				break;
			case HTTP_FAIL:
				freshWeibo();
				NetBlockProgress.dismiss();
				Toast.makeText(BindWeiboActivity.this, msg.obj.toString(), 1000).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBindWeiboViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		freshWeibo();
	}

	private void initBindWeiboViews() {
		setContentView(R.layout.activity_setting_weibo);
		View view = findViewById(R.id.btnBack);
		view.setOnClickListener(mOnClickListener);
		view = findViewById(R.id.btnOK);
		// The shared title bar's OK button is not used on this screen.
		view.setVisibility(View.INVISIBLE);
		view = findViewById(R.id.RelativeLayout_Sina_Bind);
		view.setOnClickListener(mOnClickListener);
		view = findViewById(R.id.RelativeLayout_Tencent_Bind);
		view.setOnClickListener(mOnClickListener);
		CheckBox cbSinaBind = (CheckBox) findViewById(R.id.CheckBox_Sina);
		cbSinaBind.setOnClickListener(mOnClickListener);
		CheckBox cbTencentBind = (CheckBox) findViewById(R.id.CheckBox_Tencent);
		cbTencentBind.setOnClickListener(mOnClickListener);
		((TextView) findViewById(R.id.title)).setText(R.string.setting_bind_weibo_title);
	}

	private void freshWeibo() {
		WeiboCenter center = WeiboCenter.getInstance();
		WeiboData[] datas = center.getAllWeiboInfo();

		TextView sinaNick = (TextView) findViewById(R.id.TextView_Nick_Sina);
		TextView sinaBind = (TextView) findViewById(R.id.TextView_Bind_Sina);
		View reSina = findViewById(R.id.RelativeLayout_Sina_Bind);
		View reSinaDown = findViewById(R.id.RelativeLayout_Sina_Down);
		View ivSina = findViewById(R.id.ImageView_Sina_Split);
		// Both providers are first reset to the unbound look: account row and divider hidden,
		// plain background, and "bind" text. This is needed because the method runs many times,
		// and state drawn by an earlier call would otherwise remain after an unbind.
		reSina.setVisibility(View.GONE);
		ivSina.setVisibility(View.GONE);
		reSinaDown.setBackgroundResource(R.drawable.setting_item);
		CheckBox cbSinaBind = (CheckBox) findViewById(R.id.CheckBox_Sina);
		sinaBind.setText(R.string.setting_weibo_bind);

		CheckBox cbTencentBind = (CheckBox) findViewById(R.id.CheckBox_Tencent);
		TextView tenNick = (TextView) findViewById(R.id.TextView_Nick_Tencent);
		TextView tenBind = (TextView) findViewById(R.id.TextView_Bind_Tencent);
		View reTen = findViewById(R.id.RelativeLayout_Tencent_Bind);
		View reTenDown = findViewById(R.id.RelativeLayout_Tencent_Down);
		View ivTen = findViewById(R.id.ImageView_Tencent_Split);
		reTen.setVisibility(View.GONE);
		ivTen.setVisibility(View.GONE);
		reTenDown.setBackgroundResource(R.drawable.setting_item);
		tenBind.setText(R.string.setting_weibo_bind);
		boolean isSinaBind = false;
		boolean isTencentBind = false;
		// Each activated entry with source 1 or 2 shows its account row with the nickname. It
		// switches to the up/down background pair, changes the label to "modify" and checks the
		// box.
		for (int i = 0; i < datas.length; i++) {
			WeiboData data = datas[i];
			// 1 = Sina
			if (data.mSourceSystem == 1 && data.isActivated()) {
				isSinaBind = true;
				String sn = this.getResources().getString(R.string.setting_weibo_accout, data.mSnsNick);
				sinaNick.setText(sn);
				ivSina.setVisibility(View.VISIBLE);
				reSina.setBackgroundResource(R.drawable.setting_item_up);
				reSina.setVisibility(View.VISIBLE);
				reSinaDown.setBackgroundResource(R.drawable.setting_item_down);
				sinaBind.setText(R.string.modify);
				cbSinaBind.setChecked(true);
			}
			// 2 = Tencent
			if (data.mSourceSystem == 2 && data.isActivated()) {
				isTencentBind = true;
				String tn = this.getResources().getString(R.string.setting_weibo_accout, data.mSnsNick);
				tenNick.setText(tn);
				ivTen.setVisibility(View.VISIBLE);
				reTen.setBackgroundResource(R.drawable.setting_item_up);
				reTen.setVisibility(View.VISIBLE);
				reTenDown.setBackgroundResource(R.drawable.setting_item_down);
				tenBind.setText(R.string.modify);
				cbTencentBind.setChecked(true);
			}
		}
		// A checkbox with no activated entry is unchecked here. This also undoes the toggle the
		// click itself made when the user cancels or login does not finish.
		if (!isSinaBind) {
			cbSinaBind.setChecked(false);
		}
		if (!isTencentBind) {
			cbTencentBind.setChecked(false);
		}
	}

	/**
	 * The bind argument is not read. When the provider has an activated entry, an unbind
	 * confirmation is shown and true is returned. Otherwise false is returned and the caller opens
	 * the login screen. For example, tapping the Sina box while bound leads to
	 * sendBindWeibo(false, 1) after confirmation.
	 */
	private boolean bindWeibo(boolean bind, int type) {
		WeiboCenter center = WeiboCenter.getInstance();
		WeiboData data = center.getItemByType(type);
		if (data != null && data.isActivated()) {
			showComfirmDialog(R.string.weibo_unbind_start_title, type, false);
			return true;
		}
		return false;
	}

	private void sendBindWeibo(boolean bind, int type) {
		if (!mIsHttpRunning) {
			mIsHttpRunning = true;
			UserSNS userSNS = new UserSNS();
			// Empty token and secret mark the request as an unbind.
			if (!bind) {
				userSNS.setToken("");
				userSNS.setTokenSecret("");
			}
			mSourceType = type;
			userSNS.setSourceSystem(type);
			TaskFactory factory = TaskFactory.getInstance();
			// The task must be created before factory.run is called. The progress dialog shown
			// below is dismissed by mHandler once onFinish posts its result.
			factory.createBindWeiboTask(userSNS, mITaskCallback);
			factory.run();
			String title = getString(R.string.weibo_unbind_start_title);
			String message = getString(R.string.weibo_unbind_start_msg);
			NetBlockProgress.show(this, title, message);
		}
	}

	private void showComfirmDialog(int title, final int type, final boolean bind) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A bound row (bind true) goes to the login screen to change the account; a
				// checkbox unbind (bind false) sends the request.
				if (bind) {
					weiboLogin(type);
				} else {
					sendBindWeibo(bind, type);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel redraws the rows so the checkbox returns to its stored state.
				freshWeibo();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void weiboLogin(int type) {
		Intent intent = new Intent(this, WeiboLogin.class);
		// The provider code, 1 or 2, is passed under the key "extra_webo_type".
		intent.putExtra("extra_webo_type", type);
		startActivity(intent);
	}
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Rows are visible only when an account is bound, so tapping one offers to change that
			// account.
			case R.id.RelativeLayout_Sina_Bind:
				showComfirmDialog(R.string.weibo_modify, 1, true);
				break;
			case R.id.CheckBox_Sina:
				if (!bindWeibo(false, 1)) {
					weiboLogin(1);
				}
				break;

			case R.id.RelativeLayout_Tencent_Bind:
				showComfirmDialog(R.string.weibo_modify, 2, true);
				break;
			case R.id.CheckBox_Tencent:
				if (!bindWeibo(false, 2)) {
					weiboLogin(2);
				}
				break;
			case R.id.Button_Bind_Weibo:
				initBindWeiboViews();
				break;

			case R.id.Button_Feedback: {
				Intent intent = new Intent(BindWeiboActivity.this, FeedbackActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.btnBack:
				finish();
				break;
			}
		}
	};
}
