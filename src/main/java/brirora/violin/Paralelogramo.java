package brirora.violin;

/**
 * Touch area of one fret of one string: the string's line from (xSuperior, ySuperior) to
 * (xInferior, yInferior), widened by margen on each side.
 */
public class Paralelogramo {
    int xSuperior, xInferior, ySuperior, yInferior;
    private final int margen;

    public Paralelogramo(int xSuperior, int xInferior, int ySuperior, int yInferior, int margen) {
        this.xSuperior = xSuperior;
        this.xInferior = xInferior;
        this.ySuperior = ySuperior;
        this.yInferior = yInferior;
        this.margen = margen;
    }

    /**
     * The x of the string's line at height y. Example: a line from x 100 at y 0 to x 120 at y 200
     * gives 110 at y 100.
     */
    public float dameXaPartirDeY(int y) {
        if (yInferior == ySuperior) {
            return xSuperior;
        }
        return xSuperior + (xInferior - xSuperior) * (y - ySuperior) / (float) (yInferior - ySuperior);
    }

    /**
     * True inside the fret's heights, both included, and within margen of the line.
     */
    public boolean puntoDentroParalelogramo(int x, int y) {
        return y >= ySuperior && y <= yInferior && Math.abs(x - dameXaPartirDeY(y)) <= margen;
    }
}
