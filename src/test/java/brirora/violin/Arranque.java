/*
 * Boots the app through the launcher activity named in the manifest, under Robolectric and against
 * a local parameters server, then lets about four seconds of both real and looper time pass. It
 * then prints the visible view tree, the banner, the player bar, the server-derived preferences
 * and any dialog on top, and saves a PNG of the screen. The server URL is written and conectaARed
 * is called before the activity is built. The finally block stops the server even when a step
 * throws.
 */
package brirora.violin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import servidor.ServidorParametros;

/**
 * The start: runs the app as Android would (the launcher's activity of the manifest, with its
 * application), with the parameters server stand-in on loopback, prints what the main screen
 * holds and writes a picture of it to target/pantalla-principal.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Arranque {

    @Test
    public void arranca() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        ServidorParametros servidor = ServidorParametros.arranca(ServidorParametros.CARPETA);
        // The URL is stored under "url_servidor" before the launcher activity exists, so it is
        // already in place when the start runs.
        contexto.getSharedPreferences("Preferencias", 0).edit().putString("url_servidor", servidor.urlParametros()).commit();
        PruebaViolin.conectaARed(contexto);
        try {
            // The launcher activity is resolved from the manifest rather than named in the code,
            // so the test follows whichever activity the manifest marks for the launcher.
            Intent lanzador = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
            Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
            Activity pantalla = Robolectric.buildActivity(clase, lanzador).setup().get();
            // The splash goes after about 3 s of real time; the background tasks and the download
            // finish meanwhile.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            View raiz = pantalla.getWindow().getDecorView();
            System.out.println("=== Pantalla principal (" + clase.getSimpleName() + ") ===");
            describe(raiz, "");
            android.content.SharedPreferences prefs = contexto.getSharedPreferences("Preferencias", 0);
            ViewGroup banner = pantalla.findViewById(R.id.barrasuperior);
            // An empty top bar is reported as not loaded yet instead of failing, because this run
            // only describes the screen.
            System.out.println("Banner: " + (banner.getChildCount() > 0 ? banner.getChildAt(0).getClass().getSimpleName()
                    + " " + banner.getWidth() + "x" + banner.getHeight() : "none yet (the ads wait for the consent dialog)"));
            System.out.println("Player bar: " + (pantalla.findViewById(R.id.controlMP3).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            // The defaults -1, -9 and false appear in the output when these server parameters were
            // never stored.
            System.out.println("Server parameters: t_sin_anuncios=" + prefs.getLong("t_sin_anuncios", -1)
                    + " pos0=" + prefs.getInt("pos0", -9) + " cross image stored=" + prefs.getBoolean("decodificadaImagen", false));
            android.app.Dialog dialogo = ShadowDialog.getLatestDialog();
            if (dialogo != null && dialogo.isShowing()) {
                System.out.println("=== Dialog on top ===");
                describe(dialogo.getWindow().getDecorView(), "");
            }
            // The bitmap takes the decor view's laid-out size. The class-level NATIVE graphics
            // mode is what lets draw produce real pixels.
            Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
            raiz.draw(new Canvas(imagen));
            // The path is relative to the working directory, so the target folder must already
            // exist there for the stream to open.
            File png = new File("target/pantalla-principal.png");
            try (FileOutputStream salida = new FileOutputStream(png)) {
                imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
            }
            System.out.println("Imagen: " + png.getAbsolutePath());
        } finally {
            servidor.para();
        }
    }

    /**
     * Prints a depth-first outline of the visible views, indented two spaces more per level. A
     * view with neither a resource id nor text is not printed, but its children still are. A view
     * that is not VISIBLE ends the walk for its whole subtree.
     */
    private static void describe(View vista, String sangria) {
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        // getResourceEntryName yields only the entry name, such as barrasuperior, without the
        // package or the resource type.
        String nombre = vista.getId() == View.NO_ID ? "" : vista.getResources().getResourceEntryName(vista.getId());
        String texto = vista instanceof TextView ? " \"" + ((TextView) vista).getText() + "\"" : "";
        if (!nombre.isEmpty() || !texto.isEmpty()) {
            System.out.println(sangria + vista.getClass().getSimpleName() + " " + nombre + texto
                    + " " + vista.getWidth() + "x" + vista.getHeight()
                    + (vista.isEnabled() ? "" : " (disabled)"));
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                describe(((ViewGroup) vista).getChildAt(i), sangria + "  ");
            }
        }
    }
}
