/*
 * Checks GeoViolin's geometry with plain JUnit. At every fret, the fret areas of neighbouring
 * strings must not capture each other's centre points. At each yClavija height, every string must
 * lie between xHuecoIzq and xHuecoDer.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import utilidades.ConstantesYBancos;

public class GeoViolinTest {

    /**
     * dameTeclaEvento takes the first fret area that holds the point, so a touch on a string must
     * lie outside the margin of every neighbouring string, at every fret, as creaParalelogramos
     * builds them.
     */
    @Test
    public void cuerdasVecinasMasSeparadasQueElMargenEnCadaTraste() {
        // The board is 1000 units wide, with the height derived from it by the fixed ratio given
        // here. The margin is an eighth of the width, 125.
        float ancho = 1000f, alto = 3.2157362f * ancho;
        int margen = (int) (ancho * 0.125f);
        for (int traste = 0; traste < ConstantesYBancos.numeroTrastesPorCuerda; traste++) {
            float y0 = ConstantesYBancos.damePosicionTrastes(traste);
            float y1 = ConstantesYBancos.damePosicionTrastes(traste + 1);
            Paralelogramo[] areas = new Paralelogramo[4];
            for (int c = 0; c < 4; c++) {
                areas[c] = new Paralelogramo((int) (ancho * GeoViolin.xEnTabla(GeoViolin.T_CUERDAS[c], y0)),
                        (int) (ancho * GeoViolin.xEnTabla(GeoViolin.T_CUERDAS[c], y1)), (int) (y0 * alto), (int) (y1 * alto), margen);
            }
            // Each fret uses three heights, the top, middle and bottom of string 0's area, for all
            // four strings. At each height, a string's centre x must fall inside its own area and
            // inside no other.
            for (int y : new int[]{areas[0].ySuperior, (areas[0].ySuperior + areas[0].yInferior) / 2, areas[0].yInferior}) {
                for (int c = 0; c < 4; c++) {
                    int x = Math.round(areas[c].dameXaPartirDeY(y));
                    for (int otra = 0; otra < 4; otra++) {
                        assertEquals("traste " + traste + " cuerda " + c + " frente a " + otra,
                                otra == c, areas[otra].puntoDentroParalelogramo(x, y));
                    }
                }
            }
        }
    }

    @Test
    public void lasCuerdasEntranEnElHuecoDeLaCajaALaAlturaDeSuClavija() {
        for (int i = 0; i < 4; i++) {
            float y = GeoViolin.yClavija(i);
            // Each peg height must stay within the interval asserted here, and every string's x at
            // that height must lie strictly between the two edges.
            assertTrue(y >= -0.0931f && y <= 0.0837f);
            for (float t : GeoViolin.T_CUERDAS) {
                float x = GeoViolin.xEnTabla(t, y);
                assertTrue(x > GeoViolin.xHuecoIzq(y) && x < GeoViolin.xHuecoDer(y));
            }
        }
    }
}
