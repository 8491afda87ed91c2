package brirora.lib.splash;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import brirora.violin.R;

/** Puts the splash over a screen. */
public abstract class AnimationHelper {
    /**
     * Adds the splash (the app's name over the accent colour) on top of the frame and returns its
     * controller.
     */
    public static MyAnimationController inflateAndCreateController(Activity activity, FrameLayout marco) {
        View splash = LayoutInflater.from(activity).inflate(R.layout.lib_splash, marco, false);
        marco.addView(splash);
        return new MyAnimationController(splash);
    }
}
