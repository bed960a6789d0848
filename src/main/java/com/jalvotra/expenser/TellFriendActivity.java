/*
 * Screen that loads the signed-in account's profile and sharing count, shows them on a card, and
 * on confirmation saves that card as a JPEG and posts it with a text to two weibo services at
 * once. Two background tasks fill the shared mUser and mStatistics and report through callbacks,
 * which post message codes to mHandler; the handler updates views on the main thread. A blocking
 * progress dialog stays up until both load flags are clear. Sending starts one thread per service,
 * and the handler uses two sending flags to close the dialog, and possibly the screen, only once
 * both services have answered.
 */
package com.jalvotra.expenser;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.data.UserStatistics;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.utils.ErrorHandler;
import com.jalvotra.expenser.frame.weibo.Weibo;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.util.ImageLoader;
import com.jalvotra.expenser.util.NetBlockProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class TellFriendActivity extends BaseActivity {

	/**
	 * Card snapshot on external storage. onSend writes it only when it is missing, each sending
	 * thread reads it, and onDestroy deletes it.
	 */
	private static final String TEMP_FILE = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/expenser/tmp.jpg";

	/**
	 * Message codes for mHandler, one success/fail pair per operation; the callbacks and sending
	 * threads post them.
	 */
	public static final int LOAD_USER_INFO_SUCCESS = 3;
	public static final int LOAD_USER_INFO_FAIL = 4;
	public static final int LOAD_USER_COUNT_SUCCESS = 5;
	public static final int LOAD_USER_COUNT_FAIL = 6;
	public static final int SEND_SINA_WEIBO_SUCCESS = 7;
	public static final int SEND_SINA_WEIBO_FAIL = 8;
	public static final int SEND_TENCENT_WEIBO_SUCCESS = 9;
	public static final int SEND_TENCENT_WEIBO_FAIL = 10;

	private View mMyCardView;
	private User mUser = new User();
	private UserStatistics mStatistics = new UserStatistics();
	/**
	 * Guard flags that stop a second load from starting while one runs. dismissDialog waits until
	 * both are false.
	 */
	private boolean mIsLoadInfoRunning;
	private boolean mIsLoadCountRunning;
	private ImageLoader mLoader;
	/**
	 * Note from the most recent failed load, shown once both loads are done; nothing resets it to
	 * empty.
	 */
	private String mFailMessage = "";
	/**
	 * Default avatar, loaded once on first use in updateAvatarView.
	 */
	private Drawable mDefAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoader = new ImageLoader(this);
		setContentView(R.layout.activity_search_friend_sharing);
		initSharingViews();
	}

	/**
	 * 初始化Views
	 * */
	private void initSharingViews() {
		Button closeView = (Button) findViewById(R.id.btnBack);
		mMyCardView = findViewById(R.id.tell_friend_mycard);
		closeView.setOnClickListener(mOnClickListener);
		TextView textViewSharingWeiboDesciption = (TextView) findViewById(R.id.TextView_Sharing_Weibo_Desciption);
		// Filled with an empty nickname for now; freshUserInfo rewrites this text with the real
		// nickname after the profile loads.
		String description = getResources().getString(
				R.string.search_friend_sharing_weibo_desciption, "");
		textViewSharingWeiboDesciption.setText(description);
		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setText(R.string.public_sharing);
		btnOK.setOnClickListener(mOnClickListener);
		((TextView) findViewById(R.id.title))
				.setText(R.string.search_friend_sharing_weibo);
		// Both loads start together. Only loadUserInfo shows the dialog, but dismissDialog keeps
		// it up until the count load has also reported.
		loadUserInfo();
		loadUserCount();
	}

	/**
	 * 加载用户信息 user name ,字符gender，所有等级,拥有的标签
	 * */
	private void loadUserInfo() {
		// A repeat call while the profile load is still running does nothing.
		if (!mIsLoadInfoRunning) {
			mIsLoadInfoRunning = true;
			long useId = Frame.getInstance().getAccountId();
			TaskFactory factory = TaskFactory.getInstance();
			factory.createGetUserInfoTask(useId, mUser, mITaskCallbackUserInfo);
			factory.run();
			String title = getString(R.string.load_user_info_title);
			String message = getString(R.string.load_user_info_message);
			// 显示模态对话框
			NetBlockProgress.show(this, title, message);
		}
	}

	private void loadUserCount() {
		if (!mIsLoadCountRunning) {
			mIsLoadCountRunning = true;
			long useId = Frame.getInstance().getAccountId();
			TaskFactory factory = TaskFactory.getInstance();
			factory.createGetUserStatistics(useId, mStatistics,
					mITaskCallbackUserStatistics);
			factory.run();
		}
	}

	/**
	 * 设置按钮监听事件
	 * */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnOK:
				onSend();
				break;
			}
		}
	};

	/**
	 * 分享用户信息（截屏）到微博上
	 * */
	private void onSend() {
		// Taps are ignored while either post is still pending.
		if (mSinaWeiboSending || mTencentWeiboSending) {
			return;
		}
		File file = new File(TEMP_FILE);
		// An existing snapshot is reused as is; the card is captured only when the file is absent.
		if (!file.exists()) {
			FileOutputStream stream = null;
			try {
				file.getParentFile().mkdirs();
				file.createNewFile();
				// The drawing cache renders the card view into a bitmap, which is saved as a JPEG
				// at quality 100.
				mMyCardView.setDrawingCacheEnabled(true);
				mMyCardView.buildDrawingCache();
				Bitmap bitmap = mMyCardView.getDrawingCache();
				stream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			} catch (Exception e) {
				ErrorHandler.printLog("TellFriendActivity", "onSend", e);
				// On any failure the partial file is removed and the send is abandoned before the
				// dialog shows or any thread starts.
				file.delete();
				return;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						// Ignore the exception
					}
				}
			}
		}

		String message = getString(R.string.sending_weibo);
		NetBlockProgress.show(this, message, message);
		// Both flags are set before either thread starts, so whichever result arrives first still
		// sees the other as pending.
		mSinaWeiboSending = true;
		mTencentWeiboSending = true;

		// 1: Sina, 2: Tencent
		sendWeibo(1);
		sendWeibo(2);
	}

	private boolean mSinaWeiboSending;
	private boolean mTencentWeiboSending;

	/**
	 * 根据微博的类型分享
	 * */
	private void sendWeibo(final int type) {

		new Thread(new Runnable() {

			public void run() {
				// Type 1 maps to the Sina codes; any other value maps to the Tencent codes.
				int nSuccessMsg = type == 1 ? SEND_SINA_WEIBO_SUCCESS
						: SEND_TENCENT_WEIBO_SUCCESS;
				int nFailMsg = type == 1 ? SEND_SINA_WEIBO_FAIL
						: SEND_TENCENT_WEIBO_FAIL;
				WeiboCenter weiboCenter = WeiboCenter.getInstance();
				// 微博内容
				String description = getResources().getString(
						R.string.search_friend_sharing_weibo_desciption,
						mUser.getNickname());
				WeiboCenter.WeiboData data = weiboCenter.getItemByType(type);
				// 如果未绑定微博
				if (!data.isActivated()) {
					// A service with no bound account counts as a success, so the handler's
					// two-flag bookkeeping still completes.
					mHandler.sendEmptyMessage(nSuccessMsg);
					return;
				}
				FileInputStream stream = null;
				try {
					// 创建微博
					Weibo weibo = Weibo.createWeibo(data);
					// Each thread opens its own stream on the snapshot, so the two concurrent
					// posts never share a read position.
					stream = new FileInputStream(TEMP_FILE);
					weibo.post(description, stream);
					mHandler.sendEmptyMessage(nSuccessMsg);
				} catch (Exception e) {
					// Any exception becomes a failure message, including one from creating the
					// weibo or opening the file.
					mHandler.sendEmptyMessage(nFailMsg);
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception e) {
							// Ignore the exception.
						}
					}
				}
			}
		}).start();
	}

	/**
	 * 用handler异步刷新屏幕
	 * */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler. The field is set up during activity
			// construction, so views can be touched here.
			switch (msg.what) {
			case LOAD_USER_INFO_SUCCESS:
				// Views are filled first; dismissDialog then closes the dialog only if the count
				// load has also finished.
				freshUserInfo();
				dismissDialog();
				break;
			case LOAD_USER_INFO_FAIL:
				dismissDialog();
				break;
			case LOAD_USER_COUNT_SUCCESS:
				TextView tv = (TextView) findViewById(R.id.TextView_Sharing_Count);
				String count = getResources().getString(
						R.string.user_zone_sharing_count,
						mStatistics.getSharingCount() + "");
				tv.setText(count);
				dismissDialog();
				break;
			case LOAD_USER_COUNT_FAIL:
				dismissDialog();
				break;
			// The dialog closes and the screen finishes only if Tencent has already answered. For
			// example, if Sina succeeds first, only its flag is cleared; Tencent's later success
			// then shows the toast and finishes. If the last answer is a failure, the dialog
			// closes but the screen stays open.
			case SEND_SINA_WEIBO_SUCCESS:
				mSinaWeiboSending = false;
				if (!mTencentWeiboSending) {
					NetBlockProgress.dismiss();
					Toast.makeText(TellFriendActivity.this,
							R.string.feedback_success, Toast.LENGTH_SHORT)
							.show();
					finish();
				}
				break;
			case SEND_SINA_WEIBO_FAIL:
				// A failure toast is always shown. The dialog closes only when the other service
				// has also answered.
				mSinaWeiboSending = false;
				Toast.makeText(TellFriendActivity.this,
						R.string.tell_friends_fail_sina, Toast.LENGTH_SHORT)
						.show();
				if (!mTencentWeiboSending) {
					NetBlockProgress.dismiss();
				}
				break;
			case SEND_TENCENT_WEIBO_SUCCESS:
				mTencentWeiboSending = false;
				if (!mSinaWeiboSending) {
					NetBlockProgress.dismiss();
					Toast.makeText(TellFriendActivity.this,
							R.string.feedback_success, Toast.LENGTH_SHORT)
							.show();
					finish();
				}
				break;
			case SEND_TENCENT_WEIBO_FAIL:
				mTencentWeiboSending = false;
				Toast.makeText(TellFriendActivity.this,
						R.string.tell_friends_fail_tencent, Toast.LENGTH_SHORT)
						.show();
				if (!mSinaWeiboSending) {
					NetBlockProgress.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * 用于异步获取用户信息
	 * */
	private ITaskCallback mITaskCallbackUserInfo = new ITaskCallback() {
		public boolean onFinish(Task task, Response res) {
			boolean canDoNext = false;
			// Returns true only on success. The flag is cleared on both paths, so a later
			// loadUserInfo call can run again.
			if (res.isSucceeded()) {
				mHandler.sendEmptyMessage(LOAD_USER_INFO_SUCCESS);
				mIsLoadInfoRunning = false;
				canDoNext = true;
			} else {
				// The note is kept so dismissDialog can show it once both loads end.
				mFailMessage = res.note;
				mHandler.sendEmptyMessage(LOAD_USER_INFO_FAIL);
				mIsLoadInfoRunning = false;
			}
			return canDoNext;
		}

		public void onStart(Task task) {

		}
	};

	private ITaskCallback mITaskCallbackUserStatistics = new ITaskCallback() {
		public boolean onFinish(Task task, Response res) {
			boolean canDoNext = false;
			if (res.isSucceeded()) {
				mHandler.sendEmptyMessage(LOAD_USER_COUNT_SUCCESS);
				mIsLoadCountRunning = false;
				canDoNext = true;
			} else {
				mFailMessage = res.note;
				mHandler.sendEmptyMessage(LOAD_USER_COUNT_FAIL);
				mIsLoadCountRunning = false;
			}
			return canDoNext;
		}

		public void onStart(Task task) {

		}
	};

	/***
	 * 刷新屏幕
	 */
	private void freshUserInfo() {
		ImageFile imgf = mUser.getAvatar();
		ImageView imageViewAvatar = (ImageView) findViewById(R.id.BaseImageView_Avatar);
		// The avatar is updated only when the profile has an image and the view exists.
		if (imgf != null && imageViewAvatar != null) {
			updateAvatarView(imageViewAvatar, imgf);
		}

		TextView tvContent = (TextView) findViewById(R.id.TextView_Sharing_Weibo_Desciption);
		String description = getResources().getString(
				R.string.search_friend_sharing_weibo_desciption,
				mUser.getNickname());

		tvContent.setText(description);
		TextView textViewNickName = (TextView) findViewById(R.id.TextView_NickName);
		textViewNickName.setText(mUser.getNickname());

		ImageView ivGender = (ImageView) findViewById(R.id.ImageView_Gender);
		int gender = mUser.getGender();
		// 2: female, 1: male
		if (gender == 2) {
			ivGender.setVisibility(View.VISIBLE);
			ivGender.setBackgroundResource(R.drawable.female);
		} else if (gender == 1) {
			ivGender.setVisibility(View.VISIBLE);
			ivGender.setBackgroundResource(R.drawable.male);
		} else {
			ivGender.setVisibility(View.INVISIBLE);
		}
		// The numeric grade is formatted into user_zone_grade as a string; for example, grade 3
		// becomes "3" inside that template.
		int grade = mUser.getGrade().getGrade();
		String gradeString = getResources().getString(
				R.string.user_zone_grade,
				new StringBuilder(String.valueOf(grade)).toString());
		TextView gradeText = (TextView) findViewById(R.id.TextView_Grade);
		gradeText.setText(gradeString);
		TextView tagsView = (TextView) findViewById(R.id.TextView_Tags);
		// Each tag name is followed by a space; for example, tags A and B give the prefix plus "A
		// B ".
		StringBuilder favors = new StringBuilder(
				getString(R.string.user_zone_tags));
		ArrayList<Tag> tags = mUser.getInterest();
		for (int i = 0; i < tags.size(); i++) {
			favors.append(tags.get(i).getName());
			favors.append(" ");
		}
		tagsView.setText(favors.toString());
	}

	/**
	 * 更新用户头像
	 * */
	private void updateAvatarView(ImageView imageView, ImageFile imgf) {
		// Nothing is loaded without a view and a URL.
		if (imgf == null || imgf.getUrl() == null || imageView == null) {
			return;
		}
		if (mDefAvatar == null) {
			mDefAvatar = this.getResources().getDrawable(R.drawable.avatar_big);
		}
		// The loader gets the URL, 960 and the default avatar drawable.
		mLoader.loadImage(imageView, imgf.getUrl(), 960,
				mDefAvatar);
	}

	/**
	 * 关闭模态对话框
	 * */
	private void dismissDialog() {
		// The dialog stays up while either load is still running. After both finish, the last
		// failure note is toasted if one exists.
		if (!mIsLoadInfoRunning && !mIsLoadCountRunning) {

			NetBlockProgress.dismiss();
			if (mFailMessage != null && !"".equals(mFailMessage)) {
				Toast.makeText(this, mFailMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Delete the temp file.
		File f = new File(TEMP_FILE);
		// Removing the snapshot makes the next visit capture the card again.
		if (f.exists()) {
			f.delete();
		}

		super.onDestroy();
	}

}
