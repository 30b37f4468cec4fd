/*
 * Tests beat detection in SoundColorPicker by feeding it blocks of constant amplitude; a result of
 * 0 means no colour. Each test gets a fresh picker with empty history.
 */
package tech.evnevio.discolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SoundColorPickerTest {

    /** As in the app under Robolectric: 11025 samples a read, so 4 blocks of history. */
    private final SoundColorPicker picker = new SoundColorPicker(44100, 11025);

    /**
     * Four equal samples; energy grows with the square of the amplitude, so 118 against 100 gives
     * 118²/100² ≈ 1.39, and 200 gives 4.
     */
    private static short[] block(int amplitude) {
        short[] data = new short[4];
        Arrays.fill(data, (short) amplitude);
        return data;
    }

    @Test
    public void onEmptyHistorySoundIsBeatAndSilenceIsNot() {
        assertEquals(0, picker.getColor(block(0)));
        assertNotEquals(0, picker.getColor(block(100)));
    }

    @Test
    public void steadyLevelIsNoBeatAndBlockWellAboveItIs() {
        // Four blocks fill the history with one steady level.
        for (int i = 0; i < 4; i++) {
            picker.getColor(block(100));
        }
        int color = picker.getColor(block(100));
        for (int i = 0; i < 20; i++) {
            // A steady level keeps returning the same value, whatever it is.
            assertEquals(color, picker.getColor(block(100)));
        }
        // Energy 1.39 times the steady level: above the average, below the threshold of a steady history.
        assertEquals(color, picker.getColor(block(118)));

        Set<Integer> colors = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            // The steady blocks refill the history between beats, so each 200 block stands four
            // times above it.
            for (int j = 0; j < 4; j++) {
                picker.getColor(block(100));
            }
            colors.add(picker.getColor(block(200)));
        }
        assertTrue("20 beats do not all draw the same colour", colors.size() > 1);
    }
}
