/*
 * Creates a KeyedFrequencyCap.Builder from a counter key, a maximum count and an interval.
 */
package adservices.builders;

import android.adservices.common.KeyedFrequencyCap;

import java.time.Duration;

public abstract class KeyedFrequencyCapFactory {
    public static KeyedFrequencyCap.Builder newBuilder(
            int adCounterKey, int maxCount, Duration interval) {
        // The arguments go to the constructor in the same order they arrive.
        return new KeyedFrequencyCap.Builder(adCounterKey, maxCount, interval);
    }
}
