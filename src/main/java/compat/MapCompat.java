package compat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map.ofEntries for Android versions whose Java library lacks it.
 */
public abstract class MapCompat {
    /**
     * The map of the given entries, in their order; it cannot be changed afterwards.
     */
    public static Map ofEntries(Map.Entry[] entradas) {
        Map mapa = new LinkedHashMap();
        for (Map.Entry entrada : entradas) {
            mapa.put(entrada.getKey(), entrada.getValue());
        }
        return Collections.unmodifiableMap(mapa);
    }
}
