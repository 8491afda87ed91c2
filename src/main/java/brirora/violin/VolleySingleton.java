package brirora.violin;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, built from the application context.
 */
public class VolleySingleton {
    private static VolleySingleton instancia;
    private final RequestQueue cola;

    private VolleySingleton(Context contexto) {
        cola = Volley.newRequestQueue(contexto.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context contexto) {
        if (instancia == null) {
            instancia = new VolleySingleton(contexto);
        }
        return instancia;
    }

    public RequestQueue getRequestQueue() {
        return cola;
    }

    public <T> void addToRequestQueue(Request<T> peticion) {
        cola.add(peticion);
    }
}
