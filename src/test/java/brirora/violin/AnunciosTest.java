/*
 * Drives the violin screen under Robolectric to check how ads behave: the banner in the top bar,
 * the interstitial decided by the stored "tiempo_anuncio" time when playback stops, unlocking a
 * premium demo through a rewarded ad, and the route to the privacy options when personalised ads
 * were refused. Each test writes the preferences it relies on before calling abre. The demos
 * helper locates the demos page of the song list, whose row 5 two of the tests press.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdPreloader;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brirora.lib.anuncios.AnunciosConfig;

public class AnunciosTest extends PruebaViolin {

    @Test
    public void elBannerVaEnLaBarraSuperiorSalvoParaPremium() {
        usuarioHabitual();
        abre();
        FrameLayout barra = pantalla.findViewById(R.id.barrasuperior);
        // The banner may arrive after opening, so the test waits up to 3000 ms for exactly one
        // child before checking that it is an AdView and that layout gave the bar a non-zero
        // height.
        espera(() -> barra.getChildCount() == 1, 3000);
        assertTrue(barra.getChildAt(0) instanceof AdView);
        assertTrue(barra.getHeight() > 0);
        // The first screen is taken through its whole lifecycle before the premium flag is
        // written, so the premium case is checked on a freshly built screen.
        controlador.pause().stop().destroy();

        prefs().edit().putBoolean("premium", true).commit();
        abre();
        // There is no event to wait for here, so the test lets 300 ms pass; a banner that was
        // going to load would have appeared in that time.
        deja(300);
        assertEquals(0, ((FrameLayout) pantalla.findViewById(R.id.barrasuperior)).getChildCount());
    }

    @Test
    public void alPararUnaCancionElIntersticialSoloSaleCuandoElRelojLoPermite() {
        usuarioHabitual();
        abre();
        // The start's own VIP promo is not what this test looks at.
        while (shadowOf(pantalla).getNextStartedActivityForResult() != null) {
        }
        // The last ad was 10 s ago: not due yet.
        long hace10s = System.currentTimeMillis() - 10000;
        // With "tiempo_anuncio" only 10 s back, stopping playback must leave it at exactly
        // hace10s, and that unchanged value is how the test tells that no interstitial ran.
        prefs().edit().putLong("tiempo_anuncio", hace10s).putLong("tiempo_promo_propia", 0L).commit();
        eligeDemo("1Beginner Scale.mid", "escuchar");
        espera(() -> pantalla.reproduciendo, 3000);
        // Clicking play while reproduciendo is true stops playback, which is the moment the
        // interstitial decision is checked.
        pantalla.findViewById(R.id.play).performClick();
        assertEquals(hace10s, prefs().getLong("tiempo_anuncio", 0));

        // Long enough since the last one: an interstitial is shown and the clock restarts.
        prefs().edit().putLong("tiempo_anuncio", System.currentTimeMillis() - 600000).commit();
        eligeDemo("1Beginner Scale.mid", "escuchar");
        espera(() -> pantalla.reproduciendo, 3000);
        pantalla.findViewById(R.id.play).performClick();
        // 600000 ms is ten minutes back. A shown interstitial rewrites the clock to the current
        // time, so the stored value must now be less than 5 s old.
        assertTrue(System.currentTimeMillis() - prefs().getLong("tiempo_anuncio", 0) < 5000);
        assertNull("no VIP promo instead", shadowOf(pantalla).getNextStartedActivityForResult());
    }

    /** Opens the song list and its demos page. */
    private LinearLayout demos(ListadoPlayParaFragmentos listado) {
        ViewGroup paginas = listado.findViewById(R.id.paginasListado);
        // Scans the pager's pages for the one that contains the demos title text and returns that
        // page's listado layout; if no page matches, the test fails.
        for (int i = 0; i < paginas.getChildCount(); i++) {
            if (buscaTexto(paginas.getChildAt(i), listado.getString(R.string.titulo_listado_demo)) != null) {
                return paginas.getChildAt(i).findViewById(R.id.listado);
            }
        }
        throw new AssertionError("no demos page");
    }

    @Test
    public void unaDemoPremiumSeDesbloqueaConElRewardedYSigueAsi() {
        usuarioHabitual();
        abre();
        ActivityController<ListadoPlayParaFragmentos> listado = abreDesde(R.id.play, ListadoPlayParaFragmentos.class);
        // Waits until the preloader holds an ad for the configured rewarded unit, so the lock
        // click below can be served at once.
        espera(() -> RewardedAdPreloader.isAdAvailable(new AnunciosConfig(contexto()).rewardedUnitId), 3000);
        LinearLayout filas = demos(listado.get());
        // Row 5 is the first premium demo: its lock.
        ((LinearLayout) filas.getChildAt(5)).getChildAt(1).performClick();
        // After a short pause, the reward toast and the per-file flag "3Advanced Arpeggio.mid" are
        // taken as proof of the unlock; row 5 is that demo.
        deja(50);
        assertEquals(pantalla.getString(R.string.reward_achieved), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("3Advanced Arpeggio.mid", false));
        listado.get().onBackPressed();
        vuelveDe(listado.get(), ListadoPlayParaFragmentos.class);

        // The list is reopened to check that the unlock persists: the row title is now fully
        // opaque white, and its second child stays visible.
        listado = abreDesde(R.id.play, ListadoPlayParaFragmentos.class);
        LinearLayout fila = (LinearLayout) demos(listado.get()).getChildAt(5);
        assertEquals(0xFFFFFFFF, ((android.widget.TextView) fila.getChildAt(0)).getCurrentTextColor());
        assertEquals(View.VISIBLE, fila.getChildAt(1).getVisibility());
    }

    @Test
    public void sinAnunciosPersonalizadosLaListaLlevaALasOpcionesDePrivacidad() {
        usuarioHabitual();
        // "consentimiento_anuncios" is set to 0 before opening; at the end, the privacy dialog's
        // positive button must turn it into 1.
        prefs().edit().putInt("consentimiento_anuncios", 0).commit();
        abre();
        ActivityController<ListadoPlayParaFragmentos> listado = abreDesde(R.id.play, ListadoPlayParaFragmentos.class);
        // No rewarded ad left to fill.
        String unidad = new AnunciosConfig(contexto()).rewardedUnitId;
        // Taking every preloaded rewarded ad out of the preloader forces the lock click onto the
        // path without an ad, which here asks for consent.
        while (RewardedAdPreloader.pollAd(unidad) != null) {
        }
        ((LinearLayout) demos(listado.get()).getChildAt(5)).getChildAt(1).performClick();
        AlertDialog pregunta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(buscaTexto(pregunta.getWindow().getDecorView(), pantalla.getString(R.string.lib_selectorinstrumento_consentimiento_necesario)));
        // Accepting the question finishes the list. The privacy dialog is looked for only after
        // vuelveDe has brought the main screen back.
        pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deja(50);
        assertTrue(listado.get().isFinishing());
        vuelveDe(listado.get(), ListadoPlayParaFragmentos.class);
        AlertDialog privacidad = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(buscaTexto(privacidad.getWindow().getDecorView(), pantalla.getString(R.string.lib_anuncios_consentimiento_titulo)));
        privacidad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deja(50);
        assertEquals(1, prefs().getInt("consentimiento_anuncios", -1));
    }
}
