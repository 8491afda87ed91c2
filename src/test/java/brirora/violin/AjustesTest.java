package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AjustesTest extends PruebaViolin {

    /** Opens Settings from the main screen's button. */
    private ActivityController<Settings> abreAjustes() {
        return abreDesde(R.id.botonaco, Settings.class);
    }

    private TextView nota(int indice) {
        return pantalla.textosNotas[indice];
    }

    @Test
    public void idiomaNotasOcultasYModoLibreLleganALaPantallaPrincipal() {
        usuarioHabitual();
        abre();
        assertEquals("G", nota(0).getText().toString());
        Settings ajustes = abreAjustes().get();
        ajustes.findViewById(R.id.notacionLatina).performClick();
        assertEquals(0xFF000000, ((TextView) ajustes.findViewById(R.id.notacionLatina)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) ajustes.findViewById(R.id.notacionInglesa)).getCurrentTextColor());
        ajustes.findViewById(R.id.filaNotas).performClick();
        ajustes.findViewById(R.id.modoLibre).performClick();
        ajustes.findViewById(R.id.btnAtras).performClick();
        assertTrue(ajustes.isFinishing());
        vuelveDe(ajustes, Settings.class);
        espera(() -> "Sol".contentEquals(nota(0).getText()), 2000);
        assertTrue(pantalla.modoLibre);
        assertEquals(View.GONE, nota(0).getVisibility());
    }

    @Test
    public void elModoNoCambiaMientrasSeGraba() {
        usuarioHabitual();
        abre();
        pantalla.findViewById(R.id.record).performClick();
        Settings ajustes = abreAjustes().get();
        ajustes.findViewById(R.id.modoLibre).performClick();
        assertEquals(pantalla.getString(R.string.wait_stop_recording), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("modoLibre", false));
        assertEquals(0xFF000000, ((TextView) ajustes.findViewById(R.id.modoTrastes)).getCurrentTextColor());
    }

    @Test
    public void discordSeguirYValorarAbrenSusDestinos() {
        usuarioHabitual();
        abre();
        Settings ajustes = abreAjustes().get();
        ajustes.findViewById(R.id.filaDiscord).performClick();
        assertEquals(Uri.parse("https://discord.gg/EXAMPLE"), siguienteVista(ajustes).getData());

        ajustes.findViewById(R.id.filaSeguir).performClick();
        AlertDialog social = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListAdapter filas = social.getListView().getAdapter();
        assertEquals(3, filas.getCount());
        assertEquals(pantalla.getString(R.string.lib_social_instagram), filas.getItem(0));
        social.getListView().performItemClick(null, 0, 0);
        deja(20);
        assertEquals(Uri.parse("https://www.instagram.com/EXAMPLE"), siguienteVista(ajustes).getData());

        ajustes.findViewById(R.id.filaValorar).performClick();
        assertEquals(Uri.parse("market://details?id=" + pantalla.getPackageName()), siguienteVista(ajustes).getData());
    }

    @Test
    public void laTarjetaVipAbreLaOfertaVipDesdeLaPantallaPrincipal() {
        usuarioHabitual();
        abre();
        while (shadowOf(pantalla).getNextStartedActivityForResult() != null) {
        }
        Settings ajustes = abreAjustes().get();
        ajustes.findViewById(R.id.tarjetaVip).performClick();
        assertTrue(ajustes.isFinishing());
        vuelveDe(ajustes, Settings.class);
        assertEquals(brirora.lib.bannervip.PantallaVip.class.getName(),
                shadowOf(pantalla).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The next view intent the screen started. */
    private static Intent siguienteVista(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        assertNotNull(intent);
        return intent;
    }
}
