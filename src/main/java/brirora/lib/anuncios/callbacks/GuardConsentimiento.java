package brirora.lib.anuncios.callbacks;

/** Decides, on every call, whether ads may be requested. */
public interface GuardConsentimiento {
    boolean puede();
}
