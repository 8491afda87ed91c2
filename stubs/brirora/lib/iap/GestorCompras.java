// Stand-in for the store's billing (brirora.lib.iap): no store answers here, so the user stays unpaid.
package brirora.lib.iap;

import android.app.Activity;
import android.content.Context;

import brirora.lib.iap.callbacks.OnEstadoDerechos;
import brirora.lib.iap.callbacks.OnResultadoCompra;

/**
 * The app's link to the store. No store answers here: it is never ready, has no price or offer,
 * the user is not premium, and a purchase does not start. Only a test's own call to
 * respuestaTiendaDePrueba changes the entitlement.
 */
public class GestorCompras {
    public static final String SKU_PREMIUM = "premium";

    private static GestorCompras instancia;

    private boolean premium;
    private OnEstadoDerechos onEstadoDerechos;
    private OnResultadoCompra onResultadoCompra;

    public static synchronized GestorCompras get() {
        if (instancia == null) {
            instancia = new GestorCompras();
        }
        return instancia;
    }

    /** Would connect to the store; none answers. */
    public void arranca() {
    }

    /** Would ask the store for the purchases again; none answers. */
    public void refresca() {
    }

    public boolean estaListo() {
        return false;
    }

    public String precio() {
        return null;
    }

    public OfertaCompra ofertaActiva() {
        return null;
    }

    public boolean esPremium() {
        return premium;
    }

    /** No purchase can start without a store: false. */
    public boolean compraPremium(Activity activity) {
        return false;
    }

    public void setOnEstadoDerechos(OnEstadoDerechos listener) {
        onEstadoDerechos = listener;
    }

    public void setOnResultadoCompra(OnResultadoCompra listener) {
        onResultadoCompra = listener;
    }

    /** Would follow the activity for the store's purchase screens; there are none. */
    public void ataListenersA(Activity activity) {
    }

    /**
     * For tests only: answers as the store would when the entitlement changes. Writes the
     * "premium" preference and tells the listener.
     */
    public void respuestaTiendaDePrueba(Context contexto, boolean activo) {
        premium = activo;
        contexto.getSharedPreferences("Preferencias", 0).edit().putBoolean("premium", activo).apply();
        if (onEstadoDerechos != null) {
            onEstadoDerechos.onCambio(SKU_PREMIUM, activo);
        }
    }
}
