package brirora.lib.anuncios.callbacks;

/** What a rewarded ad gave: an amount of a type. */
public class Recompensa {
    public final int cantidad;
    public final String tipo;

    public Recompensa(int cantidad, String tipo) {
        this.cantidad = cantidad;
        this.tipo = tipo;
    }
}
