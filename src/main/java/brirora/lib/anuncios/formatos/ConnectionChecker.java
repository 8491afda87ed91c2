package brirora.lib.anuncios.formatos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Consulta RAPIDA al sistema de conectividad para decidir si tiene sentido pedir un anuncio.
 *
 * <p>No comprueba {@code NET_CAPABILITY_VALIDATED}: basta con que la red activa declare acceso a internet.
 * Es una consulta local, no una peticion de anuncio.
 */
abstract class ConnectionChecker {

    /**
     * Devuelve {@code true} si no hay red activa o si la activa no declara acceso a internet. Si no se puede
     * consultar el servicio, devuelve {@code false}.
     */
    static boolean isOffline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No ConnectivityManager counts as online, the same policy as an exception.
            if (cm == null) return false;
            Network active = cm.getActiveNetwork();
            // No active network counts as offline.
            if (active == null) return true;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            // Missing capabilities also count as offline.
            return caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            // Sin poder consultar, no se da por desconectado.
            return false;
        }
    }
}
