/*
 * Runs a five-step profile completion flow, showing one step at a time inside base_layout. The
 * resume point is a number stored through UserProfile under "CompleteInfoStep". getStep turns that
 * number into a step object, and redraw shows it, but only after initUser has fetched the user
 * record once. Each step edits the single shared mUser in place and calls sendUserInfo with the
 * next step number; on success that uploads mUser, stores the number and redraws from it. Back
 * navigation, from the hardware key or the title button, builds earlier steps directly instead of
 * reading the stored number.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.UserProfile;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.NetBlockProgress;

import java.util.ArrayList;

/**
 * 完成个人信息
 */
public class CompleteInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared by every step: initUI hands this same instance to each one, the fetch task fills it
     * and sendUserInfo uploads it.
     */
    private User mUser = new User();
    /**
     * Set by onBack to whatever mCurStep holds after it runs; backToLastStep uses it once and
     * clears it when a user fetch fails.
     */
    private CompleteInfoBase mLastStep;
    private CompleteInfoBase mCurStep;
    private View[] mStepIndicate;
    /**
     * Gate for redraw: until the first successful fetch, each redraw call becomes a fetch followed
     * by a redraw of mCurStep.
     */
    private boolean mIsGetUserSucceed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_info);
        findViewById(R.id.btnBack).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText(R.string.complete_info);
        // The flow advances through each step's own nextStep button, so the title's OK button is
        // hidden.
        findViewById(R.id.btnOK).setVisibility(View.GONE);
        // One indicator per step number 1 to 5; redraw marks the first getStep() of them as done.
        mStepIndicate = new View[] { findViewById(R.id.step1), findViewById(R.id.step2),
                findViewById(R.id.step3), findViewById(R.id.step4), findViewById(R.id.step5) };
        redraw();
    }

    /**
     * Shows step in base_layout once the user is loaded (loading first if not); no step left to
     * show finishes.
     */
    protected void redraw(CompleteInfoBase step) {
        if (step == null) {
            finish();
            return;
        }
        mCurStep = step;
        // mCurStep is assigned before the fetch so the fetch callback knows which step to draw
        // once the user arrives.
        if (!mIsGetUserSucceed) {
            initUser();
            return;
        }
        ViewGroup base = (ViewGroup) findViewById(R.id.base_layout);
        base.removeAllViews();
        step.initUI(this, getLayoutInflater().inflate(step.getLayoutId(), base), mUser);
        // Example: step 3 gives indices 0, 1 and 2 the selected drawable and indices 3 and 4 the
        // normal one.
        for (int i = 0; i < mStepIndicate.length; i++) {
            mStepIndicate[i].setBackgroundResource(i < step.getStep() ? R.drawable.complete_info_step_s
                    : R.drawable.complete_info_step_n);
        }
    }

    protected void redraw() {
        CompleteInfoBase step = getStep();
        redraw(step);
    }

    private void initUser() {
        if (!mIsGetUserSucceed) {
            NetBlockProgress.show(this, null, null);
            TaskFactory tf = TaskFactory.getInstance();
            // The task fills mUser in place; its callback may run off the UI thread, so view work
            // is posted with runOnUiThread.
            tf.createGetUserInfoTask(Frame.getInstance().getAccountId(), mUser, new ITaskCallback() {
                @Override
                public void onStart(Task task) {
                }

                @Override
                public boolean onFinish(Task task, final Response res) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NetBlockProgress.dismiss();
                            if (!res.isSucceeded()) {
                                // On failure it returns to the step recorded by the last back
                                // press, if there is one; without one, only the toast shows.
                                backToLastStep();
                                Toast.makeText(CompleteInfoActivity.this,
                                    R.string.loading_failed, Toast.LENGTH_SHORT).show();
                            } else {
                                mIsGetUserSucceed = true;
                                redraw(mCurStep);
                            }
                        }
                    });
                    return res.isSucceeded();
                }
            });
            tf.run();
        }
    }

    public void sendUserInfo(final int nNextStep) {
        TaskFactory tf = TaskFactory.getInstance();
        NetBlockProgress.show(this, null, null);
        tf.createSetUserInfoTask(mUser, new ITaskCallback() {
            @Override
            public void onStart(Task task) {
            }

            @Override
            public boolean onFinish(Task task, final Response res) {
                // Stored only when the upload succeeded, so a failed upload keeps the resume point.
                if (res.isSucceeded()) {
                    UserProfile.setConfig("CompleteInfoStep", nNextStep);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetBlockProgress.dismiss();
                        if (res.isSucceeded()) {
                            // redraw() reads the number just stored, so the flow advances to
                            // nNextStep; on failure the current step stays and the server's note
                            // is shown.
                            redraw();
                        } else {
                            Toast.makeText(CompleteInfoActivity.this, res.note, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return res.isSucceeded();
            }
        });
        tf.run();
    }
    private CompleteInfoBase getStep() {
        // Values outside 1 to 4, including the default 0 and the -1 that step 4 writes when done,
        // leave base null, so redraw finishes the activity.
        int step = (int) UserProfile.getConfig("CompleteInfoStep", 0L);
        CompleteInfoBase base = null;
        switch (step) {
        case 1:
            base = new CompleteInfoStep1();
            break;
        case 2:
            base = new CompleteInfoStep2();
            break;
        case 3:
            base = new CompleteInfoStep3();
            break;
        case 4:
            // With no live step, as on a fresh start, step 4 cannot get its tags, so the stored
            // point is rewound to 3 and step 3 is built instead.
            if (mCurStep == null) {
                UserProfile.setConfig("CompleteInfoStep", 3L);
                base = getStep();
            } else {
                // Step 4 is built from the tags chosen on the step 3 currently shown.
                ArrayList<Tag> tags = ((CompleteInfoStep3) mCurStep).getTags();
                base = CompleteInfoStep3.class.isInstance(mCurStep) ? new CompleteInfoStep4(tags) : null;
            }
            break;
        }
        return base;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bOK = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed here, so the back key never closes the activity directly.
            onBack();
        } else {
            bOK = super.onKeyDown(keyCode, event);
        }
        return bOK;
    }

    public void backToLastStep() {
        if (mLastStep != null) {
            CompleteInfoBase last = mLastStep;
            // Cleared before redrawing so the recorded step is used at most once.
            mLastStep = null;
            redraw(last);
        }
    }

    private void onBack() {
        // Backs up one step by building a fresh instance of the previous step and leaves the
        // stored resume point unchanged; steps 1 and 5 refuse with a toast.
        switch (mCurStep.getStep()) {
        case 1:
            Toast.makeText(this, "不能再后退啦!", Toast.LENGTH_SHORT).show();
            break;
        case 2:
            redraw(new CompleteInfoStep1());
            break;
        case 3:
            redraw(new CompleteInfoStep2());
            break;
        case 4:
            redraw(new CompleteInfoStep3());
            break;
        case 5:
            Toast.makeText(this, "你已经完成注册，不能再后退咯!", Toast.LENGTH_SHORT).show();
            break;
        }
        // This runs after redraw, so it records the step just drawn; for steps 1 and 5 it records
        // the current one.
        mLastStep = mCurStep;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnBack:
            onBack();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only step 2 forwards results, to its PersonInfoManager; the other steps ignore them.
        if (mCurStep instanceof CompleteInfoStep2) {
            ((CompleteInfoStep2)mCurStep).onActivityResult(requestCode, resultCode, data);
        }
    }
}
