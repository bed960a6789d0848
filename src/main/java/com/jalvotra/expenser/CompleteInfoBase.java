package com.jalvotra.expenser;

import android.view.View;

import com.jalvotra.expenser.frame.data.User;

/**
 * 完成个人信息的一步。CompleteInfoActivity 把 getLayoutId() 的布局放进页面后调用 initUI，
 * 各步自己处理点击（下一步按钮）。
 */
public abstract class CompleteInfoBase implements View.OnClickListener {

	/**
	 * 这一步的布局
	 */
	public abstract int getLayoutId();

	/**
	 * 布局已加到 activity 上之后调用；user 是 activity 里共享的那一个，直接修改
	 */
	public abstract void initUI(CompleteInfoActivity activity, View parentView, User user);

	/**
	 * 第几步，1..5
	 */
	public abstract int getStep();
}
