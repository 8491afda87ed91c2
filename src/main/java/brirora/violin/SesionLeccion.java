package brirora.violin;

import java.util.ArrayList;
import java.util.List;

/**
 * A step-by-step lesson: notes that start together form one step, whose frets the user must
 * press. Each press on a target is a hit and removes it; any other press is a miss. When a step's
 * targets are all hit the next step is announced, and after the last one the lesson ends with the
 * share of hits among all presses.
 */
public class SesionLeccion {

    /** What the lesson asks of its screen. */
    public interface OyenteLeccion {
        void alCambiarTiempo(double segundo, double duracionSegundos);

        /** The fret that plays a note on a string, or -1 when none does. */
        int trasteParaNota(int cuerda, int nota);

        void alCambiarObjetivos(List<Integer> objetivos);
    }

    /** Told the percentage of hits when the lesson ends by itself. */
    public interface AlTerminar {
        void alTerminar(int porcentaje);
    }

    // Notes closer in time than this start together.
    private static final double MISMO_PASO = 0.001;

    private final OyenteLeccion oyente;
    private final AlTerminar alTerminar;
    private final double duracion;
    private final List<List<Integer>> pasos = new ArrayList<>();
    private final List<Double> tiempos = new ArrayList<>();
    private final List<Integer> objetivos = new ArrayList<>();
    private int paso;
    private int aciertos, fallos;
    private boolean activa;

    public SesionLeccion(CancionLeccion cancion, OyenteLeccion oyente, AlTerminar alTerminar) {
        this.oyente = oyente;
        this.alTerminar = alTerminar;
        duracion = cancion.duracion;
        List<Integer> actual = null;
        double inicio = -1;
        for (CancionLeccion.Nota nota : cancion.notas) {
            int traste = oyente.trasteParaNota(nota.cuerda, nota.nota);
            if (actual == null || nota.segundo - inicio > MISMO_PASO) {
                actual = new ArrayList<>();
                inicio = nota.segundo;
                pasos.add(actual);
                tiempos.add(inicio);
            }
            if (traste != -1 && !actual.contains(traste)) {
                actual.add(traste);
            }
        }
        // Steps whose notes no fret plays are skipped.
        for (int i = pasos.size() - 1; i >= 0; i--) {
            if (pasos.get(i).isEmpty()) {
                pasos.remove(i);
                tiempos.remove(i);
            }
        }
    }

    public boolean tieneNotas() {
        return !pasos.isEmpty();
    }

    public boolean estaActiva() {
        return activa;
    }

    /** Announces the first step. */
    public void inicia() {
        if (!tieneNotas()) {
            return;
        }
        activa = true;
        paso = 0;
        aciertos = fallos = 0;
        anunciaPaso();
    }

    /** Ends the lesson without a result. */
    public void detiene() {
        activa = false;
    }

    /** True when the pressed fret was a target of the current step. */
    public boolean registraPulsacion(int traste) {
        if (!activa) {
            return false;
        }
        if (!objetivos.remove(Integer.valueOf(traste))) {
            fallos++;
            return false;
        }
        aciertos++;
        if (objetivos.isEmpty()) {
            paso++;
            if (paso < pasos.size()) {
                anunciaPaso();
            } else {
                activa = false;
                // Example: 8 hits and 2 misses give 80.
                alTerminar.alTerminar((int) Math.round(100.0 * aciertos / (aciertos + fallos)));
            }
        }
        return true;
    }

    private void anunciaPaso() {
        objetivos.clear();
        objetivos.addAll(pasos.get(paso));
        oyente.alCambiarTiempo(tiempos.get(paso), duracion);
        oyente.alCambiarObjetivos(new ArrayList<>(objetivos));
    }
}
