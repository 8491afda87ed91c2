/*
 * Builds a raw-typed Map from two key/value pairs through MapCompat.ofEntries.
 */
package maps;

import compat.MapCompat;

import java.util.AbstractMap;
import java.util.Map;

public abstract class MapOf2Pairs {
  public static Map of (Object k1,Object v1, Object k2,Object v2) {
      // Each key is wrapped with its own value in a SimpleEntry, and the entries keep argument
      // order.
      return MapCompat.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(k1, v1), new AbstractMap.SimpleEntry(k2, v2)});
   }
}
