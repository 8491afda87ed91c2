/*
 * Drives the instrument picker and the VIP screen from the main screen. Each test opens the picker
 * with abreDesde and clicks an entry found by its label. For a locked instrument it then answers
 * the dialog, and it hands the picker's result back with vuelveDe before checking the main screen.
 * The cases are unlocking the viola through the rewarded ad, taking the VIP route from the cello,
 * and a test-store purchase that hides the banner and the settings VIP card.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import brirora.lib.bannervip.PantallaVip;
import brirora.lib.iap.GestorCompras;
import brirora.lib.selectorinstrumento.PantallaInstrumentos;

public class SelectorYVipTest extends PruebaViolin {

    /** The picker's entry showing that name. */
    private View entrada(Activity selector, String nombre) {
        LinearLayout lista = selector.findViewById(R.id.lib_selectorinstrumento_lista);
        for (int i = 0; i < lista.getChildCount(); i++) {
            // Only LinearLayout children are rows, and each child of a row is an entry. An entry
            // matches when any TextView inside it starts with the name, and the first match wins.
            if (lista.getChildAt(i) instanceof LinearLayout) {
                LinearLayout fila = (LinearLayout) lista.getChildAt(i);
                for (int j = 0; j < fila.getChildCount(); j++) {
                    TextView texto = busca(fila.getChildAt(j), TextView.class, t -> t.getText().toString().startsWith(nombre));
                    if (texto != null) {
                        return fila.getChildAt(j);
                    }
                }
            }
        }
        // Failing here, instead of returning null, makes a missing label show as an assertion
        // rather than a NullPointerException on performClick.
        throw new AssertionError("no entry " + nombre);
    }

    @Test
    public void laVioLaDesbloqueadaConElAnuncioCambiaSonidoNotasYDibujo() {
        usuarioHabitual();
        abre();
        // The rewarded ad is at hand once the ads are set up.
        espera(() -> brirora.lib.anuncios.GestorAnuncios.get().rewarded().hayDisponible(), 3000);
        ActivityController<PantallaInstrumentos> selector = abreDesde(R.id.selectorInstrumento, PantallaInstrumentos.class);
        entrada(selector.get(), pantalla.getString(R.string.viola)).performClick();
        AlertDialog bloqueado = (AlertDialog) ShadowDialog.getLatestDialog();
        bloqueado.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deja(50);
        // After the unlock the picker stays open. Only the second click on the viola selects it,
        // finishing the picker with 1 stored in pack_elegido.
        assertFalse("the viola is open now", selector.get().isFinishing());
        entrada(selector.get(), pantalla.getString(R.string.viola)).performClick();
        assertTrue(selector.get().isFinishing());
        assertEquals(1, prefs().getInt("pack_elegido", 0));
        vuelveDe(selector.get(), PantallaInstrumentos.class);

        // Waits on both the pack number and the first label, since they may change only after
        // vuelveDe returns.
        espera(() -> pantalla.packSonidos == 1 && "C".contentEquals(pantalla.textosNotas[0].getText()), 3000);
        // The viola's lowest string is C, its second G.
        assertEquals("G", pantalla.textosNotas[utilidades.ConstantesYBancos.numeroTrastesPorCuerda].getText().toString());
        assertEquals(EstiloInstrumento.VIOLA, pantalla.diapason.getEstilo());

        // The unlock stays: back in the picker the viola opens at once.
        selector = abreDesde(R.id.selectorInstrumento, PantallaInstrumentos.class);
        entrada(selector.get(), pantalla.getString(R.string.viola)).performClick();
        assertTrue(selector.get().isFinishing());
    }

    @Test
    public void vipDesdeUnInstrumentoBloqueadoAbreLaPantallaVipYComprarDaElAviso() {
        usuarioHabitual();
        abre();
        ActivityController<PantallaInstrumentos> selector = abreDesde(R.id.selectorInstrumento, PantallaInstrumentos.class);
        entrada(selector.get(), pantalla.getString(R.string.cello)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        deja(50);
        assertTrue(selector.get().isFinishing());
        vuelveDe(selector.get(), PantallaInstrumentos.class);

        android.content.Intent pedido = shadowOf(pantalla).getNextStartedActivityForResult().intent;
        assertEquals(PantallaVip.class.getName(), pedido.getComponent().getClassName());
        PantallaVip vip = Robolectric.buildActivity(PantallaVip.class, pedido).setup().get();
        assertNotNull(buscaTexto(vip.getWindow().getDecorView(), vip.getString(R.string.lib_bannervip_sin_anuncios)));
        vip.findViewById(R.id.lib_bannervip_comprar).performClick();
        assertTrue(vip.isFinishing());
        // The VIP result goes back with the same intent that started PantallaVip. The main screen
        // then shows a dialog with the iap_compra_sin_respuesta text.
        shadowOf(pantalla).receiveResult(pedido, shadowOf(vip).getResultCode(), shadowOf(vip).getResultIntent());
        deja(50);
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(buscaTexto(aviso.getWindow().getDecorView(), pantalla.getString(R.string.iap_compra_sin_respuesta)));
    }

    @Test
    public void conDerechoVipDesaparecenElBannerYLaTarjetaVip() {
        usuarioHabitual();
        abre();
        // Makes the test store report the VIP entitlement. The short deja lets the main screen
        // react before the top bar is checked, and cierra sets the answer back to false after the
        // test.
        GestorCompras.get().respuestaTiendaDePrueba(contexto(), true);
        deja(50);
        assertEquals(View.GONE, pantalla.findViewById(R.id.barrasuperior).getVisibility());
        Settings ajustes = abreDesde(R.id.botonaco, Settings.class).get();
        assertEquals(View.GONE, ajustes.findViewById(R.id.tarjetaVip).getVisibility());
    }
}
