package brirora.lib.anuncios.formatos;

/**
 * Follows the load of one format: asked, loaded, failed, refilling after an ad was used, or back
 * to not asked when a start did not take.
 */
class SeguimientoCarga {
    private EstadoCarga estado = EstadoCarga.SIN_PEDIR;

    synchronized void pedido() {
        estado = EstadoCarga.CARGANDO;
    }

    synchronized void cargado() {
        estado = EstadoCarga.LISTO;
    }

    synchronized void fallo() {
        estado = EstadoCarga.FALLO;
    }

    synchronized void reponiendo() {
        estado = EstadoCarga.CARGANDO;
    }

    synchronized void consumido() {
        estado = EstadoCarga.SIN_PEDIR;
    }

    /** An ad at hand is ready whatever was recorded; without one, a recorded ready is refilling. */
    synchronized EstadoCarga estado(boolean disponible) {
        if (disponible) {
            return EstadoCarga.LISTO;
        }
        return estado == EstadoCarga.LISTO ? EstadoCarga.CARGANDO : estado;
    }
}
