/*
 * Records microphone audio to a single AMR file and plays downloaded voice clips, keeping one
 * recorder, one player and their UI state in one enum instance. startRecord prepares the file,
 * shows a dialog and starts a Runnable that polls the recorder's peak amplitude every 100 ms on
 * handlerConuter. It smooths that peak into mCurrentAngle, which sizes the dialog's bar, and
 * stopRecorder ends the loop and returns the clip's path and length. Playback goes from
 * clickPlayAction to downloadAndPlay, which downloads in the background, then to playAudioFileAsy,
 * which builds a MediaPlayer and prepares it through handlerPlayer. recordPlayer, isPause and
 * lastPlayView are shared by the playback methods and decide whether a click pauses, resumes or
 * restarts.
 */
package com.jalvotra.expenser.util;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.utils.HttpDownloader;
import com.jalvotra.expenser.frame.utils.UpYun;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public enum AudioTool
{
    /**
     * The only instance; getInstance returns it, so every caller shares the recorder, player and
     * view state below.
     */
    INSTANCE;
    
    /**
     * Guards each meter tick in MicrophoneThread.run; no other shown code locks it.
     */
    private static Object objLock = new Object();
    
    /**
     * Directory, relative to the external storage root, where downloaded clips are saved;
     * startRecord builds the same directory by hand.
     */
    private final String downloadUrl = "/daonawan/";
    
    /**
     * Message code for a meter tick; it equals PREPARE, but the two go to different handlers, so
     * they never meet.
     */
    private static final int SPEAKING_AUDIO = 1;
    
    private static final int PREPARE = 1;
    
    /**
     * Sets stoprecord in handlerConuter, which ends the meter loop at its next tick.
     */
    private static final int STOP_RECORDER = 2;
    
    /**
     * The meter Runnable of the current recording; each tick re-posts this field rather than
     * itself, so it schedules whatever instance is stored here.
     */
    private MicrophoneThread mirophone;
    
    /**
     * Row whose play button was clicked last; clickPlayAction compares the next click against it.
     */
    private View lastPlayView;
    
    private MediaPlayer recordPlayer;
    
    private MediaRecorder mMediaRecorder;
    
    /**
     * Play icon inside the current row, looked up again by each method from the row view it is
     * given.
     */
    private ImageView playAction;
    
    private MyDialog dialog;
    
    /**
     * One file name serves both the recording and each downloaded clip in the same directory, so
     * each new recording or download replaces the previous file.
     */
    public static final String playingFileName = "audio.amr";
    
    /**
     * Set when recording starts; stopRecorder subtracts it from the stop time to get the clip
     * length.
     */
    private long startTime;
    
    /**
     * The dialog's level bar, assigned in MyDialog.onCreate; its width is rewritten on each meter
     * tick.
     */
    private View processBar;
    
    /**
     * True only after pausePlay; it is cleared on resume, new download, reset, stop, completion
     * and when a recording starts.
     */
    private boolean isPause = false;
    
    /**
     * Runs prepareAsync as a queued message, so when both run on this handler's thread it happens
     * after playAudioFileAsy has returned and attached its listeners.
     */
    private Handler handlerPlayer = new Handler() {
        
        public void handleMessage(android.os.Message msg)
        {
            
            switch (msg.what)
            {
                case PREPARE:
                    try
                    {
                        if (recordPlayer != null)
                        {
                            // prepareAsync throws IllegalStateException when the player is not in
                            // the initialized state, for example after setDataSource failed; that
                            // case is only logged.
                            recordPlayer.prepareAsync();
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                    break;
                
                default:
                    break;
            }
        }
    };
    
    /**
     * Set by stopRecorder and the STOP_RECORDER message, cleared by startRecord; both the meter
     * loop and the bar update check it.
     */
    private boolean stoprecord = false;
    
    /**
     * Read by MyDialog.onCreate to pin the dialog to the top of the screen.
     */
    private boolean isSharing;
    
    /**
     * Receives one message per meter tick and turns the smoothed level into the bar width.
     */
    private Handler handlerConuter = new Handler() {
        
        public void handleMessage(android.os.Message msg)
        {
            
            switch (msg.what)
            {
                case STOP_RECORDER:
                    
                    stoprecord = true;
                    break;
                default:
                    if (!stoprecord && processBar != null)
                    {
                        ViewGroup.LayoutParams params = processBar.getLayoutParams();
                        // The width is mCurrentAngle times 50, truncated: a level of 1.02 gives 51
                        // pixels, the cap of about 2.749 gives 137, the start level of about 0.393
                        // gives 19.
                        int width = (int)(mCurrentAngle * 50);
                        params.width = width;
                        processBar.setLayoutParams(params);
                    }
                    break;
            }
        }
    };
    
    private AudioTool()
    {
        
    }
    
    public static AudioTool getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Starts a new recording and stops any playing clip first. The listener receives the smoothed
     * level on each 100 ms tick, and isSharing picks the dialog position.
     */
    public void startRecord(Context context, final MicRealTimeListener realTimeListener, boolean isSharing)
    {
        
        this.isSharing = isSharing;
        stoprecord = false;
        
        // The player is stopped but not released, and isPause is cleared, so a later click on the
        // same row downloads again instead of resuming.
        if (recordPlayer != null)
        {
            recordPlayer.stop();
            isPause = false;
        }
        
        String filePath;
        String sdCardPath = "";
        // With external storage unmounted, sdCardPath stays empty and the directory becomes
        // /daonawan/ at the file system root.
        if (isSDCardExist())
        {
            sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
        startTime = System.currentTimeMillis();
        filePath = sdCardPath + "/daonawan/";
        File filePathFile = new File(filePath);
        if (!filePathFile.exists())
        {
            // mkdir creates only the last directory level; if it fails, prepare below fails and
            // the method returns early.
            filePathFile.mkdir();
        }
        File file = new File(sdCardPath + "/daonawan/" + playingFileName);
        if (file.exists())
        {
            // Removing the old clip keeps stopRecorder's existence check from accepting a file
            // left from an earlier run.
            file.delete();
        }
        
        // Created here but shown only after the recorder has started.
        dialog = new MyDialog(context);
        
        // MediaRecorder needs the source set before the output format, and the encoder, duration
        // and file set after it, all before prepare; otherwise it throws IllegalStateException.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Caps the clip at 300000 ms, five minutes.
        mMediaRecorder.setMaxDuration(5 * 60 * 1000);
        mMediaRecorder.setOutputFile(file.getAbsolutePath());
        
        // On a prepare or start failure the recorder is released and neither the dialog nor the
        // meter starts.
        try
        {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
            return;
        }
        
        // show runs MyDialog.onCreate, which assigns processBar before the first meter tick uses
        // it.
        dialog.show();
        mirophone = new MicrophoneThread(realTimeListener);
        // post runs the first tick on the handler's thread; each tick then schedules the next one
        // 100 ms later.
        handlerConuter.post(mirophone);
    }
    
    /**
     * Returns the clip path (DATA) and its length in whole seconds (DURATION). Returns null when
     * no file exists at the path or the recorder could not stop cleanly. The dialog is dismissed
     * and the recorder released in every case.
     */
    public ContentValues stopRecorder(Context context)
    {
        
        String sdCardPath = "";
        // Set first so the next meter tick stops polling, even before the recorder is nulled
        // below.
        stoprecord = true;
        File file = null;
        if (isSDCardExist())
        {
            sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
        
        // Same path startRecord wrote to.
        file = new File(sdCardPath + "/daonawan/" + playingFileName);
        ContentValues values = null;
        if (dialog != null)
        {
            dialog.dismiss();
        }
        boolean stopped = false;
        if (mMediaRecorder != null)
        {
            // MediaRecorder.stop throws a RuntimeException when no audio was captured, for example
            // right after start. The recorder is released either way.
            try
            {
                mMediaRecorder.stop();
                stopped = true;
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            // reset and then release free the native recorder; the field is nulled so the meter
            // loop and a second stop call skip it.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (stopped && file != null && file.exists())
        {
            values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            long endTime = System.currentTimeMillis();
            // Whole seconds by integer division: a 7400 ms clip gives 7. The time also counts
            // preparing and starting the recorder, since startTime is taken before prepare.
            long duration = (endTime - startTime) / 1000;
            values.put(MediaStore.Audio.Media.DURATION, duration);
        }
        return values;
    }
    
    /**
     * Stops and releases only a player that is playing; a paused player is kept and isPause is
     * left as it is.
     */
    public void StopPlayRecord()
    {
        
        if (recordPlayer != null && recordPlayer.isPlaying())
        {
            
            recordPlayer.stop();
            recordPlayer.release();
            recordPlayer = null;
        }
    }
    
    /**
     * 点击播放事件
     * 
     * @param context
     */
    public void clickPlayAction(Context context, View v, String fileName,final boolean isComment)
    {
        
        //判断当前点击的VIEW是否为上次点击的VIEW
        if ((lastPlayView != null) && (!lastPlayView.equals(v)))
        {
            
            // A click on a different row stops the old player, restores the old row's play icons,
            // then downloads and plays the new clip.
            resetAudio(lastPlayView);
            
            downloadAndPlay(context,v,fileName,isComment);
        }
        else
        {
            // Same row, or first click: playing and not paused pauses; paused and not playing
            // resumes; any other state, such as a stopped player or no player, downloads again.
            if ((recordPlayer != null) && (recordPlayer.isPlaying() || isPause))
            {
                if (recordPlayer.isPlaying() && !isPause)
                {
                    pausePlay(v,isComment);
                }
                else if (!recordPlayer.isPlaying() && isPause)
                {
                    
                    continuePlay(v,isComment);
                    
                }
                else
                {
                    
                    downloadAndPlay(context,v,fileName,isComment);
                }
            }
            else
            {
                
                downloadAndPlay(context,v,fileName,isComment);
            }
        }
        
        // Stored after the branch so the next click is compared against this row.
        lastPlayView = v;
    }
    
    /**
     * Starts a fresh download of fileName and plays it when done. The row shows its spinner in
     * place of the play icon until playAudioFileAsy swaps them back.
     */
    public void downloadAndPlay(final Context context, final View v, final String fileName, final boolean isComment)
    {
        
        // Cleared first so a pause left from an earlier clip cannot turn the next click into a
        // resume.
        isPause = false;
        
        playAction = (ImageView)v.findViewById(R.id.playAction);
        
        playAction.setVisibility(View.GONE);
        
        final ProgressBar loadaudio = (ProgressBar)v.findViewById(R.id.loadaudio);
        if (loadaudio != null)
        {
            loadaudio.setVisibility(View.VISIBLE);
        }
        
        //提前准备好播放语音
        new AsyncTask<Integer, Integer, Integer>() {
            
            protected void onPreExecute()
            {
                
            }
            
            protected Integer doInBackground(Integer... params)
            {
                
                // Runs off the main thread; downFile saves the clip at the audio base URL plus
                // fileName into the downloadUrl directory under playingFileName.
                HttpDownloader downloader = new HttpDownloader();
                int result =
                    downloader.downFile(UpYun.upyun_audio_access_url + fileName,
                        downloadUrl,
                        playingFileName);
                return result;
            }
            
            protected void onPostExecute(Integer result)
            {
                // -1 is treated as a failed download; nothing else happens, so the spinner stays
                // shown and the play icon hidden.
                if (result != -1)
                {
                    String sdCardPath = "";
                    if (isSDCardExist())
                    {
                        sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    }
                    // Rebuilt from the storage root, the downloadUrl directory and the shared file
                    // name, which is where downFile wrote.
                    String localFilePath = sdCardPath + downloadUrl + playingFileName;
                    playAudioFileAsy(context, v, localFilePath, isComment);
                }
            }
        }.execute();
    }
    
    /**
     * Plays a local file in the given row. It swaps the spinner for the play icon, replaces any
     * current player and prepares the new one asynchronously, and returns early when the file does
     * not exist.
     */
    public void playAudioFileAsy(Context context, final View v, final String filePath, final boolean isComment)
    {
        
        File file = new File(filePath);
        if (filePath == null || !file.exists())
        {
            return;
        }
        
        // The row must contain both loadaudio and playAction views; only detailPlayAudio is
        // optional.
        final ProgressBar loadaudio = (ProgressBar)v.findViewById(R.id.loadaudio);
        
        playAction = (ImageView)v.findViewById(R.id.playAction);
        playAction.setVisibility(View.VISIBLE);
        
        loadaudio.setVisibility(View.GONE);
        
        // Rows that are not comments highlight their detailPlayAudio container while playing.
        if (!isComment)
        {
            LinearLayout playAudioAction = (LinearLayout)v.findViewById(R.id.detailPlayAudio);
            if (playAudioAction != null)
            {
                
                playAudioAction.setBackgroundResource(R.drawable.sharing_play_audio_p);
            }
        }
        
        // Any earlier player is stopped and released so only one clip plays at a time.
        if (recordPlayer != null)
        {
            recordPlayer.stop();
            recordPlayer.release();
            recordPlayer = null;
        }
        recordPlayer = new MediaPlayer();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
        }
        try
        {
            // MediaPlayer takes its own reference to the descriptor, so the stream can be closed
            // right after this call in the finally block.
            recordPlayer.setDataSource(fis.getFD());
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        Message msg = new Message();
        msg.what = PREPARE;
        handlerPlayer.sendMessage(msg);
        // onPrepared starts playback and switches the icon to pause, black for comment rows.
        recordPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                
                mp.start();
                playAction = (ImageView)v.findViewById(R.id.playAction);
                playAction.setVisibility(View.VISIBLE);
                
                playAction = (ImageView)v.findViewById(R.id.playAction);
                
                if (isComment)
                {
                    playAction.setBackgroundResource(R.drawable.pause_black);
                }
                else
                {
                    playAction.setBackgroundResource(R.drawable.pause);
                }
            }
        });
        
        // On completion the player is released and the row returns to its play icons; isPause is
        // cleared so the next click downloads again.
        recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer player)
            {
                
                try
                {
                    recordPlayer.release();
                    recordPlayer = null;
                    isPause = false;
                    playAction = (ImageView)v.findViewById(R.id.playAction);
                    if (isComment)
                    {
                        playAction.setBackgroundResource(R.drawable.play_black);
                    }
                    else
                    {
                        playAction.setBackgroundResource(R.drawable.play_audio);
                        LinearLayout playAudioAction = (LinearLayout)v.findViewById(R.id.detailPlayAudio);
                        if (playAudioAction != null)
                        {
                            playAudioAction.setBackgroundResource(R.drawable.sharing_play_audio_n);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Sets both channels to the same level; with no player the call does nothing.
     */
    public void setVolume(float vol)
    {
        
        if (recordPlayer != null)
        {
            recordPlayer.setVolume(vol, vol);
        }
    }
    
    /**
     * True only when storage is mounted read-write; read-only media counts as absent.
     */
    public static boolean isSDCardExist()
    {
        
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * A Runnable run on handlerConuter, not a separate thread.
     */
    class MicrophoneThread implements Runnable
    {
        
        private MicRealTimeListener realTimeListener;
        
        public MicrophoneThread(MicRealTimeListener l)
        {
            
            this.realTimeListener = l;
        }
        
        @Override
        public void run()
        {
            
            synchronized (objLock)
            {
                
                // The loop ends once stoprecord is set or the recorder is gone, because the tick
                // then does not re-post itself.
                if (!stoprecord && mMediaRecorder != null)
                {
                    
                    if (mMediaRecorder != null)
                    {
                        
                        // getMaxAmplitude returns the peak since the previous call, from 0 to
                        // 32767, scaled here so a peak of 16384 gives about 1.178.
                        angle = 2.3561947F * mMediaRecorder.getMaxAmplitude() / 32768;
                    }
                    // A louder reading jumps straight to the new level; a quieter one shrinks by
                    // DROPOFF_STEP per tick but not below the new reading: from 1.2 with a reading
                    // of 0.3, the next value is 1.02.
                    if (angle > mCurrentAngle)
                    {
                        
                        mCurrentAngle = angle;
                    }
                    else
                    {
                        
                        mCurrentAngle = Math.max(angle, mCurrentAngle - DROPOFF_STEP);
                    }
                    // Caps the level at maxAngle, about 2.749.
                    mCurrentAngle = Math.min(maxAngle, mCurrentAngle);
                    if (realTimeListener != null)
                    {
                        
                        realTimeListener.getMicRealTimeSize(mCurrentAngle);
                    }
                    
                    Message msg = new Message();
                    msg.what = SPEAKING_AUDIO;
                    
                    // The message makes handlerConuter resize the bar; the delayed post schedules
                    // the next tick 100 ms later.
                    handlerConuter.sendMessage(msg);
                    handlerConuter.postDelayed(mirophone, 100);
                    
                }
            }
        }
    }
    
    /**
     * Callback for each meter tick; angle is the smoothed, capped level.
     */
    public interface MicRealTimeListener
    {
        public void getMicRealTimeSize(float angle);
    }
    
    /**
     * Full-screen, untitled recording dialog; its onCreate also publishes the bar view used by the
     * meter.
     */
    public class MyDialog extends Dialog
    {
        
        private Context context;
        
        public MyDialog(Context context)
        {
            super(context);
            this.context = context;
        }

        protected void onCreate(Bundle savedInstanceState)
        {
            
            super.onCreate(savedInstanceState);
            
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.audio_dialog);
            // Sharing screens place the dialog at the top; otherwise the window keeps its default
            // gravity.
            if (isSharing)
            {
                getWindow().setGravity(Gravity.TOP);
            }
            processBar = (ImageView)findViewById(R.id.processingBar);

            
        }
        
    }

    
    /**
     * Needs a non-null recordPlayer; clickPlayAction calls it only while the player is playing. It
     * shows the play icons and sets isPause, so the next click resumes.
     */
    public void pausePlay(View v, boolean isComment)
    {
        playAction = (ImageView)v.findViewById(R.id.playAction);
        if (isComment)
        {
            playAction.setBackgroundResource(R.drawable.play_black);
        }
        else
        {
            playAction.setBackgroundResource(R.drawable.play_audio);
            LinearLayout playAudioAction = (LinearLayout)v.findViewById(R.id.detailPlayAudio);
            if (playAudioAction != null)
            {
                
                playAudioAction.setBackgroundResource(R.drawable.sharing_play_audio_n);
            }
        }
        recordPlayer.pause();
        isPause = true;
        
    }
    
    /**
     * Resumes the paused player and shows pause icons; clickPlayAction calls it only when isPause
     * is set and the player is not playing.
     */
    public void continuePlay(View v,boolean isComment)
    {
        playAction = (ImageView)v.findViewById(R.id.playAction);
        if (isComment)
        {
            playAction.setBackgroundResource(R.drawable.pause_black);
        }
        else
        {
            playAction.setBackgroundResource(R.drawable.pause);
        }
        recordPlayer.start();
        isPause = false;
    }
    
    /**
     * Unlike StopPlayRecord, this stops and releases the player whether or not it is playing, and
     * clears isPause.
     */
    public void stopPlay()
    {
        if (recordPlayer != null)
        {
            recordPlayer.stop();
            recordPlayer.release();
            isPause = false;
            recordPlayer = null;
        }
        
    }
    
    /**
     * Stops the player and resets the given row's icons. The presence of detailPlayAudio tells the
     * two row layouts apart: without it the black comment icon is used, with it the container and
     * the regular icon are reset.
     */
    public void resetAudio(View v)
    {
        if (recordPlayer != null)
        {
            recordPlayer.stop();
            recordPlayer.release();
            recordPlayer = null;
        }
        isPause = false;
        LinearLayout playAudioAction = (LinearLayout)v.findViewById(R.id.detailPlayAudio);
        playAction = (ImageView)v.findViewById(R.id.playAction);
        if(playAudioAction==null)
        {
            playAction.setBackgroundResource(R.drawable.play_black);
        }
        else
        {
            playAudioAction.setBackgroundResource(R.drawable.sharing_play_audio_n);
            playAction.setBackgroundResource(R.drawable.play_audio);
        }
        
    }
    
    /**
     * Level lost per 100 ms tick while the sound gets quieter.
     */
    final static float DROPOFF_STEP = 0.18F;
    
    /**
     * Starting level, about 0.393; both angle and mCurrentAngle begin here.
     */
    final float minAngle = 3.141592653589793F / 8.0F;
    
    final float maxAngle = 7.0F * (3.141592653589793F / 8.0F);
    
    /**
     * Latest raw level read from the recorder.
     */
    float angle = minAngle;
    
    /**
     * Smoothed level shared by the meter loop, the listener and the bar; startRecord does not
     * reset it, so a new recording starts from the last value.
     */
    float mCurrentAngle = angle;
    
}
