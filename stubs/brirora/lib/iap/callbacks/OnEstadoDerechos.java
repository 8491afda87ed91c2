// Stand-in for the store's billing (brirora.lib.iap): no store answers here, so the user stays unpaid.
package brirora.lib.iap.callbacks;

/** Told when an entitlement is granted or taken back. */
public interface OnEstadoDerechos {
    void onCambio(String sku, boolean activo);
}
