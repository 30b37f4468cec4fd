/*
 * Turns the screen into a light whose color follows beats heard through the microphone. A tap on
 * the screen view checks the microphone permission, builds the recorder and the color picker on
 * first use, then toggles a worker thread that reads sample blocks, asks the picker for a color
 * and posts any change to the UI thread. The isRecording flag and the recordingThread reference
 * are shared by the UI thread and the worker, and together they stop the loop. onStop stops
 * recording and restores brightness; onStart reapplies the settings and replays a tap to resume.
 */
package tech.evnevio.discolight;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Created once in setVariables and released in onDestroy; stopped and restarted, never
     * recreated, between taps.
     */
    private AudioRecord recorder;

    /**
     * Volatile because the UI thread writes these while the worker's loop condition reads them.
     */
    private volatile Thread recordingThread = null;
    private volatile boolean isRecording = false;
    /**
     * Set only by onStop when it interrupted a recording, and cleared by onStart when it resumes.
     */
    private boolean resumeRecording = false;

    private static final int RECORDER_RATE = 44100;

    /**
     * Samples per read, counted in 16-bit shorts rather than bytes.
     */
    private int bufferSizeShort;

    private View screen;
    private SoundColorPicker colorPicker;
    /**
     * Last color posted to the screen, kept so the worker can skip repeat updates.
     */
    private int currentColor;

    /**
     * Window brightness from before the app forced it to maximum, restored in onStop.
     */
    private float initBrightness;
    private static final float MAX_BRIGHTNESS = 1f;

    /**
     * True only after setVariables succeeds, so a failed setup is retried on the next tap.
     */
    private boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        screen = findViewById(R.id.screen);
        setTapListener();
        // onStop put the original brightness back, so full brightness and keep-screen-on are
        // applied again on return.
        if (initialized) {
            setConfiguration();
        }
        // Listening that onStop ended starts again when the app is shown again.
        if (resumeRecording) {
            resumeRecording = false;
            // Runs the same tap listener, so the permission is checked again, and because
            // isRecording is false a new worker starts.
            screen.performClick();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // initBrightness is only captured once the recorder has been set up
        if (initialized) {
            setBrightness(initBrightness);
        }
        // Same steps as the tap-to-stop branch, plus a flag so onStart can restart recording.
        if (isRecording) {
            isRecording = false;
            recorder.stop();
            recordingThread = null;
            resumeRecording = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null if no tap ever passed the permission check.
        if (recorder != null) {
            recorder.release();
        }
    }


    private boolean permissionNotGranted() {
        return ContextCompat.checkSelfPermission(
                MainActivity.this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED;
    }

    private WindowManager.LayoutParams getLayoutParams() {
        return getWindow().getAttributes();
    }

    private void setBrightness(float screenBrightness) {
        WindowManager.LayoutParams lp = getLayoutParams();
        lp.screenBrightness = screenBrightness;
        getWindow().setAttributes(lp);
    }

    private void setVariables() throws Exception {
        initBrightness = getLayoutParams().screenBrightness;

        int minBufferSize = AudioRecord.getMinBufferSize(
                RECORDER_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            );

        // Each 16-bit sample takes two bytes; for example, a 3528-byte minimum gives reads of 1764
        // samples.
        bufferSizeShort = minBufferSize / 2;

        recorder = new AudioRecord(
                AudioSource.MIC,
                RECORDER_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize
            );

        // A recorder that failed to initialize is released and reported, and the listener's catch
        // shows an alert while initialized stays false.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new Exception("Error");
        }

        // The picker's history length comes from these values: 44100 / 1764 gives 25 blocks, about
        // one second of audio.
        colorPicker = new SoundColorPicker(RECORDER_RATE, bufferSizeShort);
        initialized = true;
    }

    private void setConfiguration() {
        setBrightness(MAX_BRIGHTNESS);
        screen.setKeepScreenOn(true);
    }

    private void setTapListener() {
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (permissionNotGranted()) {
                    askPermissions();
                    return;
                }

                if (!initialized) {
                    try {
                        setVariables();
                        setConfiguration();
                    } catch(Exception e) {
                        alertView("Unknown error, sorry");
                        return;
                    }
                }

                // Clearing the flag and the thread ends the worker loop after its current read.
                if (isRecording) {
                    isRecording = false;
                    recorder.stop();
                    recordingThread = null;
                    // White marks the idle state until the next tap.
                    screen.setBackgroundColor(Color.WHITE);

                } else {
                    // Recording starts before the flag and the thread are set, so the worker's
                    // first read finds an active recorder.
                    recorder.startRecording();
                    isRecording = true;
                    // Each start makes a new thread; an older worker sees it is no longer
                    // recordingThread and exits.
                    recordingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRecord();
                        }
                    }, "AudioRecorder Thread");
                    recordingThread.start();
                }
            }
        });
    }

    private void handleRecord() {
        // The identity check stops a leftover worker even if a quick stop-then-start has already
        // set isRecording back to true.
        while (isRecording && recordingThread == Thread.currentThread()) {
            short data[] = new short[bufferSizeShort];

            // The read blocks until the array holds a full block, which also paces the loop.
            recorder.read(data, 0, bufferSizeShort);

            int newColor = colorPicker.getColor(data);

            // Only changes are posted, so a run of blocks with no beat causes no UI work.
            if (newColor != currentColor) {
                currentColor = newColor;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads currentColor when this runs on the UI thread, not when the
                        // runnable was created.
                        screen.setBackgroundColor(currentColor);
                    }
                });
            }
        }
    }

    /**
     * The system permission prompt appears only after the user presses Ok on this explanation.
     */
    private void askPermissions() {
        new AlertDialog.Builder(MainActivity.this)
            .setTitle("Notification")
            .setMessage("You should allow the app to use the microphone. We will use it only to determine the rhythm, without saving any recording")
            .setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermission();
                        }
                    }
            )
                .show();
    }

    private void requestPermission() {
        // No result callback is overridden here, so once access is granted the user taps again to
        // start.
        ActivityCompat.requestPermissions(
            MainActivity.this,
            new String[] {
                Manifest.permission.RECORD_AUDIO
            },
            0
        );
    }

    private void alertView(String message) {
        new AlertDialog.Builder(MainActivity.this)
            .setTitle("Notification")
            .setMessage(message)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        // The button only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {}
                    })
            .show();
    }
}
