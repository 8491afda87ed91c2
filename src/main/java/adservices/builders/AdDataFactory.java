/*
 * Returns a new AdData.Builder on every call, so callers never share one.
 */
package adservices.builders;

import android.adservices.common.AdData;

public abstract class AdDataFactory {
    public static AdData.Builder newBuilder() {
        return new AdData.Builder();
    }
}
