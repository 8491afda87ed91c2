package brirora.lib.anuncios.formatos;

/** What ControladorIntersticial.muestraSiProcede did. */
public enum ResultadoIntersticial {
    /** An interstitial was shown. */
    MOSTRADO,
    /** The clock does not allow one yet. */
    NO_TOCA,
    /** The user is premium: no ads. */
    PREMIUM,
    /** It was due but none could be shown. */
    SIN_ANUNCIO
}
