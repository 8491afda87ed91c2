package brirora.lib.bannervip;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the VIP offer screen for a result: RESULT_OK when the user chooses to buy, RESULT_CANCELED
 * when it is closed.
 */
public class MuestraCartelVip {
    static final String EXTRA_PRECIO = "precio", EXTRA_PRECIO_COMPLETO = "precio_completo",
            EXTRA_PORCENTAJE = "porcentaje", EXTRA_FIN = "fin_oferta",
            EXTRA_DESTACADAS = "destacadas", EXTRA_VERTICAL = "vertical", EXTRA_YA_VIP = "ya_vip";

    private String precioCompleto;
    private int porcentaje;
    private long finMillis;

    /**
     * An offer to show: the full price (struck through), the discount and when it ends. The
     * campaign's name is not shown.
     */
    public void oferta(String precioCompleto, int porcentaje, long finMillis, String campana) {
        this.precioCompleto = precioCompleto;
        this.porcentaje = porcentaje;
        this.finMillis = finMillis;
    }

    /**
     * destacadas: the benefits to highlight (0 no ads, 1 every instrument, 2 every demo); vertical
     * keeps the screen in portrait; yaEsVip shows that the user has it instead of the buy button.
     */
    public void openVipforResult(Activity activity, int requestCode, int[] destacadas, String precio, boolean vertical, boolean yaEsVip) {
        Intent intent = new Intent(activity, PantallaVip.class)
                .putExtra(EXTRA_PRECIO, precio)
                .putExtra(EXTRA_DESTACADAS, destacadas)
                .putExtra(EXTRA_VERTICAL, vertical)
                .putExtra(EXTRA_YA_VIP, yaEsVip);
        if (precioCompleto != null) {
            intent.putExtra(EXTRA_PRECIO_COMPLETO, precioCompleto)
                    .putExtra(EXTRA_PORCENTAJE, porcentaje)
                    .putExtra(EXTRA_FIN, finMillis);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
