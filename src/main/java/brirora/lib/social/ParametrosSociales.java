package brirora.lib.social;

/** What the social dialog shows. */
public class ParametrosSociales {
    boolean mostrarValorar = true;

    /** Whether the "rate" row is shown. */
    public void setMostrarValorar(boolean mostrar) {
        mostrarValorar = mostrar;
    }
}
