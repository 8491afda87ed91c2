package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

/**
 * The banner of one screen: an adaptive anchored banner of the configured unit, collapsible when
 * setColapsable names a side.
 */
public class ControladorBanner {
    private final EstrategiaBanner estrategia;
    private final String unitId;
    private final TamanoBanner tamano = TamanoBanner.ADAPTATIVO_ANCLADO;
    private String colapsable;

    public ControladorBanner(Context context, AnunciosConfig config, GuardConsentimiento guard) {
        estrategia = BannerFactory.create(context, config, guard);
        unitId = config.bannerUnitId;
    }

    public int alturaPx(Activity activity) {
        return estrategia.alturaPx(activity, tamano);
    }

    /** Puts the banner into the container, unless there is no network to ask for one. */
    public void attach(ViewGroup container, Activity activity) {
        if (ConnectionChecker.isOffline(activity)) {
            Registro.log("BANNER sin red: no se pide");
            return;
        }
        estrategia.attach(container, activity, unitId, tamano, colapsable);
    }

    /** "bottom" or "top"; null or empty for a normal banner. */
    public void setColapsable(String colapsable) {
        this.colapsable = colapsable;
    }

    public void pause() {
        estrategia.pause();
    }

    public void resume() {
        estrategia.resume();
    }

    public void destroy() {
        estrategia.destroy();
    }
}
