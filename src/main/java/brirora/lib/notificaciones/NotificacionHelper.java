package brirora.lib.notificaciones;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reminder notifications after days without use. The events, the last use, the sound and the
 * screen to open are kept in "Preferencias", where ReceptorNotificaciones reads them when the app
 * is not running; an alarm wakes it when the next event falls due.
 */
public class NotificacionHelper {
    static final long DIA = 24L * 60 * 60 * 1000;
    static final int CODIGO_PERMISO = 133;
    static final String CLAVE_EVENTOS = "notificaciones_eventos", CLAVE_ULTIMO_USO = "notificaciones_ultimo_uso",
            CLAVE_ULTIMO_AVISO = "notificaciones_ultimo_aviso", CLAVE_SONIDO = "notificaciones_sonido",
            CLAVE_ACTIVIDAD = "notificaciones_actividad", CLAVE_PREMIUM = "notificaciones_premium";

    private final Context contexto;
    private final List<NotificacionEvento> eventos = new ArrayList<>();

    /** actividad is the screen a tapped notification opens. */
    public NotificacionHelper(Activity activity, Class<?> actividad) {
        contexto = activity.getApplicationContext();
        prefs(contexto).edit().putString(CLAVE_ACTIVIDAD, actividad.getName()).apply();
    }

    static SharedPreferences prefs(Context contexto) {
        return contexto.getSharedPreferences("Preferencias", 0);
    }

    /** Asks for the notifications permission where Android needs it (13 and later). */
    public void solicitarPermisosNotificaciones(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, CODIGO_PERMISO);
        }
    }

    /** Whether the user is premium; the reminders are the same either way. */
    public void setPremium(boolean premium) {
        prefs(contexto).edit().putBoolean(CLAVE_PREMIUM, premium).apply();
    }

    /** The raw resource the notifications sound with. */
    public void setSound(int rawRes) {
        prefs(contexto).edit().putInt(CLAVE_SONIDO, rawRes).apply();
    }

    /** Adds an event; the events given to this helper replace those stored before. */
    public void agregarEventoNotificacion(NotificacionEvento evento) {
        eventos.add(evento);
        JSONArray lista = new JSONArray();
        try {
            for (NotificacionEvento e : eventos) {
                lista.put(new JSONObject().put("titulo", e.titulo).put("descripcion", e.descripcion)
                        .put("dias", e.dias).put("icono", e.icono).put("repetible", e.repetible));
            }
        } catch (JSONException e) {
            return;
        }
        prefs(contexto).edit().putString(CLAVE_EVENTOS, lista.toString()).apply();
    }

    /** Now is the last use: every reminder counts its days from here. */
    public void actualizarUltimoUso() {
        prefs(contexto).edit().putLong(CLAVE_ULTIMO_USO, System.currentTimeMillis()).apply();
    }

    /** Schedules the check for the next event that falls due. */
    public void inicializaComprobacionIntervalos() {
        programaSiguiente(contexto, System.currentTimeMillis());
    }

    static List<NotificacionEvento> leeEventos(Context contexto) {
        List<NotificacionEvento> lista = new ArrayList<>();
        try {
            JSONArray guardados = new JSONArray(prefs(contexto).getString(CLAVE_EVENTOS, "[]"));
            for (int i = 0; i < guardados.length(); i++) {
                JSONObject o = guardados.getJSONObject(i);
                lista.add(new NotificacionEvento(o.getString("titulo"), o.getString("descripcion"), o.getInt("dias"))
                        .setIconoDentroNotificacion(o.getInt("icono")).setRepetible(o.getBoolean("repetible")));
            }
        } catch (JSONException e) {
            lista.clear();
        }
        return lista;
    }

    /** Sets the alarm for the first time after ahora at which an event falls due. */
    static void programaSiguiente(Context contexto, long ahora) {
        long ultimoUso = prefs(contexto).getLong(CLAVE_ULTIMO_USO, ahora);
        long siguiente = Long.MAX_VALUE;
        for (NotificacionEvento evento : leeEventos(contexto)) {
            siguiente = Math.min(siguiente, evento.siguienteVencimiento(ultimoUso, ahora));
        }
        if (siguiente == Long.MAX_VALUE) {
            return;
        }
        AlarmManager alarmas = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
        PendingIntent aviso = PendingIntent.getBroadcast(contexto, 0, new Intent(contexto, ReceptorNotificaciones.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmas.set(AlarmManager.RTC_WAKEUP, siguiente, aviso);
    }
}
