package brirora.lib.anuncios;

import android.app.Activity;
import android.content.Context;

import brirora.lib.anuncios.callbacks.GuardConsentimiento;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.anuncios.formatos.ControladorIntersticial;
import brirora.lib.anuncios.formatos.EstrategiaRewarded;
import brirora.lib.anuncios.formatos.RewardedFactory;

/**
 * The app's one entry to ads: consent, banner, interstitial, rewarded ads and the ad clock. It is
 * set up once, with configura, when the application starts.
 */
public class GestorAnuncios {
    private static GestorAnuncios instancia;

    private Context contexto;
    private AnunciosConfig config;
    private Consentimiento consentimiento;
    private RelojAnuncios reloj;
    private ControladorIntersticial intersticial;
    private EstrategiaRewarded rewarded;
    private ControladorBanner ultimoBanner;
    private boolean listo;
    private boolean eligiendoArchivos;

    public static synchronized GestorAnuncios get() {
        if (instancia == null) {
            instancia = new GestorAnuncios();
        }
        return instancia;
    }

    public synchronized void configura(Context contexto, AnunciosConfig config) {
        this.contexto = contexto.getApplicationContext();
        this.config = config;
        consentimiento = new Consentimiento(this.contexto);
        reloj = new RelojAnuncios(this.contexto);
        GuardConsentimiento guard = consentimiento::respondido;
        intersticial = new ControladorIntersticial(this.contexto, config, guard, reloj);
        rewarded = RewardedFactory.create(this.contexto, config, guard);
        ultimoBanner = null;
        listo = false;
    }

    /**
     * Asks for consent if it was never given, then readies the formats and runs alListo.
     */
    public void arranca(Activity activity, Runnable alListo) {
        if (!consentimiento.respondido()) {
            consentimiento.pregunta(activity, () -> arranca(activity, alListo));
            return;
        }
        listo = true;
        intersticial.precargaSiNecesario();
        rewarded.precargaSiNecesario();
        if (alListo != null) {
            alListo.run();
        }
    }

    public boolean puedeSolicitarAnuncios() {
        return listo && consentimiento.respondido() && !config.esPremium();
    }

    public ControladorBanner nuevoBanner() {
        ultimoBanner = new ControladorBanner(contexto, config, consentimiento::respondido);
        return ultimoBanner;
    }

    public ControladorIntersticial intersticial() {
        return intersticial;
    }

    public EstrategiaRewarded rewarded() {
        return rewarded;
    }

    public RelojAnuncios reloj() {
        return reloj;
    }

    public Consentimiento consentimiento() {
        return consentimiento;
    }

    /** Lets the user change the consent, then runs despues. */
    public void mostrarOpcionesPrivacidad(Activity activity, Runnable despues) {
        consentimiento.pregunta(activity, despues);
    }

    /**
     * The downloaded times, in ms: between ads, after the final one (not used here), and before
     * the first ad.
     */
    public void actualizaTiempos(long entreAnuncios, long tiempoFinal, long inicial) {
        reloj.tiempoEntreAnuncios = entreAnuncios;
        reloj.tiempoInicial = inicial;
    }

    /** Premium: the banner goes and no more ads are requested. */
    public void notificaPremiumComprado() {
        listo = false;
        if (ultimoBanner != null) {
            ultimoBanner.destroy();
        }
    }

    /** No longer premium: with consent given, the formats are readied again. */
    public void notificaPremiumRevocado() {
        if (consentimiento.respondido()) {
            listo = true;
            intersticial.precargaSiNecesario();
            rewarded.precargaSiNecesario();
        }
    }

    /** The user is in the share chooser; coming back from it shows no ad. */
    public void setEligiendoArchivos(boolean eligiendo) {
        eligiendoArchivos = eligiendo;
    }
}
