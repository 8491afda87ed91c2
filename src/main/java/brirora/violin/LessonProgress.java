package brirora.violin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Progress of the lessons: the stars and the hit percentage of each lesson file and mode, kept in
 * "Preferencias".
 */
public final class LessonProgress {

    private LessonProgress() {
    }

    private static SharedPreferences prefs(Context contexto) {
        return contexto.getSharedPreferences("Preferencias", 0);
    }

    public static void saveStars(Context contexto, String ejercicio, String modo, int estrellas) {
        prefs(contexto).edit().putInt("leccion_estrellas_" + ejercicio + "_" + modo, estrellas).apply();
    }

    public static void savePercent(Context contexto, String ejercicio, String modo, int porcentaje) {
        prefs(contexto).edit().putInt("leccion_porcentaje_" + ejercicio + "_" + modo, porcentaje).apply();
    }

    /** 0 when none is saved. */
    public static int getStars(Context contexto, String ejercicio, String modo) {
        return prefs(contexto).getInt("leccion_estrellas_" + ejercicio + "_" + modo, 0);
    }

    /** -1 when none is saved. */
    public static int getPercent(Context contexto, String ejercicio, String modo) {
        return prefs(contexto).getInt("leccion_porcentaje_" + ejercicio + "_" + modo, -1);
    }

    /** 90% or more gives 3 stars, 70% 2, 50% 1, less 0. */
    public static int starsForScore(int porcentaje) {
        if (porcentaje >= 90) {
            return 3;
        }
        if (porcentaje >= 70) {
            return 2;
        }
        return porcentaje >= 50 ? 1 : 0;
    }

    /** Three stars, the earned ones filled. Example: 2 gives "★★☆". */
    public static String starsText(int estrellas) {
        StringBuilder texto = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            texto.append(i < estrellas ? '★' : '☆');
        }
        return texto.toString();
    }
}
