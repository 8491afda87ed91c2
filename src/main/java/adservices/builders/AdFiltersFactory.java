/*
 * Returns a new AdFilters.Builder on every call, so callers never share one.
 */
package adservices.builders;

import android.adservices.common.AdFilters;

public abstract class AdFiltersFactory {
    public static AdFilters.Builder newBuilder() {
        return new AdFilters.Builder();
    }
}
