package brirora.violin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import brirora.lib.iap.GestorCompras;
import servidor.ServidorParametros;

/**
 * Runs the main screen as the app starts it: the parameters server stand-in on loopback behind
 * the "url_servidor" setting, the beep known to the media player, and by default a user who has
 * answered the ads consent and seen the tutorial and "what's new".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaViolin {
    protected ServidorParametros servidor;
    protected ActivityController<ViolinActivity> controlador;
    protected ViolinActivity pantalla;

    protected Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return contexto().getSharedPreferences("Preferencias", 0);
    }

    @Before
    public void preparaServidor() throws Exception {
        servidor = ServidorParametros.arranca(ServidorParametros.CARPETA);
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(100, 0));
        prefs().edit().putString("url_servidor", servidor.urlParametros()).commit();
        // A device has a browser and a store to open links with.
        android.content.ComponentName navegador = new android.content.ComponentName("com.example.navegador", "com.example.navegador.Vista");
        org.robolectric.shadows.ShadowPackageManager paquetes = shadowOf(contexto().getPackageManager());
        paquetes.addActivityIfNotPresent(navegador);
        android.content.IntentFilter filtro = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        filtro.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        for (String esquema : new String[]{"http", "https", "market"}) {
            filtro.addDataScheme(esquema);
        }
        paquetes.addIntentFilterForActivity(navegador, filtro);
        conectaARed(contexto());
    }

    /** The device is online: its active network reaches the internet. */
    static void conectaARed(Context contexto) {
        android.net.ConnectivityManager red = (android.net.ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities capacidades = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capacidades).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(red).setNetworkCapabilities(red.getActiveNetwork(), capacidades);
    }

    /** Opens the screen a button of the main screen starts for a result; the main screen pauses. */
    protected <T extends android.app.Activity> ActivityController<T> abreDesde(int boton, Class<T> clase) {
        pantalla.findViewById(boton).performClick();
        android.content.Intent pedido = shadowOf(pantalla).getNextStartedActivityForResult().intent;
        org.junit.Assert.assertEquals(clase.getName(), pedido.getComponent().getClassName());
        controlador.pause();
        ActivityController<T> otra = Robolectric.buildActivity(clase, pedido).setup();
        deja(50);
        return otra;
    }

    /** The screen's result reaches the main screen, which comes back to the front. */
    protected void vuelveDe(android.app.Activity otra, Class<?> clase) {
        shadowOf(pantalla).receiveResult(new android.content.Intent(pantalla, clase),
                shadowOf(otra).getResultCode(), shadowOf(otra).getResultIntent());
        controlador.resume();
        deja(100);
    }

    @After
    public void cierra() {
        if (controlador != null) {
            controlador.pause().stop().destroy();
        }
        GestorCompras.get().respuestaTiendaDePrueba(contexto(), false);
        servidor.para();
    }

    /** A user past the first start: consent given, tutorial and "what's new" seen. */
    protected void usuarioHabitual() {
        prefs().edit().putInt("consentimiento_anuncios", 1).putBoolean("tutorialb", true)
                .putBoolean(ViolinActivity.ID_NOVEDADES, true).putInt("ejecuciones", 3).commit();
    }

    /** Starts the main screen and waits until it takes touches and the fret areas exist. */
    protected ViolinActivity abre() {
        controlador = Robolectric.buildActivity(ViolinActivity.class).setup();
        pantalla = controlador.get();
        espera(() -> pantalla.listo && pantalla.gestorMidi != null && pantalla.paralelogramos[0] != null, 8000);
        return pantalla;
    }

    /** Runs the main looper, in real time too, until the condition holds. */
    protected static void espera(BooleanSupplier condicion, long maximoMs) {
        long fin = SystemClock.uptimeMillis() + maximoMs;
        long finReal = System.currentTimeMillis() + maximoMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condicion.getAsBoolean()) {
                return;
            }
            assertTrue("waited too long", System.currentTimeMillis() < finReal || SystemClock.uptimeMillis() < fin);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the main looper and the background threads run for that long. */
    protected static void deja(long ms) {
        long fin = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The centre of a fret area, in the instrument's coordinates. */
    protected float[] centroTraste(int traste) {
        Paralelogramo p = pantalla.paralelogramos[traste];
        float y = (p.ySuperior + p.yInferior) / 2f;
        return new float[]{p.dameXaPartirDeY((int) y), y};
    }

    /** Chooses a demo in the song list (as its options dialog returns it) and comes back. */
    protected void eligeDemo(String archivo, String modo) {
        ListadoPlayParaFragmentos listado = abreDesde(R.id.play, ListadoPlayParaFragmentos.class).get();
        listado.setResult(android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("nombre_archivo", archivo)
                .putExtra("codigo", 2313).putExtra("modo", modo).putExtra("demo_premium", false));
        listado.finish();
        vuelveDe(listado, ListadoPlayParaFragmentos.class);
    }

    /** The first view under raiz of that class that passes the check, or null. */
    protected static <T extends View> T busca(View raiz, Class<T> clase, java.util.function.Predicate<T> prueba) {
        if (clase.isInstance(raiz) && prueba.test(clase.cast(raiz))) {
            return clase.cast(raiz);
        }
        if (raiz instanceof android.view.ViewGroup) {
            android.view.ViewGroup grupo = (android.view.ViewGroup) raiz;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                T encontrada = busca(grupo.getChildAt(i), clase, prueba);
                if (encontrada != null) {
                    return encontrada;
                }
            }
        }
        return null;
    }

    /** The first TextView under raiz showing exactly that text, or null. */
    protected static android.widget.TextView buscaTexto(View raiz, String texto) {
        return busca(raiz, android.widget.TextView.class, vista -> texto.contentEquals(vista.getText()));
    }

    /** A touch event on the instrument, for one or more fingers. */
    protected void toca(int accion, int indice, float[]... dedos) {
        MotionEvent.PointerProperties[] propiedades = new MotionEvent.PointerProperties[dedos.length];
        MotionEvent.PointerCoords[] coordenadas = new MotionEvent.PointerCoords[dedos.length];
        for (int i = 0; i < dedos.length; i++) {
            propiedades[i] = new MotionEvent.PointerProperties();
            propiedades[i].id = i;
            coordenadas[i] = new MotionEvent.PointerCoords();
            coordenadas[i].x = dedos[i][0];
            coordenadas[i].y = dedos[i][1];
        }
        long ahora = SystemClock.uptimeMillis();
        MotionEvent evento = MotionEvent.obtain(ahora, ahora, accion | (indice << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                dedos.length, propiedades, coordenadas, 0, 0, 1f, 1f, 0, 0, 0, 0);
        View instrumento = pantalla.findViewById(R.id.viewRelativa);
        instrumento.dispatchTouchEvent(evento);
        evento.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
