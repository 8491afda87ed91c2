/*
 * Returns a new FrequencyCapFilters.Builder on every call, so no builder state is shared between
 * callers.
 */
package adservices.builders;

import android.adservices.common.FrequencyCapFilters;

public abstract class FrequencyCapFiltersFactory {
    public static FrequencyCapFilters.Builder newBuilder() {
        return new FrequencyCapFilters.Builder();
    }
}
