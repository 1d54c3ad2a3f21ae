/*
 * Turns a press-and-hold on the given ImageView into a WebM voice recording and hands the file
 * path to a Callback on release. init attaches a touch listener; a press schedules mLongPressed on
 * handler after 1000 ms, and releasing sooner cancels it. If the hold lasts, the runnable plays a
 * start sound and calls startRecording, which checks the microphone permission and starts
 * mRecorder. Release calls stopRecording, which stops and releases mRecorder and reports the path.
 * mRecorder being non-null is the shared sign that a recording is running.
 */
package com.veldenix.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.veldenix.app.R;
import com.veldenix.app.vorbis.recorder.VorbisRecorder;

import java.io.IOException;
import java.util.Calendar;

/**
 * voice message manager for recording voice messages
 */

public class VoiceMessages extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {


    ImageView mButton;
    /**
     * Flipped after every successful start in startRecording.
     */
    boolean mStartRecording = true;
    Activity mActivity;
    Context mContext;
    Callback mCallback;

    /**
     * Non-null only from a successful prepare until stopRecording releases it.
     */
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * mLongPressed runs on that thread.
     */
    final Handler handler = new Handler();

    /**
     * Identifies this request in the permission result the activity receives.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    /**
     * Rebuilt on each start and passed unchanged to the callback.
     */
    private String mFileName = null;
    private Handler recordingHandler = null;
    private GestureDetectorCompat mDetector;
    VorbisRecorder vorbisRecorder;
    private OpusRecorder opusRecorder;



    public interface Callback {
        void onRecordFinish(String fileName);
    }

    /**
     * Only stores the references; the button does nothing until init is called.
     */
    public VoiceMessages(Activity activity, Context mContext, ImageView mButton,Callback callback){
        this.mActivity = activity;
        this.mButton = mButton;
        this.mContext = mContext;
        mCallback = callback;
    }

    private void initButton() {
        mButton.setOnTouchListener(new  View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // A hold of at least one second is needed before recording starts.
                    handler.postDelayed(mLongPressed, 1000);
                }

                // Every release, or a gesture the system cancels, plays the end sound and calls
                // stopRecording, even when no recording began. stopRecording then returns at its
                // null check.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Cancels the pending start when released before one second; after the
                    // runnable has run this has no effect.
                    handler.removeCallbacks(mLongPressed);
                    MediaPlayer.create(mContext, R.raw.end_voice_message).start();

                    Toast.makeText(mActivity, "Finish Recording...", Toast.LENGTH_SHORT).show();
                    stopRecording();

                }
                // Consuming every event keeps the rest of the gesture, including the release,
                // coming to this listener.
                return true;
            }
        });
    }

    /**
     * Only shows a toast; recording is started by mLongPressed, not by this callback.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        Toast.makeText(mActivity,"on Down",Toast.LENGTH_SHORT).show();

    }

    /**
     * Returning false reports these gestures as not handled.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * If the permission is missing, the sound and toast still happen, but startRecording only
     * requests the permission.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            recordingHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                    }
                }
            };
            MediaPlayer.create(mContext, R.raw.start_voice_message).start();

            Toast.makeText(mActivity, "Recording...", Toast.LENGTH_SHORT).show();
            startRecording();

        }
    };




    private boolean checkPerAudio() {
        // Runtime checks apply only when both the device and the app's target are API 23 or later;
        // otherwise the permission was granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Functions.targetSdkVersion(mContext) >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                mActivity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                // request permission

                mActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
                return false;
            }
        }

        return true;

    }


    /**
     * Call once before the button should react to touches.
     */
    public void init(){


        initButton();


    }

    public void startRecording() {
        if (checkPerAudio()) {

            Calendar cal = Calendar.getInstance();
            cal.get(Calendar.YEAR); // get the year
            cal.get(Calendar.MONTH); // get the month value
            cal.get(Calendar.DATE); // get the date number
            cal.get(Calendar.HOUR); // get the hour number
            cal.get(Calendar.MINUTE); // get the minute number

            // The name is the current time in milliseconds, for example 1234567890 gives
            // ".../1234567890.webm" in the public downloads folder.
            mFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + cal.getTimeInMillis() + ".webm";



            mRecorder = new MediaRecorder();

            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);

            mRecorder.setOutputFile(mFileName);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
            mRecorder.setVideoFrameRate(30);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.VP8);
            // Vorbis audio in a WebM container.
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.VORBIS);
            mRecorder.setVideoSize(200,200);
            mRecorder.setVideoEncodingBitRate(8000000);

            try {
                mRecorder.prepare();
            } catch (IOException e) {
                // Releasing and nulling here makes the later stopRecording on release return
                // early, so no callback follows a failed prepare.
                mRecorder.release();
                mRecorder = null;
                return;
            }

            // From here a non-null mRecorder marks an active recording.
            mRecorder.start();
            mStartRecording = !mStartRecording;


        }
    }

    private void stopRecording() {
        // A short tap releases the button before recording has started
        if (mRecorder == null)
            return;

        // Nulling mRecorder after release makes a second stopRecording return early instead of
        // calling stop on a released recorder. stop throws when nothing was recorded; then there
        // is no message to pass on.
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
        }
        mRecorder.release();
        mRecorder = null;

        // Stops the separate Vorbis recorder as well when one is running.
        if (vorbisRecorder != null && vorbisRecorder.isRecording())
            vorbisRecorder.stop();

        if (recorded)
            mCallback.onRecordFinish(mFileName);
    }


}
