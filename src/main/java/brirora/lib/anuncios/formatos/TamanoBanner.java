/*
 * Banner sizes; ControladorBanner always uses ADAPTATIVO_ANCLADO.
 */
package brirora.lib.anuncios.formatos;

/** Banner sizes. */
public enum TamanoBanner {
    BANNER, LEADERBOARD, MREC, ADAPTATIVO_ANCLADO, ADAPTATIVO_ANCLADO_GRANDE
}
