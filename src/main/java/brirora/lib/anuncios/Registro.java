package brirora.lib.anuncios;

import android.util.Log;

import java.util.Locale;

/** The ads library's log, under one tag. */
public final class Registro {
    private static final String TAG = "Anuncios";

    private Registro() {
    }

    public static void log(String formato, Object... argumentos) {
        Log.d(TAG, argumentos.length == 0 ? formato : String.format(Locale.US, formato, argumentos));
    }

    /** The part of a unit id after its last slash. Example: "ca-app-pub-1/234" gives "234". */
    public static String unit(String unitId) {
        return unitId == null ? "null" : unitId.substring(unitId.lastIndexOf('/') + 1);
    }

    /**
     * The network's short name from its adapter class. Example: "com.x.mediation.UnityAdapter"
     * gives "Unity".
     */
    public static String red(String adapterClassName) {
        if (adapterClassName == null) {
            return "?";
        }
        String nombre = adapterClassName.substring(adapterClassName.lastIndexOf('.') + 1);
        return nombre.endsWith("Adapter") ? nombre.substring(0, nombre.length() - "Adapter".length()) : nombre;
    }
}
