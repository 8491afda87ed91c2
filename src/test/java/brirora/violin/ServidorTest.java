/*
 * Checks how app startup handles the parameters served over loopback. With the stock response, the
 * ad intervals, ad positions, crossover image address and downloaded image all land in preferences
 * and files, and the ad clock takes the served interval. The second test serves a copy of the
 * response with estado changed from 1 to 0, from a second server. With that response, none of
 * those values is written, and a preset value stays as it was.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import brirora.lib.anuncios.GestorAnuncios;
import servidor.ServidorParametros;

public class ServidorTest extends PruebaViolin {

    @Test
    public void elArranqueDescargaYGuardaLosParametrosYLaImagenCruzada() {
        usuarioHabitual();
        abre();
        espera(() -> prefs().getBoolean("decodificadaImagen", false), 5000);
        assertEquals(60000L, prefs().getLong("t_sin_anuncios", 0));
        assertEquals(25000L, prefs().getLong("t_sin_anuncios_inicial", 0));
        assertEquals(40000L, prefs().getLong("t_sin_anuncios_final", 0));
        // ADMOB 0, UNITY 1, FBAN 2, anything else -1.
        int[] redes = {0, 1, -1, -1, -1, 2, 0, 1, -1, -1};
        for (int i = 0; i < redes.length; i++) {
            assertEquals("pos" + i, redes[i], prefs().getInt("pos" + i, 99));
        }
        assertEquals(1, prefs().getInt("anuncio_inicial_nuevo", 0));
        assertEquals(servidor.url() + "/cross.png", prefs().getString("direccionImagen", ""));
        assertFalse(prefs().getBoolean("tieneInstaladaAppDestino", true));
        assertTrue(new File(contexto().getFilesDir(), "cross.png").length() > 0);
        // The ad clock took the served 60 s: an ad 50 s ago is not due.
        prefs().edit().putLong("tiempo_anuncio", System.currentTimeMillis() - 50000).commit();
        assertFalse(GestorAnuncios.get().reloj().toca());
    }

    @Test
    public void unaRespuestaConOtroEstadoNoCambiaNada() throws Exception {
        File carpeta = Files.createTempDirectory("servidor").toFile();
        Files.writeString(new File(carpeta, "violin.json").toPath(),
                new String(Files.readAllBytes(new File(ServidorParametros.CARPETA, "violin.json").toPath()))
                        .replace("\"estado\": \"1\"", "\"estado\": \"0\""));
        ServidorParametros otro = ServidorParametros.arranca(carpeta);
        try {
            usuarioHabitual();
            // url_servidor is overwritten after preparaServidor set it, so startup reads from the
            // second server. t_sin_anuncios is seeded with 12345 to show later that it was left
            // alone.
            prefs().edit().putString("url_servidor", otro.urlParametros()).putLong("t_sin_anuncios", 12345L).commit();
            abre();
            // There is no flag to wait on here, so the test lets 1.5 s pass to give the download
            // time to run and be ignored.
            deja(1500);
            assertEquals(12345L, prefs().getLong("t_sin_anuncios", 0));
            assertEquals(99, prefs().getInt("pos0", 99));
            assertFalse(prefs().contains("direccionImagen"));
        } finally {
            otro.para();
        }
    }
}
