package brirora.violin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Flashes over the instrument, one per string, where it is played, and the blinking targets of a
 * lesson. A flash held by a finger stays until apaga; one lit by the played file goes out by
 * itself after DURACION_NOTA_FICHERO ms.
 */
public class VistaDestellos extends View {

    /** Told when the flash of a string goes out. */
    public interface AlApagarse {
        void apagada(int cuerda);
    }

    static final long DURACION_NOTA_FICHERO = 350L;
    // One blink of the lesson targets, on and off.
    private static final long PERIODO_PARPADEO = 800L;

    final boolean[] encendida = new boolean[4];
    final float[] x = new float[4], y = new float[4];
    // Bumped on every enciende, so a late automatic switch-off cannot put out a newer flash.
    private final int[] generacion = new int[4];
    private int tamano = 100;
    List<float[]> objetivos;
    private AlApagarse alApagarse;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int colorAcento;

    public VistaDestellos(Context context) {
        super(context);
        colorAcento = context.getResources().getColor(R.color.color_accent);
    }

    public void ponAlApagarse(AlApagarse oyente) {
        alApagarse = oyente;
    }

    public void ponTamano(int tamano) {
        this.tamano = tamano;
    }

    /**
     * Lights the flash of a string at (x, y). A note of the played file (dejarNota) goes out by
     * itself.
     */
    public void enciende(final int cuerda, float x, float y, boolean dejarNota) {
        if (cuerda < 0 || cuerda > 3) {
            return;
        }
        encendida[cuerda] = true;
        this.x[cuerda] = x;
        this.y[cuerda] = y;
        final int esta = ++generacion[cuerda];
        if (dejarNota) {
            postDelayed(() -> {
                if (generacion[cuerda] == esta) {
                    apaga(cuerda);
                }
            }, DURACION_NOTA_FICHERO);
        }
        invalidate();
    }

    /** Moves a lit flash with the finger; an unlit one stays unlit. */
    public void mueve(int cuerda, float x, float y) {
        if (cuerda < 0 || cuerda > 3 || !encendida[cuerda]) {
            return;
        }
        this.x[cuerda] = x;
        this.y[cuerda] = y;
        invalidate();
    }

    public void apaga(int cuerda) {
        if (cuerda < 0 || cuerda > 3 || !encendida[cuerda]) {
            return;
        }
        encendida[cuerda] = false;
        generacion[cuerda]++;
        invalidate();
        if (alApagarse != null) {
            alApagarse.apagada(cuerda);
        }
    }

    public void apagaTodos() {
        for (int c = 0; c < 4; c++) {
            apaga(c);
        }
    }

    /**
     * Lesson targets, each {string, x, y}; null or empty shows none.
     */
    public void ponObjetivos(List<float[]> objetivos) {
        this.objetivos = objetivos == null || objetivos.isEmpty() ? null : new ArrayList<>(objetivos);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radio = tamano / 2f;
        if (objetivos != null) {
            // The targets fade in and out once per period.
            double fase = (SystemClock.uptimeMillis() % PERIODO_PARPADEO) / (double) PERIODO_PARPADEO;
            int alfa = (int) (60 + 160 * (0.5 + 0.5 * Math.cos(2 * Math.PI * fase)));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, tamano * 0.08f));
            paint.setColor(colorAcento);
            paint.setAlpha(alfa);
            for (float[] objetivo : objetivos) {
                canvas.drawCircle(objetivo[1], objetivo[2], radio * 0.8f, paint);
            }
            postInvalidateDelayed(50);
        }
        paint.setStyle(Paint.Style.FILL);
        for (int c = 0; c < 4; c++) {
            if (encendida[c]) {
                paint.setColor(colorAcento);
                paint.setAlpha(90);
                canvas.drawCircle(x[c], y[c], radio, paint);
                paint.setAlpha(200);
                canvas.drawCircle(x[c], y[c], radio * 0.45f, paint);
            }
        }
    }
}
