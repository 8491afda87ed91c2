/*
 * Unit tests under Robolectric for small helpers: the fixed-size pair maps, the empty-set
 * provider, the ad builder factories, RepeatListener's press-and-repeat timing, and
 * TrabajoBitmap's sample size and scaled decoding. Each test builds its own objects. The only
 * state shared between them is the main looper, which the repeat test advances.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import adservices.builders.AdDataFactory;
import adservices.builders.KeyedFrequencyCapFactory;
import app.inject.EmptySetProvider;
import maps.MapOf2Pairs;
import maps.MapOf6Pairs;

@RunWith(RobolectricTestRunner.class)
public class AyudantesTest {

    @Test
    public void losMapasGuardanSusParesEnOrden() {
        Map dos = MapOf2Pairs.of("a", 1, "b", 2);
        assertEquals(2, dos.size());
        assertEquals(2, dos.get("b"));
        Map seis = MapOf6Pairs.of("k1", 1, "k2", 2, "k3", 3, "k4", 4, "k5", 5, "k6", 6);
        // Order is checked through keySet, so the six-pair map must iterate its keys in the order
        // the pairs were given.
        assertEquals(Arrays.asList("k1", "k2", "k3", "k4", "k5", "k6"), new ArrayList<>(seis.keySet()));
    }

    @Test
    public void elProveedorDaSiempreElMismoConjuntoVacioQueNoSeCambia() {
        EmptySetProvider proveedor = new EmptySetProvider();
        Set conjunto = (Set) proveedor.get();
        // Two get calls must return the very same instance. The add must throw
        // UnsupportedOperationException; if it does not, fail() turns that into a test failure.
        assertSame(conjunto, proveedor.get());
        assertTrue(conjunto.isEmpty());
        try {
            conjunto.add("x");
            fail();
        } catch (UnsupportedOperationException esperado) {
            // immutable
        }
    }

    @Test
    public void lasFabricasDanUnBuilderNuevoCadaVez() {
        // Two calls must not hand back a shared builder. The frequency-cap builder keeps its first
        // argument, 7, as the counter key.
        assertNotSame(AdDataFactory.newBuilder(), AdDataFactory.newBuilder());
        assertEquals(7, KeyedFrequencyCapFactory.newBuilder(7, 3, Duration.ofHours(1)).build().getAdCounterKey());
    }

    @Test
    public void repeatListenerPulsaAlApretarYRepiteMientrasSigueApretado() {
        View boton = new View(RuntimeEnvironment.getApplication());
        int[] pulsaciones = {0};
        // With a 400 ms initial delay and a 100 ms interval, the trace runs as follows: the press
        // counts 1 at once, 400 ms later the count is 2, and 200 ms more brings it to 4, with
        // repeats at 500 and 600 ms. After the release, another 500 ms adds nothing.
        RepeatListener repetidor = new RepeatListener(400, 100, v -> pulsaciones[0]++);
        long t = SystemClock.uptimeMillis();
        // Both events use the same time t because only the action matters. The repeats fire as
        // idleFor advances the main looper's clock.
        repetidor.onTouch(boton, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(1, pulsaciones[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, pulsaciones[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(4, pulsaciones[0]);
        repetidor.onTouch(boton, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, pulsaciones[0]);
    }

    @Test
    public void elMuestreoEsLaMayorPotenciaDeDosQueNoBajaDeLoPedido() {
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.outWidth = 4000;
        opciones.outHeight = 3000;
        // A 4000x3000 image asked down to 1000x750 must give 4, since 4000/4 = 1000. Asking for
        // the full size gives 1.
        assertEquals(4, TrabajoBitmap.calculateInSampleSize(opciones, 1000, 750));
        assertEquals(1, TrabajoBitmap.calculateInSampleSize(opciones, 4000, 3000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unaImagenSeEscalaAlAnchoPedidoYUnFicheroQueFaltaDaNull() throws Exception {
        File retrato = new File(RuntimeEnvironment.getApplication().getCacheDir(), "retrato.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(retrato.toPath(), png.toByteArray());
        // A 100x200 PNG asked for width 50 and height 400 comes back as 50x100, keeping the 1:2
        // aspect. A path to a missing file yields null rather than an exception.
        Bitmap escalada = TrabajoBitmap.decodeSampledBitmapFromFile(retrato.getPath(), 50, 400);
        assertEquals(50, escalada.getWidth());
        assertEquals(100, escalada.getHeight());
        assertNull(TrabajoBitmap.decodeSampledBitmapFromFile(new File(retrato.getParent(), "no_hay.png").getPath(), 50, 400));
    }
}
