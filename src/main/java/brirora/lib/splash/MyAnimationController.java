package brirora.lib.splash;

import android.view.View;

/** Shows or hides the splash, fading over the given time. */
public class MyAnimationController {
    private final View splash;

    MyAnimationController(View splash) {
        this.splash = splash;
    }

    /** A duration of 0 shows or hides it at once. */
    public void setVisible(boolean visible, long durationMs) {
        splash.animate().cancel();
        if (durationMs <= 0) {
            splash.setAlpha(visible ? 1f : 0f);
            splash.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        splash.setVisibility(View.VISIBLE);
        splash.animate().alpha(visible ? 1f : 0f).setDuration(durationMs).withEndAction(() -> {
            if (!visible) {
                splash.setVisibility(View.GONE);
            }
        });
    }
}
