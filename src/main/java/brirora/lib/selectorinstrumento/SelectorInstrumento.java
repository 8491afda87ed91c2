package brirora.lib.selectorinstrumento;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Builds the instrument picker: its categories and instruments, then opens its screen for a
 * result.
 */
public class SelectorInstrumento {
    static final String EXTRA_PARAMETROS = "parametros", EXTRA_CATEGORIAS = "categorias",
            EXTRA_INSTRUMENTOS = "instrumentos", EXTRA_COLUMNAS = "columnas";

    static class Categoria implements Serializable {
        int id, nombre, padre;
        boolean principal;
    }

    static class Instrumento implements Serializable {
        int id, pack, icono, etiqueta, color, categoria;
        String nombre;
        boolean nuevo, bloqueado;
    }

    private final Activity activity;
    private final ParametrosInstrumentos parametros;
    private final ArrayList<Categoria> categorias = new ArrayList<>();
    private final ArrayList<Instrumento> instrumentos = new ArrayList<>();

    public SelectorInstrumento(Activity activity, ParametrosInstrumentos parametros) {
        this.activity = activity;
        this.parametros = parametros;
    }

    /** A category with its name (a string resource), whether it is the main one, and its parent (-1 none). */
    public void addCategoria(int id, int nombre, boolean principal, int padre) {
        Categoria c = new Categoria();
        c.id = id;
        c.nombre = nombre;
        c.principal = principal;
        c.padre = padre;
        categorias.add(c);
    }

    /**
     * An instrument: its sound pack, name and icon, whether it is new, whether it is locked unless
     * VIP or unlocked, a badge (a string resource, 0 none), a tint for its icon (0 none) and its
     * category.
     */
    public void anadeInstrumento(int id, int pack, String nombre, int icono, boolean nuevo, boolean bloqueado,
                                 int etiqueta, int color, int categoria) {
        Instrumento i = new Instrumento();
        i.id = id;
        i.pack = pack;
        i.nombre = nombre;
        i.icono = icono;
        i.nuevo = nuevo;
        i.bloqueado = bloqueado;
        i.etiqueta = etiqueta;
        i.color = color;
        i.categoria = categoria;
        instrumentos.add(i);
    }

    /** Opens the picker; in grid mode it shows columnas instruments a row. */
    public void muestraPantallaInstrumentos(int requestCode, int columnas) {
        Intent intent = new Intent(activity, PantallaInstrumentos.class)
                .putExtra(EXTRA_PARAMETROS, parametros)
                .putExtra(EXTRA_CATEGORIAS, categorias)
                .putExtra(EXTRA_INSTRUMENTOS, instrumentos)
                .putExtra(EXTRA_COLUMNAS, columnas);
        activity.startActivityForResult(intent, requestCode);
    }
}
