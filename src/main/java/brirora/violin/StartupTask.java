package brirora.violin;

import android.os.SystemClock;

import brirora.lib.anuncios.GestorAnuncios;

/**
 * The start-up work of the main screen, run off the main thread by MyApplication: the MIDI
 * manager, the reminders, the server parameters and, unless the user is premium, the ads.
 */
public class StartupTask implements Runnable {
    private final ViolinActivity activity;

    public StartupTask(ViolinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.gestorMidi = activity.new ClaseMidi();
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            // It asks for a permission, so it runs on the main thread.
            activity.configuraNotificaciones();
            if (!activity.getSharedPreferences("Preferencias", 0).getBoolean("premium", false)) {
                // Left pending until the ads are ready, so onResume can start them again.
                activity.pendienteAnuncio = true;
                activity.momentoUltimoAnuncio = SystemClock.elapsedRealtime();
                GestorAnuncios.get().arranca(activity, () -> {
                    activity.pendienteAnuncio = false;
                    if (!activity.isFinishing()) {
                        activity.muestraBanner();
                    }
                });
            }
        });
        activity.pideDatosServidor();
    }
}
