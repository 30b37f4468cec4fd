/*
 * Robolectric tests that drive MainActivity through taps and lifecycle changes, using a fake
 * microphone that fills every read with the current `level` and counts its reads in `reads`. A
 * test calls grantMicrophone before tapping, so that listening can start. It then waits on that
 * counter from the test thread and drains the main looper, so anything the worker posted is
 * applied before asserting. JUnit builds a new instance for each test, so each one gets its own
 * activity; the static audio source is cleared after every test.
 */
package tech.evnevio.discolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A microphone that the recorder cannot open. */
    @Implements(AudioRecord.class)
    public static class BrokenMicrophone {
        /**
         * Returns a fixed positive buffer size, so building the recorder gets past the size lookup
         * and fails only on the state below.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 2048;
        }

        /**
         * Always reports an uninitialized recorder, so every recorder built under this shadow
         * looks unusable to the activity.
         */
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    /**
     * Written by the test thread and read by the worker inside readInShortArray, hence volatile;
     * it starts at 0, which is silence.
     */
    private volatile short level;
    /**
     * Incremented on the worker thread and polled by handleBlocks.
     */
    private final AtomicInteger reads = new AtomicInteger();

    /**
     * setup() creates, starts and resumes the activity, so each test begins with a visible screen
     * and no listening yet.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final View screen = activity.findViewById(R.id.screen);

    @After
    public void clearMicrophone() {
        // The audio source is static, so without this one test's fake microphone would feed the
        // next test.
        ShadowAudioRecord.clearSource();
    }

    private void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every sample in the requested range equals level, and the full size is returned,
                // so each read is a complete block.
                Arrays.fill(data, offset, offset + size, level);
                reads.incrementAndGet();
                return size;
            }
        });
    }

    /** Waits until the worker has handled the given number of blocks more, then runs its posts. */
    private void handleBlocks(int count) throws InterruptedException {
        // One read more than asked for means the worker has moved past the last counted block, not
        // only fetched it; e.g. reads 7 and count 3 give target 11.
        int target = reads.get() + count + 1;
        // Polls in steps of at least one millisecond, for at least five seconds in all.
        for (int i = 0; i < 5000 && reads.get() < target; i++) {
            Thread.sleep(1);
        }
        assertTrue("the worker reads the microphone", reads.get() >= target);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private float brightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void launchShowsScreenFullScreen() {
        // Checks that the fullscreen window flag is set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View content = activity.findViewById(android.R.id.content);
        // The screen view must span the whole content area.
        assertEquals(content.getWidth(), screen.getWidth());
        assertEquals(content.getHeight(), screen.getHeight());
        assertTrue(screen.getHeight() > 0);
    }

    @Test
    public void tapWithoutPermissionAsksForMicrophone() {
        // Without a granted permission, the tap shows an explanation rather than starting to
        // listen.
        screen.performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notification", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("microphone"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The permission request is sent only after the looper runs what the button click posted.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // Nothing is listening yet, so the screen must not be kept on.
        assertFalse(screen.getKeepScreenOn());
    }

    @Test
    public void tapsStartListeningLightBeatsAndStop() throws InterruptedException {
        grantMicrophone();
        screen.performClick();

        // Private fields, read by reflection to check the recorder and its thread directly.
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        Thread worker = ReflectionHelpers.getField(activity, "recordingThread");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
        assertEquals("AudioRecorder Thread", worker.getName());
        // Listening sets full brightness and keeps the screen on.
        assertEquals(1f, brightness(), 0f);
        assertTrue(screen.getKeepScreenOn());

        handleBlocks(3);
        assertNull("silence is no beat", screen.getBackground());

        // A loud block after silence counts as a beat, so the background takes one of the colours
        // listed below.
        level = 1000;
        handleBlocks(3);
        int color = ((ColorDrawable) screen.getBackground()).getColor();
        assertTrue(Arrays.asList(Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
                Color.MAGENTA).contains(color));

        // Quiet first, so that no colour posted before the tap paints over the white.
        level = 0;
        handleBlocks(3);
        screen.performClick();
        // Bounded wait, so a worker that fails to stop fails the test instead of hanging it.
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(worker.isAlive());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
        // Stopping leaves the screen white.
        assertEquals(Color.WHITE, ((ColorDrawable) screen.getBackground()).getColor());
    }

    @Test
    @Config(shadows = BrokenMicrophone.class)
    public void unusableMicrophoneShowsErrorAndRetriesOnNextTap() {
        // The BrokenMicrophone shadow makes the recorder unusable even though the permission is
        // granted.
        grantMicrophone();
        screen.performClick();

        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unknown error, sorry", shadowOf(first).getMessage().toString());
        assertFalse(screen.getKeepScreenOn());

        screen.performClick();
        // A second tap shows a new dialog, so the failed start did not leave the activity stuck.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingPutsBackBrightnessAndStopsListeningUntilReturn() throws InterruptedException {
        grantMicrophone();
        // Read before the tap, since listening raises the brightness to 1.
        float before = brightness();
        screen.performClick();
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        Thread worker = ReflectionHelpers.getField(activity, "recordingThread");

        // Leaving must restore the earlier brightness and end the worker thread.
        controller.pause().stop();
        assertEquals(before, brightness(), 0f);
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());

        controller.start().resume();
        assertEquals(1f, brightness(), 0f);
        // On return the same recorder object is recording again, and handleBlocks(1) proves new
        // blocks are read.
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
        handleBlocks(1);

        controller.pause().stop().destroy();
        // Destroying the activity leaves the recorder uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }
}
