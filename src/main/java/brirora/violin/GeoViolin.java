package brirora.violin;

/**
 * Geometry of the instrument as fractions: x of the instrument width, y of its height (height =
 * 3.2157362 x width). The fingerboard runs from the nut at y 0.0842 to its end at 0.9645, centred
 * on x 0.5 and widening downwards; the pegbox lies above the nut, between y -0.1468 and 0.0837.
 * Both are bounded by straight lines, so every x below is linear in y.
 */
public final class GeoViolin {
    private static final float Y_CEJILLA = 0.0842f, Y_FIN_TABLA = 0.9645f;
    // Fingerboard width at the nut and at its end.
    private static final float ANCHO_CEJILLA = 0.60f, ANCHO_FIN = 0.88f;
    // Pegbox half-width at its top (y -0.1468) and bottom (y 0.0837), and its wall thickness.
    private static final float Y_CAJA_ARRIBA = -0.1468f, Y_CAJA_ABAJO = 0.0837f;
    private static final float MEDIA_CAJA_ARRIBA = 0.255f, MEDIA_CAJA_ABAJO = 0.305f, PARED_CAJA = 0.035f;

    /**
     * Where each string lies across the board, lowest string first, left to right. Neighbouring
     * strings are 0.24 of the board apart; the board is never narrower than 0.573 of the width
     * (at y 0), so they are more than 0.1376 of the width apart at every fret, past the 12.5%
     * touch margin.
     */
    public static final float[] T_CUERDAS = {0.14f, 0.38f, 0.62f, 0.86f};

    /**
     * Peg centres, one per string, in pixels of a drawing 1267 pixels high.
     */
    public static final float[] CLAVIJAS_PX = {-95f, -38f, 19f, 76f};

    /**
     * The side each peg sticks out from: two on each side, alternating.
     */
    public static final boolean[] CLAVIJAS_IZQUIERDA = {true, false, true, false};

    private GeoViolin() {
    }

    private static float anchoTabla(float y) {
        return ANCHO_CEJILLA + (ANCHO_FIN - ANCHO_CEJILLA) * (y - Y_CEJILLA) / (Y_FIN_TABLA - Y_CEJILLA);
    }

    /** Left edge of the fingerboard. Example: 0.2 at the nut. */
    public static float xIzquierdo(float y) {
        return 0.5f - anchoTabla(y) / 2f;
    }

    /** Right edge of the fingerboard. Example: 0.8 at the nut. */
    public static float xDerecho(float y) {
        return 0.5f + anchoTabla(y) / 2f;
    }

    /**
     * The x at fraction t across the board at height y. Example: t 0.5 is always 0.5; t 0.14 at
     * the nut is 0.2 + 0.14 x 0.6 = 0.284.
     */
    public static float xEnTabla(float t, float y) {
        return xIzquierdo(y) + t * anchoTabla(y);
    }

    private static float mediaCaja(float y) {
        return MEDIA_CAJA_ARRIBA + (MEDIA_CAJA_ABAJO - MEDIA_CAJA_ARRIBA) * (y - Y_CAJA_ARRIBA) / (Y_CAJA_ABAJO - Y_CAJA_ARRIBA);
    }

    /** Outer left wall of the pegbox. */
    public static float xCajaIzq(float y) {
        return 0.5f - mediaCaja(y);
    }

    /** Outer right wall of the pegbox. */
    public static float xCajaDer(float y) {
        return 0.5f + mediaCaja(y);
    }

    /** Left edge of the pegbox hollow, inside its wall. */
    public static float xHuecoIzq(float y) {
        return xCajaIzq(y) + PARED_CAJA;
    }

    /** Right edge of the pegbox hollow, inside its wall. */
    public static float xHuecoDer(float y) {
        return xCajaDer(y) - PARED_CAJA;
    }

    /** Height of peg i. Example: 76 px of 1267 is 0.06. */
    public static float yClavija(int i) {
        return CLAVIJAS_PX[i] / 1267f;
    }
}
