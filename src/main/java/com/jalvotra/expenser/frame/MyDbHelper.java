/*
 * Prepares the app's SQLite file by copying the bundled data.db asset into the app data directory,
 * and opens it read-write on demand. checkDatabase copies the asset when the file is missing or a
 * copy is forced. It then compares the schema version stored in Register with DATABASE_VERSION and
 * runs each upgrade step above the stored version. Upgrades go through
 * Frame.getInstance().getDB(), so Frame must already hold this helper when checkDatabase runs.
 */
package com.jalvotra.expenser.frame;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class MyDbHelper {
	private static final long DATABASE_VERSION = 1;
	private static final String DB_FILE_NAME = "data.db";
	/**
	 * Static and set once, so every helper in the process uses the first path it resolves.
	 */
	private static String DB_FILE_PATH;
	private Context mContext;
	
	MyDbHelper(Context mContext) {
		this.mContext = mContext;
	}

	boolean checkDatabase(boolean force) {
		boolean ret = true;
		File file = new File(getDatabasePath());
		if(force || file.exists() == false) {
			ret = generateDBFile();
		}
		// Upgrades run only when the copy succeeded or was not needed.
		if(ret == true) {
			checkUpgrade();
		}
		
		return ret;
	}
	
	boolean checkDatabase() {
		return checkDatabase(false);
	}
	
	private void checkUpgrade() {
		long version = Register.getRegister("version", 0L);
		// With no stored version the value is 0, so a fresh install runs step 1.
		if(version != DATABASE_VERSION){
			upgradeDB(Frame.getInstance().getDB(), version, DATABASE_VERSION);
		}
	}
	
	SQLiteDatabase getDB() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		return db;
	}
	
	private String getDatabasePath() {
		if( DB_FILE_PATH == null ) {
			StringBuilder strbuf = new StringBuilder(Frame.getDataPath(this.mContext));
			strbuf.append("/");	
			strbuf.append(DB_FILE_NAME);
			DB_FILE_PATH = strbuf.toString();
		}
		return DB_FILE_PATH;
	}
	
	private void upgradeDB(SQLiteDatabase db, long oldVersion, long newVersion) {
		// Runs each step above oldVersion up to newVersion: 0 to 1 runs step 1 only, and a stored
		// value at or above newVersion runs nothing.
		for(long i = oldVersion + 1; i<= newVersion; i++)
			upgradeDB2Version(db, i);
	}
	
	private void upgradeDB2Version(SQLiteDatabase db, long version) {
		if (version == 1) {
			db.execSQL("ALTER TABLE tag ADD orderNo INTEGER DEFAULT 0");
			// Each step records its own version after its SQL, so if the ALTER throws, the stored
			// version stays where it was.
			Register.setRegister("version", 1L);
		}
	}

	private boolean generateDBFile(){
		
		boolean bRet = true;
		InputStream is = null;
		FileOutputStream fos = null;
		try{	
			String strDBPath = getDatabasePath();
			File f = new File(strDBPath);
			// Any existing file is deleted first, so a forced copy replaces it completely.
			if( f.exists() ) {
				f.delete();
			}
			AssetManager am = this.mContext.getAssets();
			is = am.open(MyDbHelper.DB_FILE_NAME);
	
			fos = new FileOutputStream(strDBPath);
			byte[] tmp = new byte[1024];
			int len = 0;
			while( len != -1 ) {
				len = is.read(tmp, 0, 1024);
				if( len > 0 ) {
					fos.write(tmp, 0, len);
				}
			}	
		} catch( Exception e ) {
			if( e.getMessage() != null ) {
				Log.e("Frame", "GenerateDB e="+e.getMessage());
			}
			// Any failure to open the asset or write the file makes the method return false, and
			// checkDatabase then skips the upgrade.
			bRet = false;
		} finally {
			if( fos != null ) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if( is != null ) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bRet;
	}
}
