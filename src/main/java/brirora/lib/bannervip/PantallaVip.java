/*
 * Shows the VIP offer from the extras MuestraCartelVip puts in the intent, and answers with
 * RESULT_OK from the buy button or RESULT_CANCELED from the close button. The layout is set before
 * any view is looked up. The highlighted benefits turn bold, and the price and the optional
 * struck-through offer are filled in. A user who is already VIP sees a notice in place of the
 * price and no buy button.
 */
package brirora.lib.bannervip;

import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import brirora.violin.R;

/** The VIP offer: what VIP gives, its price or offer, a buy button and a close button. */
public class PantallaVip extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested before the layout is set, as the caller's vertical flag asks.
        if (getIntent().getBooleanExtra(MuestraCartelVip.EXTRA_VERTICAL, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.lib_bannervip_pantalla);

        int[] ventajas = {R.id.lib_bannervip_sin_anuncios, R.id.lib_bannervip_instrumentos, R.id.lib_bannervip_demos};
        int[] destacadas = getIntent().getIntArrayExtra(MuestraCartelVip.EXTRA_DESTACADAS);
        if (destacadas != null) {
            for (int d : destacadas) {
                // Numbers outside 0 to 2 are skipped, so they never index ventajas; for example
                // {0, 2} bolds no ads and demos.
                if (d >= 0 && d < ventajas.length) {
                    ((TextView) findViewById(ventajas[d])).setTypeface(null, Typeface.BOLD);
                }
            }
        }

        TextView precio = findViewById(R.id.lib_bannervip_precio);
        TextView oferta = findViewById(R.id.lib_bannervip_oferta);
        String textoPrecio = getIntent().getStringExtra(MuestraCartelVip.EXTRA_PRECIO);
        // Without a price extra, the field is left empty.
        precio.setText(textoPrecio == null ? "" : textoPrecio);
        String precioCompleto = getIntent().getStringExtra(MuestraCartelVip.EXTRA_PRECIO_COMPLETO);
        if (precioCompleto != null) {
            // The full price struck through, the discount and the day it ends.
            oferta.setVisibility(View.VISIBLE);
            oferta.setPaintFlags(oferta.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oferta.setText(precioCompleto);
            // A missing end date falls back to 0 ms, which is still formatted as a date.
            long fin = getIntent().getLongExtra(MuestraCartelVip.EXTRA_FIN, 0L);
            ((TextView) findViewById(R.id.lib_bannervip_descuento)).setText(getString(R.string.lib_bannervip_descuento,
                    getIntent().getIntExtra(MuestraCartelVip.EXTRA_PORCENTAJE, 0), DateFormat.getDateFormat(this).format(fin)));
        }

        View comprar = findViewById(R.id.lib_bannervip_comprar);
        // The already-VIP text overwrites the price set above.
        if (getIntent().getBooleanExtra(MuestraCartelVip.EXTRA_YA_VIP, false)) {
            comprar.setVisibility(View.GONE);
            precio.setText(R.string.lib_bannervip_ya_vip);
        }
        // RESULT_OK only tells the caller the user wants to buy; this screen buys nothing itself.
        comprar.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        // Leaving with the back key also gives RESULT_CANCELED, the default result of an activity.
        findViewById(R.id.lib_bannervip_cerrar).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
