package brirora.lib.notificaciones;

/**
 * A reminder, due when the app has not been used for dias days; a repeatable one comes again
 * every dias days while the app stays unused.
 */
public class NotificacionEvento {
    final String titulo, descripcion;
    final int dias;
    int icono;
    boolean repetible;

    public NotificacionEvento(String titulo, String descripcion, int dias) {
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.dias = dias;
    }

    public NotificacionEvento setIconoDentroNotificacion(int icono) {
        this.icono = icono;
        return this;
    }

    public NotificacionEvento setRepetible(boolean repetible) {
        this.repetible = repetible;
        return this;
    }

    /**
     * The latest time, not after ahora, at which this reminder falls due counting from the last
     * use; 0 when none. Example: 3 days, repeatable, 7 days unused: due at day 6.
     */
    long ultimoVencimiento(long ultimoUso, long ahora) {
        long periodo = dias * NotificacionHelper.DIA;
        long veces = (ahora - ultimoUso) / periodo;
        if (veces < 1) {
            return 0L;
        }
        return ultimoUso + periodo * (repetible ? veces : 1);
    }

    /** The first time after ahora at which it falls due; Long.MAX_VALUE when never again. */
    long siguienteVencimiento(long ultimoUso, long ahora) {
        long periodo = dias * NotificacionHelper.DIA;
        long veces = Math.max(0, (ahora - ultimoUso) / periodo) + 1;
        if (!repetible && veces > 1) {
            return Long.MAX_VALUE;
        }
        return ultimoUso + periodo * veces;
    }
}
