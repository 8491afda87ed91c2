/*
 * Checks two ways of moving around the instrument. Setting the zoom dialog's seek bar to 0 stores
 * a zoom of 0.4 and shrinks alturaViolin. Tapping the navigator's bottom edge scrolls the
 * instrument to its end.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ZoomYNavegadorTest extends PruebaViolin {

    @Test
    public void elZoomCambiaLaAlturaDelInstrumento() {
        usuarioHabitual();
        abre();
        float antes = pantalla.alturaViolin;
        pantalla.findViewById(R.id.botonZoom).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar nivel = busca(dialogo.getWindow().getDecorView(), SeekBar.class, b -> true);
        assertEquals(12, nivel.getProgress());
        nivel.setProgress(0);
        // setProgress alone does not call onStopTrackingTouch, so the shadow's listener is called
        // directly to apply the level.
        shadowOf(nivel).getOnSeekBarChangeListener().onStopTrackingTouch(nivel);
        deja(100);
        assertEquals(0.4f, prefs().getFloat("nivelZoomViolin", 0f), 0.001f);
        assertTrue(pantalla.alturaViolin < antes);
        // Waits up to 2000 ms for paralelogramos[15].yInferior to come within 2 pixels of the new
        // height.
        espera(() -> Math.abs(pantalla.paralelogramos[15].yInferior - pantalla.alturaViolin) < 2, 2000);
    }

    @Test
    public void arrastrarElNavegadorDesplazaElInstrumento() {
        usuarioHabitual();
        abre();
        NavegadorViolin navegador = pantalla.findViewById(R.id.navegadorViolin);
        assertTrue(navegador.haceFalta());
        long t = SystemClock.uptimeMillis();
        // Touches one pixel above the navigator's bottom edge.
        navegador.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, navegador.getWidth() / 2f, navegador.getHeight() - 1f, 0));
        navegador.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, navegador.getWidth() / 2f, navegador.getHeight() - 1f, 0));
        deja(50);
        MyVSV desplazable = pantalla.findViewById(R.id.scrollViolin);
        View contenido = pantalla.findViewById(R.id.viewRelativa);
        // The largest possible scroll is content height minus viewport height, so a bottom tap
        // must reach exactly that value.
        assertEquals(contenido.getHeight() - desplazable.getHeight(), desplazable.getScrollY());
    }
}
