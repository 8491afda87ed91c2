package maps;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class MapasTest {

    @Test
    public void losParesLleganAlMapaEnSuOrden() {
        Map dos = MapOf2Pairs.of("a", 1, "b", 2);
        assertEquals(2, dos.size());
        assertEquals(1, dos.get("a"));
        assertEquals(2, dos.get("b"));

        Map seis = MapOf6Pairs.of("k1", 1, "k2", 2, "k3", 3, "k4", 4, "k5", 5, "k6", 6);
        assertEquals(Arrays.asList("k1", "k2", "k3", "k4", "k5", "k6"), new ArrayList<>(seis.keySet()));
        assertEquals(6, seis.get("k6"));
    }
}
