package brirora.lib.showcase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A tutorial: its items shown one after another over the activity. Once it was shown to its end
 * or skipped it has fired, which "Preferencias" keeps under its id.
 */
public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String id;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("Preferencias", 0);
    }

    public boolean hasFired() {
        return prefs().getBoolean(id, false);
    }

    /** Shows the first item after the delay, unless the sequence has fired. */
    public void start() {
        if (!hasFired()) {
            muestra(0);
        }
    }

    private void muestra(int indice) {
        if (indice >= items.size()) {
            termina();
            return;
        }
        handler.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            items.get(indice).muestra(activity, () -> muestra(indice + 1), this::termina);
        }, config.delay);
    }

    private void termina() {
        prefs().edit().putBoolean(id, true).apply();
    }
}
