/*
 * Installs itself as the process-wide handler for uncaught exceptions, writes a crash log file to
 * external storage, then passes the exception on to the handler that was installed before. init()
 * must run with a Context before any crash, since collectLogInfo() reads the package info from
 * that Context. collectLogInfo() can also be called directly; it writes the app version, each
 * declared field of Build and recent logcat output into a new file. The static printLog() and
 * printCallStackInfo() helpers write only to logcat.
 */
package com.jalvotra.expenser.frame.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * 在UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误日志
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {
    private static final String VERSION_NAME = "versionName";
    private static final String VERSION_CODE = "versionCode";
    private static final String LOG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Expenser/log/";
    /**
     * getInstance() creates this on first use, with no locking, and later calls return the same
     * object.
     */
    private static ErrorHandler mSInstance = null;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private Context mContext;

    private ErrorHandler(){

    }

    public static ErrorHandler getInstance(){
        if(mSInstance == null){
            mSInstance = new ErrorHandler();
            return mSInstance;
        }

        return mSInstance;
    }

    public void init(Context ctx){
        mContext = ctx;

        // The previous default handler is kept so that the platform's usual crash handling still
        // runs once the log file is written.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException() returns false for every non-null throwable, so the previous handler,
        // if there was one, runs after the log is collected; a null throwable ends handling here.
        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
            return;
        }
    }

    private boolean handleException(Throwable ex){
        if (ex == null) {
            return true;
        }

        collectLogInfo(mContext);

        return false;
    }

    public static void sendLogFileByEmail(Context ctx,long starYmd,long endYmd){
        if(!isSdcardAvailable()){
            return;
        }
    }

    /**
     * Returns null when external storage is not mounted or the log file cannot be opened.
     * Otherwise the file holds the version,
     * Build fields and recent logcat output. The current millisecond in the name keeps separate
     * calls from sharing a file.
     */
    public static File collectLogInfo(Context ctx){
        if(!isSdcardAvailable()){
            return null;
        }

        File path = new File(LOG_PATH);
        if(path.exists() == false){//如果文件夹不存在，则自动新建一个
            path.mkdirs();
        }

        long currentTime = System.currentTimeMillis();
        // The name joins DateTime.getYMD() of the current time with the raw millisecond count.
        String fileName = String.format("expenser-%d-%d.log", DateTime.getYMD(currentTime),currentTime);

        File logFile = new File(path.getAbsolutePath(),fileName);
        if(logFile.exists()){//如果已经存在，则先删除
            logFile.delete();
        }

        logFile = new File(path.getAbsolutePath(),fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(logFile);
        } catch (FileNotFoundException e) {
            // Nothing has been written yet, so returning null here leaves no stream open.
            return null;
        }

        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            // A missing package entry or a write failure drops only the version lines; the Build
            // and logcat sections are still attempted.
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                StringBuilder version = new StringBuilder();
                version.append(VERSION_NAME);
                version.append(':');
                version.append(pi.versionName);
                version.append('\n');

                version.append(VERSION_CODE);
                version.append(':');
                version.append(pi.versionCode);
                version.append("\n\n");

                bos.write(version.toString().getBytes());
            }
        } catch (PackageManager.NameNotFoundException |IOException e) {
        }

        // Each declared field of Build becomes a name:value line, and get(null) reads static
        // fields. The section is written in one piece at the end, so any failure inside the loop
        // drops the whole device section.
        Field[] fields = Build.class.getDeclaredFields();
        StringBuilder deviceInfo = new StringBuilder();
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                deviceInfo.append(field.getName());
                deviceInfo.append(':');
                deviceInfo.append(field.get(null));
                deviceInfo.append('\n');
            }

            deviceInfo.append("#device info end --- \r\n\r\n");
            bos.write(deviceInfo.toString().getBytes());
        }catch (Exception e) {
        }

        // Logs the current thread's stack to logcat before the dump below, so those frames can
        // show up in the captured output.
        printCallStackInfo(null);
        // append recent warning-level logcat output, at most 128 KB
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-n");
            commandLine.add("1000");
            commandLine.add("-v");
            commandLine.add("time");
            // -d dumps the current buffer and exits, -v time puts a timestamp on each line, and
            // *:w keeps warnings and more severe messages from every tag.
            commandLine.add("*:w");

            process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));

            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = bufferedReader.readLine();
            long size = 0L;

            // The limit counts characters, including each added newline, and is checked before
            // each line is written, so the line that crosses 131072 is still written in full.
            while( line != null  && size < 1024 * 128) {
                line += "\n";
                bos.write(line.getBytes());

                size += line.length();
                line = bufferedReader.readLine();
            }
        }
        catch (IOException e) {
            // Ignore
        }
        finally{
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (process != null) {
                process.destroy();
            }
            // Closing the buffered stream flushes its pending bytes into the file; without this
            // the tail of the log could be lost.
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }

        return logFile;
    }

    /**
     * 打印堆栈调用信息
     * @param e
     */
    public static void printCallStackInfo(Exception e){
        if(e == null) {
            Log.e("expenser","call-stack-start");
            Map<Thread,StackTraceElement[]> ts = Thread.getAllStackTraces();
            // Picks only the calling thread's frames out of the stacks of all live threads.
            StackTraceElement[] ste = ts.get(Thread.currentThread());
            for(StackTraceElement s : ste){
                if(s != null){
                    Log.e("expenser-stack",s.toString());
                }
            }
            Log.e("expenser","call-stack-end");
        }else {
            e.printStackTrace();
        }
    }

    private static boolean isSdcardAvailable(){
        // Compares the storage state with MEDIA_MOUNTED, ignoring case; any other state, such as
        // mounted read-only, counts as unavailable.
        return (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))  ? true:false;
    }

    public static void printLog(String logInfo,Exception e){
        printLog("Expenser",logInfo,e);
    }

    public static void printLog(String tag, String logInfo, Exception e) {
        // A null message becomes empty. For example, printLog("save", e) where e has the message
        // "disk full" logs "save exception:disk full" under the tag Expenser.
        StringBuilder log = new StringBuilder(logInfo != null ? logInfo : "");

        if (null != e) {
            log.append(" exception:").append(e.getMessage());
        }

        Log.e(tag, log.toString());
    }
}
