/*
 * Downloads a file over HTTP on a background thread while showing a progress notification, and
 * checks a remote version service to offer, download and install an app update. downloadURLFile
 * builds an instance, posts the notification and runs downLoadFile on a new thread. downLoadFile
 * streams the body to the save path and posts messages to the instance's Handler, which updates
 * the progress bar (what 0) or clears the notification and toasts the result (what 1). checkUpdate
 * limits automatic checks with a stored next-check time, runs a version task, and lets the user
 * start a download whose listener passes the file to installAPKFile. installAPKFile launches the
 * installer only for a private copy whose package name and signatures match the installed app.
 */
package com.jalvotra.expenser;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Register;
import com.jalvotra.expenser.frame.data.Version;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.utils.NetWrapper;
import com.jalvotra.expenser.widget.UpdateVersionDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DownloadManager {

	/**
	 * Total expected bytes, taken from Content-Length; the divisor for the progress percentage.
	 */
	long mnFileSize=0;
	long mnDownloadedSize=0;
	/**
	 * Bytes read since the last progress message; each message subtracts STEP_SIZE, so any surplus
	 * carries over to the next step.
	 */
	long mnCurrentSaved=0;
	static final int BUFFER_SIZE = 10 * 1024;
	/**
	 * A progress message is posted about every 100 KiB, for example after ten full 10 KiB reads
	 * (10 × 10240 = 102400 bytes), rather than after every read.
	 */
	static final int STEP_SIZE = 100* 1024;
	Notification noti=null;
	Context mContext =null;
	PendingIntent mPendingIntentForNotification = null;
	String mstrURL="";
	String mstrSavePath="";	
	/**
	 * Set before the final message is sent, so the handler reads the outcome when it picks the
	 * success or failure toast.
	 */
	boolean mbResult=false;
	OnDownloadMgrListener mOnDownloadMgrListener = null;
	public static void downloadURLFile(Context context , String strURL,String strSavePath, OnDownloadMgrListener pOnDownloadMgrListener)
	{
		
		final DownloadManager dm = new DownloadManager();
		dm.mstrURL = strURL;
		dm.mstrSavePath = strSavePath;
		dm.mContext = context;
		Intent aIntentForNotification = new Intent();
		aIntentForNotification.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		// A broadcast of an empty intent, used only as the notification's content intent.
		dm.mPendingIntentForNotification = PendingIntent.getBroadcast(context, 0, aIntentForNotification, 0);
		dm.mOnDownloadMgrListener= pOnDownloadMgrListener;
		// Posted before the thread starts, so noti is already set when the handler first updates
		// it.
		dm.showProgressNotification();
		new Thread(){
			public void run() {
				try {
				// The listener runs on this download thread and receives null on failure; an
				// exception it throws is caught and printed below.
				File file = dm.downLoadFile(dm.mstrURL);
				if(null!=dm.mOnDownloadMgrListener)
				{
					dm.mOnDownloadMgrListener.onFinish(file);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			}
		}.start();
	}
	
	/**
	 * Returns null for a null URL or any failure; otherwise returns the written file. Any file
	 * already at the save path is deleted first.
	 */
	protected File downLoadFile(String httpUrl) {
        InputStream detailIs = null;
        File file = null;
        FileOutputStream output = null;
        if (httpUrl == null) {
            return file;
        }
        
        removeFile(mstrSavePath);
        file = new File(mstrSavePath);
        try {
        	HttpGet request = new HttpGet(httpUrl);
            HttpResponse response = NetWrapper.setupHttpConnetion(URI.create(httpUrl), request, 60000);           
            int nCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 is thrown so that the catch block treats it as a failure.
            if (nCode != HttpURLConnection.HTTP_OK 
                  ) {
              throw new HttpException("getResponseCode="+nCode);
          }
            detailIs = response.getEntity().getContent();
            Header firstHeader = response.getFirstHeader("Content-Length");
            // Without Content-Length, a fixed fallback size is used as the divisor. Example: with
            // Content-Length 2048000, after 1024000 bytes the bar shows 50.
            mnFileSize =  (firstHeader!=null)?(Long.parseLong(firstHeader.getValue())):(99999);
            output = new FileOutputStream(file);
           
            // Shows the bar at 0 before the first byte arrives.
            sendMsg(0);
            byte[] buf = new byte[BUFFER_SIZE];
            int numRead;
            while ((numRead = detailIs.read(buf)) > 0) {
            	mnDownloadedSize+=numRead;
            	mnCurrentSaved+=numRead;
	            output.write(buf, 0, numRead);
	            if(mnCurrentSaved>=STEP_SIZE)
	        	{
	        		mnCurrentSaved-=STEP_SIZE;
	        		sendMsg(0);
	        	}
            }
        	mbResult=true;
        	sendMsg(1);
        } catch (Exception e) {
        	e.printStackTrace();
            	mbResult=false;
            // The partial file is deleted and null returned, but message 1 is still sent so the
            // notification is removed and the failure toast shown.
            file.delete();
            file=null;
            sendMsg(1);
        } finally {
            if (output != null) {
                try { output.close(); } catch (Exception ex) {}
            }
            if (detailIs != null) {
                try {detailIs.close();} catch (Exception ex) {}
            }
        }
        return file;
    }
	/**
	 * Posts to the handler so notification and toast work runs on the handler's looper thread, not
	 * the download thread.
	 */
	private void sendMsg(int nIndex)
	{
		Message message = new Message();
	    message.what = nIndex;
	    handler.sendMessage(message);
	}
	private void showProgressNotification()
	{
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		noti = new Notification(R.drawable.news_notification, mContext.getResources().getString(R.string.txtDownloadingFile), System.currentTimeMillis());
		noti.setLatestEventInfo(mContext, "", "", mPendingIntentForNotification);
		// A custom layout holding R.id.progressbar_download replaces the standard content view.
		noti.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress);
		// Every update and the final cancel use id 1, so any earlier notification with that id is
		// replaced.
		nm.cancel(1);
		nm.notify(1, noti);
	}
	/**
	 * Created without an explicit Looper, so it binds to the thread that constructs the instance;
	 * downloadURLFile must therefore be called from a thread with a looper, such as the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// Multiplies in long arithmetic before dividing, then casts; the bar's maximum
					// is 100.
					noti.contentView.setProgressBar(R.id.progressbar_download, 100, (int)(mnDownloadedSize*100/mnFileSize), false);
					NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.notify(1, noti);
					break;
				case 1:
					NotificationManager nm1 = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					nm1.cancel(1);
					Toast.makeText(mContext, mbResult?mContext.getResources().getString(R.string.txtDownloadingFileFinish):(mContext.getResources().getString(R.string.txtDownloadingFileFailed)),Toast.LENGTH_LONG).show();
				// Case 1 falls through to default, which only breaks.
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * A null or empty path returns false without touching storage; otherwise returns File.delete's
	 * result.
	 */
	public static boolean removeFile(String strSavePath)
	{
		boolean bRet=false;
		if(null!=strSavePath&&0<strSavePath.length())
		{
			File file = new File(strSavePath);
			bRet=file.delete();
		}
		return bRet;
	}
	/**
	 * isShow marks a user-started check: it skips the time limit and shows the checking and
	 * up-to-date dialogs. A silent check shows only the update offer.
	 */
	public static void checkUpdate(final Activity callee, final boolean isShow)
	{
		if (!NetWrapper.isNetworkAvailable()) return;
		final long nCurTime = System.currentTimeMillis();
		long nNextTime = Register.getRegister("nextUpdateTime", 0L);
		// Automatic checks are skipped until the stored next-check time has passed.
		if(!isShow&&nNextTime>nCurTime)
		{
			return;
		}
		
		final Version version=new Version();
		PackageInfo info=null;
		try {
			info = callee.getPackageManager().getPackageInfo(callee.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final String versionName=info.versionName;
		final TaskFactory tf = TaskFactory.getInstance();
		final UpdateVersionDialog mdialog = new UpdateVersionDialog(callee, false,false);
		
	
		// The task fills version; the callbacks read mNewversion and mStrURL from it.
		tf.creatGetVersionTask(versionName, version, new ITaskCallback() {
			@Override
			public void onStart(Task task) {
				if(isShow)
				{
				callee.runOnUiThread(new Runnable() {
					public void run() {
						mdialog.setMessage(R.string.txtCheckDoenload);
						mdialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling the checking dialog aborts the running task.
								tf.abort();
								return;
							}
						});
						mdialog.show();
					}
					});
				}
				return ;
			}
			@Override
			public boolean onFinish(Task task, Response res) {
				boolean bRet = false;
                mdialog.dismiss();
				// Seven days in milliseconds (604800000). The next check time is stored without
				// looking at res.
				long nInterval = 7*24*60*60*1000L;
                Register.setRegister("nextUpdateTime", nCurTime+nInterval);
				// A non-empty mNewversion means an update is offered; hasNewVersion records 1 or
				// 0.
				if(version.mNewversion.length()>0)
				{
					Register.setRegister("hasNewVersion", 1L);
					// Dialogs are built via runOnUiThread, so they run on the UI thread whichever
					// thread calls onFinish.
					callee.runOnUiThread(new Runnable() {
						public void run() {
							final UpdateVersionDialog dialog = new UpdateVersionDialog(callee, true, false);
							dialog.setMessage(callee.getString(R.string.txtInstallNow,version.mNewversion));
							dialog.setPositiveButton(R.string.txtDoenload, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DownloadManager.downloadURLFile(callee, version.mStrURL, Environment.getExternalStorageDirectory()+"/daonawan"+version.mNewversion+".apk",
											new OnDownloadMgrListener() {
										public void onFinish(File file) {
											// Runs on the download thread, with null when the
											// download failed.
											installAPKFile(file, callee);
										}
									});
								}
							});
		                    dialog.setNegativeButton(R.string.cancel, null);
		                    dialog.setCancelable(true);
		                    dialog.show();
						}
						});
				}
				else
				{
					Register.setRegister("hasNewVersion", 0L);
					if(isShow)
					{
					callee.runOnUiThread(new Runnable() {
						public void run() {
							final UpdateVersionDialog dialog = new UpdateVersionDialog(callee, false, true);
							dialog.setMessage(callee.getString(R.string.txtNotDownload,versionName));
		                    dialog.setNeutralButton(R.string.ok,  null);
		                    dialog.show();
						}
						});
					}
				}
				// Always returns false.
				return bRet;
			}
		});
		tf.run();
	}
	/**
	 * A null file returns at once. If the copy fails or the signatures differ, both the download
	 * and the copy are deleted and nothing is launched.
	 */
	public static void installAPKFile(File file,Activity activity)
	{
        // The archive is copied to app-private storage, so the checked copy is the one installed.
        File apk = (file == null) ? null : copyToPrivateFile(file, activity);
        if (apk == null || !isSignedAsInstalled(apk, activity)) {
            if (file != null) {
                file.delete();
            }
            if (apk != null) {
                apk.delete();
            }
            return;
        }
        // A VIEW intent with the package-archive MIME type opens the system installer; NEW_TASK
        // lets it start as a new task.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW"); 
        String type = "application/vnd.android.package-archive"; 
        intent.setDataAndType(Uri.fromFile(apk), type); 
        activity.startActivity(intent); 
        // The update flag is cleared once the installer has been launched.
        Register.setRegister("hasNewVersion", 0L);
	}
	/**
	 * True only if the archive parses, has at least one signature, names this app's package, and
	 * its signature array equals the installed one element by element in order.
	 */
	private static boolean isSignedAsInstalled(File file, Context context)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Copies the file into the app's files directory, writable only by this app and readable by
	 * the installer. Returns null on failure.
	 */
	private static File copyToPrivateFile(File file, Context context)
	{
		String name = file.getName();
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(file);
			// Uses the source file's name, so a later copy with the same name overwrites the
			// earlier one.
			out = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
			byte[] buf = new byte[BUFFER_SIZE];
			int numRead;
			while ((numRead = in.read(buf)) > 0) {
				out.write(buf, 0, numRead);
			}
			// Closed explicitly so a close failure reaches the catch and returns null; nulling out
			// stops finally from closing it again.
			out.close();
			out = null;
			// Resolves the same name to the absolute path of the file just written.
			return context.getFileStreamPath(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception ex) {}
			}
			if (in != null) {
				try { in.close(); } catch (Exception ex) {}
			}
		}
	}
	/**
	 * Called on the download thread once downLoadFile ends, with the saved file or null.
	 */
	public interface OnDownloadMgrListener{
		void onFinish(File file);
	}

}
