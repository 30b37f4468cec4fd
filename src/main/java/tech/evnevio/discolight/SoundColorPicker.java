/*
 * Detects beats by comparing each block's energy with the average of recent blocks, and switches
 * to a random palette color on each beat. The history is a ring buffer of about one second of
 * block energies. The beat threshold multiplier shrinks as the history's variance grows.
 */
package tech.evnevio.discolight;

import android.graphics.Color;

import java.util.Random;

class SoundColorPicker {

    private RingBufferFloat ringBuffer ;

    private int blockNum;

    private int color = 0;

    private int[] colors = {
        Color.rgb(255, 255, 255),
        Color.rgb(255,   0,   0),
        Color.rgb(255, 255,   0),
        Color.rgb(  0, 255,   0),
        Color.rgb(  0, 255, 255),
        Color.rgb(  0,   0, 255),
        Color.rgb(255,   0, 255)
    };

    SoundColorPicker(int sampleRate, int bufferSize) {
        // Integer division, e.g. 44100 / 1764 gives 25.
        blockNum = sampleRate / bufferSize;
        ringBuffer = new RingBufferFloat(blockNum);
    }

    // Picks a new random color whenever an energy-based beat is detected
    int getColor(short[] data) {
        if (isBeat(data)) {
            color = getNewColor();
        }

        return color;
    }

    private boolean isBeat(short[] data) {
        float ei = getInstantEnergy(data);

        float[] ringBufferValues = ringBuffer.getValues();

        float ea = getAverage(ringBufferValues);

        float dispersion = getVariance(ringBufferValues, ea);

        // The multiplier falls linearly as variance rises and is clamped to [1.2, 2]: zero
        // variance gives about 1.514, and a variance of 200 gives about 1.0, raised to 1.2.
        float c = (-0.0025714f * dispersion) + 1.5142857f;

        if (c < 1.2f) {
            c = 1.2f;
        } else if (c > 2) {
            c = 2.0f;
        }

        // Added after the average is taken, so a block is never compared with itself; while the
        // history is all zeros, any nonzero block counts as a beat.
        ringBuffer.add(ei);

        return ei > (c * ea);
    }

    private float getInstantEnergy(short[] data) {
        float ei = 0;

        for (short smp : data) {
            // Sum of squared samples, accumulated as a float.
            ei = (float) (ei + Math.pow(smp, 2.0));
        }

        return ei;
    }

    private float getAverage(float[] values) {
        float sum = 0;

        for(float energy : values) {
            sum += energy;
        }

        return sum / values.length;
    }

    private float getVariance(float[] values, float avg) {
        float variance = 0;

        for(int i = 0; i < blockNum; i++) {
            float f = values[i];
            variance = (float) (variance + Math.pow((f - avg), 2.0));
        }

        return variance / blockNum;
    }

    private int getNewColor() {
        Random rand = new Random();
        // May return the current color, in which case the screen does not change.
        int n = rand.nextInt(colors.length);
        return colors[n];
    }
}
