/*
 * Builds a raw-typed Map from six key/value pairs by wrapping each pair in an entry and passing
 * the array to MapCompat.ofEntries.
 */
package maps;

import compat.MapCompat;

import java.util.AbstractMap;
import java.util.Map;

public abstract class MapOf6Pairs {
   public static Map of (Object k1,Object v1, Object k2,Object v2,Object k3,Object v3,Object k4,Object v4,Object k5,Object v5,Object k6,Object v6) {
      // Entries are placed in argument order, so k3 pairs only with v3.
      return MapCompat.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(k1, v1), new AbstractMap.SimpleEntry(k2, v2),
              new AbstractMap.SimpleEntry(k3, v3),new AbstractMap.SimpleEntry(k4, v4),new AbstractMap.SimpleEntry(k5, v5),new AbstractMap.SimpleEntry(k6, v6)});
   }
}
