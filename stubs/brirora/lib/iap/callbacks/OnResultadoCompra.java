// Stand-in for the store's billing (brirora.lib.iap): no store answers here, so the user stays unpaid.
package brirora.lib.iap.callbacks;

/** How a purchase ended. */
public interface OnResultadoCompra {
    void onCompletada(String sku);

    void onCancelada();

    void onPendiente(String sku);

    void onError(int codigoError, int codigoBilling, String mensajeError);
}
