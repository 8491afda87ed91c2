package utilidades;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.TimeUnit;

/**
 * Controla las solicitudes de reseña nativas de Google Play.
 */
public class ControlVoto {

    /**
     * Minimum value of the stored "ejecuciones" count before any native request.
     */
    public static int NUMERO_EJECUCIONES_HASTA_MOSTRAR = 8;
    /**
     * Once the stored attempt count reaches this, haVotado returns true and the native flow stops.
     */
    public static int MAX_INTENTOS_RESENA = 3; // Límite de intentos de reseña

    /**
     * Keys in the "Preferencias" file. CLAVE_RESENA is only read as a fallback when no attempt
     * count is stored.
     */
    public static String CLAVE_RESENA = "voto_resena",
            CLAVE_FEEDBACK = "voto_feedback",
            CLAVE_INTENTOS_RESENA = "voto_intentos_resena";

    /**
     * Punto de entrada principal para solicitar el voto.
     */
    public static boolean pideVoto(boolean forzarTienda, FragmentActivity activity, Context context) {

        // 1. Acción directa: abrir la tienda
        if (forzarTienda) {
            // Bypasses all limits and records neither the time nor an attempt.
            return abrirTienda(context);
        }

        SharedPreferences preferences = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

        // 2. Validaciones de UX (Cuándo molestar al usuario)
        // Verificar ejecuciones
        int numeroEjecuciones = preferences.getInt("ejecuciones", 0);
        if (numeroEjecuciones < NUMERO_EJECUCIONES_HASTA_MOSTRAR) {
            return false;
        }

        // Verificar tiempo desde la última vez
        if (!hanPasadoDias(context)) {
            return false;
        }

        // 3. FLUJO NATIVO (Google Play In-App Review)
        if (!haVotado(context)) {

            // Guardamos el momento de la solicitud ANTES de lanzar el flujo asíncrono
            ponTiempoUltimoVoto(context);

            // The timestamp is saved before this async work, so calls within DIAS_SIN_VOTAR days
            // return false even while this request is pending.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            ReviewManager manager = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = manager.requestReviewFlow();

            // Listener principal: comprueba si el API de Google respondió con información válida
            request.addOnCompleteListener(task -> {

                if (task.isSuccessful()) {
                    // A. Flujo API disponible -> Lanzar la ventana de reseña
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);

                    // Listener de Lanzamiento: Se adjunta para registrar la analítica al cerrarse.
                    flow.addOnCompleteListener(launchTask -> {
                        // Play completes this task whether or not a review was written, so
                        // "completed" only means the flow ended.
                        Bundle bundle = new Bundle();
                        bundle.putString("review_status", "completed");
                        firebaseAnalytics.logEvent("in_app_review_flow", bundle);

                        firebaseAnalytics.setUserProperty("has_been_asked_review", "true");

                        // Incrementar contador persistente
                        SharedPreferences.Editor editor = preferences.edit();
                        // With only CLAVE_RESENA set, intentosResena returns 1, so this stores 2.
                        int cuantosIntentosHayPrevios = intentosResena(context);
                        editor.putInt(CLAVE_INTENTOS_RESENA, cuantosIntentosHayPrevios + 1);
                        editor.apply();

                        // Actualizamos de nuevo el momento del último voto
                        ponTiempoUltimoVoto(context);
                    });

                } else {
                    // B. Fallo de la API
                    Bundle bundle = new Bundle();
                    // A failed request records no attempt, but the earlier timestamp still delays
                    // the next try by DIAS_SIN_VOTAR days.
                    bundle.putString("review_status", "api_error");
                    if(task.getException() != null) {
                        bundle.putString("error_detail", task.getException().getMessage());
                    }
                    firebaseAnalytics.logEvent("in_app_review_flow", bundle);
                }
            });

            return true; // Se ha lanzado la solicitud de reseña
        }

        return false;
    }

    /**
     * Lanza la Intent de visualización de la ficha de la app en la tienda.
     */
    private static boolean abrirTienda(Context context) {
        String appPackageName = context.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Si no está Play Store instalado, abrir navegador web
            try {
                // Only ActivityNotFoundException leads here; if the browser intent also fails,
                // false is returned.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    public static boolean haVotado(Context context) {
        SharedPreferences preferencias = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        boolean huboFeedbackPositivo = preferencias.getBoolean(CLAVE_FEEDBACK, false);

        int cuantosIntentosHanLlevadoYa = intentosResena(context);

        // El usuario ya dio feedback o su límite de intentos se agotó.
        return huboFeedbackPositivo || cuantosIntentosHanLlevadoYa >= MAX_INTENTOS_RESENA;
    }

    public static boolean hanPasadoDias(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // A missing key reads as 0, so the elapsed time is huge and the first check passes. A
        // clock set back gives negative days and false.
        long momentoUltimoVoto = sharedPreferences.getLong("ultimo_voto", 0);

        long transcurrido = System.currentTimeMillis() - momentoUltimoVoto; // tiempo transcurrido en ms

        // toDays truncates: 47 hours is 1 day and fails the 2-day limit; 48 hours passes.
        return TimeUnit.MILLISECONDS.toDays(transcurrido) >= DIAS_SIN_VOTAR;
    }

    public static int intentosResena(Context context) {
        // Leer la persistencia
        SharedPreferences settings = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

        // Si intentos_resena existe, lo usamos.
        int intentosResena = settings.getInt(CLAVE_INTENTOS_RESENA, -1);
        // -1 marks an absent key, so a stored 0 is kept rather than replaced by the fallback.
        if (intentosResena >= 0) return intentosResena;

        // Si no, usamos la clave_resena, y si era true, debería ser que se pidió 1 vez reseña sí o sí
        boolean haYaPedidoResena = settings.getBoolean(CLAVE_RESENA, false);
        if (haYaPedidoResena) return 1;

        // Si no existe tampoco, devolvemos 0.
        return 0;
    }

    public static int DIAS_SIN_VOTAR = 2;

    public static void ponTiempoUltimoVoto(Context context) {
        SharedPreferences.Editor preferencias = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
        preferencias.putLong("ultimo_voto", System.currentTimeMillis());
        // apply() updates memory at once and writes to disk in the background, so later reads see
        // the new time.
        preferencias.apply();
    }
}
