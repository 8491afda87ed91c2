package brirora.lib.anuncios.formatos;

/** App-open ads. The app shows none, so nothing is asked of them. */
interface EstrategiaAppOpen {
}
