/*
 * Records a voice note while the toggle button is held and hands the finished file to a listener.
 * Touching down starts a MediaRecorder writing a 3GP file to the app cache, dragging left past a
 * threshold discards it, and lifting the finger stops it and delivers it. A main-thread handler
 * refreshes an elapsed-time label every 250 ms, and the recording flag guards every stop and
 * cancel path. The child views and the parent's recording views are looked up on attach, and a
 * listener must be set before a press can start anything.
 */
package com.dorlara.app.components;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorlara.app.R;

import java.io.File;

@SuppressWarnings("deprecation")
public class MicrophoneRecorderView extends FrameLayout {
    /**
     * The listener gates each start through canRecord, gets the file only for clips of at least
     * 700 ms, and gets a message for each failure or too-short clip.
     */
    public interface Listener {
        boolean canRecord();
        void onVoiceRecorded(File file);
        void onRecordError(String message);
    }

    /**
     * Converted to pixels by dp(), so at density 2.0 the swipe threshold is 160 px.
     */
    private static final float CANCEL_DISTANCE_DP = 80f;

    private Listener listener;
    private ImageButton toggleButton;
    private View quickAudioFab;
    private View recordingContainer;
    private TextView recordTime;
    private TextView recordCancel;
    private TextView slideToCancel;

    /**
     * Bound to the main looper so timer updates touch the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs once right after start, then reposts itself every 250 ms while recording;
     * releaseRecorder removes pending posts, so the loop ends after stop or cancel.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimer();
            if (recording) handler.postDelayed(this, 250);
        }
    };

    private MediaRecorder recorder;
    private File outputFile;
    /**
     * Wall-clock start time in milliseconds, used for both the label and the minimum-length check.
     */
    private long startedAt;
    private boolean recording;
    /**
     * Raw screen X at touch down, so the swipe distance does not depend on where the button sits.
     */
    private float downX;
    /**
     * Set once a swipe has cancelled, so the ending ACTION_UP does not try to send.
     */
    private boolean cancelledBySwipe;

    public MicrophoneRecorderView(Context context) {
        super(context);
    }

    public MicrophoneRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MicrophoneRecorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Looked up among this view's own children, unlike the recording views below.
        toggleButton = findViewById(R.id.quick_audio_toggle);
        quickAudioFab = findViewById(R.id.quick_audio_fab);

        // The recording UI views are looked up in the parent layout and may be absent.
        View owner = (View) getParent();
        if (owner != null) {
            recordingContainer = owner.findViewById(R.id.recording_container);
            recordTime = owner.findViewById(R.id.record_time);
            recordCancel = owner.findViewById(R.id.record_cancel);
            slideToCancel = owner.findViewById(R.id.slide_to_cancel);
        }

        if (recordCancel != null) {
            recordCancel.setOnClickListener(view -> cancelRecording());
        }

        if (toggleButton != null) {
            // Returning true for every action keeps the rest of the gesture coming to this
            // listener.
            toggleButton.setOnTouchListener((view, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        cancelledBySwipe = false;
                        startRecording();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Cancels once the finger is left of the start by more than the threshold:
                        // at density 2.0, down at x=500 and a move to x=330 gives -170 < -160, so
                        // the clip is dropped.
                        if (recording && event.getRawX() - downX < -dp(CANCEL_DISTANCE_DP)) {
                            cancelledBySwipe = true;
                            cancelRecording();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (cancelledBySwipe) return true;
                        stopAndSend();
                        return true;
                    // The gesture was taken away, so the clip is discarded rather than sent.
                    case MotionEvent.ACTION_CANCEL:
                        cancelRecording();
                        return true;
                }
                return true;
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recording still running when the view leaves its window is cancelled, so the
        // recorder and the microphone are released and the timer stops.
        cancelRecording();
        super.onDetachedFromWindow();
    }

    public void startRecording() {
        // A second press while recording is ignored, and with no listener or a refusing canRecord
        // nothing starts.
        if (recording || listener == null || !listener.canRecord()) return;
        try {
            // The timestamp in the name gives each note its own cache file.
            outputFile = new File(getContext().getCacheDir(), "voice_note_" + System.currentTimeMillis() + ".3gp");
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Set only after start succeeds, so stop and cancel never call stop on a recorder that
            // never started.
            recording = true;
            startedAt = System.currentTimeMillis();
            setRecordingUi(true);
            handler.post(timerRunnable);
        } catch (Exception e) {
            // Any failure in setup releases the half-configured recorder and reports one error.
            recording = false;
            releaseRecorder();
            if (listener != null) listener.onRecordError("Could not start recording");
        }
    }

    public void stopAndSend() {
        if (!recording) return;
        // Taken before stop so the stop time does not count toward the clip length.
        final long durationMs = System.currentTimeMillis() - startedAt;
        try {
            // stop() can throw when almost nothing was captured; the recorder is still released
            // and the UI reset, but the clip is unusable, so it is deleted and never delivered.
            recorder.stop();
        } catch (Exception e) {
            if (outputFile != null) outputFile.delete();
            // Only clips long enough get this error; shorter ones get the too-short message below,
            // so a failed short clip reports once.
            if (durationMs >= 700 && listener != null) listener.onRecordError("Could not record voice note");
        }
        releaseRecorder();
        recording = false;
        setRecordingUi(false);

        // A press of 450 ms is deleted and reported as too short; exactly 700 ms is delivered.
        if (durationMs < 700) {
            if (outputFile != null) outputFile.delete();
            if (listener != null) listener.onRecordError("Voice note too short");
            return;
        }
        // After a failed stop the file was deleted, so exists() is false and nothing is delivered.
        if (listener != null && outputFile != null && outputFile.exists()) {
            listener.onVoiceRecorded(outputFile);
        }
    }

    public void cancelRecording() {
        if (!recording) return;
        // A stop failure is ignored here because the file is deleted anyway.
        try {
            recorder.stop();
        } catch (Exception ignored) {
        }
        releaseRecorder();
        recording = false;
        setRecordingUi(false);
        if (outputFile != null) outputFile.delete();
    }

    private void releaseRecorder() {
        // Removing the timer first keeps it from updating the label after release; this also runs
        // on the failed-start path.
        handler.removeCallbacks(timerRunnable);
        try {
            if (recorder != null) recorder.release();
        } catch (Exception ignored) {
        }
        // Cleared so later calls never touch a released recorder.
        recorder = null;
    }

    /**
     * Each view is null-checked because the parent lookup may find none of them.
     */
    private void setRecordingUi(boolean isRecording) {
        if (recordingContainer != null) recordingContainer.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        if (recordTime != null) recordTime.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        if (recordCancel != null) recordCancel.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        if (slideToCancel != null) slideToCancel.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        if (quickAudioFab != null) quickAudioFab.setVisibility(isRecording ? View.VISIBLE : View.GONE);
    }

    private void updateTimer() {
        if (recordTime == null) return;
        // Integer division truncates, so 1999 ms shows as 1 s; max clamps a negative value if the
        // clock moves back.
        long seconds = Math.max(0, (System.currentTimeMillis() - startedAt) / 1000);
        // Formatted as minutes and seconds: 5 s shows "0:05", 42 s shows "0:42", and 75 s shows
        // "1:15".
        recordTime.setText(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" + seconds % 60 : seconds % 60));
    }

    public boolean isRecording() {
        return recording;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
