package brirora.lib.anuncios;

import android.content.Context;

/**
 * Settings of the ads: unit ids, preload buffer, banner width, and whether the user is premium
 * (read from the "premium" preference on every call).
 */
public class AnunciosConfig {
    private final Context contexto;
    public String bannerUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public String interstitialUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public String rewardedUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /** Ads kept ready by each preloader; 0 leaves the SDK's own size. */
    public int bufferPreload = 0;
    /** Share of the available width the adaptive banner takes. */
    public float factorAnchoBanner = 1f;

    public AnunciosConfig(Context contexto) {
        this.contexto = contexto.getApplicationContext();
    }

    public boolean esPremium() {
        return contexto.getSharedPreferences("Preferencias", 0).getBoolean("premium", false);
    }
}
