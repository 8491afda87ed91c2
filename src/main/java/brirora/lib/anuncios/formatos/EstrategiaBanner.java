/*
 * One way of showing banners: attach, measure, and follow the screen's pause, resume and destroy.
 */
package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.view.ViewGroup;

/** One way of showing banners. */
interface EstrategiaBanner {
    /**
     * collapsible is "bottom", "top", or null or empty for a normal banner.
     */
    void attach(ViewGroup container, Activity activity, String unitId, TamanoBanner tamano, String collapsible);

    int alturaPx(Activity activity, TamanoBanner tamano);

    void pause();

    void resume();

    void destroy();
}
