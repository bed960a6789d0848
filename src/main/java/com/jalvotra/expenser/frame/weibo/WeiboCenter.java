/*
 * Keeps one lazily loaded, process-wide array of binding records, one per provider, read from the
 * user_sns table by row id. getItemByType and getAllWeiboInfo hand out the cached objects
 * themselves. Callers change those objects and call save to write the row back. reset drops the
 * array, so the next access reloads from the database.
 */
package com.jalvotra.expenser.frame.weibo;

import android.database.sqlite.SQLiteDatabase;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.UserSNS;

/**
 * 微博绑定中心：新浪(1)和腾讯(2)两条绑定，存在本地表 user_sns 中，行 id 就是 sourceSystem。
 * 第一次访问时从数据库载入，reset 后下一次访问重新载入。UI 线程和任务线程都会调用，所以方法都加锁。
 */
public class WeiboCenter {
	private static WeiboCenter self = null;
	private WeiboData[] mDatas = null;

	private WeiboCenter() {
	}

	public synchronized static WeiboCenter getInstance() {
		if (self == null) {
			self = new WeiboCenter();
		}
		return self;
	}

	/**
	 * 返回共享的那一条，调用者修改后自己 save()；未知类型返回 null
	 */
	public synchronized WeiboData getItemByType(long sourceSystem) {
		// Calling the synchronized getAllWeiboInfo from here does not deadlock, because Java
		// monitors are reentrant.
		for (WeiboData data : getAllWeiboInfo()) {
			if (data.mSourceSystem == sourceSystem) {
				return data;
			}
		}
		return null;
	}

	/**
	 * 每种微博一条，绑定与否都在，调用者用 isActivated() 过滤
	 */
	public synchronized WeiboData[] getAllWeiboInfo() {
		// The array is built once and then reused; index 0 holds source 1 and index 1 holds source
		// 2.
		if (mDatas == null) {
			// 1 新浪, 2 腾讯
			mDatas = new WeiboData[] { load(1), load(2) };
		}
		return mDatas;
	}

	/**
	 * 丢掉缓存，下次访问时从数据库重新载入
	 */
	public synchronized void reset() {
		// Objects handed out before a reset remain with their holders, but they are no longer the
		// ones the center returns.
		mDatas = null;
	}

	private static WeiboData load(int sourceSystem) {
		WeiboData data = new WeiboData();
		data.mSourceSystem = sourceSystem;
		// 没有这一行（或读失败）时就是一条未绑定的空数据
		UserSNS sns = UserSNS.initById(sourceSystem);
		// When initById returns null, the record keeps its defaults (empty strings and an expiry
		// of 0), so isActivated is false.
		if (sns != null) {
			data.mToken = sns.getToken();
			data.mTokenSecret = sns.getTokenSecret();
			data.mSnsNick = sns.getSnsNick();
			data.mExpireTime = sns.getExpireTime();
		}
		return data;
	}

	/**
	 * 一条微博绑定的数据，mExpireTime 单位是秒
	 */
	public static class WeiboData implements Cloneable {
		public int mSourceSystem;
		public String mToken = "";
		public String mTokenSecret = "";
		public String mSnsNick = "";
		public long mExpireTime;

		/**
		 * 有 token 就算已绑定，解绑时 token 被置成 ""
		 */
		public boolean isActivated() {
			return mToken != null && mToken.length() > 0;
		}

		/**
		 * 写回 user_sns 中 id 为 mSourceSystem 的那一行，没有就插入
		 */
		public void save() {
			// The same value fills both the source column and the id placeholder, which keeps the
			// row id equal to the source system.
			Object[] args = new Object[] { mSourceSystem, mToken, mTokenSecret, mSnsNick,
					mExpireTime, mSourceSystem };
			SQLiteDatabase db = Frame.getInstance().getDB();
			// A non-null result from initById counts as an existing row, which is updated;
			// otherwise a row with that id is inserted.
			if (UserSNS.initById(mSourceSystem) != null) {
				db.execSQL("UPDATE " + UserSNS.TABLE_NAME + " SET "
						+ UserSNS.FIELD_SOURCE_SYSTEM + " = ?, "
						+ UserSNS.FIELD_TOKEN + " = ?, "
						+ UserSNS.FIELD_TOKEN_SECRECT + " = ?, "
						+ UserSNS.FIELD_SNSNICK + " = ?, "
						+ UserSNS.FIELD_EXPIRE_TIME + " = ? WHERE id = ?", args);
			} else {
				db.execSQL("INSERT INTO " + UserSNS.TABLE_NAME + " ("
						+ UserSNS.FIELD_SOURCE_SYSTEM + ", "
						+ UserSNS.FIELD_TOKEN + ", "
						+ UserSNS.FIELD_TOKEN_SECRECT + ", "
						+ UserSNS.FIELD_SNSNICK + ", "
						+ UserSNS.FIELD_EXPIRE_TIME + ", id) VALUES (?, ?, ?, ?, ?, ?)", args);
			}
		}

		/**
		 * 字段都是 String 和基本类型，浅拷贝就是独立的一份
		 */
		@Override
		public WeiboData clone() {
			try {
				return (WeiboData) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}
}
