package brirora.lib.anuncios.formatos;

/** Where the load of a format stands. */
public enum EstadoCarga {
    SIN_PEDIR, CARGANDO, LISTO, FALLO
}
