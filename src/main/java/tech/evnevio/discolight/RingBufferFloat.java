/*
 * Fixed-size circular float store, overwriting the oldest slot; holds the energy history.
 */
package tech.evnevio.discolight;

class RingBufferFloat {

    private float[] values;
    private int size;
    /**
     * Starting at -1 makes the first add write slot 0.
     */
    private int currentPosition = -1;

    RingBufferFloat(int size) {
        this.values = new float[size];
        this.size = size;
    }

    void add(float value) {
        if (size - 1 == currentPosition) {
            currentPosition = 0;
        } else {
            currentPosition++;
        }

        values[currentPosition] = value;
    }

    float[] getValues() {
        return values;
    }
}
