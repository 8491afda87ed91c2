package brirora.violin;

import android.app.Application;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.GestorAnuncios;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application. Background work of the screens runs here, one task after another on a single
 * thread, so a task queued later never overtakes an earlier one (StartupTask, then the start of
 * BASS in onResume).
 */
public class MyApplication extends Application {
    private final ExecutorService tareas = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // The ads are set up before any screen asks for them.
        GestorAnuncios.get().configura(this, new AnunciosConfig(this));
    }

    /**
     * Queues the task behind every task given before it.
     */
    public void ejecutaTask(Runnable tarea) {
        tareas.execute(tarea);
    }
}
