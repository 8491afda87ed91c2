package brirora.lib.anuncios.callbacks;

/** Receives the reward of a rewarded ad the user watched. */
public interface OnRecompensaListener {
    void onRecompensaGanada(Recompensa recompensa);
}
