/*
 * Checks what stopping a demo brings when no interstitial is ready. With 3 runs the VIP offer
 * opens and ultimo_voto stays 0. With 9 runs and no earlier request, ultimo_voto is set to now and
 * no VIP screen starts. With a request stored a day ago, the value stays unchanged and the VIP
 * offer opens.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader;

import org.junit.Test;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.bannervip.PantallaVip;

public class VotoTest extends PruebaViolin {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    /** Plays and stops a demo when no interstitial is at hand, as the rate request comes then. */
    private void paraUnaCancionSinIntersticial(int ejecuciones, long ultimoVoto) {
        usuarioHabitual();
        prefs().edit().putInt("ejecuciones", ejecuciones).putLong("ultimo_voto", ultimoVoto).commit();
        abre();
        // Drains activities started on opening, so the later check sees only what follows stopping
        // the song.
        while (shadowOf(pantalla).getNextStartedActivityForResult() != null) {
        }
        String unidad = new AnunciosConfig(contexto()).interstitialUnitId;
        // tiempo_anuncio is set 600000 ms, ten minutes, back, and tiempo_promo_propia to 0.
        prefs().edit().putLong("tiempo_anuncio", System.currentTimeMillis() - 600000).putLong("tiempo_promo_propia", 0L).commit();
        eligeDemo("1Beginner Scale.mid", "escuchar");
        espera(() -> pantalla.reproduciendo, 3000);
        // Empties the preloaded interstitials for the unit, so none is at hand when playback
        // stops.
        while (InterstitialAdPreloader.pollAd(unidad) != null) {
        }
        pantalla.findViewById(R.id.play).performClick();
        deja(50);
    }

    @Test
    public void conPocasEjecucionesNoSePideVotoYSaleLaOfertaVip() {
        paraUnaCancionSinIntersticial(3, 0L);
        assertEquals(0L, prefs().getLong("ultimo_voto", 0L));
        assertEquals(PantallaVip.class.getName(), shadowOf(pantalla).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void conEjecucionesYDiasSuficientesSePideElVoto() {
        paraUnaCancionSinIntersticial(9, 0L);
        // A timestamp under 60 s old shows the request was stored during this test.
        assertTrue(System.currentTimeMillis() - prefs().getLong("ultimo_voto", 0L) < 60000);
        assertNull("no VIP offer instead", shadowOf(pantalla).getNextStartedActivityForResult());
    }

    @Test
    public void unVotoPedidoAyerNoSeRepiteHastaPasarDosDias() {
        long ayer = System.currentTimeMillis() - DIA;
        paraUnaCancionSinIntersticial(9, ayer);
        assertEquals(ayer, prefs().getLong("ultimo_voto", 0L));
        assertEquals(PantallaVip.class.getName(), shadowOf(pantalla).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
