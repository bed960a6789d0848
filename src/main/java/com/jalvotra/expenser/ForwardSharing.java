/*
 * Lets the user write and publish a forward of one sharing received under the intent key
 * "sharing", and optionally post it to Sina or Tencent Weibo as well. onCreate rejects a missing
 * sharing or a forward whose root is gone, and pre-fills the text when forwarding a forward. It
 * also ticks the checkbox of each linked Weibo account among sources 1 and 2. Checking a box for
 * an unlinked account opens WeiboLogin and leaves a flag that onResume uses to re-check the box on
 * return. save builds the forward, collects the chosen Weibo targets and publishes it through
 * TaskFactory, finishing with RESULT_OK on success.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.util.TextCountPrompt;

import java.util.ArrayList;

/**
 * 转发分享界面
 */
public class ForwardSharing extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Request codes for the friend picker and the login screen, told apart in onActivityResult.
     */
    private static final int REQUEST_CODE_FRIEND = 1;
    private static final int REQUEST_CODE_LOGIN = 2;
    private EditText mEditText;
    private CheckBox mcbSinaShare;
    private CheckBox mcbTencentShare;
    
    /**
     * Counts characters against a limit of 150 and decides through canSave whether publishing is
     * allowed.
     */
    private TextCountPrompt mPrompt;
    
    // 转发的原始分享
    private Sharing mSharing;
    
    /**
     * Set when a Weibo box is checked, and cleared at once if that account is already linked. If
     * still set in onResume, the user went to WeiboLogin and the box is re-evaluated.
     */
    private boolean mSelectSinaWeibo;
    private boolean mSelectTencentWeibo;
    
    /**
     * Static, so one toast built on the application context is reused across instances and can
     * still show after the activity finishes.
     */
    private static Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-positive account id means no one is logged in. The login screen opens for a result
        // while this screen keeps building, and onActivityResult closes this screen if login does
        // not end with RESULT_OK.
        if (Frame.getInstance().getAccountId() <= 0) {
            // 所有的账户无效，进入登录界面
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        }
        
        setContentView(R.layout.input_forward);
        
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), R.string.forbid_forward_deleted, Toast.LENGTH_SHORT);
        }

        // 获取分享信息
        mSharing = getIntent().getParcelableExtra("sharing");

        // Neither a missing sharing nor a forward whose root sharing is null can be forwarded. The
        // toast reports it, and onCreate stops before any view is set up.
        if (mSharing == null || (mSharing.isForwarding() && mSharing.getRootSharing() == null)) {

            mToast.setText(R.string.forbid_forward_deleted);
            mToast.show();
            // 中断 activity
            this.finish();
            return;
        }
        
        ((TextView) findViewById(R.id.title)).setText(R.string.publish_transpond);

        findViewById(R.id.btnBack).setOnClickListener(this);

        TextView btnPublish = (TextView) findViewById(R.id.btnOK);
        btnPublish.setText(R.string.publish);
        btnPublish.setOnClickListener(this);
        
        findViewById(R.id.commentBottomLay).setVisibility(View.GONE);
        
        mEditText = (EditText) findViewById(R.id.input_text);
        
        mPrompt = new TextCountPrompt(this, (TextView) findViewById(R.id.reminderText), 150);
        mEditText.addTextChangedListener(mPrompt);

        // 如果是转发分享, 转发框内显示原始转发内容
        if (mSharing.isForwarding()) {
            // Example: forwarding a forward by nickname Ann with content hi pre-fills "//@Ann:
            // hi". Selection 0 puts the cursor in front of that text, so new text goes before it.
            mEditText.setText(createForwardingText(mSharing));
            mEditText.setSelection(0);
        }
        
        initWeiboCheckBox();
    }
    
    private void initWeiboCheckBox() {
        findViewById(R.id.layout_weibo).setVisibility(View.VISIBLE);        
        
        mcbSinaShare  = (CheckBox) findViewById(R.id.cbSinaShare);
        mcbTencentShare = (CheckBox) findViewById(R.id.cbTencentShare);
        mcbSinaShare.setOnCheckedChangeListener(this);
        mcbTencentShare.setOnCheckedChangeListener(this);
        findViewById(R.id.btnAdd).setOnClickListener(this);
       
        // Checking a box here fires onCheckedChanged, which sets the selection flag; because the
        // account is linked, toConnectWeibo clears it again.
        updateCBstate(1);
        updateCBstate(2);
    }
    
    /**
     * Only checks a box when its account is linked and never unchecks one, so callers clear the
     * box first when they want a fresh state.
     */
    private void updateCBstate(int sourceSystem) {
        switch (sourceSystem) {
        case 1:
            if (isWeiboConnect(sourceSystem)) {
                mcbSinaShare.setChecked(true);
            }
            break;
        case 2:
            if (isWeiboConnect(sourceSystem)) {
                mcbTencentShare.setChecked(true);
            }
            break;
        }
    }

    /**
     * 生成 转发的默认文字
     */
    private String createForwardingText(Sharing sharing) {
        // With no sharing or no author there is nothing to quote, so the box starts empty.
        if (sharing == null || sharing.getUser() == null) {
            return "";
        }
        
        return "//@" + sharing.getUser().getNickname() + ": " + sharing.getContent();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnBack:
            finish();
            break;
        case R.id.btnOK:
            save();
            break;
        case R.id.btnAdd:
            startActivityForResult(new Intent(this, MentionFriend.class), REQUEST_CODE_FRIEND);
            break;
        }
    }
      
    /**
     * 保存分享
     */
    private void save() { 
        // The forward is built from mSharing before the length check and is dropped if canSave
        // refuses.
        Sharing s = Sharing.CreateForwardSharing(mSharing);
        
        // 判断是否可以保存
        if (mPrompt.canSave()) {
            //得到转发内容
            String content = mEditText.getText().toString();
            // An empty box publishes the publish_transpond string as the text.
            if (content == null || content.length() <= 0) {
                content = getResources().getString(R.string.publish_transpond);
            }
            //设置转发内容
            s.setContent(content);
            //设置分享到 微博
            ArrayList<Integer> snsTargets = new ArrayList<Integer>();
            WeiboCenter.WeiboData[] datas = WeiboCenter.getInstance().getAllWeiboInfo();
            for (WeiboCenter.WeiboData weibo: datas) {
                // A source becomes a target only if its box is checked and its account entry is
                // activated; a checked box whose account is no longer active is skipped.
                if ((mcbSinaShare.isChecked() 
                        && weibo.mSourceSystem == 1 && weibo.isActivated())
                   || (mcbTencentShare.isChecked() 
                         && weibo.mSourceSystem == 2 && weibo.isActivated())) {
                    snsTargets.add(weibo.mSourceSystem);
                }
            }
            // With no targets the field is left unset rather than set to an empty list.
            if (snsTargets.size() > 0) {
                s.setSnsTargets(snsTargets);
            }
            
            //添加网络指示提示
            NetBlockProgress.show(ForwardSharing.this, null, null);
            TaskFactory tf = TaskFactory.getInstance();
            
            tf.createPublishSharingTask(s, new ITaskCallback() {
                @Override
                public void onStart(Task task) {

                }

                @Override
                public boolean onFinish(Task task, final Response res) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 移除网络指示提示
                            NetBlockProgress.dismiss();
                            // On success the result and finish come before the toast. The static
                            // toast, built on the application context, still shows after the
                            // screen closes.
                            if (res.isSucceeded()) {
                                setResult(RESULT_OK);
                                finish();
                                mToast.setText(R.string.succeed);
                            }
                            else {
                                mToast.setText(res.note);
                            }

                            mToast.show();
                        }
                    });

                    return res.isSucceeded();
                }
            });
            
            tf.run();
        }
    }
    
    /**
     * 填充提及好友的名字
     * 
     * @param friends 提及的好友名字
     */
    private void fillCommendView(String friends) {
        // Inserts the names at the cursor, then moves the cursor to the end. For text "ab" with
        // the cursor at 1 and names "@x ", the result is "a@x b". Null or empty names change
        // nothing.
        if (friends != null && friends.length() > 0) {
            String text = mEditText.getText().toString();
            int insertIndex = mEditText.getSelectionStart();
            text = text.substring(0, insertIndex) + friends + text.substring(insertIndex, text.length());
            
            mEditText.setText(text);
            mEditText.setSelection(text.length());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed login closes this screen, since publishing needs an account.
        if ((requestCode == REQUEST_CODE_LOGIN) && (resultCode != RESULT_OK)) {
            // 登录取消后，不能进入转发页面
            // 关闭转发页面
            finish();
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_FRIEND:
                // The friend picker returns the names under "extra_friend".
                String firends = data.getStringExtra("extra_friend");
                fillCommendView(firends);
                break;

            }
        }
    }
    
     /**
     *  判断微博是否已经连接
     * @param sourceSystem  1 表示新浪 2 表示腾讯
     * @return true 已经连接 false 表示没有连接
     */
    private boolean isWeiboConnect(int sourceSystem) {
        // Becomes true as soon as any Weibo entry for the given source is activated; an inactive
        // entry for the same source does not count.
        boolean connected = false;
        WeiboCenter.WeiboData[] data =  WeiboCenter.getInstance().getAllWeiboInfo();
        for(WeiboCenter.WeiboData weibo : data) {
            if (weibo.mSourceSystem == sourceSystem && weibo.isActivated()) {
                connected = true;
                break;
            }
        }
        
        return connected;
    }
        
    /**
     * For a linked account this just clears the selection flag. For an unlinked one it opens
     * WeiboLogin for that source without a result, and the flag stays set for onResume.
     */
    private void toConnectWeibo(int sourceSystem) {
        if (isWeiboConnect(sourceSystem)) {
            switch (sourceSystem) {
            case 1:
                mSelectSinaWeibo = false;
                break;
            case 2:
                mSelectTencentWeibo = false;
                break;
            }
        } else { // 账户无效进入登录界面
            Intent intent = new Intent(this, WeiboLogin.class);
            intent.putExtra("extra_webo_type", sourceSystem);
            intent.putExtra("extra_is_login", false);
            startActivity(intent);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Back from WeiboLogin, the box is cleared and then re-checked only if that account is now
        // linked, and the flag is reset. Unchecking here fires onCheckedChanged with false, which
        // does nothing.
        if (mSelectSinaWeibo) {
            mcbSinaShare.setChecked(false);
            updateCBstate(1);
            mSelectSinaWeibo = false;
        }
        
        if (mSelectTencentWeibo) {
            mcbTencentShare.setChecked(false);
            updateCBstate(2);
            mSelectTencentWeibo = false;
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checking a box triggers anything; an unchecked box is simply left out of the
        // targets in save.
        if (isChecked) {
            switch (buttonView.getId()) {
            case R.id.cbSinaShare:
                mSelectSinaWeibo = true;
                toConnectWeibo(1);
                break;
            case R.id.cbTencentShare:
                mSelectTencentWeibo = true;
                toConnectWeibo(2);
                break;
            }
        }
    }
}
