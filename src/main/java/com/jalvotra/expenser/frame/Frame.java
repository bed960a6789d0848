/*
 * A lazily created singleton that holds the application context, the shared SQLite connection and
 * cached account details. init stores the context, loads Config and, through MyDbHelper, makes
 * sure the database file exists; getDB then reopens the connection whenever it is null or closed.
 * The account id, name and password are cached in fields and backed by Register, which is read
 * only while the cached value is empty or not positive. exit closes the connection, marks the
 * instance as not initialised and releases Config and MultimediaRepository, so the next
 * getInstance call initialises again with the stored context.
 */
package com.jalvotra.expenser.frame;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalvotra.expenser.frame.multimedia.MultimediaRepository;
import com.jalvotra.expenser.frame.utils.ErrorHandler;
import com.jalvotra.expenser.frame.utils.NetWrapper;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class Frame { 
	public static final String PLATFORM_ANDROID_PHONE = "2";
	
	private static Frame self = null;
	private MyDbHelper mDbHelper;
	private SQLiteDatabase myDb = null;
	
	private boolean mIsInited;
	private long mAccountId;
	private String mAccountName = "";
	private String mAccountPWD = "";
	
	private Context appContext;
	private static String APP_DATA_PATH; //应用数据路径
	
	/**
	 * Defaults that Config overwrites when its XML has server_url, server_port or platform
	 * entries.
	 */
	public static String SITE_URL = "http://www.site.example";
	public static long SITE_PORT = 8099;
	
	public static String PLATFORM = PLATFORM_ANDROID_PHONE; //平台号
	
	private static final String CONFIG_ID = "accId"; //账户id
	private static final String CONFIG_NAME = "accName"; //账户名字
	private static final String CONFIG_PWD = "accPwd"; //账户密码
	
	private Frame(){
		mDbHelper = null;
	}
	
	public long getAccountId() {
		// A stored 0 is not cached, so Register is read again on every call until a positive id is
		// set.
		if( mAccountId <= 0 ) {
			mAccountId = Register.getRegister(CONFIG_ID, 0L);
		}
		return mAccountId;
	}
	
	public void setAccountId(long id) {
		// Ids of zero or less are ignored, so this cannot clear a stored id.
		if(id > 0) {
			mAccountId = id; 
			Register.setRegister(CONFIG_ID, mAccountId);
		} 
	}
	
	public String getAccountName() {
		if( mAccountName==null || mAccountName.length()<=0 ) {
			mAccountName = Register.getRegister(CONFIG_NAME);
		}
		return mAccountName;
	}
	
	public void setAccountName(String name) {
		// Trims before storing; null or blank names are ignored and the old value stays.
		if( name!=null && name.trim().length()>0 ) {
			mAccountName = name.trim();
			Register.setRegister(CONFIG_NAME, mAccountName);
		}
	}
	
	public String getAccountPWD() {
		if( mAccountPWD==null || mAccountPWD.length()<=0 ) {
			mAccountPWD = Register.getRegister(CONFIG_PWD);
		}
		return mAccountPWD;
	}
	
	public void setAccountPWD(String pwd) {
		// Trims before storing; a null or blank password is ignored and the old value stays.
		if( pwd!=null && pwd.trim().length()>0 ) {
			mAccountPWD = pwd.trim();
			Register.setRegister(CONFIG_PWD, mAccountPWD);
		}
	}
		
	public Context getAppContext() {
		return appContext;
	}
	
	public void setAppContext(Context ctx) {
		// Keeps the application context instead of the one passed in, so an activity handed in
		// here is not held after it finishes.
		if(ctx!=null) 
			appContext = ctx.getApplicationContext();
	}
	
	/**
	 * 获得应用数据路径
	 * @return 应用数据路径
	 */
	public static String getDataPath(Context ctx) {
		// Cached for the whole process after the first success, so later calls ignore ctx. A null
		// ctx falls back to the singleton's context, which must already be set.
		if( APP_DATA_PATH != null ) {
			return APP_DATA_PATH;
		}
		if( ctx == null ) {
			ctx = Frame.getInstance().getAppContext();
		}
		
		PackageManager pckMan = ctx.getPackageManager();
		String strPackName = ctx.getPackageName();
		try {
			PackageInfo pckInfo = pckMan.getPackageInfo(strPackName, 0);
			Frame.APP_DATA_PATH = pckInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			if( e.getMessage() != null ) {
				Log.e("Frame", "getDataPath exception: " + e.getMessage());
			}
			// On lookup failure it returns null and leaves the cache empty, so the next call tries
			// again.
			return null;
		}
		return Frame.APP_DATA_PATH;
	}
	
	/**
	 * mDbHelper is set only in init; before that, the call fails inside the try, is logged, and
	 * null comes back.
	 */
	public synchronized SQLiteDatabase getDB() {
		if( myDb == null || !myDb.isOpen() ) {
			try{
				myDb = mDbHelper.getDB();
			} catch (Exception e) {
				if( e.getMessage() != null ) {
					Log.e("Frame", "Frame Open DB: error = " + e.getMessage());
				}
			}
		}
		return myDb;
	}
	
	/**
	 * Creates the instance without initialising it; an instance that has a context but is not
	 * initialised, as after exit, is initialised here.
	 */
	public synchronized static Frame getInstance() {
		if(self == null) {
			self = new Frame();
		} else if(self.mIsInited==false && self.appContext!=null) {
			self.init(self.appContext);
		}
		return self;
	}
	
	/**
	 * Initialises only when it creates the instance; an existing instance comes back as it is,
	 * even if it is not initialised.
	 */
	public synchronized static Frame getInstanceWithInit(Context context) {
		if(self == null) {
			self = new Frame();
			self.init(context);
		}
		return self;
	}
	
	/**
	 * Returns false when context is null or the database file cannot be prepared.
	 */
	public synchronized boolean init(Context context) {
		boolean isInited = true;
		if(mIsInited == false) {
			if(context == null) {
				Log.e("Frame","can't init frame without context!!");
				isInited = false;
			}
			else {
				// Set first so that Config's and the helper's calls back into getInstance do not
				// run init again; this also means a failed database check is not retried later.
				mIsInited = true;
				setAppContext(context);
				// Must follow setAppContext, because Config reads assets and the data path through
				// this instance's context.
				Config.getInstance();
				this.mDbHelper = new MyDbHelper(context);
				isInited = this.mDbHelper.checkDatabase();
			}
		}
		return isInited;
	}
	
	public synchronized void reset(boolean isAll) {
		if( myDb!=null && myDb.isOpen() ) {
			myDb.close();
			myDb = null;
		}
		
		// Copies the database from assets again even when a file exists, then reloads the account
		// values from Register.
		this.mDbHelper.checkDatabase(true);
		mAccountId = Register.getRegister(CONFIG_ID,0L);
		mAccountName = Register.getRegister(CONFIG_NAME);
		mAccountPWD = Register.getRegister(CONFIG_PWD);
	}
		
	public synchronized static void exit() {
		// appContext is kept, so a later getInstance call can initialise again without a context
		// being passed.
		if(self != null) {
			self.release();
			self.mIsInited = false;
		}
		
		Config.release();
		
		// 退出时释放MultimediaRepository
		MultimediaRepository.release();
	}
	
	/**
	 * 释放资源
	 */
	private void release() {
		if( myDb!=null && myDb.isOpen() ) {
			myDb.close();
			myDb = null;
		}
	}

	/**
	 * 升级应用版本
	 * @param ver 版本号
	 */
	public void upgradeAppVersion(String ver) {
		if (ver == null) {
			return ;
		}
		String sql = "update TBL_USERINFO set appversion = ?";
		// Updates appversion on every row of TBL_USERINFO.
		Frame.getInstance().getDB().execSQL(sql, new Object[] { ver });
	}
	
	/**
	 * Posts to the server's now endpoint and parses the body as a long. A non-OK status or any
	 * failure, including a body that does not parse, falls back to System.currentTimeMillis. Both
	 * paths are divided by 1000, so 5123 becomes 5.
	 */
	public static long getServerTime() {
		StringBuilder strbuf = new StringBuilder();
		strbuf.append(Frame.SITE_URL).append("/biz/hybrid!now.htm");
		HttpPost post = new HttpPost(strbuf.toString());
		HttpParams hPara = post.getParams();
		// Read timeout of 60 seconds, the same value that is passed to NetWrapper.
		hPara.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(60000));
		
		long nTime = 0;
		try{
			HttpResponse resp = NetWrapper.setupHttpConnetion(URI.create(Frame.SITE_URL),
					post, 60000, (int) Frame.SITE_PORT);
			HttpEntity entity;	
			StatusLine statusLine = resp.getStatusLine();	
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				entity = resp.getEntity();
				String strTime = EntityUtils.toString(entity, "UTF-8").trim();
				
				nTime = Long.valueOf(strTime);
			} else {
				nTime = System.currentTimeMillis();
			}
		}  catch (Exception e) {	
			ErrorHandler.printLog("Frame", "get server time", e);
			nTime = System.currentTimeMillis();
		}
		return nTime / 1000;
	}
}
