/*
 * Follows three consecutive starts of ViolinActivity that share the same preferences. The first
 * start shows the splash and a two-step showcase tutorial. The second shows the "what's new"
 * dialog, and the third must not show it again. tutorial scans only the decor view's direct
 * children for the showcase, so it returns null once the showcase is removed.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import brirora.lib.showcase.MaterialShowcaseView;

public class InicioTest extends PruebaViolin {

    private MaterialShowcaseView tutorial() {
        ViewGroup decor = (ViewGroup) pantalla.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void primerInicioSplashYTutorialDespuesLasNovedadesUnaVez() {
        // Consent answered, nothing else seen yet.
        prefs().edit().putInt("consentimiento_anuncios", 1).commit();
        // This first start builds the activity directly instead of through abre, with only the
        // consent answer stored.
        controlador = Robolectric.buildActivity(ViolinActivity.class).setup();
        pantalla = controlador.get();
        // The splash is taken as the second child of FrameLayout1 and must carry the app name
        // while it is visible.
        View splash = ((FrameLayout) pantalla.findViewById(R.id.FrameLayout1)).getChildAt(1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNotNull(buscaTexto(splash, pantalla.getString(R.string.app_name)));

        // listo is awaited first, for up to 8 s, before the splash is expected to be gone.
        espera(() -> pantalla.listo, 8000);
        espera(() -> splash.getVisibility() == View.GONE, 3000);
        // The tutorial: first the play button, then the instrument button.
        espera(() -> tutorial() != null, 3000);
        assertNotNull(buscaTexto(tutorial(), pantalla.getString(R.string.showcase_lessons_title)));
        // Each step is advanced by clicking the showcase's button found by its text, and the next
        // step is awaited before being checked.
        buscaTexto(tutorial(), pantalla.getString(R.string.showcase_next)).performClick();
        espera(() -> tutorial() != null, 3000);
        assertNotNull(buscaTexto(tutorial(), pantalla.getString(R.string.showcase_instrument_title)));
        buscaTexto(tutorial(), pantalla.getString(R.string.showcase_finish)).performClick();
        deja(50);
        assertNull(tutorial());
        assertTrue(prefs().getBoolean("tutorialb", false));
        // The latest dialog before the restart is remembered, so the second start can wait for a
        // different one to appear.
        Dialog antes = ShadowDialog.getLatestDialog();
        controlador.pause().stop().destroy();

        // Second start: no tutorial, "what's new" once, with its three rows.
        abre();
        espera(() -> ShadowDialog.getLatestDialog() != antes, 3000);
        assertNull(tutorial());
        AlertDialog novedades = (AlertDialog) ShadowDialog.getLatestDialog();
        View contenido = novedades.getWindow().getDecorView();
        assertNotNull(buscaTexto(contenido, pantalla.getString(R.string.whats_new_title)));
        assertNotNull(buscaTexto(contenido, pantalla.getString(R.string.wn_aprender_titulo)));
        assertNotNull(buscaTexto(contenido, pantalla.getString(R.string.wn_lecciones_titulo)));
        assertNotNull(buscaTexto(contenido, pantalla.getString(R.string.wn_estrellas_titulo)));
        controlador.pause().stop().destroy();

        abre();
        deja(700);
        Dialog ultimo = ShadowDialog.getLatestDialog();
        // After the third start, either no new dialog appeared, so the latest is still the "what's
        // new" one, or the dialog that did appear lacks that title.
        assertTrue("no second \"what's new\"", ultimo == novedades
                || buscaTexto(ultimo.getWindow().getDecorView(), pantalla.getString(R.string.whats_new_title)) == null);
    }
}
