/*
 * Runs when the reminder alarm fires. It reads the events and the last use from "Preferencias",
 * picks the event with the latest due time, and posts it once. It then always sets the next alarm.
 * The alarm is a single shot, so each wake-up has to schedule the one after it.
 */
package brirora.lib.notificaciones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Woken by the alarm: posts the reminder that fell due most recently since the last use, unless
 * it was posted already, then sets the alarm for the next one. Tapping the notification opens the
 * app's screen with the extra "notification_title".
 */
public class ReceptorNotificaciones extends BroadcastReceiver {
    static final String CANAL = "recordatorios";

    @Override
    public void onReceive(Context contexto, Intent intent) {
        SharedPreferences prefs = NotificacionHelper.prefs(contexto);
        long ahora = System.currentTimeMillis();
        // With no stored last use, ultimoUso equals ahora, so no event is due yet.
        long ultimoUso = prefs.getLong(NotificacionHelper.CLAVE_ULTIMO_USO, ahora);
        long ultimoAviso = prefs.getLong(NotificacionHelper.CLAVE_ULTIMO_AVISO, 0L);
        NotificacionEvento elegido = null;
        long vencimiento = 0L;
        for (NotificacionEvento evento : NotificacionHelper.leeEventos(contexto)) {
            long v = evento.ultimoVencimiento(ultimoUso, ahora);
            // Keeps the event whose due time is latest; a 0 result (not due) never wins.
            if (v > vencimiento) {
                vencimiento = v;
                elegido = evento;
            }
        }
        // Posts only a due time later than both the last post and the last use. Example: a
        // repeatable 3-day event, last used at day 0, woken at day 7, is due at day 6. It is
        // posted if the last post was at day 3, but not if it was at day 7.
        if (elegido != null && vencimiento > Math.max(ultimoAviso, ultimoUso)) {
            publica(contexto, elegido, prefs);
            // Stores ahora, which is never before the due time, so this due time never passes the
            // check again.
            prefs.edit().putLong(NotificacionHelper.CLAVE_ULTIMO_AVISO, ahora).apply();
        }
        NotificacionHelper.programaSiguiente(contexto, ahora);
    }

    private static void publica(Context contexto, NotificacionEvento evento, SharedPreferences prefs) {
        NotificationManager gestor = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        int sonido = prefs.getInt(NotificacionHelper.CLAVE_SONIDO, 0);
        // The sound is addressed as an android.resource URI built from the package name and the
        // raw resource id.
        Uri uriSonido = sonido == 0 ? null : Uri.parse("android.resource://" + contexto.getPackageName() + "/" + sonido);
        // Channels exist from API 26. Once a channel has been created, the system keeps its first
        // settings, such as its sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel canal = new NotificationChannel(CANAL, contexto.getString(brirora.violin.R.string.lib_notificaciones_canal),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (uriSonido != null) {
                canal.setSound(uriSonido, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            gestor.createNotificationChannel(canal);
        }
        // Opens the screen whose class name NotificacionHelper stored. NEW_TASK is needed because
        // a receiver is not an activity.
        Intent abrir = new Intent().setComponent(new ComponentName(contexto,
                prefs.getString(NotificacionHelper.CLAVE_ACTIVIDAD, "")))
                .putExtra("notification_title", evento.titulo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With the same request code, FLAG_UPDATE_CURRENT reuses the earlier PendingIntent and
        // replaces its extras with this title.
        PendingIntent alTocar = PendingIntent.getActivity(contexto, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificacion = new NotificationCompat.Builder(contexto, CANAL)
                .setSmallIcon(evento.icono)
                .setContentTitle(evento.titulo)
                .setContentText(evento.descripcion)
                .setContentIntent(alTocar)
                .setAutoCancel(true);
        // The builder's sound applies below API 26; from 26 on, the channel's sound is used.
        if (uriSonido != null) {
            notificacion.setSound(uriSonido);
        }
        // The fixed id 1 replaces any earlier reminder that is still showing.
        gestor.notify(1, notificacion.build());
    }
}
