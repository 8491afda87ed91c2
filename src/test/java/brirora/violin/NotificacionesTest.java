/*
 * Checks the inactivity reminder from start to finish. Pausing the main screen schedules an alarm
 * three days after the stored last use. Sending that alarm's broadcast, once the last use has been
 * pushed back, posts one notification whose tap opens ViolinActivity with the notification title.
 * Resuming the screen then moves the alarm later. The steps depend on each other: the alarm read
 * after the pause is the one whose saved intent is broadcast, and the trigger time read before
 * resume is the baseline for the last check.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;


public class NotificacionesTest extends PruebaViolin {
    /**
     * One day in milliseconds, 86 400 000, so 3 * DIA is 259 200 000 ms.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    private ShadowAlarmManager.ScheduledAlarm alarma() {
        AlarmManager alarmas = (AlarmManager) contexto().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmas).peekNextScheduledAlarm();
    }

    @Test
    public void trasDiasSinUsoLlegaElRecordatorioYAbreLaApp() {
        usuarioHabitual();
        abre();
        controlador.pause();
        ShadowAlarmManager.ScheduledAlarm alarma = alarma();
        assertNotNull(alarma);
        long ultimoUso = prefs().getLong("notificaciones_ultimo_uso", 0);
        // The shortest reminder is 3 days.
        assertEquals(ultimoUso + 3 * DIA, alarma.getTriggerAtMs());

        // Three days and an hour pass without use.
        prefs().edit().putLong("notificaciones_ultimo_uso", System.currentTimeMillis() - 3 * DIA - 3600000L).commit();
        // The shadow alarm manager records alarms without firing them, so the alarm's saved intent
        // is broadcast by hand. Idling the main looper lets the receiver run before the
        // notification manager is read.
        contexto().sendBroadcast(shadowOf(alarma.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager gestor = (NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(gestor).getAllNotifications().size());
        Notification notificacion = shadowOf(gestor).getAllNotifications().get(0);
        String titulo = pantalla.getString(R.string.titulo_07_notificacion);
        assertEquals(titulo, notificacion.extras.getString(Notification.EXTRA_TITLE));
        Intent abrir = shadowOf(notificacion.contentIntent).getSavedIntent();
        assertEquals(ViolinActivity.class.getName(), abrir.getComponent().getClassName());
        assertEquals(titulo, abrir.getStringExtra("notification_title"));

        // Using the app again moves the next check later.
        long antes = alarma().getTriggerAtMs();
        controlador.resume();
        assertTrue(alarma().getTriggerAtMs() > antes);
    }
}
