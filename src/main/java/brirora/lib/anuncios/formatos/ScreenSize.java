package brirora.lib.anuncios.formatos;

import android.app.Activity;

/** Size of the screen an activity shows on. */
abstract class ScreenSize {
    static int widthPx(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
