package brirora.violin;

import android.view.View;

/**
 * Plays the file saved under "nombre_archivo_reproducir": a demo from the assets (codigo 2313)
 * or a recorded session from the app files (codigo 2311), and shows the player bar.
 */
public class ReproduceCancionTask implements Runnable {
    static final int CODIGO_DEMO = 2313, CODIGO_SESION = 2311;

    private final ViolinActivity activity;
    private final int codigo;
    private final boolean premium;

    public ReproduceCancionTask(ViolinActivity activity, int codigo, boolean premium) {
        this.activity = activity;
        this.codigo = codigo;
        this.premium = premium;
    }

    @Override
    public void run() {
        final String nombre = activity.getSharedPreferences("Preferencias", 0).getString("nombre_archivo_reproducir", "");
        final boolean demo = codigo == CODIGO_DEMO;
        ViolinActivity.ClaseMidi midi = activity.gestorMidi;
        midi.iniciaStreamFichero(nombre, demo, premium);
        activity.duracionMs = midi.dameDuracionInicial() * 1000.0;
        activity.duracionTicks = midi.dameDuracionTicks();
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            activity.controlMp3.setVisibility(View.VISIBLE);
            // Sessions are named by their date, which keeps its first character.
            activity.tituloCancion.setText(demo ? activity.nombreLeccionLegible(nombre) : nombre.replace(".mid", ""));
            activity.duracionMp3.setText(ViolinActivity.formateaTiempo(activity.duracionMs / 1000.0));
            activity.reproduciendo = Boolean.TRUE;
            activity.botonReproducir.setChecked(true);
            activity.botonReproducir.setEnabled(true);
            activity.botonGrabar.setEnabled(false);
            activity.iniciaCronometro(activity.duracionMs);
        });
    }
}
