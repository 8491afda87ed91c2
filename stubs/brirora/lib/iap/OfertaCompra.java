// Stand-in for the store's billing (brirora.lib.iap): no store answers here, so the user stays unpaid.
package brirora.lib.iap;

/** A discounted price of the VIP purchase. The stand-in never has one. */
public class OfertaCompra {
    private final String precio, precioCompleto, campana;
    private final int porcentaje;
    private final long finMillis;

    public OfertaCompra(String precio, String precioCompleto, int porcentaje, long finMillis, String campana) {
        this.precio = precio;
        this.precioCompleto = precioCompleto;
        this.porcentaje = porcentaje;
        this.finMillis = finMillis;
        this.campana = campana;
    }

    public String getPrecio() {
        return precio;
    }

    public String getPrecioCompleto() {
        return precioCompleto;
    }

    public int getPorcentaje() {
        return porcentaje;
    }

    public long getFinMillis() {
        return finMillis;
    }

    public String getCampana() {
        return campana;
    }
}
