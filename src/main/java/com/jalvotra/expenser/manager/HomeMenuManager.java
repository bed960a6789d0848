/*
 * Drives the home screen's side menu. freshUI chooses between the login prompt and the signed-in
 * header and menu. It then fetches either the user's profile (when none is held) or the user's
 * statistics. Task callbacks post messages to mHandler, which sets the nickname or rebuilds the
 * menu adapter so badge counts reflect the new statistics. Clicks on a menu row, the title bar or
 * the login button open the matching screen or switch the HomeActivity's feed, with rows mapped by
 * position to string ids in MenuAdapter.menuIds. mUser and mStatistics are the state shared across
 * these steps, and both are reset on logout.
 */
package com.jalvotra.expenser.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.expenser.DownloadManager;
import com.jalvotra.expenser.HomeActivity;
import com.jalvotra.expenser.InformationCenterActivity;
import com.jalvotra.expenser.LoginActivity;
import com.jalvotra.expenser.MedalActivity;
import com.jalvotra.expenser.R;
import com.jalvotra.expenser.SettingsActivity;
import com.jalvotra.expenser.SoftIntroduceActivity;
import com.jalvotra.expenser.TopicsListActivity;
import com.jalvotra.expenser.UserZoneActivity;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.Register;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.data.UserStatistics;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.ImageLoader;

public class HomeMenuManager {
    /**
     * Message codes for mHandler; each one selects a single UI update to run on the handler's
     * thread.
     */
    private static final int REFRESH_USERINFO = 0;
    private static final int REFRESH_MENULIST = 2;

    private ListView mMenuList;

    private HomeActivity mHomeActivity;
    private ImageView mAvatarView;
    private TextView mNickView;
    private View mTitelBar;
    private User mUser;
    private Drawable mDefAvatar;
    private ImageLoader mLoader;
    private View mSoftView;

    private View mViewContent;
    private View mViewLogin;

    /**
     * Passed by reference into every MenuAdapter and filled in place by the statistics task.
     */
    private UserStatistics mStatistics = new UserStatistics();

    /**
     * Lists the fixed menu rows, each with an optional badge: an unread count for the information
     * center and a new-version marker for the update row.
     */
    private static class MenuAdapter extends BaseAdapter {

        /**
         * Array order is the row order; both getView and the click listener look up a row's string
         * id by position in this array.
         */
        public static final int[] menuIds = new int[] {
                R.string.home_menu_home_page,
                R.string.home_menu_hot_share,
                R.string.home_menu_new_share,
                R.string.home_menu_info_center,
                R.string.home_menu_settings,
                R.string.home_menu_update,
                R.string.home_menu_topics,
                R.string.home_menu_medal,
        };

        private LayoutInflater mLayoutInflater;
        private UserStatistics mStatistics = new UserStatistics();

        public MenuAdapter(Context context, UserStatistics statistics) {
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Keeps the caller's statistics object, so getView shows whatever the task has written
            // into it when a row is drawn.
            mStatistics = statistics;
        }

        @Override
        public int getCount() {
            return menuIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through convertView, so every branch sets the badge's visibility
         * explicitly; otherwise a badge left from an earlier row could appear on a reused view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_home_menu, null);
            }
            TextView tvTitel = (TextView) convertView.findViewById(R.id.item_title);
            tvTitel.setText(menuIds[position]);

            LinearLayout countLayout = (LinearLayout) convertView.findViewById(R.id.count_layout);

            if (countLayout != null) {
                TextView tvCount = (TextView) countLayout.findViewById(R.id.tv_count);
                int count = 0;
                switch (menuIds[position]) {
                    case R.string.home_menu_info_center:
                        // Sums unread notifications and comments: 2 notifications and 3 comments
                        // show 5, while a sum of 0 hides the badge.
                        count = mStatistics.getNewNotificationCount() + mStatistics.getNewCommentCount();

                        if (count > 0) {
                            countLayout.setVisibility(View.VISIBLE);
                            tvCount.setText(String.valueOf(count));
                        } else {
                            countLayout.setVisibility(View.GONE);
                        }
                        break;
                    case R.string.home_menu_update:
                        // Shows the marker only when the stored hasNewVersion value equals 1; 0L
                        // is the fallback passed in.
                        if (Register.getRegister("hasNewVersion", 0L) == 1L) {
                            countLayout.setVisibility(View.VISIBLE);
                            countLayout.setBackgroundResource(R.drawable.new_version);
                        } else {
                            countLayout.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        countLayout.setVisibility(View.GONE);
                        break;
                }
            }

            return convertView;
        }
    }

    /**
     * Handles completion of the profile fetch started by freshUI. On success, the nickname update
     * is posted to mHandler and the avatar is loaded into mAvatarView at size 60, with the default
     * drawable as fallback. On failure, mUser is cleared so the next freshUI starts the fetch
     * again.
     */
    private ITaskCallback mITaskCallbackUserInfo = new ITaskCallback() {

        @Override
        public void onStart(Task task) {
        }

        @Override
        public boolean onFinish(Task task, Response res) {
            if (res.isSucceeded()) {
                mHandler.sendEmptyMessage(REFRESH_USERINFO);
                ImageFile imgf = mUser.getAvatar();
                if (imgf != null && imgf.getUrl() != null) {
                    mLoader.loadImage(mAvatarView, imgf.getUrl(), 60, mDefAvatar);
                }
            } else {
                mUser = null;
            }

            return true;
        }
    };

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case REFRESH_USERINFO:
                    // Reads the profile that the user-info task filled in before sending this
                    // message.
                    mNickView.setText(mUser.getNickname());
                    break;
                case REFRESH_MENULIST:
                    // A fresh adapter is built instead of notifying the old one, which picks up
                    // the current statistics for the badges.
                    mMenuList.setAdapter(new MenuAdapter(mHomeActivity, mStatistics));
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener mOnMenuClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Only clicks coming from the main menu list are dispatched.
            if (parent == mMenuList) {
                // Position is mapped to a string id through menuIds, so reordering that array
                // changes which row triggers which action.
                switch (MenuAdapter.menuIds[position]) {
                    case R.string.home_menu_home_page:
                        onShowHomePage();
                        break;
                    case R.string.home_menu_hot_share:
                        onHotSharing();
                        break;
                    case R.string.home_menu_new_share:
                        onNewestSharing();
                        break;
                    case R.string.home_menu_topics:
                        onShowTopics();
                        break;
                    case R.string.home_menu_my_zone:
                        onShowMyZone();
                        break;
                    case R.string.home_menu_info_center:
                        onShowMessageCenter();
                        break;
                    case R.string.home_menu_settings:
                        onShowSetting();
                        break;
                    case R.string.home_menu_medal:
                        onShowMedal();
                        break;
                    case R.string.home_menu_update:
                        onShowDownload();
                        break;
                }
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Shared by the title bar and the login button, and dispatched by view id.
            int nId = v.getId();

            if (nId == R.id.titel_bar) {
                onShowMyZone();
            } else if (nId == R.id.btnLogin) {
                onLogin();
            }
        }
    };

    /**
     * Binds the header, login and content views from the activity's layout, then calls freshUI so
     * the panel matches the current login state at once.
     */
    public HomeMenuManager(HomeActivity homeActivity) {
        mHomeActivity = homeActivity;

        mTitelBar = mHomeActivity.findViewById(R.id.titel_bar);
        mTitelBar.setOnClickListener(mOnClickListener);
        mMenuList = (ListView) mHomeActivity.findViewById(R.id.mainMenu);
        mAvatarView = (ImageView) mHomeActivity.findViewById(R.id.ivAvatar);
        mNickView = (TextView) mHomeActivity.findViewById(R.id.tvNickname);

        mViewLogin = mHomeActivity.findViewById(R.id.layoutLogin);
        Button btnLogin = (Button) mHomeActivity.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(mOnClickListener);
        mViewContent = mHomeActivity.findViewById(R.id.vContent);

        mLoader = new ImageLoader(mHomeActivity);
        mDefAvatar = mHomeActivity.getResources().getDrawable(R.drawable.avatar_small);

        mSoftView = mHomeActivity.findViewById(R.id.soft_layout);
        mSoftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowSoftIntroduce();
            }
        });
        freshUI();
    }

    /**
     * Rebuilds the menu from the statistics already held, without fetching anything.
     */
    public void freshHotMenu() {
        mMenuList.setAdapter(new MenuAdapter(mHomeActivity, mStatistics));
        mMenuList.setOnItemClickListener(mOnMenuClickListener);
    }

    public void freshUI() {

        // Example: when logged in, the title bar and content become VISIBLE and the login view
        // GONE; when logged out, it is the reverse.
        int nShowIfLogin = mHomeActivity.isLogin() ? View.VISIBLE : View.GONE;
        int nHideIfLogin = mHomeActivity.isLogin() ? View.GONE : View.VISIBLE;

        mTitelBar.setVisibility(nShowIfLogin);
        mViewContent.setVisibility(nShowIfLogin);
        mViewLogin.setVisibility(nHideIfLogin);

        if (mHomeActivity.isLogin()) {

            mMenuList.setAdapter(new MenuAdapter(mHomeActivity, mStatistics));
            mMenuList.setOnItemClickListener(mOnMenuClickListener);

            TaskFactory factory = TaskFactory.getInstance();
            // No profile is held yet: show the default avatar and fill a new User through the
            // user-info task. Statistics are not fetched on this pass.
            if (mUser == null) {
                mAvatarView.setImageDrawable(mDefAvatar);
                mUser = new User();
                long userId = Frame.getInstance().getAccountId();

                factory.createGetUserInfoTask(userId, mUser, mITaskCallbackUserInfo);
                factory.run();
            } else {
                // The profile is already known: reuse it for the header and fetch statistics. On
                // success, REFRESH_MENULIST is posted to rebuild the menu with the new counts.
                mNickView.setText(mUser.getNickname());
                if (mUser.getAvatar() != null) {
                    mLoader.loadImage(mAvatarView, mUser.getAvatar().getUrl(), 60, mDefAvatar);
                }

                factory.createGetUserStatistics(mUser.getId(), mStatistics, new ITaskCallback() {

                    @Override
                    public void onStart(Task task) {
                    }

                    @Override
                    public boolean onFinish(Task task, Response res) {
                        if (res.isSucceeded()) {
                            mHandler.sendEmptyMessage(REFRESH_MENULIST);
                        }
                        return false;
                    }
                });
                factory.run();
            }

        } else {
            // Logging out drops the profile and swaps in a new, empty statistics object, so the
            // next signed-in freshUI starts over with the profile fetch. Adapters built earlier
            // keep the old object.
            mUser = null;
            mStatistics = new UserStatistics();
        }
    }

    public void onShowHomePage() {
        // The three feed actions differ only in the two flags passed to selectWaterFall:
        // false/false for the home page, true/false for hot, and true/true for newest.
        mHomeActivity.selectWaterFall(false, false);
    }

    public void onHotSharing() {
        mHomeActivity.selectWaterFall(true, false);
    }

    public void onNewestSharing() {
        mHomeActivity.selectWaterFall(true, true);
    }

    /**
     * Opens the signed-in account's own zone with request code 5, so the result goes to the
     * HomeActivity.
     */
    public void onShowMyZone() {
        Intent intent = new Intent(mHomeActivity, UserZoneActivity.class);
        long userId = Frame.getInstance().getAccountId();
        intent.putExtra("user_id", userId);
        mHomeActivity.startActivityForResult(intent, 5);
    }

    public void onShowTopics() {
        Intent intent = new Intent(mHomeActivity, TopicsListActivity.class);
        mHomeActivity.startActivity(intent);
    }

    public void onShowMedal() {
        Intent intent = new Intent(mHomeActivity, MedalActivity.class);
        intent.putExtra(MedalActivity.USER_ID, Frame.getInstance().getAccountId());
        mHomeActivity.startActivity(intent);
    }

    /**
     * Settings and login use request codes 4 and 1, so their results also return to the
     * HomeActivity.
     */
    public void onShowSetting() {
        Intent intent = new Intent(mHomeActivity, SettingsActivity.class);
        mHomeActivity.startActivityForResult(intent, 4);
    }

    public void onLogin() {
        Intent intent = new Intent(mHomeActivity, LoginActivity.class);
        mHomeActivity.startActivityForResult(intent, 1);
    }

    public void onShowSoftIntroduce() {
        Intent intent = new Intent(mHomeActivity, SoftIntroduceActivity.class);
        mHomeActivity.startActivity(intent);
    }

    private void onShowDownload() {
        DownloadManager.checkUpdate(mHomeActivity, true);
    }

    public void onShowMessageCenter() {
        // Hides the badge before opening the information center; mStatistics keeps its counts
        // until the next statistics fetch. Looked up in the centre panel, as the menu rows hold a
        // tv_count too.
        TextView tvCount = (TextView) ((View) mHomeActivity.findViewById(R.id.RelativeLayout_Panel_Center)
                .getParent()).findViewById(R.id.tv_count);
        tvCount.setVisibility(View.GONE);
        Intent intent = new Intent(mHomeActivity, InformationCenterActivity.class);
        mHomeActivity.startActivity(intent);
    }

}
