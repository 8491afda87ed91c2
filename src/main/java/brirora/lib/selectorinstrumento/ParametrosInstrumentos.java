package brirora.lib.selectorinstrumento;

import java.io.Serializable;

/** How the instrument picker behaves. */
public class ParametrosInstrumentos implements Serializable {
    String codigoRewarded;
    String clavePack = "pack_elegido";
    String claveDialogoPersonalizado = "";
    boolean esVIP;
    boolean portrait;
    boolean mostrarCategoriaPrincipal = true;
    boolean modoLista;

    /** Unit id of the rewarded ad meant to unlock instruments. */
    public void setCodigoRewarded(String codigo) {
        codigoRewarded = codigo;
    }

    /** Preference key, in "Preferencias", where the chosen pack is kept. */
    public void setClavePack(String clave) {
        clavePack = clave;
    }

    /** Result extra that asks the caller to let the user change the ads consent. */
    public void setClaveDialogoPersonalizado(String clave) {
        claveDialogoPersonalizado = clave;
    }

    /** A VIP user finds nothing locked. */
    public void setEsVIP(boolean esVIP) {
        this.esVIP = esVIP;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setMostrarCategoriaPrincipal(boolean mostrar) {
        mostrarCategoriaPrincipal = mostrar;
    }

    /** A list, one instrument a row, instead of a grid. */
    public void setModoLista(boolean modoLista) {
        this.modoLista = modoLista;
    }
}
