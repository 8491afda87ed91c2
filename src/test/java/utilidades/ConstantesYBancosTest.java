package utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brirora.violin.R;

@RunWith(RobolectricTestRunner.class)
public class ConstantesYBancosTest {

    @Test
    public void avisoCompraSinRespuestaSeMuestraConEstiloGlass() {
        AppCompatActivity actividad = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConstantesYBancos.muestraAvisoCompraSinRespuesta(actividad);

        AlertDialog dialogo = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialogo);
        assertTrue(dialogo.isShowing());
        TextView mensaje = dialogo.findViewById(android.R.id.message);
        assertEquals(actividad.getString(R.string.iap_compra_sin_respuesta), mensaje.getText().toString());
        Button aceptar = dialogo.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(actividad.getString(R.string.ok), aceptar.getText().toString());
        assertEquals(actividad.getColor(R.color.color_accent), aceptar.getCurrentTextColor());
    }
}
