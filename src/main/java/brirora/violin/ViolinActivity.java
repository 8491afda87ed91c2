/*
 * Drives a zoomable string-instrument fretboard built from one Paralelogramo touch area per fret:
 * touches become notes on BASS MIDI streams through the inner ClaseMidi and flashes on
 * VistaDestellos. Fingers follow either fixed frets, as ToqueDedo records, or free mode, as
 * Deslizamiento records that bend pitch, and on each string only the highest finger sounds.
 * ClaseMidi also plays MIDI files through a filter that lights frets, records touches into a
 * nine-track file, and reports played frets to the active SesionLeccion, whose listener drives the
 * player bar and the blinking targets. onResume starts BASS off the main thread and onPause tears
 * it down.
 */
package brirora.violin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.lib.anuncios.GestorAnuncios;
import brirora.lib.anuncios.formatos.ControladorBanner;
import brirora.lib.anuncios.formatos.ResultadoIntersticial;
import brirora.lib.bannervip.MuestraCartelVip;
import brirora.lib.iap.GestorCompras;
import brirora.lib.iap.OfertaCompra;
import brirora.lib.iap.callbacks.OnResultadoCompra;
import brirora.lib.notificaciones.NotificacionEvento;
import brirora.lib.notificaciones.NotificacionHelper;
import brirora.lib.novedades.Novedades;
import brirora.lib.selectorinstrumento.ParametrosInstrumentos;
import brirora.lib.selectorinstrumento.SelectorInstrumento;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.showcase.ShowcaseConfig;
import brirora.lib.splash.AnimationHelper;
import brirora.lib.splash.MyAnimationController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.ProgramChange;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.TimeSignature;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import utilidades.ConstantesYBancos;
import utilidades.ControlVoto;

// Main Activity (Control / Start / End of the Application)
public class ViolinActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Sizes paralelogramos and textosNotas together with numeroTrastesPorCuerda; many methods
     * check a string index against 0..3 directly, so those bounds and this count go together.
     */
    static int numeroCuerdas = 4;
    /**
     * Ad quiet-time settings in milliseconds. They are static, so every instance shares them, and
     * procesaRespuestaServidor and onResume overwrite them from the server response and the stored
     * preferences.
     */
    static long tiempoSinAnuncios = 45000L;
    static long tiempoSinAnunciosFinal = 30000L;
    static long tiempoSinAnunciosInicial = 20000L;
    /**
     * Key of the what's-new screen; creaNovedades passes the same text as a literal, so the two
     * must stay equal.
     */
    public static final String ID_NOVEDADES = "novedades_paso_a_paso_lecciones";

    /**
     * Sound engine behind every touch, playback and recording path; onTouch ignores events while
     * it is still null.
     */
    ClaseMidi gestorMidi;
    TextView tituloCancion, duracionMp3, posicionActual;
    DiapasonVectorialView diapason;
    /**
     * Violin size in pixels from calculaDimensiones; the height is always 3.2157362 times the
     * width. Both stay 0 until the scroll view has a size, and creaParalelogramos builds nothing
     * while they are 0.
     */
    float anchoViolin, alturaViolin;
    /**
     * Left offset that centres the violin in the scroll view; every fret x coordinate in
     * creaParalelogramos is shifted by it.
     */
    int desplazamientoX;
    ToggleButton botonPizzicato, botonGrabar, botonReproducir;
    MediaPlayer reproductorBeep;
    MyApplication aplicacion;
    private MyAnimationController controladorAnimacion;
    /**
     * Player-bar clock built by iniciaCronometro; each run reposts itself on handlerTiempo every
     * 500 ms until playback stops.
     */
    private Runnable actualizadorTiempo;
    VistaDestellos vistaDestellos;
    FrameLayout barraBotones;
    LinearLayout controlMp3;
    ImageView botonZoom;
    NavegadorViolin navegador;
    MyVSV scrollViolin;
    FirebaseAnalytics firebaseAnalytics;
    Button botonInstrumento, botonAjustes;
    FrameLayout barraSuperior;
    RelativeLayout contenedorRelativo;
    Animation textoAnimacion;

    public NotificacionHelper notificaciones;

    // Variables of control and state
    Boolean esPremium = false, noRespondido = false, notasMostradas = true;
    /**
     * Selected instrument pack, 0 to 4; it picks the soundfont, the tuning used by
     * dameTrasteAPartirdeNotaMidi and the note names. filtroMidi can change it while a file plays.
     */
    int packSonidos = 0;
    Boolean enSegundoPlano = false, listo = false, haVotado = false;
    Boolean enPausa = false;
    /**
     * alturaBanner is the pixel height reserved above the content for the banner; ejecuciones
     * counts starts and is raised once per onResume.
     */
    int alturaBanner, ejecuciones = 0;

    // Geometric definitions of the display
    Paralelogramo paralelogramos[] = new Paralelogramo[ConstantesYBancos.numeroTrastesPorCuerda * numeroCuerdas];
    int anchoPantalla, altoPantalla;
    int alturaDiapasonPx;
    /**
     * True while the user drags the player bar, so the clock stops moving the bar under the
     * finger.
     */
    boolean arrastrandoBarra = false;
    int contadorTicks = 0;
    /**
     * grabando mirrors the record toggle and reproduciendo the file playback; onPause and onResume
     * clear both.
     */
    Boolean grabando = false, reproduciendo = false;
    Boolean pendiente = false;
    /**
     * Banner controller created in onCreate before the layout so its height is known when the top
     * bar is sized; muestraBanner recreates it if it is null.
     */
    public ControladorBanner bannerAnuncio;
    // Variables related to advertising
    long tiempoUltimoAnuncio = 0;

    /**
     * Player bar of the mp3-style control; its touch listener blocks dragging while a lesson runs.
     */
    private SeekBar barraMp3;
    /**
     * Runs the player-bar clock; iniciaCronometro replaces it with a new Handler bound to the
     * calling thread.
     */
    private Handler handlerTiempo = new Handler();
    /**
     * duracionMs and duracionTicks give the length of the playing file; the clock and the seek
     * code divide tick positions by duracionTicks and scale by duracionMs, so both must be set
     * before playback starts.
     */
    double duracionMs = 0;
    long duracionTicks = 0;
    int factorTiempo = 1;

    int contadorNotas = 0;

    /**
     * Main-thread handler for the delayed re-hiding of the system bars.
     */
    private Handler handler = new Handler();

    // Value to indicate when switching from click to slide
    int umbralPulsacion = 5;

    // Active lesson session (null when no lesson is running).
    SesionLeccion sesionLeccion;
    // File name and premium flag of the active/loading lesson (to show the result).
    private String nombreLeccion;
    /**
     * Kept with nombreLeccion so the repeat button on the result dialog can reload the same
     * lesson.
     */
    private boolean demoPremium;

    // Frets the lesson is currently waiting for
    private final List<Integer> notasObjetivo = new ArrayList<>();
    // Fret whose pulse was just accepted by the lesson (-1 if none)
    private int trasteSeleccionado = -1;

    // Observer that SesionLeccion calls during the lesson: updates the player bar, decides the target notes (that blink on the strings) and which fret to draw for each one.
    private final SesionLeccion.OyenteLeccion oyenteLeccion = new SesionLeccion.OyenteLeccion() {
        // Shows the lesson position as mm:ss and moves the bar in proportion; with
        // duracionSegundos of 0 or less only the text changes. Example: at 30 s of 120 s on a bar
        // with max 100 the progress is 25, and positions past the end stay at the maximum because
        // of Math.min.
        @Override
        public void alCambiarTiempo(double segundo, double duracionSegundos) {
            posicionActual.setText(formateaTiempo(segundo));
            if (duracionSegundos > 0) {
                barraMp3.setProgress((int) Math.round(barraMp3.getMax() * Math.min(1, segundo / duracionSegundos)));
            }
        }
        // Maps a MIDI note to a global fret index of the given string under the current pack, or
        // -1 when the string is not 0 to 3 or the note falls outside that string's frets. Example:
        // pack 0, string 0, note 55 gives fret 0, while note 54 gives -1 and is rejected.
        // filtroMidi uses it too, so playback lights the same frets a lesson can ask for.
        @Override
        public int trasteParaNota(int cuerda, int nota) {
            if (cuerda < 0 || cuerda > 3) {
                return -1;
            }
            int traste = dameTrasteAPartirdeNotaMidi(cuerda, nota);
            // First global index of this string; the accepted range is [inicio, inicio +
            // numeroTrastesPorCuerda).
            int inicio = cuerda * ConstantesYBancos.numeroTrastesPorCuerda;
            if (traste < inicio || traste >= inicio + ConstantesYBancos.numeroTrastesPorCuerda) {
                return -1;
            }
            return traste;
        }
        // Replaces the target list, redraws the blinking flashes, then scrolls the fretboard when
        // any target lies outside the comfortable part of the visible area. Nothing scrolls when
        // there are no targets, the frets are not built yet or the scroll view has no height.
        @Override
        public void alCambiarObjetivos(List<Integer> objetivos) {
            // Copied into notasObjetivo, which actualizaObjetivos reads to place the flashes.
            notasObjetivo.clear();
            notasObjetivo.addAll(objetivos);
            actualizaObjetivos();
            if (objetivos.isEmpty() || paralelogramos[0] == null || scrollViolin == null) {
                return;
            }
            int altoVisible = scrollViolin.getHeight();
            if (altoVisible <= 0) {
                return;
            }
            // cMin ends as the top of the highest target and dMax as the bottom of the lowest, in
            // content coordinates of the scroll view.
            float cMin = Float.MAX_VALUE;
            float dMax = -Float.MAX_VALUE;
            for (int i : objetivos) {
                cMin = Math.min(cMin, paralelogramos[i].ySuperior);
                dMax = Math.max(dMax, paralelogramos[i].yInferior);
            }
            int scrollActual = scrollViolin.getScrollY();
            // Comfort margin of 12 % of the visible height; with 1000 px visible it is 120 px at
            // the top and at the bottom.
            int margen = (int) (altoVisible * 0.12f);
            // Part of the area may be hidden behind the mp3 control bar: we discount it so the targets are not left under the bar.
            int alturaBarraControl = 0;
            // The control bar only counts when it is visible and measured; its bottom edge minus
            // the top of the scroll view, on screen, is how much of the fretboard it hides,
            // floored at 0.
            if (controlMp3 != null && controlMp3.getVisibility() == View.VISIBLE && controlMp3.getHeight() > 0) {
                int[] locControl = new int[2];
                int[] locScroll = new int[2];
                controlMp3.getLocationOnScreen(locControl);
                scrollViolin.getLocationOnScreen(locScroll);
                alturaBarraControl = Math.max(0, (locControl[1] + controlMp3.getHeight()) - locScroll[1]);
            }
            int bordeSuperior = Math.max(margen, alturaBarraControl);
            // A target too close to the top only counts when the view is already scrolled down,
            // since nothing above offset 0 can be revealed. The bottom test uses the plain margin
            // because the bar is discounted only at the top.
            boolean fueraSuperior = cMin < scrollActual + bordeSuperior && scrollActual > 0;
            boolean fueraInferior = dMax > scrollActual + altoVisible - margen;
            // Example: targets spanning 1800 to 2000 px in a 1000 px view scroll to 1900 − 500 =
            // 1400, which centres them; a negative result is clamped to 0.
            if (fueraSuperior || fueraInferior) {
                // We center the [cMin, dMax] range on the visible area, without scrolling above the top
                int destino = (int) ((cMin + dMax) / 2f - altoVisible / 2f);
                scrollViolin.smoothScrollTo(0, Math.max(0, destino));
            }
        }
    };

    // Format a position in seconds mm:ss (for the mp3-style player bar).
    static String formateaTiempo(double segundos) {
        // Rounds to whole seconds and floors negatives at 0; minutes are not wrapped into hours,
        // so 3725.4 s becomes 3725 s and prints as 62:05. Locale.US keeps ASCII digits whatever
        // the device language.
        int s = (int) Math.max(0, Math.round(segundos));
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    // Free mode is used only when it is enabled, nothing is paused and no lesson is running
    private boolean esModoLibreActivo() {
        // onTouch chooses the sliding path only when this is true; a paused playback or a running
        // lesson falls back to fixed frets without touching the saved setting.
        return modoLibre && !reproduccionPausada && sesionLeccion == null;
    }

    // Advertising
    int anuncioInicial = 0, anuncioFinal = 0;
    /**
     * Server message parsed by Gson in procesaRespuestaServidor; its getters return strings that
     * are parsed to numbers there.
     */
    JSONParametros parametrosServidor;
    private Gson gson = new Gson();

    // Network priorities: Admob: 0, Unity: 1, Facebook: 2
    int redPredeterminadaA = 0, redPredeterminadaB = 2;
    /**
     * Network priority slots, -1 meaning empty; redesInicio is filled from the preferences pos0 to
     * pos4 and redesFinal from pos5 to pos9, with redPredeterminadaA and redPredeterminadaB as
     * defaults for the first two slots of each.
     */
    int[] redesInicio = {0, 2, -1, -1, -1};
    int[] redesFinal = {0, 2, -1, -1, -1};

    Boolean yaNotificado = false;

    /**
     * Epoch milliseconds of the last server download, stored as t_ultima_descarga_servidor;
     * pideDatosServidor rereads it before deciding to download.
     */
    long ultimaDescargaServidor = 1;
    /**
     * Minimum hours between server downloads; with 0 the wait is zero, so each pideDatosServidor
     * call downloads unless the stored time lies in the future.
     */
    int horasRefresco = 0;
    long momentoArranque = 0; // Set when we enter onCreate
    /**
     * Base delay in milliseconds for the start-up timers in onCreate: the start promo check runs
     * at retardoAnuncio − 1000, the tutorial or what's new at retardoAnuncio + 500 and the splash
     * hides at retardoAnuncio + 600.
     */
    long retardoAnuncio = 2500; // Delay before our advertising is shown
    /**
     * Set together with listo when the splash hides on a non-premium start.
     */
    Boolean inicioListo = false;

    // Texts with the name of each note
    TextView[] textosNotas = new TextView[ConstantesYBancos.numeroTrastesPorCuerda * numeroCuerdas];

    /**
     * onCreate sets it to false; while true the splash starts hidden and marcaCapturaLista tags
     * the root view.
     */
    private boolean modoCaptura = false;
    /**
     * Cross-promotion state: whether the image was saved, whether it was clicked, its URL, the
     * target app id and the local file name. onResume reloads them from the preferences.
     */
    boolean imagenDecodificada = false;
    boolean clickCross = false;
    String urlImagenCross;
    String urlAppGp;
    String nombreImagenCross = "cross.png";
    Boolean appDestinoInstalada = false;

    /**
     * Mirrors the pizzicato toggle; ClaseMidi reads it to pick the pizzicato stream and channels 4
     * to 7 for fixed-fret notes.
     */
    Boolean esPizzicato = false;
    int estadoBanner = 0; // 0 = nothing pending, 2 = the start promo may be shown
    /**
     * Request code whose result can open the store page for this package.
     */
    final int CODIGO_SI_VOTO = 359;
    /**
     * Extra key shared with the song list and the instrument selector; a result carrying it as
     * true opens the privacy options instead of the normal flow.
     */
    String claveDialogo = "claveDialogoPersonalizado";
    /**
     * onResume restarts the ad manager only when this is true, the manager cannot request ads and
     * more than 30 s passed since momentoUltimoAnuncio.
     */
    boolean pendienteAnuncio = false;
    long momentoUltimoAnuncio = 0;

    /**
     * Read by dibujaTraste: when false the flash snaps to the fret centre instead of following the
     * finger height. onResume and the settings result keep it equal to modoLibre.
     */
    Boolean modoLibreSolicitado = true;
    boolean modoLibre = false; // synchronized with the config toggle
    /**
     * When true, esModoLibreActivo is false, so touches use the fixed-fret path even with free
     * mode on.
     */
    boolean reproduccionPausada = false;

    // Free mode: MIDI note sounding on each string, or -1 if no active note
    private final int[] notasLibresActivas = {-1, -1, -1, -1};
    /**
     * Per string, the fret within that string (0-based) that the free-mode note was last started
     * on, or -1; actualizaNotaLibre measures bends from it.
     */
    private final int[] trastesLibres = {-1, -1, -1, -1};
    /**
     * Last bend sent per string, in frets; bends closer than 0.005 to it are not resent.
     */
    private final float[] inflexionesLibres = {0f, 0f, 0f, 0f};
    /**
     * Every entry is reset to -1 by reseteaCuerdas and by the fixed-fret ACTION_UP handling.
     */
    int[] trastesSonando = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    // Fret currently lit by the MIDI playback on each string
    final int[] trastesMidi = {-1, -1, -1, -1};
    /**
     * Fixed-fret fingers keyed by pointer id; entries are added on press, removed on pointer up
     * and cleared on the final up or cancel.
     */
    private final SparseArray<ToqueDedo> toquesPorPuntero = new SparseArray<>();
    /**
     * Free-mode fingers keyed by pointer id; an entry is created on the first press or move seen
     * for a pointer.
     */
    private final SparseArray<Deslizamiento> deslizamientosPorPuntero = new SparseArray<>();

    /**
     * Converts a finger height into a fractional fret on one string by interpolating between
     * neighbouring fret centres. Above the first centre it returns 0 and below the last it returns
     * the last fret. Example: centres at 100 and 200 px for frets 4 and 5 with y = 150 give 4.5.
     * Equal centres return the lower fret, and the trailing 0 covers heights the loop cannot place
     * between two centres.
     */
    private float trasteFraccionario(int cuerda, float y) {
        final int ult = ConstantesYBancos.numeroTrastesPorCuerda - 1;
        final float c0 = dameCentroTraste(cuerda, 0);
        if (y <= c0) return 0f;
        if (y >= dameCentroTraste(cuerda, ult)) return ult;
        for (int t = 0; t < ult; t++) {
            final float c = dameCentroTraste(cuerda, t), c1 = dameCentroTraste(cuerda, t + 1);
            if (y >= c && y <= c1) {
                return c1 == c ? t : t + (y - c) / (c1 - c);
            }
        }
        return 0f;
    }

    // A free mode finger is lifted: another finger on the same string takes over the sound
    private void liberaDeslizamiento(Deslizamiento deslizamiento) {
        // Only strings 0 to 3 are handled; a finger released off the fretboard has cuerda -1 and
        // needs nothing.
        int cuerda = deslizamiento.cuerda;
        if (cuerda >= 0 && cuerda <= 3) {
            // Whether this finger was the one sounding decides everything below; a silent finger
            // leaving changes nothing audible.
            boolean sonaba = deslizamiento.sonando;
            deslizamiento.sonando = false;
            Deslizamiento otro = buscaDeslizamientoEnCuerda(cuerda, deslizamiento);
            if (sonaba) {
                // No other finger on the string: stop its note and clear its flash and vibration.
                if (otro == null) {
                    liberaCuerda(cuerda);
                    return;
                }
                int notaAnterior = notasLibresActivas[cuerda];
                // The sound is handed over only while a note is active and the channel still has
                // voices. The other finger's rounded position gives the fret and the remainder the
                // bend: posicion 3.3 gives fret 3 and bend 0.3. The new note starts before the old
                // stops, and ajusteFin = 1 records that note-off one tick later, so the recorded
                // notes overlap.
                if (notaAnterior != -1 && gestorMidi.cuerdaSuena(cuerda, esPizzicato)) {
                    int traste = Math.max(0, Math.min(Math.round(otro.posicion), ConstantesYBancos.numeroTrastesPorCuerda - 1));
                    float inflexion = otro.posicion - traste;
                    int tecla = ConstantesYBancos.numeroTrastesPorCuerda * cuerda + traste;
                    int nota = ConstantesYBancos.dameNotaMidi(cuerda, tecla, packSonidos);
                    gestorMidi.tocaNotaLibre(cuerda, nota, inflexion, esPizzicato);
                    if (nota != notaAnterior) {
                        gestorMidi.ajusteFin = 1;
                        gestorMidi.paraNotaLibre(cuerda, notaAnterior, esPizzicato);
                        gestorMidi.ajusteFin = 0;
                    }
                    // Free-mode state now follows the finger that took over, and its flash moves
                    // to that fret's centre height.
                    trastesLibres[cuerda] = traste;
                    notasLibresActivas[cuerda] = nota;
                    inflexionesLibres[cuerda] = inflexion;
                    otro.sonando = true;
                    actualizaTraste(tecla, dameXTraste(tecla), Boolean.TRUE);
                    return;
                }
                // The note has already died out, so the string is stopped; the remaining finger is
                // marked silent, and while it stays on this string mueveDeslizamiento keeps it
                // quiet.
                paraNotaLibreCuerda(cuerda);
                otro.sonando = false;
            }
        }
    }

    /**
     * Releases a fixed-fret finger. Only a sounding finger does anything: the highest other finger
     * on the same string starts its note if the channel still has voices, then this finger's note
     * stops, so the new note-on comes before the note-off. The flash moves to the other finger's
     * fret centre, or the string's flash and vibration are cleared when no finger remains.
     */
    private void liberaToque(ToqueDedo toque) {
        // The finger is lifted: mute its note; if another finger rests on the same string, that one sounds
        int cuerda = dameCuerdaDeTraste(toque.traste);
        if (!(toque.sonando)) {
            return;
        }
        ToqueDedo otro = buscaToqueEnCuerda(cuerda, toque);
        // The channel check keeps a finger from re-sounding a string whose note has no voices
        // left.
        if (otro != null && !(otro.sonando) && gestorMidi.cuerdaSuena(cuerda, esPizzicato)) {
            gestorMidi.tocaNota(otro.traste, packSonidos);
            otro.sonando = true;
        }
        gestorMidi.paraNota(toque.traste, packSonidos);
        toque.sonando = false;
        if (otro != null) {
            actualizaTraste(otro.traste, dameXTraste(otro.traste), false);
        } else {
            quitaTraste(cuerda);
        }
    }

    /**
     * Among the other fingers with a fret on string c, picks the one with the highest MIDI note;
     * equal notes keep the first found. Returns null when there is none.
     */
    private ToqueDedo buscaToqueEnCuerda(int c, ToqueDedo excluido) {
        ToqueDedo sup = null;
        for (int i = 0; i < toquesPorPuntero.size(); i++) {
            ToqueDedo o = toquesPorPuntero.valueAt(i);
            if (o == excluido || o.traste == -1 || dameCuerdaDeTraste(o.traste) != c) {
                continue;
            }
            if (sup == null || dameNotaMidiTraste(o.traste) > dameNotaMidiTraste(sup.traste)) {
                sup = o; // the highest note on the string wins
            }
        }
        return sup;
    }

    /**
     * Picks the other finger on the string with the highest fractional position, silent fingers
     * included; returns null when there is none.
     */
    private Deslizamiento buscaDeslizamientoEnCuerda(int cuerda, Deslizamiento excluido) {
        Deslizamiento sup = null;
        for (int i = 0; i < deslizamientosPorPuntero.size(); i++) {
            Deslizamiento o = deslizamientosPorPuntero.valueAt(i);
            if (o != excluido && o.cuerda == cuerda && (sup == null || o.posicion > sup.posicion)) {
                sup = o;
            }
        }
        return sup;
    }

    /**
     * Compares the strings of two global fret indices; both must be real frets, since -1 maps to
     * string 0.
     */
    private boolean mismaCuerda(int trasteA, int trasteB) {
        return dameCuerdaDeTraste(trasteA) == dameCuerdaDeTraste(trasteB);
    }

    // Size factor of the note names for each language
    private float factorTamanoCuerda(int idioma) {
        // Language codes 1 and 3 shrink the note names to 84 % and 86 %; every other code keeps
        // full size.
        if (idioma == 1) {
            return 0.84f;
        }
        if (idioma == 3) {
            return 0.86f;
        }
        return 1.0f;
    }

    /**
     * Reads the premium flag, builds the notification helper for this activity, asks for the
     * notification permission and passes the premium flag on. When the activity was opened from a
     * notification, the click is logged with its title and the OS version.
     */
    final void configuraNotificaciones() {
        esPremium = getSharedPreferences("Preferencias", 0).getBoolean("premium", false);
        notificaciones = new NotificacionHelper(this, ViolinActivity.class);
        notificaciones.solicitarPermisosNotificaciones(this);
        notificaciones.setPremium(esPremium);

        // Sound associated with the notifications.
        notificaciones.setSound(R.raw.notification_viol);

        if (getIntent().hasExtra("notification_title")) {
            String titulo = getIntent().getStringExtra("notification_title");
            ConstantesYBancos.Logg("se ha pinchado en notificacion");
            Bundle bundle = new Bundle();
            bundle.putString("notification_title", titulo);
            bundle.putInt("android_version", Build.VERSION.SDK_INT);
            FirebaseAnalytics.getInstance(this).logEvent("notificacion_clicada", bundle);
        }

        // Notification events; they repeat with the given interval in days
        NotificacionEvento notificacionEvento0 = new NotificacionEvento(getResources().getString(R.string.titulo_01_notificacion), getResources().getString(R.string.descripcion_01_notificacion), 10).setIconoDentroNotificacion(R.mipmap.ic_launcher).setRepetible(true);
        NotificacionEvento notificacionEvento1 = new NotificacionEvento(getResources().getString(R.string.titulo_02_notificacion), getResources().getString(R.string.descripcion_02_notificacion), 4).setIconoDentroNotificacion(R.mipmap.ic_launcher).setRepetible(true);
        NotificacionEvento notificacionEvento2 = new NotificacionEvento(getResources().getString(R.string.titulo_03_notificacion), getResources().getString(R.string.descripcion_03_notificacion), 4).setIconoDentroNotificacion(R.mipmap.ic_launcher).setRepetible(true);
        NotificacionEvento notificacionEvento3 = new NotificacionEvento(getResources().getString(R.string.titulo_04_notificacion), getResources().getString(R.string.descripcion_04_notificacion), 10).setIconoDentroNotificacion(R.mipmap.ic_launcher).setRepetible(true);
        NotificacionEvento notificacionEvento4 = new NotificacionEvento(getResources().getString(R.string.titulo_05_notificacion), getResources().getString(R.string.descripcion_05_notificacion), 10).setIconoDentroNotificacion(R.mipmap.ic_launcher).setRepetible(true);
        NotificacionEvento notificacionEvento5 = new NotificacionEvento(getResources().getString(R.string.titulo_06_notificacion), getResources().getString(R.string.descripcion_06_notificacion), 4).setIconoDentroNotificacion(R.mipmap.ic_launcher).setRepetible(true);
        NotificacionEvento notificacionEvento6 = new NotificacionEvento(getResources().getString(R.string.titulo_07_notificacion), getResources().getString(R.string.descripcion_07_notificacion), 3).setIconoDentroNotificacion(R.mipmap.ic_launcher).setRepetible(true);

        // All seven events are registered in this order; each was built repeatable with the
        // launcher icon inside the notification.
        notificaciones.agregarEventoNotificacion(notificacionEvento0);
        notificaciones.agregarEventoNotificacion(notificacionEvento1);
        notificaciones.agregarEventoNotificacion(notificacionEvento2);
        notificaciones.agregarEventoNotificacion(notificacionEvento3);
        notificaciones.agregarEventoNotificacion(notificacionEvento4);
        notificaciones.agregarEventoNotificacion(notificacionEvento5);
        notificaciones.agregarEventoNotificacion(notificacionEvento6);
    }

    /**
     * True only when a running process named like this package has foreground importance; a null
     * process list counts as background. The ad and promo paths use it so nothing is shown while
     * the app is off screen.
     */
    private boolean appEnPrimerPlano(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
        if (tasks == null) {
            return false;
        }
        String packageName = ctx.getPackageName();
        for (ActivityManager.RunningAppProcessInfo task : tasks) {
            if (task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && task.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    // Dialog that shows the given content inside a scroll view
    static AlertDialog creaDialogoScroll(Activity activity, View contenido) {
        // Scroll bars never fade, so long content shows it can scroll. The dialog is then sized to
        // the smaller of 560 dp and 90 % of the screen width: at density 2 on a 1080 px screen
        // that is min(1120, 972) = 972 px. The result is null when muestraDialogoGlass returns
        // null, and onCreate's what's-new presenter treats null as not shown.
        ScrollView scroll = new ScrollView(activity);
        scroll.setScrollbarFadingEnabled(false);
        scroll.addView(contenido, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(scroll);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialogo = ConstantesYBancos.muestraDialogoGlass(builder);
        if (dialogo != null && dialogo.getWindow() != null) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int ancho = Math.min(Math.round(dm.density * 560f), Math.round(dm.widthPixels * 0.9f));
            dialogo.getWindow().setLayout(ancho, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialogo;
    }

    /**
     * Zoom dialog: the bar runs 0 to 12 and maps to zoom 0.4 to 1.0 in steps of 0.05.
     */
    private void muestraDialogoZoom() {
        final SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.set_zoom_level));
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(40, 20, 40, 20);
        SeekBar barraProgreso = new SeekBar(this);
        menu.addView(barraProgreso);
        alert.setView(menu);
        float nivel = prefs.getFloat("nivelZoomViolin", zoomPredeterminado());
        barraProgreso.setMax(12);
        barraProgreso.setKeyProgressIncrement(1);
        // Inverse mapping for the stored zoom: 0.65 gives round(5.0) = 5 and 1.0 gives 12.
        barraProgreso.setProgress(Math.round((nivel - 0.4f) / 0.05f));

        // The OK button only closes the dialog; the level is saved when the user lets go of the
        // bar.
        alert.setPositiveButton(getResources().getString(R.string.ok), null);
        barraProgreso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Nothing happens during the drag; on release the level is stored, ajustaLayout
            // rebuilds the violin size and frets, and the view returns to the top since the
            // content height changes.
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Save the level and rebuild the layout
                prefs.edit().putFloat("nivelZoomViolin", seekBar.getProgress() * 0.05f + 0.4f).apply();
                ajustaLayout();
                scrollViolin.smoothScrollTo(0, 0);
            }
        });

        ConstantesYBancos.muestraDialogoGlass(alert);
    }

    // Result of a lesson: stars, percentage of hits and a button to repeat it
    static AlertDialog muestraDialogoResultado(Activity activity, int porcentaje, int estrellas,
            DialogInterface.OnClickListener alAceptar, DialogInterface.OnClickListener alRepetir) {
        // Builds a centred column with the stars and the hit percentage, then shows it with OK and
        // Repeat. A touch outside does not dismiss it, so the user picks one of the two buttons.
        // The star colour is set after the dialog exists: cyan when at least one star was earned,
        // faint white otherwise.
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout contenido = new LinearLayout(activity);
        contenido.setOrientation(LinearLayout.VERTICAL);
        contenido.setGravity(Gravity.CENTER_HORIZONTAL);
        int margen = (int) (24 * density);
        contenido.setPadding(margen, (int) (6 * density), margen, 0);
        TextView textoEstrellas = new TextView(activity);
        textoEstrellas.setText(LessonProgress.starsText(estrellas));
        textoEstrellas.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34f);
        textoEstrellas.setLetterSpacing(0.1f);
        textoEstrellas.setGravity(Gravity.CENTER);
        contenido.addView(textoEstrellas);
        TextView textoAciertos = new TextView(activity);
        textoAciertos.setText(activity.getString(R.string.leccion_aciertos, porcentaje));
        textoAciertos.setTextSize(16f);
        textoAciertos.setTextColor(0xDDFFFFFF);
        textoAciertos.setGravity(Gravity.CENTER);
        textoAciertos.setPadding(0, (int) (density * 4), 0, 0);
        contenido.addView(textoAciertos);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.leccion_superada);
        builder.setView(contenido);
        builder.setPositiveButton(R.string.ok, alAceptar);
        builder.setNegativeButton(R.string.leccion_repetir, alRepetir);
        AlertDialog dialogo = ConstantesYBancos.muestraDialogoGlass(builder);
        if (dialogo != null) {
            dialogo.setCanceledOnTouchOutside(false);
        }
        textoEstrellas.setTextColor(estrellas > 0 ? 0xFF4DD0E1 : 0x55FFFFFF);
        return dialogo;
    }

    // Default zoom: smaller on tablets
    private float zoomPredeterminado() {
        // Devices whose smallest width is at least 600 dp start at zoom 0.65, others at 1.0.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 0.65f : 1.0f;
    }

    /**
     * MIDI note of a global fret under the current pack, used to rank fingers on the same string.
     */
    private int dameNotaMidiTraste(int traste) {
        return ConstantesYBancos.dameNotaMidi(dameCuerdaDeTraste(traste), traste, packSonidos);
    }

    /**
     * Three-row what's-new screen; onCreate uses toca() to skip the start promo while this screen
     * is due and muestraSiProcede to show it.
     */
    private Novedades creaNovedades() {
        return Novedades.con(this, "novedades_paso_a_paso_lecciones").titulo(R.string.whats_new_title)
                .fila(R.drawable.ic_novedad_paso_a_paso, R.string.wn_aprender_titulo, R.string.wn_aprender_texto)
                .fila(R.drawable.ic_novedad_lecciones, R.string.wn_lecciones_titulo, R.string.wn_lecciones_texto)
                .fila(R.drawable.ic_novedad_estrellas, R.string.wn_estrellas_titulo, R.string.wn_estrellas_texto);
    }

    /**
     * Starts a fixed-fret finger on a fret. A finger whose note is not higher than one already on
     * the string is registered but silent, so it can take over on release. A higher finger
     * silences every lower sounding finger on the string and starts its note with ajusteInicio =
     * 1, recording the note-on one tick after those note-offs, and the existing flash is moved.
     * With no other finger the note plays and a new flash lights at the touch height.
     */
    private void iniciaToque(ToqueDedo toque, int traste, float top) {
        int cuerdaToque = dameCuerdaDeTraste(traste);
        ToqueDedo otroDedo = buscaToqueEnCuerda(cuerdaToque, toque);
        toque.traste = traste;
        toque.sonando = true;
        if (otroDedo != null && dameNotaMidiTraste(traste) <= dameNotaMidiTraste(otroDedo.traste)) {
            // A higher finger already sounds on this string: this one stays silent
            toque.sonando = false;
            return;
        }
        if (otroDedo != null) {
            // Silence the lower fingers on the same string
            for (int i = 0; i < toquesPorPuntero.size(); i++) {
                ToqueDedo otro = toquesPorPuntero.valueAt(i);
                if (otro != toque && otro.sonando && otro.traste != -1 && dameCuerdaDeTraste(otro.traste) == cuerdaToque) {
                    gestorMidi.paraNota(otro.traste, packSonidos);
                    otro.sonando = false;
                }
            }
            gestorMidi.ajusteInicio = 1;
            gestorMidi.tocaNota(traste, packSonidos);
            gestorMidi.ajusteInicio = 0;
            // actualizaTraste with false ignores top and centres the flash on the fret.
            actualizaTraste(traste, top, false);
        } else {
            gestorMidi.tocaNota(traste, packSonidos);
            dibujaTraste(traste, top, false, false);
        }
    }

    /**
     * Applies the server configuration. Only estado "1" is used: the message is parsed with Gson,
     * the ad quiet times are stored and pushed to GestorAnuncios, the network names are stored as
     * codes in pos0 to pos9, and the in-memory copies are then reloaded from the preferences. A
     * JSONException stops everything before the image download.
     */
    private void procesaRespuestaServidor(JSONObject respuesta) {
        RequestQueue cola;
        try {
            String estado = respuesta.getString("estado");
            if (!estado.equals("1")) {
                return;
            }
            JSONObject mensaje = respuesta.getJSONObject("mensaje");
            parametrosServidor = gson.fromJson(mensaje.toString(), JSONParametros.class);
            SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("t_sin_anuncios", Long.parseLong(parametrosServidor.dameTiempoSinAnuncios()));
            editor.putLong("t_sin_anuncios_final", Long.parseLong(parametrosServidor.dameTiempoSinAnunciosFinal()));
            editor.putLong("t_sin_anuncios_inicial", Long.parseLong(parametrosServidor.dameTiempoSinAnunciosInicial()));
            tiempoSinAnunciosInicial = Long.parseLong(parametrosServidor.dameTiempoSinAnunciosInicial());
            tiempoSinAnuncios = Long.parseLong(parametrosServidor.dameTiempoSinAnuncios());
            GestorAnuncios.get().actualizaTiempos(Long.parseLong(parametrosServidor.dameTiempoSinAnuncios()), Long.parseLong(parametrosServidor.dameTiempoSinAnunciosFinal()),
                    Long.parseLong(parametrosServidor.dameTiempoSinAnunciosInicial()));
            // Each of the three known network names maps to a code (0, 2 or 1) and any other name
            // to -1; pos0 to pos2 are the start slots and pos5 to pos7 the end slots.
            String red = parametrosServidor.damePrimeraRed();
            if (red.compareTo("ADMOB") == 0) {
                editor.putInt("pos0", 0);
            } else if (red.compareTo("FBAN") == 0) {
                editor.putInt("pos0", 2);
            } else if (red.compareTo("UNITY") == 0) {
                editor.putInt("pos0", 1);
            } else {
                editor.putInt("pos0", -1);
            }
            red = parametrosServidor.dameSegundaRed();
            if (red.compareTo("ADMOB") == 0) {
                editor.putInt("pos1", 0);
            } else if (red.compareTo("FBAN") == 0) {
                editor.putInt("pos1", 2);
            } else if (red.compareTo("UNITY") == 0) {
                editor.putInt("pos1", 1);
            } else {
                editor.putInt("pos1", -1);
            }
            red = parametrosServidor.dameTerceraRed();
            if (red.compareTo("ADMOB") == 0) {
                editor.putInt("pos2", 0);
            } else if (red.compareTo("FBAN") == 0) {
                editor.putInt("pos2", 2);
            } else if (red.compareTo("UNITY") == 0) {
                editor.putInt("pos2", 1);
            } else {
                editor.putInt("pos2", -1);
            }
            // Slots pos3 and pos4, like pos8 and pos9 below, are always written as -1.
            editor.putInt("pos3", -1);
            editor.putInt("pos4", -1);
            red = parametrosServidor.damePrimeraRedFinal();
            if (red.compareTo("ADMOB") == 0) {
                editor.putInt("pos5", 0);
            } else if (red.compareTo("FBAN") == 0) {
                editor.putInt("pos5", 2);
            } else if (red.compareTo("UNITY") == 0) {
                editor.putInt("pos5", 1);
            } else {
                editor.putInt("pos5", -1);
            }
            red = parametrosServidor.dameSegundaRedFinal();
            if (red.compareTo("ADMOB") == 0) {
                editor.putInt("pos6", 0);
            } else if (red.compareTo("FBAN") == 0) {
                editor.putInt("pos6", 2);
            } else if (red.compareTo("UNITY") == 0) {
                editor.putInt("pos6", 1);
            } else {
                editor.putInt("pos6", -1);
            }
            red = parametrosServidor.dameTerceraRedFinal();
            if (red.compareTo("ADMOB") == 0) {
                editor.putInt("pos7", 0);
            } else if (red.compareTo("FBAN") == 0) {
                editor.putInt("pos7", 2);
            } else if (red.compareTo("UNITY") == 0) {
                editor.putInt("pos7", 1);
            } else {
                editor.putInt("pos7", -1);
            }
            editor.putInt("pos8", -1);
            editor.putInt("pos9", -1);
            editor.putLong("t_ultima_descarga_servidor", System.currentTimeMillis());
            editor.putLong("tiempo_anuncio", tiempoUltimoAnuncio);
            // The assignments inside the calls update the fields and store the same values.
            editor.putInt("anuncio_inicial_nuevo", anuncioInicial = Integer.parseInt(parametrosServidor.dameSiAnuncioHome()));
            editor.putInt("anuncio_final", anuncioFinal = Integer.parseInt(parametrosServidor.dameSiAnuncioFinal()));
            urlImagenCross = parametrosServidor.dameUrlImagenCross();
            urlAppGp = parametrosServidor.dameUrlCrossGP();
            editor.putString("direccionImagen", urlImagenCross);
            editor.putString("direccionAplicacionGP", urlAppGp);
            // On the first runs, or when no ad time is known, the last-ad time is backdated so
            // only the initial quiet time remains. Example: 45000 ms normal and 20000 ms initial
            // give now − 25000, so the 45 s window ends 20 s from now.
            if (tiempoUltimoAnuncio == 0L || ejecuciones <= 1) {
                tiempoUltimoAnuncio = System.currentTimeMillis() - (tiempoSinAnuncios - tiempoSinAnunciosInicial);
            }
            editor.putLong("tiempo_anuncio", tiempoUltimoAnuncio);
            editor.apply();
            // apply() updates the in-memory preferences at once, so these reads return the values
            // just written.
            tiempoSinAnuncios = prefs.getLong("t_sin_anuncios", 100000L);
            tiempoSinAnunciosFinal = prefs.getLong("t_sin_anuncios_final", 45000L);
            tiempoSinAnunciosInicial = prefs.getLong("t_sin_anuncios_inicial", 18000L);
            redesInicio[0] = prefs.getInt("pos0", redPredeterminadaA);
            redesInicio[1] = prefs.getInt("pos1", redPredeterminadaB);
            redesInicio[2] = prefs.getInt("pos2", -1);
            redesInicio[3] = prefs.getInt("pos3", -1);
            redesInicio[4] = prefs.getInt("pos4", -1);
            redesFinal[0] = prefs.getInt("pos5", redPredeterminadaA);
            redesFinal[1] = prefs.getInt("pos6", redPredeterminadaB);
            redesFinal[2] = prefs.getInt("pos7", -1);
            redesFinal[3] = prefs.getInt("pos8", -1);
            redesFinal[4] = prefs.getInt("pos9", -1);
            anuncioInicial = prefs.getInt("anuncio_inicial_nuevo", 0);
            // The same singleton queue as pideDatosServidor is used for the image download below.
            cola = VolleySingleton.getInstance(this).getRequestQueue();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Downloads the cross-promotion image at full size (0, 0 means no maximum) and saves it as
        // a PNG in the app's private files; decodificadaImagen records whether that worked and
        // onResume reads it back. Any network or file failure stores false.
        try {
            // Download the cross promotion image and store it locally
            cola.add(new ImageRequest(urlImagenCross, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    try {
                        FileOutputStream salida = openFileOutput(nombreImagenCross, 0);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
                        imagenDecodificada = true;
                        salida.close();
                        bitmap.recycle();
                        SharedPreferences.Editor editor = getSharedPreferences("Preferencias", 0).edit();
                        editor.putBoolean("decodificadaImagen", true);
                        editor.apply();
                    } catch (FileNotFoundException e) {
                        imagenDecodificada = false;
                        SharedPreferences.Editor editor = getSharedPreferences("Preferencias", 0).edit();
                        editor.putBoolean("decodificadaImagen", false);
                        editor.apply();
                        e.printStackTrace();
                    } catch (IOException e) {
                        imagenDecodificada = false;
                        SharedPreferences.Editor editor = getSharedPreferences("Preferencias", 0).edit();
                        editor.putBoolean("decodificadaImagen", false);
                        editor.apply();
                        e.printStackTrace();
                    }
                }
            }, 0, 0, ImageView.ScaleType.CENTER_CROP, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    imagenDecodificada = false;
                    SharedPreferences.Editor editor = getSharedPreferences("Preferencias", 0).edit();
                    editor.putBoolean("decodificadaImagen", false);
                    editor.apply();
                }
            }));
            // getPackageInfo throws when the target package is not installed, which is how the
            // installed flag becomes false.
            PackageManager packageManager = getPackageManager();
            try {
                packageManager.getPackageInfo(urlAppGp, 0);
                appDestinoInstalada = Boolean.TRUE;
                SharedPreferences.Editor editor = getSharedPreferences("Preferencias", 0).edit();
                editor.putBoolean("tieneInstaladaAppDestino", appDestinoInstalada);
                editor.apply();
            } catch (Exception e) {
                appDestinoInstalada = Boolean.FALSE;
                SharedPreferences.Editor editor = getSharedPreferences("Preferencias", 0).edit();
                editor.putBoolean("tieneInstaladaAppDestino", appDestinoInstalada);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every flash and stops every string vibrating; used after a seek so lights from the
     * old position do not stay on.
     */
    private void apagaTodo() {
        vistaDestellos.apagaTodos();
        diapason.apagaVibraciones();
    }

    // Sends the blinking lesson targets to the flash view
    private void actualizaObjetivos() {
        // Each target becomes {string, x at the fret's centre height, centre height}; indices
        // outside the fret array or frets not yet built are skipped. The flash size is refreshed
        // first so it matches the current zoom.
        if (vistaDestellos != null && paralelogramos[0] != null) {
            List<float[]> objetivos = new ArrayList<>();
            for (Integer objetivo : notasObjetivo) {
                int traste = objetivo;
                if (traste >= 0 && traste < paralelogramos.length) {
                    Paralelogramo p = paralelogramos[traste];
                    if (p == null) {
                        continue;
                    }
                    float y = (p.ySuperior + p.yInferior) / 2f;
                    objetivos.add(new float[]{dameCuerdaDeTraste(traste), p.dameXaPartirDeY((int) y), y});
                }
            }
            vistaDestellos.ponTamano(dameTamanoToque());
            vistaDestellos.ponObjetivos(objetivos);
        }
    }

    /**
     * Ends the player UI: clears the lesson targets and their flashes, hides the bar and
     * re-enables both buttons with play unchecked.
     */
    private void ocultaControlesMp3() {
        notasObjetivo.clear();
        if (vistaDestellos != null) {
            vistaDestellos.ponObjetivos(null);
        }
        controlMp3.setVisibility(View.GONE);
        botonReproducir.setChecked(false);
        botonReproducir.setEnabled(true);
        botonGrabar.setEnabled(true);
    }

    /**
     * Stops a string's free-mode note and clears its flash and vibration; indices outside 0 to 3
     * are ignored.
     */
    private void liberaCuerda(int cuerda) {
        if (cuerda >= 0 && cuerda <= 3) {
            paraNotaLibreCuerda(cuerda);
            quitaTraste(cuerda);
        }
    }

    /**
     * The entry leaves the map before the release, so later searches on the string no longer see
     * this pointer; a finger off the fretboard (cuerda -1) just disappears.
     */
    private void liberaDeslizamientoPuntero(int puntero) {
        Deslizamiento deslizamiento = deslizamientosPorPuntero.get(puntero);
        if (deslizamiento != null) {
            deslizamientosPorPuntero.remove(puntero);
            if (deslizamiento.cuerda != -1) {
                liberaDeslizamiento(deslizamiento);
            }
        }
    }

    /**
     * Silences free-mode notes and flashes on all four strings and forgets sliding fingers;
     * fixed-fret fingers in toquesPorPuntero are left as they are.
     */
    final void reseteaCuerdas() {
        for (int c = 0; c < 4; c++) {
            liberaCuerda(c);
        }
        deslizamientosPorPuntero.clear();
        for (int i = 0; i < trastesSonando.length; i++) {
            trastesSonando[i] = -1;
        }
    }

    // Free mode: plays, bends or changes the note of a string following the finger position
    private void actualizaNotaLibre(Deslizamiento deslizamiento, int cuerda, float posicion, float y) {
        // Three cases: a string with no note starts one at the rounded position, a move of one
        // fret or more from the started fret starts a new note, and anything smaller only bends.
        // Example: started at fret 3, posicion 3.8 bends by 0.8 while 4.1 starts fret 4 with bend
        // 0.1.
        int traste = trastesLibres[cuerda];
        boolean cambiaTraste;
        boolean tocar;
        int notaAnterior;
        if (traste == -1) {
            traste = Math.round(posicion);
            tocar = true;
            cambiaTraste = false;
            notaAnterior = -1;
        } else if (Math.abs(posicion - traste) >= 1f) {
            notaAnterior = notasLibresActivas[cuerda];
            traste = Math.round(posicion);
            cambiaTraste = true;
            tocar = true;
        } else {
            cambiaTraste = false;
            tocar = false;
            notaAnterior = -1;
        }
        // Clamped to the string's frets; the bend is measured from the clamped fret, so a finger
        // past the last fret bends further.
        int trasteAjustado = Math.max(0, Math.min(traste, ConstantesYBancos.numeroTrastesPorCuerda - 1));
        float inflexion = posicion - trasteAjustado;
        int tecla = ConstantesYBancos.numeroTrastesPorCuerda * cuerda + trasteAjustado;
        // On a fret change with the channel already silent, the old note is stopped and the new
        // fret remembered without sounding; the finger stays silent until it leaves the string.
        if (cambiaTraste && !gestorMidi.cuerdaSuena(cuerda, esPizzicato)) {
            if (notaAnterior != -1) {
                gestorMidi.paraNotaLibre(cuerda, notaAnterior, esPizzicato);
            }
            trastesLibres[cuerda] = trasteAjustado;
            notasLibresActivas[cuerda] = -1;
            deslizamiento.sonando = false;
            actualizaTraste(tecla, y, Boolean.TRUE);
            return;
        }
        if (tocar) {
            // The new note starts before the old one stops; ajusteFin = 1 records the old note-off
            // a tick later so the recorded notes overlap like the live ones.
            int nota = ConstantesYBancos.dameNotaMidi(cuerda, tecla, packSonidos);
            trastesLibres[cuerda] = trasteAjustado;
            notasLibresActivas[cuerda] = nota;
            inflexionesLibres[cuerda] = inflexion;
            gestorMidi.tocaNotaLibre(cuerda, nota, inflexion, esPizzicato);
            if (notaAnterior != -1 && notaAnterior != nota) {
                gestorMidi.ajusteFin = 1;
                gestorMidi.paraNotaLibre(cuerda, notaAnterior, esPizzicato);
                gestorMidi.ajusteFin = 0;
            }
            // A fret change moves the existing flash; a first note lights a new one at the finger
            // height.
            if (cambiaTraste) {
                actualizaTraste(tecla, y, Boolean.TRUE);
                return;
            }
            dibujaTraste(tecla, y, false, esPizzicato);
            return;
        }
        // Bend only: it is resent when it moved more than 0.005 fret, and the flash keeps
        // following the finger.
        if (Math.abs(inflexion - inflexionesLibres[cuerda]) > 0.005f) {
            inflexionesLibres[cuerda] = inflexion;
            gestorMidi.ponInflexion(cuerda, inflexion, esPizzicato);
        }
        actualizaTraste(tecla, y, Boolean.TRUE);
    }

    /**
     * Drives one free-mode finger. Off the fretboard it releases its string, and moving to another
     * string releases the old one first. On entering a string it sounds only if its rounded fret
     * is above every other finger there, silencing them; otherwise it stays silent until it
     * leaves. On the same string it updates its position and, if sounding, its pitch.
     */
    private void mueveDeslizamiento(int puntero, float x, float y) {
        Deslizamiento deslizamiento = deslizamientosPorPuntero.get(puntero);
        if (deslizamiento == null) {
            deslizamiento = new Deslizamiento();
            deslizamientosPorPuntero.put(puntero, deslizamiento);
        }
        // The current key anchors dameTeclaDeslizando, so a finger drifting sideways off its
        // parallelogram stays on its string.
        int tecla = dameTeclaDeslizando((int) x, (int) y, deslizamiento.tecla);
        if (tecla == -1) {
            if (deslizamiento.cuerda != -1) {
                liberaDeslizamiento(deslizamiento);
            }
            deslizamiento.cuerda = -1;
            deslizamiento.tecla = -1;
            return;
        }
        int cuerda = dameCuerdaDeTraste(tecla);
        float posicion = trasteFraccionario(cuerda, y);
        if (deslizamiento.cuerda != -1 && deslizamiento.cuerda != cuerda) {
            liberaDeslizamiento(deslizamiento);
            deslizamiento.cuerda = -1;
        }
        if (deslizamiento.cuerda == -1) {
            Deslizamiento otro = buscaDeslizamientoEnCuerda(cuerda, deslizamiento);
            deslizamiento.cuerda = cuerda;
            deslizamiento.posicion = posicion;
            deslizamiento.tecla = tecla;
            // Example: another finger at 5.2 and this one at 4.9 both round to 5, so this finger
            // stays silent; ties go to the finger already there.
            if (otro != null && Math.round(posicion) <= Math.round(otro.posicion)) {
                deslizamiento.sonando = false;
                return;
            }
            // Taking over from another finger: all fingers on the string are marked silent, its
            // note stops, and the new note-on is recorded one tick after that note-off through
            // ajusteInicio.
            if (otro != null) {
                for (int i = 0; i < deslizamientosPorPuntero.size(); i++) {
                    Deslizamiento o = deslizamientosPorPuntero.valueAt(i);
                    if (o != deslizamiento && o.cuerda == cuerda) {
                        o.sonando = false;
                    }
                }
                paraNotaLibreCuerda(cuerda);
                gestorMidi.ajusteInicio = 1;
                deslizamiento.sonando = true;
                actualizaNotaLibre(deslizamiento, cuerda, posicion, y);
                gestorMidi.ajusteInicio = 0;
                return;
            }
            // First finger on the string: any leftover free note is stopped before the new one
            // starts.
            paraNotaLibreCuerda(cuerda);
            deslizamiento.sonando = true;
            actualizaNotaLibre(deslizamiento, cuerda, posicion, y);
            return;
        }
        deslizamiento.posicion = posicion;
        deslizamiento.tecla = tecla;
        // A silent finger only tracks its position.
        if (!deslizamiento.sonando) {
            return;
        }
        actualizaNotaLibre(deslizamiento, cuerda, posicion, y);
    }

    // The lesson ends: stores stars and percentage and shows the result.
    private void finalizaLeccion(int porcentaje) {
        // The session is cleared first so play presses and pauses no longer see it. A finishing
        // activity saves and shows nothing; otherwise stars and percentage are saved under the
        // mode "aprender", an interstitial may show, and the result dialog appears, whose repeat
        // button reloads the same lesson with the captured name and premium flag.
        sesionLeccion = null;
        ocultaControlesMp3();
        if (isFinishing()) {
            return;
        }
        final String nombre = nombreLeccion;
        final boolean premium = demoPremium;
        final int estrellas = LessonProgress.starsForScore(porcentaje);
        LessonProgress.saveStars(this, nombre, "aprender", estrellas);
        LessonProgress.savePercent(this, nombre, "aprender", porcentaje);
        muestraSiProcedeInterstitial();
        muestraDialogoResultado(this, porcentaje, estrellas, null,
                (d, w) -> cargaLeccion(nombre, premium));
    }

    // Human name of a lesson file, translating the level words
    String nombreLeccionLegible(String archivo) {
        // Drops the first character of the file name, replaces the English level words with their
        // translations and removes the .mid extension. Example: "xExpert Etude.mid" becomes the
        // translated Expert word followed by " Etude". An empty name throws.
        return archivo.substring(1)
                .replace("Beginner", getString(R.string.beginner))
                .replace("Intermediate", getString(R.string.intermediate))
                .replace("Advanced", getString(R.string.advanced))
                .replace("Expert", getString(R.string.expert))
                .replace(".mid", "");
    }

    /**
     * Runs on the main thread once loading finished. A missing song or one without notes shows the
     * no-notes toast and restores the buttons. Otherwise any playing file stops and all strings
     * and notes reset before the session takes over, so old sound and flashes do not mix with the
     * lesson. Play stays checked and acts as the stop button, record is disabled, and a one-time
     * hint appears on the first lesson.
     */
    private void iniciaLeccion(String nombre, boolean premium, CancionLeccion cancion) {
        // The activity may have closed while the lesson loaded off the main thread.
        if (isFinishing()) {
            return;
        }
        SesionLeccion sesion = cancion == null
                ? null : new SesionLeccion(cancion, oyenteLeccion, this::finalizaLeccion);
        if (sesion == null || !(sesion.tieneNotas())) {
            Toast.makeText(getApplicationContext(), R.string.no_notes, Toast.LENGTH_SHORT).show();
            ocultaControlesMp3();
            return;
        }
        if (reproduciendo) {
            gestorMidi.paraReproduccion();
            reproduciendo = Boolean.FALSE;
            reproduccionPausada = false;
        }
        reseteaCuerdas();
        gestorMidi.paraTodasNotas();
        nombreLeccion = nombre;
        demoPremium = premium;
        sesionLeccion = sesion;
        botonReproducir.setChecked(true);
        botonReproducir.setEnabled(true);
        botonGrabar.setEnabled(false);
        controlMp3.setVisibility(View.VISIBLE);
        tituloCancion.setText(nombreLeccionLegible(nombre));
        duracionMp3.setText(formateaTiempo(cancion.duracion));
        posicionActual.setText("00:00");
        barraMp3.setProgress(0);
        sesion.inicia();
        SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
        if (!prefs.getBoolean("leccion_aviso_visto_aprender", false)) {
            prefs.edit().putBoolean("leccion_aviso_visto_aprender", true).apply();
            Toast.makeText(getApplicationContext(), R.string.leccion_pulsa_notas, Toast.LENGTH_LONG).show();
        }
    }

    // Tells the active lesson which fret has been played
    private void notificaNotaTocada(int traste) {
        // A local copy is used so a session cleared meanwhile is not dereferenced. On the main
        // thread the result is kept: an accepted pulse stores its fret in trasteSeleccionado,
        // which dibujaTraste and actualizaTraste use to skip that flash once. From another thread
        // the pulse is posted and its result dropped.
        final SesionLeccion sesion = sesionLeccion;
        if (sesion != null && sesion.estaActiva()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                trasteSeleccionado = !sesion.registraPulsacion(traste) ? -1 : traste;
                return;
            }
            runOnUiThread(() -> {
                if (sesion.estaActiva()) {
                    sesion.registraPulsacion(traste);
                }
            });
        }
    }

    /**
     * Tags the root view with a content description once start-up is done, only in capture mode.
     */
    private void marcaCapturaLista() {
        if (modoCaptura) {
            View vista = findViewById(R.id.FrameLayout1);
            if (vista != null) {
                vista.setContentDescription("CAPTURA_LISTA");
            }
        }
    }

    /**
     * Stops the string's free-mode note if one is active and resets its fret and bend, so the next
     * touch starts fresh.
     */
    private void paraNotaLibreCuerda(int cuerda) {
        if (cuerda >= 0 && cuerda <= 3) {
            int nota = notasLibresActivas[cuerda];
            if (nota != -1) {
                gestorMidi.paraNotaLibre(cuerda, nota, esPizzicato);
            }
            notasLibresActivas[cuerda] = -1;
            trastesLibres[cuerda] = -1;
            inflexionesLibres[cuerda] = 0f;
        }
    }

    /**
     * Refills every note label for the current pack and language, then repositions them. Each
     * string reads the name table from a fixed offset plus the fret: packs 0 and 4 use 0, 7, 2 and
     * 9 for strings 0 to 3, packs 1 and 2 use 5, 0, 7 and 2, and pack 3 uses 9, 2, 7 and 0.
     * Example: pack 0, fret 1 of string 1 reads entry 8. Any other pack leaves the labels
     * unchanged.
     */
    void actualizaNombresNotas() {
        SharedPreferences sharedPreferences = getSharedPreferences("Preferencias", 0);
        // We read the package number
        int instrumento = sharedPreferences.getInt("pack_elegido", 0);
        int idiomaActual = sharedPreferences.getInt("idioma_elegido", 0);

        for (int i = 0; i < textosNotas.length; i++) {
            // We obtain the string for each note
            if (instrumento == 0 || instrumento == 4) {
                if (i < ConstantesYBancos.numeroTrastesPorCuerda) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i, idiomaActual));
                } else if (i < ConstantesYBancos.numeroTrastesPorCuerda * 2) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda + 7, idiomaActual));
                } else if (i < ConstantesYBancos.numeroTrastesPorCuerda * 3) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda * 2 + 2, idiomaActual));
                } else {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda * 3 + 9, idiomaActual));
                }
            } else if (instrumento == 1) {
                if (i < ConstantesYBancos.numeroTrastesPorCuerda) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i + 5, idiomaActual));
                } else if (i < ConstantesYBancos.numeroTrastesPorCuerda * 2) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda, idiomaActual));
                } else if (i < ConstantesYBancos.numeroTrastesPorCuerda * 3) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda * 2 + 7, idiomaActual));
                } else {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda * 3 + 2, idiomaActual));
                }

            } else if (instrumento == 2) {
                if (i < ConstantesYBancos.numeroTrastesPorCuerda) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i + 5, idiomaActual));
                } else if (i < ConstantesYBancos.numeroTrastesPorCuerda * 2) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda, idiomaActual));
                } else if (i < ConstantesYBancos.numeroTrastesPorCuerda * 3) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda * 2 + 7, idiomaActual));
                } else {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda * 3 + 2, idiomaActual));
                }

            } else if (instrumento == 3) {
                if (i < ConstantesYBancos.numeroTrastesPorCuerda) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i + 9, idiomaActual));
                } else if (i < ConstantesYBancos.numeroTrastesPorCuerda * 2) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda + 2, idiomaActual));
                } else if (i < ConstantesYBancos.numeroTrastesPorCuerda * 3) {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda * 2 + 7, idiomaActual));
                } else {
                    textosNotas[i].setText(ConstantesYBancos.dameNombreNota(i - ConstantesYBancos.numeroTrastesPorCuerda * 3, idiomaActual));
                }
            }

        }
        posicionaTextosNotas();
    }

    /**
     * Reads the chosen pack, stores it in packSonidos and loads its soundfonts; called off the
     * main thread from onResume and from the playback filter.
     */
    void cargaPack() {
        // Get the sound pack we have selected and load it
        SharedPreferences sharedPreferences = getSharedPreferences("Preferencias", 0);
        int instrumento = sharedPreferences.getInt("pack_elegido", 0);
        packSonidos = instrumento;
        gestorMidi.cargaFuenteToques(instrumento);
    }

    /**
     * Returns the vertical centre of a global fret index, in the same coordinates as touch y;
     * callers pass it where a height is expected.
     */
    private float dameXTraste(int traste) {
        int cuerda = dameCuerdaDeTraste(traste);
        return dameCentroTraste(cuerda, traste - cuerda * ConstantesYBancos.numeroTrastesPorCuerda);
    }

    // Vertical center of a fret of a string, or -1 if it does not exist
    private float dameCentroTraste(int cuerda, int traste) {
        // The index combines string and fret, so a fret past the end of one string lands on the
        // next string's first slot: (0, numeroTrastesPorCuerda) reads fret 0 of string 1.
        int indice = traste + cuerda * ConstantesYBancos.numeroTrastesPorCuerda;
        if (indice >= 0 && indice < paralelogramos.length) {
            Paralelogramo p = paralelogramos[indice];
            if (p != null) {
                return (p.ySuperior + p.yInferior) / 2f;
            }
        }
        return -1f;
    }

    // Loads a lesson off the main thread and sets everything up in the UI
    void cargaLeccion(final String nombre, final boolean premium) {
        // Both buttons stay disabled during the background load. Any Throwable from loading is
        // reported to Crashlytics and turns into a null song, which iniciaLeccion treats as a
        // lesson without notes.
        botonReproducir.setEnabled(false);
        botonGrabar.setEnabled(false);
        aplicacion.ejecutaTask(() -> {
            CancionLeccion cancion = null;
            try {
                cancion = CancionLeccion.carga(ViolinActivity.this, nombre, premium);
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
            CancionLeccion finalCancion = cancion;
            runOnUiThread(() -> iniciaLeccion(nombre, premium, finalCancion));
        });
    }

    /**
     * Creates the note labels and then the flash overlay, so the overlay is added later and draws
     * over the labels. When a flash goes out the string stops vibrating. Touches are taken on the
     * whole container, and ajustaLayout runs once after the first layout, when the container has a
     * size.
     */
    void creaDestellos() {
        creaTextosNotas();
        vistaDestellos = new VistaDestellos(this);
        vistaDestellos.ponAlApagarse(cuerda -> diapason.setCuerdaVibrando(cuerda, false));
        contenedorRelativo.addView(vistaDestellos, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        contenedorRelativo.requestLayout();

        contenedorRelativo.setOnTouchListener(this);
        contenedorRelativo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only once
                contenedorRelativo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ajustaLayout();
            }
        });
    }

    void creaTextosNotas() {
        // One label per fret, all with the same font; names and positions are filled in by
        // actualizaNombresNotas.
        Typeface tf = ResourcesCompat.getFont(this, R.font.sourcesanspro_regular);
        for (int i = 0; i < textosNotas.length; i++) {
            textosNotas[i] = new TextView(this);
            textosNotas[i].setTypeface(tf);
            contenedorRelativo.addView(textosNotas[i]);
        }
        actualizaNombresNotas();
    }

    /**
     * Lets the content draw behind the system bars, hides them and lets a swipe show them briefly.
     */
    void ocultaBarrasSistema() {
        // Fullscreen: system bars hidden, shown transiently by swipe
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controlador = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controlador.hide(WindowInsetsCompat.Type.systemBars());
        controlador.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    void muestraTextosNotas() {
        // We show the boxes that indicate the name of each note
        for (int i = 0; i < textosNotas.length; i++) {
            textosNotas[i].setVisibility(View.VISIBLE);
        }
    }

    void ocultaTextosNotas() {
        // We hide the boxes that indicate the name of each note
        for (int i = 0; i < textosNotas.length; i++) {
            textosNotas[i].setVisibility(View.GONE);
        }
    }

    /**
     * The field is cleared before detiene() so any callback fired while stopping sees no session;
     * onPause calls this too.
     */
    void paraLeccion() {
        if (sesionLeccion == null) {
            return;
        }
        SesionLeccion sesion = sesionLeccion;
        sesionLeccion = null;
        sesion.detiene();
        ocultaControlesMp3();
    }

    boolean muestraVip() {
        return muestraCartelVip(false);
    }

    /**
     * Starts the billing manager when it is not ready and, on an explicit purchase request,
     * refreshes it. An active offer replaces the normal price and adds its full price, discount,
     * end time and campaign. The result comes back with request code 766. Always returns true,
     * which callers treat as a promo shown.
     */
    boolean muestraCartelVip(boolean compra) {
        if (!(GestorCompras.get().estaListo())) {
            GestorCompras.get().arranca();
            if (compra) {
                GestorCompras.get().refresca();
            }
        }
        MuestraCartelVip vip = new MuestraCartelVip();
        String precio = GestorCompras.get().precio();
        OfertaCompra oferta = GestorCompras.get().ofertaActiva();
        if (oferta != null) {
            vip.oferta(oferta.getPrecioCompleto(), oferta.getPorcentaje(), oferta.getFinMillis(), oferta.getCampana());
            precio = oferta.getPrecio();
        }
        vip.openVipforResult(ViolinActivity.this, 766, new int[]{2}, precio, true, false);
        return true;
    }

    /**
     * Moves a string's existing flash to a fret. The index is clamped to the array, so -1 moves to
     * fret 0 of string 0. With somosTouch false the height is the fret centre, and heights below
     * the container are pulled up to its bottom. If the fret is the one the lesson just accepted,
     * the flash goes out instead and the marker is cleared.
     */
    public void actualizaTraste(int nota, float y, Boolean somosTouch) {
        // Nothing to draw on until creaParalelogramos has built the frets.
        if (paralelogramos[0] == null) {
            return;
        }
        int notaNew = Math.max(0, Math.min(nota, paralelogramos.length - 1));
        int cuerda = dameCuerdaDeTraste(notaNew);
        Paralelogramo t = paralelogramos[notaNew];
        if (!(somosTouch)) {
            y = (t.ySuperior + t.yInferior) / 2;
        }
        if (y > contenedorRelativo.getHeight()) {
            y = contenedorRelativo.getHeight();
        }
        if (notaNew == trasteSeleccionado) {
            trasteSeleccionado = -1;
            vistaDestellos.apaga(cuerda);
            return;
        }
        vistaDestellos.mueve(cuerda, t.dameXaPartirDeY((int) y), y);
    }

    /**
     * Half-second delay so the bars are hidden after the system has finished showing them.
     */
    void ocultaBarrasDiferido() {
        // Keep the bars hidden when they reappear for a short time
        handler.postDelayed(() -> ocultaBarrasSistema(), 500);
    }

    /**
     * Negative frets count as string 0, and anything from 3 × numeroTrastesPorCuerda up
     * counts as string 3.
     */
    public int dameCuerdaDeTraste(int traste) {
        // Example with numeroTrastesPorCuerda n: index n + 2 is on string 1 and index 3n on string
        // 3.
        int n = ConstantesYBancos.numeroTrastesPorCuerda;
        if (traste < n) {
            return 0;
        }
        if (traste >= n && traste < n * 2) {
            return 1;
        }
        if (traste >= n * 2 && traste < n * 3) {
            return 2;
        }
        return 3;
    }

    /**
     * Flash size and note-label offset: 17.5 % of the violin width, so 800 px gives 140 px.
     */
    public int dameTamanoToque() {
        return (int) (anchoViolin * 0.175f);
    }

    /**
     * Fret under a sliding finger. A point inside a parallelogram wins. Otherwise, with a current
     * key, the finger is kept on its string: the fret comes from the height (above the first fret
     * gives 0, below the last gives the last, a gap between frets gives -1), and the point counts
     * if its x lies within 75 % of the distance to the nearest neighbouring string at that height.
     * Example: a neighbour 80 px away allows 60 px of drift.
     */
    public int dameTeclaDeslizando(int x, int y, int teclaActual) {
        int trasteRecto = dameTeclaEvento(x, y, false);
        // Without a current key, or when the exact hit succeeded, the exact result is returned as
        // is.
        if (trasteRecto == -1 && teclaActual >= 0 && paralelogramos != null) {
            final int nTrastes = ConstantesYBancos.numeroTrastesPorCuerda;
            int cuerdaControl = dameCuerdaDeTraste(teclaActual);
            if (cuerdaControl >= 0 && cuerdaControl <= 3) {
                int inicio = cuerdaControl * nTrastes;
                final Paralelogramo primerTraste = paralelogramos[inicio];
                final Paralelogramo ultimoTraste = paralelogramos[inicio + nTrastes - 1];
                if (primerTraste != null && ultimoTraste != null) {
                    // Fret of the current string at the finger height
                    int trasteEnCuerda = 0;
                    if (y >= primerTraste.ySuperior) {
                        if (y <= ultimoTraste.yInferior) {
                            trasteEnCuerda = -1;
                            for (int t = 0; t < nTrastes; t++) {
                                Paralelogramo p = paralelogramos[inicio + t];
                                if (p != null && y >= p.ySuperior && y <= p.yInferior) {
                                    trasteEnCuerda = t;
                                    break;
                                }
                            }
                        } else {
                            trasteEnCuerda = nTrastes - 1;
                        }
                    }
                    if (trasteEnCuerda == -1) {
                        return -1;
                    }
                    int tecla = inicio + trasteEnCuerda;
                    final Paralelogramo pAnclaje = paralelogramos[tecla];
                    if (pAnclaje == null) {
                        return -1;
                    }
                    final float xProyectada = pAnclaje.dameXaPartirDeY(y);
                    // Horizontal distance to the neighbouring strings on the same fret
                    float radio = Float.MAX_VALUE;
                    for (int c = cuerdaControl - 1; c <= cuerdaControl + 1; c += 2) {
                        if (c >= 0 && c <= 3) {
                            final Paralelogramo pVecino = paralelogramos[c * nTrastes + trasteEnCuerda];
                            if (pVecino != null) {
                                radio = Math.min(radio, Math.abs(pVecino.dameXaPartirDeY(y) - xProyectada));
                            }
                        }
                    }
                    if (radio == Float.MAX_VALUE) {
                        return -1;
                    }
                    if (Math.abs(x - xProyectada) <= radio * 0.75f) {
                        return tecla;
                    }
                }
            }
            return -1;
        }
        return trasteRecto;
    }

    /**
     * Returns the first fret, in index order, whose parallelogram contains the point, or -1. Every
     * entry must be built; onTouch checks paralelogramos[0] before any call.
     */
    public int dameTeclaEvento(int x, int y, boolean includeMargin) {
        int trasteLuz = -1;
        for (int i = 0; i < paralelogramos.length; i++) {
            if (paralelogramos[i].puntoDentroParalelogramo(x, y)) {
                trasteLuz = i;
                break;
            }
        }
        return trasteLuz;
    }

    /**
     * On each string the value subtracted is the MIDI note of that string's fret 0. The result is
     * a global fret index, cuerda * numeroTrastesPorCuerda + fret. Example: pack 0, string 1,
     * note 64 gives 2 + numeroTrastesPorCuerda. Packs 0 and 4 share a tuning. Any other pack
     * or string returns 0. The result is not clamped; trasteParaNota rejects frets outside the
     * string.
     */
    public int dameTrasteAPartirdeNotaMidi(int cuerda, int nota) {
        if (packSonidos==0 || packSonidos==4) {
            if (cuerda == 0) {
                return nota - 55;
            } else if (cuerda == 1) {
                return nota - 62 + ConstantesYBancos.numeroTrastesPorCuerda;
            } else if (cuerda == 2) {
                return nota - 69 + ConstantesYBancos.numeroTrastesPorCuerda * 2;
            } else if (cuerda == 3) {
                return nota - 76 + (ConstantesYBancos.numeroTrastesPorCuerda * 3);
            }
        } else if (packSonidos==1) {
            if (cuerda == 0) {
                return nota - 48;
            } else if (cuerda == 1) {
                return nota - 55 + ConstantesYBancos.numeroTrastesPorCuerda;
            } else if (cuerda == 2) {
                return nota - 62 + (ConstantesYBancos.numeroTrastesPorCuerda * 2);
            } else if (cuerda == 3) {
                return nota - 69 + (ConstantesYBancos.numeroTrastesPorCuerda * 3);
            }
        }

        else if (packSonidos==2) {
            if (cuerda == 0) {
                return nota - 36;
            } else if (cuerda == 1) {
                return nota - 43 + ConstantesYBancos.numeroTrastesPorCuerda;
            } else if (cuerda == 2) {
                return nota - 50 + (ConstantesYBancos.numeroTrastesPorCuerda * 2);
            } else if (cuerda == 3) {
                return nota - 57 + ConstantesYBancos.numeroTrastesPorCuerda * 3;
            }
        }

        else if (packSonidos==3) {
            // Pack 3's strings start 5 semitones apart (28, 33, 38, 43), while the other packs'
            // start 7 apart.
            if (cuerda == 0) {
                return nota - 28;
            } else if (cuerda == 1) {
                return nota - 33 + ConstantesYBancos.numeroTrastesPorCuerda;
            } else if (cuerda == 2) {
                return nota - 38 + (ConstantesYBancos.numeroTrastesPorCuerda * 2);
            } else if (cuerda == 3) {
                return nota - 43 + ConstantesYBancos.numeroTrastesPorCuerda * 3;
            }
        }
        // Reached for packs outside 0 to 4 or strings outside 0 to 3.
        return 0;
    }

    /**
     * Lights a new flash on a fret's string and sets the string vibrating. dejarNota marks notes
     * from file playback: those always use the fret centre and are never suppressed. A live note
     * on the fret the lesson just accepted only vibrates the string, without a flash. The
     * accepted-fret marker is cleared on every call, so it suppresses at most one draw.
     */
    public void dibujaTraste(int nota, float y, boolean dejarNota, boolean tocaLibre) {
        if (paralelogramos[0] == null) {
            return;
        }
        int notaNew = Math.max(0, Math.min(nota, paralelogramos.length - 1));
        int cuerda = dameCuerdaDeTraste(notaNew);
        Paralelogramo t = paralelogramos[notaNew];
        // Outside free mode, or for notes coming from the MIDI playback, the flash goes to the fret center
        if (!modoLibreSolicitado || dejarNota) {
            y = (t.ySuperior + t.yInferior) / 2;
        }
        // Heights below the container are pulled up to its bottom.
        if (y > contenedorRelativo.getHeight()) {
            y = contenedorRelativo.getHeight();
        }
        boolean apagar = (!dejarNota) && (notaNew == trasteSeleccionado);
        trasteSeleccionado = -1;
        if (apagar) {
            diapason.setCuerdaVibrando(cuerda, true);
            return;
        }
        // The size is refreshed on each flash so it follows zoom changes.
        vistaDestellos.ponTamano(dameTamanoToque());
        vistaDestellos.enciende(cuerda, t.dameXaPartirDeY((int) y), y, dejarNota);
        // The string vibrates to indicate that it is being played
        diapason.setCuerdaVibrando(cuerda, true);
    }

    /**
     * Starts the player-bar clock for file playback; duracionTicks and duracionMs must already
     * hold the file length. The display is first reset to 00:00 on the main thread. Each run
     * converts the tick fraction into time: 960 of 3840 ticks with duracionMs 120000 gives 0.25 ×
     * 120 s = 30 s, shown as 00:30. When playback stops the clock cancels itself and hides the
     * control bar.
     */
    void iniciaCronometro(double duracion) {
        // We initialize the mp3 bar at 00:00
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        posicionActual.setText("00:00");
                        barraMp3.setProgress(0);
                    }
                });
            }
        }).start();

        actualizadorTiempo = new Runnable() {
            @Override
            public void run() {
                if (reproduciendo) {
                    final double ticksActual = gestorMidi.dameTickActual();
                    double posicionRelativa = ticksActual / duracionTicks;
                    int segundosTotales = (int) (posicionRelativa * duracionMs / 1000.0);
                    int segundos = segundosTotales % 60;
                    // If the computed time is past the file length, the display and the bar fall
                    // back to zero.
                    int mins = segundosTotales / 60 % 60;
                    // We are already at the end of the file
                    if (segundos * 1000 + 60000 * mins > duracionMs) {
                        contadorTicks = 0;
                        barraMp3.setProgress(0);
                        mins = 0;
                        segundos = 0;
                    }
                    // Reposted before the UI update; the run happens on handlerTiempo's thread, so
                    // UI changes go through runOnUiThread.
                    handlerTiempo.postDelayed(actualizadorTiempo, 500);
                    final int segundos1 = segundos;
                    final int mins1 = mins;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Skipped while the user drags the bar, so the thumb is not moved
                            // under the finger.
                            if (!arrastrandoBarra) {
                                posicionActual.setText(String.format("%02d:%02d", mins1, segundos1));
                                float progreso = (float) (ticksActual / duracionTicks * barraMp3.getMax());
                                barraMp3.setProgress((int) progreso);
                            }
                        }
                    });

                    contadorTicks += 1;
                } else {
                    detieneCronometro();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            controlMp3.setVisibility(View.GONE);
                        }
                    });
                }

            }
        };

        // A new Handler binds to the calling thread's Looper, so this must run on a thread that
        // has one; detieneCronometro removes callbacks from this handler.
        handlerTiempo = new Handler();
        // The first run happens directly on the calling thread.
        actualizaTiempo();
    }

    /**
     * Sizes the top bar and its buttons from the real screen size, recomputes the violin size, and
     * after the next layout rebuilds the frets, since they depend on sizes that only apply once
     * laid out.
     */
    void ajustaLayout() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        anchoPantalla = size.x;
        altoPantalla = size.y;

        final float density = getResources().getDisplayMetrics().density;

        // Space taken at the top by a display cutout
        int cutoutTop = 0;
        // Insets are null before the view is attached; then no cutout is assumed.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(barraBotones);
        if (insets != null) {
            cutoutTop = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top;
        }

        // Height of the top button bar: a twelfth of the screen, between 46dp and 64dp, never below the cutout
        int baseBarra = Math.max(altoPantalla / 12, (int) (46 * density));
        // Example at density 3 on a 2400 px tall screen: max(200, 138) = 200, then min(200, 192) =
        // 192 px, raised to the cutout height if that is taller.
        int altoBarra = Math.min(baseBarra, (int) (64 * density));
        altoBarra = Math.max(altoBarra, cutoutTop);
        ViewGroup.LayoutParams barLP = barraBotones.getLayoutParams();
        if (barLP.height != altoBarra) {
            barLP.height = altoBarra;
            barraBotones.setLayoutParams(barLP);
        }
        calculaDimensiones();
        alturaDiapasonPx = (int) alturaViolin;
        float minimoZoom = 24 * density;
        int inicioBotones = 0;
        // A cutout taller than 24 dp pushes the buttons 150 dp in from the left.
        if (cutoutTop > minimoZoom) {
            inicioBotones = (int) (150 * density);
        }
        int margenLateral = (int) (8 * density);
        // Half the width, minus that offset and an 8 dp margin, holds three square buttons.
        // Example at 1080 px and density 3: area 516, theoretical size (516 − 54) / 3 = 154,
        // capped at 72 % of the 192 px bar, so 138 px.
        int areaBotones = (anchoPantalla - inicioBotones) / 2 - margenLateral;
        float tamBotonTeoric = (areaBotones - 6 * 3 * density) / 3f;
        float minimoBoton = 20 * density;
        // The gap that follows is min(0.30 × 138, max((516 − 3 × 138) / 2, 12)) = 41 px in that
        // example.
        int tamBoton = (int) Math.min(altoBarra * 0.72f, Math.max(tamBotonTeoric, minimoBoton));
        // Space between buttons proportional to their size
        int margenIzquierdo = (int) Math.min(tamBoton * 0.30f, Math.max((areaBotones - tamBoton * 3f) / 2f, 4 * density));
        // Only the settings and play buttons get the gap, as a right margin.
        Button[] botones = {botonAjustes, botonReproducir, botonGrabar, botonInstrumento};
        for (Button btn : botones) {
            ViewGroup.LayoutParams lp = btn.getLayoutParams();
            lp.height = tamBoton;
            lp.width = tamBoton;
            btn.setLayoutParams(lp);
        }
        ((ViewGroup.MarginLayoutParams) botonAjustes.getLayoutParams()).setMargins(0, 0, margenIzquierdo, 0);
        ((ViewGroup.MarginLayoutParams) botonReproducir.getLayoutParams()).setMargins(0, 0, margenIzquierdo, 0);

        botonAjustes.requestLayout();
        botonReproducir.requestLayout();

        // The pizzicato button also scales with the button size
        int anchoPizz = (int) Math.min(tamBoton * 4.4375f * 0.55f, Math.max(areaBotones - tamBoton - margenIzquierdo, minimoBoton));
        // The pizzicato toggle keeps a 4.4375 to 1 ratio: in the example min(336.8, max(516 − 138
        // − 41, 60)) = 336 px wide and 75 px tall.
        ViewGroup.LayoutParams pLayoutParams = botonPizzicato.getLayoutParams();
        pLayoutParams.width = anchoPizz;
        pLayoutParams.height = (int) (anchoPizz / 4.4375f);
        ((ViewGroup.MarginLayoutParams) pLayoutParams).setMargins(margenIzquierdo, 0, 0, 0);
        botonPizzicato.setLayoutParams(pLayoutParams);

        // The side zoom button and navigator scale with the screen
        float anchoCuadrante = anchoPantalla / 7f;
        float anchoCuadranteDp = anchoCuadrante - 10 * density;
        // Zoom button: a seventh of the screen width minus 10 dp, or a third of what a fifth of
        // the scroll height leaves after 10 dp and 20 dp, whichever is smaller, and never below 24
        // dp. The navigator matches its width and is 2.6 times as tall.
        int tamBotonZoom = Math.max((int) minimoZoom, (int) Math.min(anchoCuadranteDp, (scrollViolin.getHeight() / 5f - 10 * density - minimoBoton) / 3f));
        ViewGroup.LayoutParams zoomLP = botonZoom.getLayoutParams();
        zoomLP.height = tamBotonZoom;
        zoomLP.width = tamBotonZoom;
        botonZoom.setLayoutParams(zoomLP);

        ViewGroup.LayoutParams navegadorLayoutParams = navegador.getLayoutParams();
        navegadorLayoutParams.width = tamBotonZoom;
        navegadorLayoutParams.height = (int) (tamBotonZoom * 2.6f);
        navegador.setLayoutParams(navegadorLayoutParams);

        contenedorRelativo.requestLayout();
        // One-shot listener: creaParalelogramos needs the violin size and offset computed above,
        // after the new sizes are laid out.
        contenedorRelativo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once
                contenedorRelativo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                creaParalelogramos();
            }
        });
    }

    /**
     * Runs the clock once on the current thread; later runs are posted by the runnable itself.
     */
    void actualizaTiempo() {
        actualizadorTiempo.run();
    }

    void detieneCronometro() {
        handlerTiempo.removeCallbacks(actualizadorTiempo);
    }

    /**
     * For non-premium users in the foreground, asks the ad manager for an interstitial. When none
     * is available the rating prompt is tried, then the VIP offer, and whichever shows marks the
     * ad clock as if an ad had shown. Exceptions are logged and swallowed.
     */
    public void muestraSiProcedeInterstitial() {
        if (!esPremium) {
            try {
                boolean estamosEnPrimerPlano = appEnPrimerPlano(this);
                if (estamosEnPrimerPlano) {
                    ResultadoIntersticial resultIntersticial = GestorAnuncios.get().intersticial().muestraSiProcede(this);
                    if (resultIntersticial == ResultadoIntersticial.SIN_ANUNCIO) {
                        // No interstitial available: ask for the vote, and if it is not shown, show the premium offer
                        boolean voto = ControlVoto.pideVoto(false, this, this);
                        boolean historial = false;
                        if (!(voto)) {
                            historial = muestraVip();
                        } else {
                            historial = voto;
                        }
                        if (historial) {
                            GestorAnuncios.get().reloj().PonTiempoUltimoAnuncio();
                        }
                    }
                }
            } catch (Exception e) {
                ConstantesYBancos.Logg("error en muestrasiprocede " + e.toString());
                return;
            }
        }
    }

    /**
     * Two-step tutorial on the play and instrument buttons under the id "tutorialb"; onCreate
     * checks hasFired on that id to choose between this tutorial and the what's-new screen.
     */
    public void muestraSiProcedeTipInicial() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(150L);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(ViolinActivity.this, "tutorialb");
        sequence.setConfig(config);

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(ViolinActivity.this)
                        .setSkipText(getResources().getString(R.string.showcase_skip))
                        .setTarget(botonReproducir)
                        .setShapePadding(25)
                        .setDismissText(getResources().getString(R.string.showcase_next))
                        .setTitleText(getResources().getString(R.string.showcase_lessons_title))
                        .setContentText(getResources().getString(R.string.showcase_lessons_content))
                        .withCircleShape()
                        .setDismissOnTargetTouch(true)
                        .setTargetTouchable(true)
                        .build()
        );

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(ViolinActivity.this)
                        .setTarget(botonInstrumento)
                        .setShapePadding(25)
                        .setDismissText(getResources().getString(R.string.showcase_finish))
                        .setTitleText(getResources().getString(R.string.showcase_instrument_title))
                        .withCircleShape()
                        .setDismissOnTargetTouch(true)
                        .setTargetTouchable(true)
                        .build()
        );

        sequence.start();
    }

    /**
     * Applies the pack's visual style to the fretboard and the navigator; either may still be null
     * during start-up.
     */
    void aplicaEstilo() {
        SharedPreferences sp = getSharedPreferences("Preferencias", 0);
        EstiloInstrumento e = EstiloInstrumento.porPack(sp.getInt("pack_elegido", 0));
        if (diapason != null) {
            diapason.setEstilo(e);
        }
        if (navegador != null) {
            navegador.ponEstilo(e);
        }
    }

    // Computes the violin size from the visible area and the zoom level
    void calculaDimensiones() {
        // Fits the violin to the scroll view. minimo is the visible height divided by 3.1015775 ×
        // 1.1 × the width, capped at 1; zoom 0.4 maps to that fraction of the width and 1.0 to the
        // full width. Example: 1080 × 2000 px gives minimo ≈ 0.543, so at zoom 0.4 the violin is
        // about 586 px wide and 1885 px tall, centred with a 247 px offset, and the container
        // keeps the 2000 px visible height.
        int ancho = scrollViolin.getWidth();
        int alto = scrollViolin.getHeight();
        // Before the first layout the scroll view has width 0, so the screen width is used.
        if (ancho <= 0) {
            ancho = anchoPantalla;
        }
        // Without a height nothing changes and the frets stay as they were.
        if (ancho > 0 && alto > 0) {
            float zoom = getSharedPreferences("Preferencias", 0).getFloat("nivelZoomViolin", zoomPredeterminado());
            float altoF = alto;
            float anchoF = ancho;
            float minimo = Math.min(1f, altoF / (3.1015775f * anchoF * 1.1f));
            anchoViolin = (minimo + (1f - minimo) * Math.max(0f, Math.min(1f, (zoom - 0.4f) / 0.6f))) * anchoF;
            alturaViolin = 3.2157362f * anchoViolin;
            desplazamientoX = (int) ((anchoF - anchoViolin) / 2f);
            // The container, fretboard and flash view all get the taller of the violin and the
            // visible area, so a short violin still fills the screen.
            int altura = (int) Math.max(alturaViolin, altoF);
            ViewGroup.LayoutParams lpContenedor = contenedorRelativo.getLayoutParams();
            lpContenedor.height = altura;
            contenedorRelativo.setLayoutParams(lpContenedor);
            ViewGroup.LayoutParams lpDiapason = diapason.getLayoutParams();
            lpDiapason.height = altura;
            diapason.setLayoutParams(lpDiapason);
            ViewGroup.LayoutParams lpDestellos = vistaDestellos.getLayoutParams();
            lpDestellos.height = altura;
            vistaDestellos.setLayoutParams(lpDestellos);
            diapason.setAnchoViolin(anchoViolin);
            aplicaEstilo();
            // The navigator gets the content and visible heights and the current scroll offset to
            // show where the view is.
            if (navegador != null) {
                navegador.ponMedidas(altura, alto);
                navegador.ponPosicion(scrollViolin.getScrollY());
            }
        }
    }

    /**
     * Dispatches activity results by request code: 11 song list, 358 instrument selector,
     * CODIGO_SI_VOTO rating, 766 VIP offer and 767 settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            // Back from the song list
            if (resultCode != RESULT_OK) {
                // Cancelled list: both buttons are restored and the playing state cleared.
                botonReproducir.setChecked(false);
                botonReproducir.setEnabled(true);
                botonGrabar.setEnabled(true);
                reproduciendo = Boolean.FALSE;
                reproduccionPausada = false;
                return;
            }
            // The privacy option was chosen in the list: the time is noted, so onResume does not
            // restart ads again within 30 s, and the options are shown.
            if (data.getBooleanExtra(claveDialogo, false)) {
                momentoUltimoAnuncio = SystemClock.elapsedRealtime();
                muestraOpcionesPrivacidad();
                botonReproducir.setChecked(false);
                botonReproducir.setEnabled(true);
                botonGrabar.setEnabled(true);
                return;
            }
            int codigo = data.getIntExtra("codigo", 0);
            // Both buttons are disabled while the chosen song is prepared.
            botonReproducir.setEnabled(false);
            botonGrabar.setEnabled(false);
            botonGrabar.setChecked(false);
            botonReproducir.setChecked(false);
            String nombreArchivo = data.getStringExtra("nombre_archivo");
            boolean atras = data.getBooleanExtra("backpressed", false);
            boolean premium = data.getBooleanExtra("demo_premium", false);
            // The chosen file name is stored under nombre_archivo_reproducir before playback
            // starts.
            SharedPreferences.Editor editor = getSharedPreferences("Preferencias", 0).edit();
            editor.putString("nombre_archivo_reproducir", nombreArchivo);
            editor.apply();
            if (!atras) {
                // A demo opened in "aprender" mode runs as a lesson; any other choice plays on a
                // new thread through ReproduceCancionTask. A back press plays nothing.
                if (codigo == ReproduceCancionTask.CODIGO_DEMO && "aprender".equals(data.getStringExtra("modo"))) {
                    cargaLeccion(nombreArchivo, premium);
                    return;
                }
                new Thread(new ReproduceCancionTask(this, codigo, premium)).start();
            }
        } else if (requestCode == 358) {
            // Back from the instrument selector
            if (resultCode == RESULT_OK) {
                // Selector results: the VIP button opens the offer with a billing refresh, the
                // privacy key shows the options, and a plain return may show an interstitial.
                if (data.getBooleanExtra("pulsado_vip", false)) {
                    muestraCartelVip(true);
                    return;
                }
                if (data.getBooleanExtra(claveDialogo, false)) {
                    momentoUltimoAnuncio = SystemClock.elapsedRealtime();
                    muestraOpcionesPrivacidad();
                    return;
                }
                muestraSiProcedeInterstitial();
            }
        } else if (requestCode == CODIGO_SI_VOTO) {
            if (resultCode == RESULT_OK && data.getBooleanExtra(ConstantesYBancos.claveDeterminarVotarSocial, false)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Google Play required", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 766) {
            // Back from the VIP offer
            if (resultCode == RESULT_OK && !GestorCompras.get().compraPremium(this)) {
                // Shown when compraPremium returns false after the offer returned OK.
                ConstantesYBancos.muestraAvisoCompraSinRespuesta(this);
            }
        } else if (requestCode == 767 && data != null) {
            // Back from the settings
            if (data.getBooleanExtra(Settings.EXTRA_PULSADO_VIP, false)) {
                // From the settings the VIP button wins over everything else. Otherwise labels are
                // refreshed, a mode change is applied unless recording, resetting all strings and
                // notes so nothing from the old mode keeps sounding, and changed note settings may
                // show an interstitial.
                muestraCartelVip(true);
                return;
            }
            actualizaNombresNotas();
            if (data.getBooleanExtra(Settings.EXTRA_CAMBIADO_MODO, false) && !grabando) {
                modoLibreSolicitado = modoLibre = getSharedPreferences("Preferencias", 0).getBoolean("modoLibre", false);
                reseteaCuerdas();
                gestorMidi.paraTodasNotas();
            }
            if (data.getBooleanExtra(Settings.EXTRA_CAMBIADO_NOTAS, false)) {
                muestraSiProcedeInterstitial();
            }
        }
    }

    // Shows the privacy options and restarts the ads with the new consent
    private void muestraOpcionesPrivacidad() {
        // Shows the privacy options, then restarts the ad manager, then attaches the banner once
        // it is ready, if the activity is still alive and the user is not premium.
        GestorAnuncios.get().mostrarOpcionesPrivacidad(this, () ->
                GestorAnuncios.get().arranca(this, () -> {
                    if (!isFinishing() && !isDestroyed() && !esPremium) {
                        muestraBanner();
                    }
                }));
    }

    @Override
    public void onClick(View view) {
        // Buttons do nothing until the start-up timer sets listo.
        if (!listo) {
            return;
        }
        switch (view.getId()) {
            case R.id.pizzicato:
                // Only the flag changes; notes already sounding keep their stream.
                esPizzicato = botonPizzicato.isChecked();
                break;
            case R.id.play:
                // Pressing play during a lesson stops it
                if (sesionLeccion != null) {
                    paraLeccion();
                    muestraSiProcedeInterstitial();
                    break;
                }
                // Not playing: play stays checked and both buttons are disabled while the song
                // list is open, and the interstitial is preloaded meanwhile.
                if (!(reproduciendo)) {
                    botonReproducir.setChecked(true);
                    botonReproducir.setEnabled(false);
                    botonGrabar.setEnabled(false);

                    Intent i = new Intent(ViolinActivity.this, ListadoPlayParaFragmentos.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(i, 11);
                    GestorAnuncios.get().intersticial().precargaSiNecesario();
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                } else {
                    // Playing: the file stops, record is enabled again and an interstitial may
                    // show. The end-of-file sync reaches this branch by clicking play.
                    if (reproduciendo) {
                        // Pressed while playing: stop the song
                        gestorMidi.paraReproduccion();
                        reproduciendo = Boolean.FALSE;
                        reproduccionPausada = false;
                        botonGrabar.setEnabled(true);
                        muestraSiProcedeInterstitial();
                    }

                }
                break;
            case R.id.record:
                // Start: beep, new recording tracks at 120 bpm, play disabled. Stop: play enabled,
                // and the file is written only when at least one note-on was recorded.
                if (!(grabando)) {
                    reproductorBeep.start();
                    gestorMidi.iniciaArchivoMidi(120);
                    grabando = Boolean.TRUE;
                    botonReproducir.setEnabled(false);

                } else {
                    grabando = Boolean.FALSE;
                    botonReproducir.setEnabled(true);
                    // Only save the file if some note was recorded
                    int cantidad = gestorMidi.dimeNumeroTeclasGrabadas();
                    if (cantidad != 0) {
                        gestorMidi.grabaArchivoMidi();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.no_notes, Toast.LENGTH_SHORT).show();
                        botonReproducir.setEnabled(true);
                    }

                }

                break;
            case R.id.selectorInstrumento:
                // Blocked while recording; the recorded tracks got their program when recording
                // started.
                if (grabando) {
                    Toast.makeText(ViolinActivity.this, R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Premium is reread from the preferences before it is passed to the selector.
                esPremium = (getSharedPreferences("Preferencias", 0).getBoolean("premium", false));

                ParametrosInstrumentos parametros = new ParametrosInstrumentos();
                parametros.setCodigoRewarded("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                parametros.setClavePack("pack_elegido"); // Key in the shared preferences where the selected pack is stored
                parametros.setClaveDialogoPersonalizado(claveDialogo);
                parametros.setEsVIP(esPremium);
                parametros.setPortrait(Boolean.TRUE);
                parametros.setMostrarCategoriaPrincipal(false);
                parametros.setModoLista(true);
                SelectorInstrumento selectorInstrumento = new SelectorInstrumento(this, parametros);
                // Two categories, then five instruments whose first two arguments equal their pack
                // number, 0 to 4; pack 4 is a second violin entry.
                selectorInstrumento.addCategoria(0, R.string.advanced, true, -1);
                selectorInstrumento.addCategoria(1, R.string.subcategory_all, false, 0);

                selectorInstrumento.anadeInstrumento(0, 0, getString(R.string.violin), R.drawable.icon_violin, false, false, 0, 0, 1);
                selectorInstrumento.anadeInstrumento(1, 1, getString(R.string.viola), R.drawable.icon_viola, false, true, 0, 0, 1);
                selectorInstrumento.anadeInstrumento(2, 2, getString(R.string.cello), R.drawable.icon_cello, false, true, 0, 0, 1);
                selectorInstrumento.anadeInstrumento(3, 3, getString(R.string.contrabass), R.drawable.icon_contrabass, false, true, 0, 0, 1);
                selectorInstrumento.anadeInstrumento(4, 4, getString(R.string.violin) + " 2", R.drawable.icon_violin, false, true, 0, 0, 1);

                // The selector returns with request code 358.
                selectorInstrumento.muestraPantallaInstrumentos(358, 3);
                GestorAnuncios.get().intersticial().precargaSiNecesario();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The banner controller is created and measured before the layout is set, so the top bar
        // can reserve its height.
        aplicacion = (MyApplication) getApplicationContext();

        ocultaBarrasSistema();

        bannerAnuncio = GestorAnuncios.get().nuevoBanner();
        alturaBanner = bannerAnuncio.alturaPx(this);

        super.onCreate(savedInstanceState);
        modoCaptura = false;

        final SharedPreferences sharedPreferences = getSharedPreferences("Preferencias", 0);
        ultimaDescargaServidor = sharedPreferences.getLong("t_ultima_descarga_servidor", 0);
        // StartupTask runs through the application's executor while the layout is inflated.
        aplicacion.ejecutaTask(new StartupTask(this));

        setContentView(R.layout.main);

        barraSuperior = findViewById(R.id.barrasuperior);
        LinearLayout completo = findViewById(R.id.completo);

        esPremium = sharedPreferences.getBoolean("premium", false);
        // Entitlement changes at runtime: losing premium restores the banner bar and attaches a
        // banner, gaining it hides the bar. The ad manager is told in both cases, and layout
        // errors are ignored.
        GestorCompras.get().setOnEstadoDerechos((sku, activo) -> {
            if (!activo) {
                esPremium = Boolean.FALSE;
                try {
                    alturaBanner = bannerAnuncio.alturaPx(this);
                    ViewGroup.LayoutParams layoutParams = barraSuperior.getLayoutParams();
                    layoutParams.height = alturaBanner;
                    barraSuperior.setLayoutParams(layoutParams);
                    barraSuperior.setVisibility(View.VISIBLE);
                    muestraBanner();
                } catch (Exception e) {
                }
                GestorAnuncios.get().notificaPremiumRevocado();
            } else {
                esPremium = Boolean.TRUE;
                try {
                    barraSuperior.setVisibility(View.GONE);
                } catch (Exception e) {
                }
                GestorAnuncios.get().notificaPremiumComprado();
            }
        });
        // Purchase results only matter on error; error codes 1 and 7 get no warning, every other
        // code shows the no-response notice.
        GestorCompras.get().setOnResultadoCompra(new OnResultadoCompra() {
            @Override
            public void onCompletada(String sku) {
            }

            @Override
            public void onCancelada() {
            }

            @Override
            public void onPendiente(String sku) {
            }

            @Override
            public void onError(int codigoError, int codigoBilling, String mensajeError) {
                if (codigoError != 1 && codigoError != 7) {
                    ConstantesYBancos.muestraAvisoCompraSinRespuesta(ViolinActivity.this);
                }
            }
        });
        // Attaches the billing listeners to this activity.
        GestorCompras.get().ataListenersA(this);

        ViewGroup.MarginLayoutParams pars = (ViewGroup.MarginLayoutParams) completo.getLayoutParams();

        // Non-premium start: the top bar takes the banner height and the timers below drive the
        // splash and the start promo.
        if (!(esPremium)) {
            // Room for the banner
            ViewGroup.LayoutParams layoutParams = barraSuperior.getLayoutParams();
            layoutParams.height = alturaBanner;
            barraSuperior.setLayoutParams(layoutParams);
            pars.bottomMargin = alturaBanner;
            completo.setLayoutParams(pars);

            // Timers run on their own thread, so each one posts its work to the main thread.
            new Timer().schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // At retardoAnuncio + 600 ms the splash fades out and touches and
                            // buttons start working. The start promo shows only after the tutorial
                            // has run, when the earlier timer set estadoBanner to 2, no what's-new
                            // screen is due, the app is in the foreground and more than 25 s
                            // passed since the last interruption.
                            controladorAnimacion.setVisible(false, 800L);
                            listo = inicioListo = Boolean.TRUE;
                            marcaCapturaLista();

                            if (new MaterialShowcaseSequence(ViolinActivity.this, "tutorialb").hasFired()) {
                                if (estadoBanner == 2) {
                                    SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
                                    ViolinActivity.this.ejecuciones = prefs.getInt("ejecuciones", 0);
                                    if (!(creaNovedades().toca())) {
                                        if (appEnPrimerPlano(ViolinActivity.this)
                                                && GestorAnuncios.get().reloj().tiempoDesdeUltimaInterrupcion() > 25000L
                                                && muestraVip()) {
                                            GestorAnuncios.get().reloj().marcaPromoPropia();
                                        }
                                    }
                                    estadoBanner = 0;
                                }
                            }
                        }
                    });
                }
            }, retardoAnuncio + 600);

            momentoArranque = System.currentTimeMillis();

            if (!(esPremium)) {
                pars.bottomMargin = 0;
                completo.setLayoutParams(pars);
                // At retardoAnuncio − 1000 ms this enables the start promo when the app is in the
                // foreground, the last ad was more than 25 s ago and the user is not premium.
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
                                anuncioInicial = prefs.getInt("anuncio_inicial_nuevo", 1);
                                long tiempoDesdeAnuncio = GestorAnuncios.get().reloj().tiempoDesdeUltimoAnuncio();
                                if (appEnPrimerPlano(ViolinActivity.this) && tiempoDesdeAnuncio > 25000 && !(esPremium)) {
                                    estadoBanner = 2;
                                }
                            }
                        });
                    }
                }, retardoAnuncio - 1000);
            }

        } else if (esPremium) {
            // Premium start: only the splash hides, after a fixed 3 s, and inicioListo stays
            // false.
            new Timer().schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            controladorAnimacion.setVisible(false, 800L);
                            listo = Boolean.TRUE;
                            marcaCapturaLista();
                        }
                    });
                }
            }, 3000L);
        }

        // First start: tutorial; later: what's new
        new Timer().schedule(new TimerTask() {
            // At retardoAnuncio + 500 ms: the tutorial while it has not run, otherwise the
            // what's-new screen, which counts as an own promo when shown.
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!(new MaterialShowcaseSequence(ViolinActivity.this, "tutorialb").hasFired())) {
                            muestraSiProcedeTipInicial();
                            return;
                        }
                        if (creaNovedades().muestraSiProcede(new Novedades.Presentador() {
                            @Override
                            public boolean muestra(View contenido) {
                                return creaDialogoScroll(ViolinActivity.this, contenido) != null;
                            }
                        })) {
                            GestorAnuncios.get().reloj().marcaPromoPropia();
                        }
                    }
                });
            }
        }, retardoAnuncio + 500);

        scrollViolin = findViewById(R.id.scrollViolin);
        // User scrolling is turned off; the fretboard moves through the navigator callback and the
        // programmatic scrolls of the lesson and zoom code.
        scrollViolin.setScrollEnabled(false);

        navegador = findViewById(R.id.navegadorViolin);
        navegador.ponColorAcento(getResources().getColor(R.color.color_accent));
        navegador.ponOyente(new NavegadorViolin.AlMover() {
            @Override
            public void mueveA(int posicion) {
                scrollViolin.scrollTo(0, posicion);
            }
        });
        // Keeps the navigator in sync with any scroll, whatever caused it.
        scrollViolin.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (navegador != null) {
                    navegador.ponPosicion(scrollViolin.getScrollY());
                }
            }
        });

        botonZoom = findViewById(R.id.botonZoom);
        botonZoom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                muestraDialogoZoom();
            }
        });

        textoAnimacion = AnimationUtils.loadAnimation(this, R.anim.disappear);
        controladorAnimacion = AnimationHelper.inflateAndCreateController(this, (FrameLayout) findViewById(R.id.FrameLayout1));
        // The splash starts visible unless in capture mode; the start-up timers hide it.
        controladorAnimacion.setVisible(!modoCaptura, 0L);

        botonGrabar = findViewById(R.id.record);
        botonGrabar.setOnClickListener(this);

        botonReproducir = findViewById(R.id.play);
        botonReproducir.setOnClickListener(this);

        botonInstrumento = findViewById(R.id.selectorInstrumento);
        botonInstrumento.setOnClickListener(this);

        // Sound played when the recording starts
        if (reproductorBeep != null) {
            // A previous beep player is released before a new one replaces it.
            reproductorBeep.release();
        }
        reproductorBeep = MediaPlayer.create(this, R.raw.beep);
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        contenedorRelativo = findViewById(R.id.viewRelativa);
        diapason = findViewById(R.id.view);

        botonAjustes = findViewById(R.id.botonaco);
        botonAjustes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ViolinActivity.this, Settings.class);
                intent.putExtra(Settings.EXTRA_GRABANDO, grabando);
                startActivityForResult(intent, 767);
                GestorAnuncios.get().intersticial().precargaSiNecesario();
            }
        });

        botonPizzicato = findViewById(R.id.pizzicato);
        botonPizzicato.setOnClickListener(this);
        barraBotones = findViewById(R.id.barra_botones);

        creaDestellos();

        controlMp3 = findViewById(R.id.controlMP3);
        controlMp3.setVisibility(View.GONE);
        tituloCancion = findViewById(R.id.tituloCancionMp3);
        posicionActual = findViewById(R.id.posicionActualMp3);
        duracionMp3 = findViewById(R.id.duracionMP3);
        barraMp3 = findViewById(R.id.barraMP3);
        // Returning true swallows touches during a lesson so the bar cannot be dragged; otherwise
        // the SeekBar handles them.
        barraMp3.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The bar cannot be dragged during a lesson
                return sesionLeccion != null;
            }
        });

        barraMp3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging during playback the time label previews the target: progress 50 of
            // 100 with duracionMs 180000 gives 90 s, shown as 01:30.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    if (reproduciendo) {
                        double fraccion = seekBar.getProgress() * 1f / seekBar.getMax();
                        float segundosTotales = (float) (fraccion * duracionMs) / 1000f;
                        int segundos = (int) segundosTotales % 60;
                        int minutos = (int) (segundosTotales / 60f % 60f);
                        posicionActual.setText(String.format("%02d:%02d", minutos, segundos));
                    }
                } catch (Exception e) {
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                arrastrandoBarra = true;
            }

            // On release the playback jumps to the same fraction of the file in ticks and all
            // flashes are cleared; errors are ignored and the drag flag is cleared in every case.
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Move the playback to the chosen position
                try {
                    if (reproduciendo) {
                        float fraccion = (1f * seekBar.getProgress()) / seekBar.getMax();
                        double posicionTicks = fraccion * duracionTicks;
                        gestorMidi.ponPosicionStreamArchivo(posicionTicks);
                        apagaTodo();
                    }
                } catch (Exception e) {
                }
                arrastrandoBarra = false;
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed only for non-premium users; destruyeBass frees BASS on its own
        // thread.
        if (!esPremium) {
            if (bannerAnuncio != null) {
                bannerAnuncio.destroy();
            }
        }
        if (gestorMidi != null) {
            gestorMidi.destruyeBass();
        }
        if (reproductorBeep != null) {
            reproductorBeep.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume panel shows the system bars, so they are hidden again after half a second.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // The volume panel shows the system bars: hide them again
            handler.postDelayed(() -> ocultaBarrasSistema(), 500);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The lesson stops first so its callbacks do not run while the screen is away.
        paraLeccion();
        enPausa = Boolean.TRUE;
        enSegundoPlano = false;
        // Records the last use and restarts the notification interval checks.
        if (notificaciones != null) {
            notificaciones.actualizarUltimoUso();
            notificaciones.inicializaComprobacionIntervalos();
        }

        // Playing and recording are switched off in the UI; the recording is not written to a
        // file.
        if (reproduciendo) {
            reproduciendo = false;
            reproduccionPausada = false;
            botonReproducir.setChecked(false);
            botonGrabar.setEnabled(true);
        }

        if (grabando) {
            grabando = false;
            botonGrabar.setChecked(false);
            botonReproducir.setEnabled(true);
        }

        // BASS is torn down through the application's executor; onResume initialises it again when
        // BASS_IsStarted reports 0.
        aplicacion.ejecutaTask(new Runnable() {
            public void run() {
                gestorMidi.destruyeBass();
            }
        });

        // Counters and flags saved for the next start.
        SharedPreferences.Editor editor = getSharedPreferences("Preferencias", 0).edit();
        editor.putInt("ejecuciones", ejecuciones);
        editor.putBoolean("esta_grabando_save", grabando);
        editor.putBoolean("no_respondido", noRespondido);
        editor.putBoolean("notasMostradas", notasMostradas);
        editor.putBoolean("havotado", haVotado);
        editor.apply();

        grabando = false;
        reproduciendo = false;
        reproduccionPausada = false;

        if (pendiente) {
            pendiente = false;
        }
        if (bannerAnuncio != null) {
            bannerAnuncio.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Billing is refreshed on every return, and the notification checks restart.
        super.onResume();
        GestorCompras.get().refresca();
        if (notificaciones != null) {
            notificaciones.actualizarUltimoUso();
            notificaciones.inicializaComprobacionIntervalos();
        }
        if (enPausa) {
            botonGrabar.setChecked(false);
        }
        // Start bass and load the pack off the main thread
        aplicacion.ejecutaTask(new Runnable() {
            // BASS is initialised if needed and the pack loaded off the main thread; labels and
            // style are updated on the main thread afterwards.
            public void run() {
                if (gestorMidi.isBassStarted() == 0) {
                    gestorMidi.inicializaBass();
                }
                cargaPack();
                runOnUiThread(new Runnable() {
                    public void run() {
                        actualizaNombresNotas();
                        aplicaEstilo();
                    }
                });
            }
        });

        // Every resume starts from a stopped, non-recording state with both buttons enabled and
        // unchecked.
        reproduciendo = Boolean.FALSE;
        reproduccionPausada = false;
        grabando = Boolean.FALSE;
        enPausa = Boolean.FALSE;

        botonGrabar.setEnabled(true);
        botonGrabar.setChecked(false);
        botonReproducir.setEnabled(true);
        botonReproducir.setChecked(false);

        // We load some parameters of preferences
        SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
        ejecuciones = prefs.getInt("ejecuciones", 0);

        esPremium = (prefs.getBoolean("premium", false));

        if (!(esPremium)) {
            if (bannerAnuncio != null) {
                bannerAnuncio.resume();
            }
            // Restart the ads that were pending, at most every 30 seconds
            long ahora = SystemClock.elapsedRealtime();
            // Ads are restarted only when pending, unable to request and more than 30 s after the
            // last restart; the banner is attached once ready.
            if (pendienteAnuncio && !GestorAnuncios.get().puedeSolicitarAnuncios() && (ahora - momentoUltimoAnuncio) > 30000) {
                momentoUltimoAnuncio = ahora;
                GestorAnuncios.get().arranca(this, () -> {
                    if (!isFinishing() && !isDestroyed() && !esPremium) {
                        muestraBanner();
                    }
                });
            }
        }

        // Note labels follow the saved notasMostradas flag.
        notasMostradas = prefs.getBoolean("notasMostradas", true);
        if (notasMostradas) {
            muestraTextosNotas();
        } else {
            ocultaTextosNotas();
        }

        noRespondido = prefs.getBoolean("no_respondido", false);
        tiempoUltimoAnuncio = prefs.getLong("tiempo_anuncio", 0);
        // Free mode is reloaded from the settings, both flags together.
        modoLibre = prefs.getBoolean("modoLibre", false);
        modoLibreSolicitado = modoLibre;
        // These defaults apply only when the server values were never stored.
        tiempoSinAnuncios = prefs.getLong("t_sin_anuncios", 15000);
        tiempoSinAnunciosFinal = prefs.getLong("t_sin_anuncios_final", 45000);
        tiempoSinAnunciosInicial = prefs.getLong("t_sin_anuncios_inicial", 18000);
        redesInicio[0] = prefs.getInt("pos0", redPredeterminadaA);
        redesInicio[1] = prefs.getInt("pos1", redPredeterminadaB);
        redesInicio[2] = prefs.getInt("pos2", -1);
        redesInicio[3] = prefs.getInt("pos3", -1);
        redesInicio[4] = prefs.getInt("pos4", -1);
        redesFinal[0] = prefs.getInt("pos5", redPredeterminadaA);
        redesFinal[1] = prefs.getInt("pos6", redPredeterminadaB);
        redesFinal[2] = prefs.getInt("pos7", -1);
        redesFinal[3] = prefs.getInt("pos8", -1);
        redesFinal[4] = prefs.getInt("pos9", -1);

        anuncioInicial = prefs.getInt("anuncio_inicial_nuevo", 0);
        // Cross-promotion state saved by procesaRespuestaServidor and its image download.
        urlImagenCross = prefs.getString("direccionImagen", "");
        urlAppGp = prefs.getString("direccionAplicacionGP", "");
        imagenDecodificada = prefs.getBoolean("decodificadaImagen", false);
        clickCross = prefs.getBoolean("clickEnCross", false);
        appDestinoInstalada = prefs.getBoolean("tieneInstaladaAppDestino", false);

        // On the very first run the last-ad time is backdated so only the initial quiet time
        // remains, as in procesaRespuestaServidor.
        if (ejecuciones == 0) {
            tiempoUltimoAnuncio = (System.currentTimeMillis() - (tiempoSinAnuncios - tiempoSinAnunciosInicial));
        }

        haVotado = prefs.getBoolean("havotado", false);

        // One more execution, stored at once.
        ejecuciones += 1;
        // Update execution count
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ejecuciones", ejecuciones);
        editor.apply();
    }

    /**
     * Touch entry point for the fretboard container. Nothing happens before start-up is done, the
     * frets are built and the sound engine exists. Free mode routes every pointer to
     * mueveDeslizamiento, while the fixed-fret path keeps one ToqueDedo per pointer. A final up or
     * cancel stops every note in both modes.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!listo) {
            return false;
        }
        // Masking strips the pointer index so POINTER_DOWN and POINTER_UP compare correctly;
        // getActionIndex gives that pointer.
        int accion = event.getAction() & MotionEvent.ACTION_MASK;
        int indice = event.getActionIndex();
        if (paralelogramos[0] == null) {
            return false;
        }
        if (gestorMidi == null) {
            return false;
        }
        if (esModoLibreActivo()) {
            // Free mode: continuous pitch following each finger
            switch (accion) {
                // A new finger is treated like a move to its position.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    mueveDeslizamiento(event.getPointerId(indice), event.getX(indice), event.getY(indice));
                    return true;
                // Last finger up or cancel: all strings reset and all notes off; returning false
                // leaves the event unconsumed.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    reseteaCuerdas();
                    gestorMidi.paraTodasNotas();
                    return false;
                // Every pointer is updated on each move, since one event carries all of them.
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        mueveDeslizamiento(event.getPointerId(i), event.getX(i), event.getY(i));
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    liberaDeslizamientoPuntero(event.getPointerId(indice));
                    return true;
                default:
                    return false;
            }
        }
        switch (accion) {
            // A press outside every fret is not consumed and creates no finger.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = event.getX(indice);
                float y = event.getY(indice);
                int tecla = dameTeclaEvento((int) x, (int) y, false);
                if (tecla == -1) {
                    return false;
                }
                ToqueDedo toque = new ToqueDedo(tecla);
                toquesPorPuntero.put(event.getPointerId(indice), toque);
                iniciaToque(toque, tecla, y);
                return true;
            }
            // For each known finger, the fret under it is recomputed with its current fret as
            // anchor.
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    ToqueDedo toque = toquesPorPuntero.get(event.getPointerId(i));
                    if (toque != null) {
                        float y = event.getY(i);
                        int nueva = dameTeclaDeslizando((int) event.getX(i), (int) y, toque.traste);
                        int actual = toque.traste;
                        if (nueva != actual) {
                            boolean misma = nueva != -1 && actual != -1 && mismaCuerda(nueva, actual);
                            // A silent finger sliding along its string, or moving onto or off the
                            // fretboard, just takes the new fret without sound.
                            if (!toque.sonando && (nueva == -1 || toque.traste == -1 || misma)) {
                                toque.traste = nueva;
                            } else if (misma) {
                                // Slide on the same string
                                if (gestorMidi.cuerdaSuena(dameCuerdaDeTraste(nueva), esPizzicato)) {
                                    // Still sounding: portamento from the old fret to the new one;
                                    // otherwise the old note stops and the finger goes silent.
                                    gestorMidi.deslizaNota(toque.traste, nueva);
                                } else {
                                    gestorMidi.paraNota(toque.traste, packSonidos);
                                    toque.sonando = false;
                                }
                                // The flash snaps to the new fret's centre.
                                actualizaTraste(nueva, y, Boolean.FALSE);
                                toque.traste = nueva;
                            } else {
                                // Moving to another string or off the board: the old fret is
                                // released with hand-over, then a fret under the finger starts
                                // like a fresh press.
                                if (toque.traste != -1) {
                                    liberaToque(toque);
                                }
                                toque.traste = -1;
                                // A finger off every fret is left marked sounding, so when it
                                // returns onto a fret it goes through iniciaToque again.
                                toque.sonando = true;
                                if (nueva != -1) {
                                    iniciaToque(toque, nueva, y);
                                }
                            }
                        }
                    }
                }
                return true;
            // One finger lifts: its note is released with hand-over to another finger on the
            // string.
            case MotionEvent.ACTION_POINTER_UP: {
                int puntero = event.getPointerId(indice);
                ToqueDedo toque = toquesPorPuntero.get(puntero);
                if (toque != null) {
                    toquesPorPuntero.remove(puntero);
                    if (toque.traste != -1) {
                        liberaToque(toque);
                    }
                }
                return true;
            }
            // Last finger: flashes are cleared for every finger, the map and the sounding table
            // reset and all notes stopped, without hand-over.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < toquesPorPuntero.size(); i++) {
                    int traste = toquesPorPuntero.valueAt(i).traste;
                    if (traste != -1) {
                        quitaTraste(dameCuerdaDeTraste(traste));
                    }
                }
                toquesPorPuntero.clear();
                for (int i = 0; i < trastesSonando.length; i++) {
                    trastesSonando[i] = -1;
                }
                gestorMidi.paraTodasNotas();
                return false;
            // Other actions are consumed and ignored.
            default:
                return true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog, hides the bars again after a delay.
        if (hasFocus) {
            ocultaBarrasDiferido();
        }
    }

    /**
     * Downloads the ad configuration at most once per horasRefresco hours since the stored
     * download time. The GET carries an empty JSON body and JSON headers, is not cached, waits 30
     * s with one retry, and hands a successful response to procesaRespuestaServidor; errors are
     * ignored.
     */
    public void pideDatosServidor() {
        // Download the advertising parameters at most once every horasRefresco hours
        ultimaDescargaServidor = getSharedPreferences("Preferencias", 0).getLong("t_ultima_descarga_servidor", 0);
        if (System.currentTimeMillis() - ultimaDescargaServidor < horasRefresco * 3600000) {
            return;
        }

        final JSONObject jsonBody = new JSONObject();

        // The address can be overridden through url_servidor in the preferences.
        final String url = getSharedPreferences("Preferencias", 0).getString("url_servidor", "https://www.config.example/apps_config/json/violin.json");
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        procesaRespuestaServidor(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8" + getParamsEncoding();
            }

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

        request.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Turns off a string's flash and stops it vibrating.
     */
    public void quitaTraste(int cuerda) {
        vistaDestellos.apaga(cuerda);
        diapason.setCuerdaVibrando(cuerda, false);
    }

    /**
     * Banner attached to the top bar; from the second run on it is made collapsible from the
     * bottom.
     */
    void muestraBanner() {
        if (bannerAnuncio == null) {
            bannerAnuncio = GestorAnuncios.get().nuevoBanner();
        }
        if (ejecuciones > 1) {
            bannerAnuncio.setColapsable("bottom");
        }
        bannerAnuncio.attach(barraSuperior, this);
    }

    /**
     * Places each note label beside its fret. The font size is the larger of 7 dp and 3.8 % of the
     * violin width, times the language factor: 800 px at density 3 gives max(21, 30.4) = 30.4 px.
     * Strings 0 and 1 carry the name to the right of the fret centre, strings 2 and 3 to the left.
     * The first and last fret of each string move inward by a quarter of the touch size. Skipped
     * until the violin is sized and the frets built.
     */
    void posicionaTextosNotas() {
        if (anchoViolin <= 0 || paralelogramos[0] == null) {
            return;
        }
        // Note names: the font scales with the violin width, with a floor for compact screens
        int idiomaActual = getSharedPreferences("Preferencias", 0).getInt("idioma_elegido", 0);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        float tam = Math.max(7 * dm.density, anchoViolin * 0.038f) * factorTamanoCuerda(idiomaActual);
        float sep = tam * 0.62f; // separation from the center of the fret
        int tamBoton = dameTamanoToque();
        for (int i = 0; i < textosNotas.length; i++) {
            TextView tv = textosNotas[i];
            Paralelogramo p = paralelogramos[i];
            if (p == null) {
                continue;
            }
            int cuerda = i / ConstantesYBancos.numeroTrastesPorCuerda;
            int nota = i % ConstantesYBancos.numeroTrastesPorCuerda;
            boolean derecha = cuerda <= 1; // the first two strings have the name on the right
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tam);
            tv.setShadowLayer(tam * 0.22f, 0, 0, 0x8C000000);
            tv.setTextColor(0xFFDEDEDE);
            tv.setAlpha(0.65f);
            // Measured unconstrained so the left-side labels can be offset by their own width.
            tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int ancho = tv.getMeasuredWidth(), alto = tv.getMeasuredHeight();
            float cet = p.xSuperior + (p.xInferior - p.xSuperior) / 2f; // horizontal center of the fret
            float cet2 = (nota == 0) ? (p.yInferior - tamBoton / 4f)
                    : (nota == ConstantesYBancos.numeroTrastesPorCuerda - 1 ? p.ySuperior + tamBoton / 4f
                    : (p.ySuperior + p.yInferior) / 2f);
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            llp.setMargins((int) (derecha ? (cet + sep) : (cet - sep - ancho)), (int) (cet2 - alto / 2f), 0, 0);
            tv.setLayoutParams(llp);
        }
    }

    // Builds the touch area of every fret of every string
    void creaParalelogramos() {
        float ancho = anchoViolin;
        if (!(ancho <= 0f) && !(alturaViolin <= 0f)) {
            // Index fret + numeroTrastesPorCuerda * string, the layout the rest of the class
            // uses. y comes from the fret fraction times alturaViolin, and the side margin is
            // 12.5% of the violin width. Until the violin has a size, paralelogramos[0] stays null
            // and touches and drawing return early.
            int margen = (int) (ancho * 0.125f);
            // Each fret spans two positions along the string from damePosicionTrastes; x comes
            // from the string's GeoViolin table scaled by the violin width and shifted by
            // desplazamientoX, y from the same positions times alturaViolin.
            for (int cuerda = 0; cuerda < numeroCuerdas; cuerda++) {
                float tablaCuerda = GeoViolin.T_CUERDAS[cuerda];
                for (int traste = 0; traste < ConstantesYBancos.numeroTrastesPorCuerda; traste++) {
                    float posicion = ConstantesYBancos.damePosicionTrastes(traste);
                    float posicionSiguiente = ConstantesYBancos.damePosicionTrastes(traste + 1);
                    paralelogramos[traste + ConstantesYBancos.numeroTrastesPorCuerda * cuerda] = new Paralelogramo(
                            (int) (desplazamientoX + anchoViolin * GeoViolin.xEnTabla(tablaCuerda, posicion)),
                            (int) (desplazamientoX + anchoViolin * GeoViolin.xEnTabla(tablaCuerda, posicionSiguiente)),
                            (int) (posicion * alturaViolin), (int) (posicionSiguiente * alturaViolin), margen);
                }
            }
            // Labels and lesson targets depend on the new geometry, so they are placed again.
            posicionaTextosNotas();
            actualizaObjetivos();
        }
    }

    /**
     * Wraps BASS and BASSMIDI for the activity. Live notes play on streamToques, channels 0 to 3,
     * or streamPizzicato, channels 4 to 7, one channel per string; files play on streamFichero
     * through filtroMidi. Recording keeps nine tracks, metadata then four normal and four
     * pizzicato strings, so file tracks 1 to 4 and 5 to 8 map back to strings on playback. Event
     * times use tick = ms × 480 / 500, 480 ticks per beat at 120 bpm: 1000 ms gives 960 ticks. It
     * reads the activity's packSonidos and esPizzicato.
     */
    public class ClaseMidi {
        /**
         * Recording tracks, created by iniciaArchivoMidi; they are null before the first
         * recording.
         */
        private MidiTrack pistaMetadatos;
        private MidiTrack pistaCuerda0Normal;
        private MidiTrack pistaCuerda1Normal;
        private MidiTrack pistaCuerda2Normal;
        private MidiTrack pistaCuerda3Normal;
        private MidiTrack pistaCuerda0Pizzicato;
        private MidiTrack pistaCuerda1Pizzicato;
        private MidiTrack pistaCuerda2Pizzicato;
        private MidiTrack pistaCuerda3Pizzicato;

        /**
         * Stream and soundfont handles; 0 means none yet.
         */
        private int streamToques = 0;
        private int streamPizzicato = 0;
        private int streamFichero = 0;
        private int fuenteToques = 0;
        private int fuentePizzicato = 0;
        /**
         * Pack of the loaded soundfonts.
         */
        private int packActual = 0;
        private int programaBase = 1;
        private int bancoEfectos = 5;
        /**
         * True from iniciaArchivoMidi until grabaArchivoMidi finishes; the recording paths check
         * it.
         */
        private boolean grabandoMidi = false;

        // At the end of the file the play button is pressed again to leave the playing state
        BASS.SYNCPROC sincroFinFichero = new BASS.SYNCPROC() {
            // End-of-file sync: the stream stops at once, and after 500 ms on a separate thread
            // the play button is clicked on the main thread, which runs the stop-playing branch of
            // onClick.
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                new Thread(new Runnable() {
                    public void run() {
                        SystemClock.sleep(500L);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                botonReproducir.performClick();
                            }
                        });
                    }
                }).start();
                BASS.BASS_ChannelStop(streamFichero);
            }
        };

        // Filter of the played file: follows the instrument, lights the frets and sends pizzicato tracks to their own stream
        BASSMIDI.MIDIFILTERPROC filtroMidi = new BASSMIDI.MIDIFILTERPROC() {
            // Returning true keeps an event in the file stream and false drops it, which is how
            // pizzicato events move to their own stream; events of any other stream are dropped.
            @Override
            public boolean MIDIFILTERPROC(int handle, int track, BASSMIDI.BASS_MIDI_EVENT event, boolean seeking, Object user) {
                if (handle == streamFichero) {
                    // Only track 1 (the first normal string) switches the instrument. Programs
                    // follow the order used by iniciaArchivoMidi: 0 gives pack 0, 1 gives 4, 2
                    // gives 1, 3 gives 2 and 4 gives 3. Both tables must change together, or
                    // recorded files replay with another instrument. The pack is saved and reloaded
                    // only when it changes; an unknown program leaves it as it is.
                    if (event.event == BASSMIDI.MIDI_EVENT_PROGRAM && track == 1) {
                        // Program change: the file selects the instrument
                        ConstantesYBancos.Logg("el programa es " + event.param + " y packsonidos es " + packSonidos);
                        int programa = event.param;
                        int packAnterior = packSonidos;
                        switch (programa) {
                            case 0:
                                packSonidos = 0;
                                break;
                            case 1:
                                packSonidos = 4;
                                break;
                            case 2:
                                packSonidos = 1;
                                break;
                            case 3:
                                packSonidos = 2;
                                break;
                            case 4:
                                packSonidos = 3;
                                break;
                        }
                        // Example: program 2 on track 1 switches to pack 1, saves it and reloads
                        // the soundfonts on the filter thread; labels and style follow on the main
                        // thread.
                        if (packSonidos != packAnterior) {
                            SharedPreferences.Editor editor = getSharedPreferences("Preferencias", 0).edit();
                            editor.putInt("pack_elegido", packSonidos);
                            editor.apply();

                            cargaPack();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    actualizaNombresNotas();
                                    aplicaEstilo();
                                }
                            });
                        }
                    }
                    int tipo = event.event;
                    // Controller 68 (legato) becomes a mode event
                    if (tipo == BASSMIDI.MIDI_EVENT_CONTROL) {
                        int param = event.param;
                        // The low byte is the controller number and the next byte its value:
                        // controller 68 at 127 becomes event 22 with 2, a value below 64 becomes
                        // 0, the same event configuraStream sets to 2 on every channel.
                        if ((param & 0xFF) == 68) {
                            event.event = 22;
                            event.param = ((param >> 8) & 0xFF) >= 64 ? 2 : 0;
                            return true;
                        }
                    }
                    // Pitch bend: the flash follows the bend towards the next fret
                    if (tipo == BASSMIDI.MIDI_EVENT_PITCH) {
                        // Tracks 5 to 8 are pizzicato strings 0 to 3, tracks 1 to 4 the normal
                        // strings.
                        final boolean pizzicato = track >= 5;
                        final int cuerda = pizzicato ? track - 5 : track - 1;
                        if (cuerda >= 0 && cuerda <= 3) {
                            // 8192 is no bend and 4096 is one fret, the same scale ponInflexion
                            // writes: 12288 gives +1.0, 6144 gives −0.5.
                            final float inflexion = (event.param - 8192) / 4096f;
                            final int trasteMidi = trastesMidi[cuerda];
                            if (trasteMidi != -1) {
                                runOnUiThread(() -> {
                                    int trasteEnCuerda = trasteMidi - ConstantesYBancos.numeroTrastesPorCuerda * cuerda;
                                    float y1 = dameCentroTraste(cuerda, trasteEnCuerda);
                                    // The flash moves towards the next fret in the bend's
                                    // direction by the bend's size; without a neighbour centre it
                                    // stays on the fret centre.
                                    int siguiente = trasteEnCuerda + (inflexion >= 0 ? 1 : -1);
                                    float y2 = dameCentroTraste(cuerda, siguiente);
                                    if (y1 < 0) {
                                        return;
                                    }
                                    float y = !(y2 < 0) ? y1 + (y2 - y1) * Math.abs(inflexion) : y1;
                                    actualizaTraste(trasteMidi, y, Boolean.TRUE);
                                });
                            }
                            // Pizzicato bends are resent to the pizzicato stream on the string's
                            // channel and dropped here; normal bends stay in the file stream.
                            if (pizzicato) {
                                BASSMIDI.BASS_MIDI_StreamEvent(streamPizzicato, canalDeCuerda(cuerda, true), BASSMIDI.MIDI_EVENT_PITCH, event.param);
                                return false;
                            }
                        }
                        return true;
                    }
                    // Note: light the fret
                    if (tipo == BASSMIDI.MIDI_EVENT_NOTE) {
                        // Low byte note, high byte velocity; velocity 0 is a note-off and lights
                        // nothing.
                        final int nota = BASS.Utils.LOBYTE(event.param);
                        final int vel = BASS.Utils.HIBYTE(event.param);
                        final boolean pizzicato = track >= 5;
                        int cuerda;
                        if (pizzicato) {
                            cuerda = track - 5;
                        } else {
                            cuerda = track - 1;
                        }
                        // A note outside the frets of its string gives -1 and lights nothing.
                        final int traste = oyenteLeccion.trasteParaNota(cuerda, nota);
                        // Only note-ons update the lit fret used by bend tracking; an out-of-range
                        // note stores -1, which turns bend tracking off for that string.
                        if (cuerda >= 0 && cuerda <= 3 && vel > 0) {
                            trastesMidi[cuerda] = traste;
                        }
                        ConstantesYBancos.Logg("Traste " + traste + " numero de instrumento " + packSonidos);
                        // Drawing happens on the main thread; dejarNota true keeps the flash on
                        // the fret centre.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (vel > 0 && traste >= 0) {
                                    dibujaTraste(traste, 0, true, pizzicato);
                                }
                            }
                        });
                        // Pizzicato notes are replayed on the pizzicato stream and removed from
                        // the file stream.
                        if (pizzicato) {
                            BASSMIDI.BASS_MIDI_StreamEvent(streamPizzicato, canalDeCuerda(cuerda, true), BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(nota, vel));
                            return false;
                        }
                        return true;
                    }
                }
                return false;
            }
        };

        long inicioGrabacion = 0;
        // Tick offsets added to the next recorded note on / note off
        int ajusteInicio = 0;
        /**
         * Both offsets are set to 1 or 2 around a single call and reset to 0 right after by every
         * caller, which orders overlapping note events in the recording.
         */
        int ajusteFin = 0;

        private int dameCanal(int cuerda, boolean pizzicato) {
            return canalDeCuerda(cuerda, pizzicato);
        }

        private long tiempoTranscurrido() {
            return System.currentTimeMillis() - inicioGrabacion;
        }

        /**
         * Maps a string and mode to its recording track; the string is clamped to 0 to 3.
         */
        private MidiTrack dameTrackCuerda(int cuerda, boolean pizzicato) {
            int c = Math.max(0, Math.min(3, cuerda));
            if (!pizzicato) {
                if (c == 0) {
                    return pistaCuerda0Normal;
                } else if (c == 1) {
                    return pistaCuerda1Normal;
                } else if (c == 2) {
                    return pistaCuerda2Normal;
                } else {
                    return pistaCuerda3Normal;
                }
            } else {
                if (c == 0) {
                    return pistaCuerda0Pizzicato;
                } else if (c == 1) {
                    return pistaCuerda1Pizzicato;
                } else if (c == 2) {
                    return pistaCuerda2Pizzicato;
                } else {
                    return pistaCuerda3Pizzicato;
                }
            }
        }

        // Initial mode, portamento and release of the 8 channels
        private void configuraStream(int stream) {
            // The same four event settings go to all eight channels of a stream, so normal and
            // pizzicato channels start alike; handle 0 is skipped.
            if (stream != 0) {
                for (int canal = 0; canal < 8; canal++) {
                    BASSMIDI.BASS_MIDI_StreamEvent(stream, canal, 22, 2);
                    BASSMIDI.BASS_MIDI_StreamEvent(stream, canal, 20, 40);
                    BASSMIDI.BASS_MIDI_StreamEvent(stream, canal, 19, 0);
                    BASSMIDI.BASS_MIDI_StreamEvent(stream, canal, 27, 90);
                }
            }
        }

        private void marcaInicioGrabacion() {
            inicioGrabacion = System.currentTimeMillis();
        }

        /**
         * Records a controller 84 event carrying the starting note of a slide, masked to 7 bits,
         * at the current time; deslizaNota sends the live counterpart as event 21.
         */
        public void agregaDeslizamientoFicheroMidi(int valor, int cuerda, boolean pizzicato) {
            if (!(estaGrabando())) {
                return;
            }
            final int controller = 84;
            long cuantoVa = tiempoTranscurrido();
            long tickTiempo0 = (long) (cuantoVa * 480 / (500f));
            Controller pb = new Controller(tickTiempo0, dameCanal(cuerda, pizzicato), controller, valor & 0x7F);
            dameTrackCuerda(cuerda, pizzicato).insertEvent(pb);
        }

        /**
         * Records a bend clamped to ±1 fret as a 14-bit value centred on 8192, split into low and
         * high 7-bit bytes: 0.5 gives 10240, that is bytes 0 and 80.
         */
        public void agregaInflexionFicheroMidi(int cuerda, float flexion, boolean pizzicato) {
            if (!(estaGrabando())) {
                return;
            }
            if (flexion > 1) {
                flexion = 1;
            }
            if (flexion < -1) {
                flexion = -1;
            }
            int inflexion = Math.round(flexion * 4096) + 8192;
            if (inflexion < 0) {
                inflexion = 0;
            }
            if (inflexion > 16383) {
                inflexion = 16383;
            }
            long cuantoVa = tiempoTranscurrido();
            long tickTiempo0 = (long) (cuantoVa * 480 / (500f));
            PitchBend pb = new PitchBend(tickTiempo0, dameCanal(cuerda, pizzicato), inflexion & 0x7F, (inflexion >> 7) & 0x7F);
            dameTrackCuerda(cuerda, pizzicato).insertEvent(pb);
        }

        /**
         * Records a full-velocity note-on on the string's track, normal or pizzicato, shifted by
         * ajusteInicio ticks. Callers check estaGrabando first; a string outside 0 to 3 records
         * nothing.
         */
        public void agregaNotaFicheroMidi(int nota, int trackOrigen, boolean pizzicato) {
            long cuantoVa = tiempoTranscurrido();
            long tickTiempo0 = (long) (cuantoVa * 480 / (500f)) + ajusteInicio;

            NoteOn on = new NoteOn(tickTiempo0, dameCanal(trackOrigen, false), nota, 127);
            NoteOn on_pizz = new NoteOn(tickTiempo0, dameCanal(trackOrigen, true), nota, 127);
            if (!pizzicato) {
                if (trackOrigen == 0) {
                    pistaCuerda0Normal.insertEvent(on);
                } else if (trackOrigen == 1) {
                    pistaCuerda1Normal.insertEvent(on);
                } else if (trackOrigen == 2) {
                    pistaCuerda2Normal.insertEvent(on);
                } else if (trackOrigen == 3) {
                    pistaCuerda3Normal.insertEvent(on);
                }
            } else {
                if (trackOrigen == 0) {
                    pistaCuerda0Pizzicato.insertEvent(on_pizz);
                } else if (trackOrigen == 1) {
                    pistaCuerda1Pizzicato.insertEvent(on_pizz);
                } else if (trackOrigen == 2) {
                    pistaCuerda2Pizzicato.insertEvent(on_pizz);
                } else if (trackOrigen == 3) {
                    pistaCuerda3Pizzicato.insertEvent(on_pizz);
                }
            }
        }

        public void cambiaTune() {
            BASSMIDI.BASS_MIDI_StreamEvent(streamToques, programaBase, 8, 65);
        }

        /**
         * Channel of a string: normal strings use 0 to 3 and pizzicato 4 to 7, so string 2
         * pizzicato is channel 6; strings outside 0 to 3 are clamped.
         */
        public int canalDeCuerda(int cuerda, boolean pizzicato) {
            return (pizzicato ? 4 : 0) + Math.max(0, Math.min(3, cuerda));
        }

        /**
         * Replaces both live streams and soundfonts for a pack. The soundfonts are loaded from
         * assets by pack name; a new normal stream is created only when its font loaded, and that
         * font also becomes the default and the file stream's font. Each previous font is freed
         * only after the new one is in place. When the pizzicato font fails, the freed pizzicato
         * stream is not recreated.
         */
        public void cargaFuenteToques(int packSonidos) {
            this.packActual = packSonidos;
            BASS.BASS_StreamFree(streamToques);
            BASS.BASS_StreamFree(streamPizzicato);
            String nombre = ConstantesYBancos.dameNombrePresetPorNumero(packSonidos);
            int font = BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getAssets(), nombre), 0);
            String nombrePizzicato = ConstantesYBancos.dameNombrePresetPizzicatoPorNumero(packSonidos);
            int fontPizzicato = BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getAssets(), nombrePizzicato), 0);
            if (font != 0) {
                creaStreamToques();
                BASSMIDI.BASS_MIDI_FONT[] fonts1 = {new BASSMIDI.BASS_MIDI_FONT()};
                fonts1[0].font = font;
                fonts1[0].preset = -1;
                fonts1[0].bank = 0;
                BASSMIDI.BASS_MIDI_StreamSetFonts(0, fonts1, 1);
                BASSMIDI.BASS_MIDI_StreamSetFonts(streamToques, fonts1, 1);
                BASSMIDI.BASS_MIDI_StreamSetFonts(streamFichero, fonts1, 1);
                BASSMIDI.BASS_MIDI_FontFree(fuenteToques); // free the previous SoundFont
                fuenteToques = font;
            }
            if (fontPizzicato == 0) {
                return;
            }
            creaStreamToquesPizzicato();
            BASSMIDI.BASS_MIDI_FONT[] fonts1 = {new BASSMIDI.BASS_MIDI_FONT()};
            fonts1[0].font = fontPizzicato;
            fonts1[0].preset = -1;
            fonts1[0].bank = 0;
            BASSMIDI.BASS_MIDI_StreamSetFonts(streamPizzicato, fonts1, 1);
            BASSMIDI.BASS_MIDI_FontFree(fuentePizzicato); // free the previous SoundFont
            fuentePizzicato = fontPizzicato;
        }

        /**
         * 16-channel live stream, started at once, with its attributes, the initial channel
         * settings of configuraStream and a volume effect at ConstantesYBancos.volumenGlobal
         * applied without a ramp (fTime 0).
         */
        public void creaStreamToques() {
            streamToques = BASSMIDI.BASS_MIDI_StreamCreate(16, 0, 0);
            BASS.BASS_ChannelSetAttribute(streamToques, 73729, 70.0f);
            BASS.BASS_ChannelSetAttribute(streamToques, 13, 0f);
            BASS.BASS_ChannelPlay(streamToques, false);
            BASS.BASS_ChannelSetAttribute(streamToques, 73731, 40f);
            configuraStream(streamToques);
            // Global volume on the touch stream
            int fx = BASS.BASS_ChannelSetFX(streamToques, 9, 0);
            BASS.BASS_FX_VOLUME_PARAM param = new BASS.BASS_FX_VOLUME_PARAM();
            param.fTarget = ConstantesYBancos.volumenGlobal;
            param.fTime = 0;
            BASS.BASS_FXSetParameters(fx, param);
        }

        /**
         * Same set-up as creaStreamToques, for the pizzicato stream.
         */
        public void creaStreamToquesPizzicato() {
            streamPizzicato = BASSMIDI.BASS_MIDI_StreamCreate(16, 0, 0);
            BASS.BASS_ChannelSetAttribute(streamPizzicato, 73729, 70.0f);
            BASS.BASS_ChannelSetAttribute(streamPizzicato, 13, 0f);
            BASS.BASS_ChannelPlay(streamPizzicato, false);
            BASS.BASS_ChannelSetAttribute(streamPizzicato, 73731, 40f);
            configuraStream(streamPizzicato);
            // Global volume on the pizzicato stream, once it exists
            int fx = BASS.BASS_ChannelSetFX(streamPizzicato, 9, 0);
            BASS.BASS_FX_VOLUME_PARAM param = new BASS.BASS_FX_VOLUME_PARAM();
            param.fTarget = ConstantesYBancos.volumenGlobal;
            param.fTime = 0;
            BASS.BASS_FXSetParameters(fx, param);
        }

        /**
         * A string sounds while its channel in the given mode's stream has at least one voice; the
         * hand-over and slide paths use this to avoid re-sounding a note that has died out.
         */
        public boolean cuerdaSuena(int cuerda, boolean pizzicato) {
            int voces = BASSMIDI.BASS_MIDI_StreamGetEvent(pizzicato ? streamPizzicato : streamToques,
                    dameCanal(cuerda, pizzicato), BASSMIDI.MIDI_EVENT_VOICES);
            return voces > 0;
        }

        /**
         * File length in seconds, converted from its length in bytes.
         */
        public double dameDuracionInicial() {
            long len = BASS.BASS_ChannelGetLength(streamFichero, BASS.BASS_POS_BYTE); // the length in bytes
            double time = BASS.BASS_ChannelBytes2Seconds(streamFichero, len); // the length in seconds
            return time;
        }

        public long dameDuracionTicks() {
            return BASS.BASS_ChannelGetLength(streamFichero, BASS.BASS_POS_MIDI_TICK); // the length in ticks
        }

        public long dameTickActual() {
            return BASS.BASS_ChannelGetPosition(streamFichero, BASS.BASS_POS_MIDI_TICK);
        }

        /**
         * Slides a fixed-fret note to another fret on the same string. Event 21 carries the old
         * MIDI note to the target channel, then the new note plays with ajusteInicio = 1 and the
         * old stops with ajusteFin = 2, so in a recording the old note-off lands one tick after
         * the new note-on.
         */
        public void deslizaNota(int notaDesde, int notaHasta) {
            int cuerdaHasta = dameCuerdaDeTraste(notaHasta);
            int notaDesdeMidi = ConstantesYBancos.dameNotaMidi(dameCuerdaDeTraste(notaDesde), notaDesde, packSonidos);

            final int streamActual = (esPizzicato) ? streamPizzicato : streamToques;

            if (notaDesdeMidi >= 0) {
                // Portamento from the previous note
                BASSMIDI.BASS_MIDI_StreamEvent(streamActual,
                        canalDeCuerda(cuerdaHasta, esPizzicato), 21, notaDesdeMidi);
                if (estaGrabando()) {
                    agregaDeslizamientoFicheroMidi(notaDesdeMidi, cuerdaHasta, esPizzicato);
                }

            }
            ajusteInicio = 1;
            tocaNota(notaHasta, packSonidos);
            ajusteInicio = 0;
            ajusteFin = 2;
            paraNota(notaDesde, packSonidos);
            ajusteFin = 0;
        }

        /**
         * Shuts BASS down on a new thread: stops the file stream, pauses the live streams, frees
         * the normal soundfont, then stops and frees BASS.
         */
        public void destruyeBass() {
            new Thread(new Runnable() {
                public void run() {
                    paraStreamReproduccion();
                    pausaStreamToques();
                    BASSMIDI.BASS_MIDI_FontFree(fuenteToques);
                    BASS.BASS_Stop();
                    BASS.BASS_Free();
                }
            }).start();
        }

        /**
         * Counts recorded note-ons on all eight string tracks; 0 means nothing was played and
         * onClick skips saving.
         */
        public int dimeNumeroTeclasGrabadas() {
            return notasDe(pistaCuerda0Normal) + notasDe(pistaCuerda1Normal) + notasDe(pistaCuerda2Normal) + notasDe(pistaCuerda3Normal) + notasDe(pistaCuerda0Pizzicato) + notasDe(pistaCuerda1Pizzicato) + notasDe(pistaCuerda2Pizzicato) + notasDe(pistaCuerda3Pizzicato);
        }

        /** Note on events of a track; the set-up events of iniciaArchivoMidi are not notes. */
        private int notasDe(MidiTrack pista) {
            int notas = 0;
            for (MidiEvent evento : pista.getEvents()) {
                if (evento instanceof NoteOn) {
                    notas++;
                }
            }
            return notas;
        }

        public boolean estaGrabando() {
            return grabandoMidi;
        }

        /**
         * Closes the recording: a note-off for note 0 at the current time on each of the eight
         * string tracks gives every track the same end. The nine tracks are written at 480 ticks
         * per beat to the app's files directory under a yyyyMMdd_HHmmss name, so two saves in the
         * same second get the same name. Recording ends whether or not the write succeeded.
         */
        public void grabaArchivoMidi() {
            long cuantoVa = tiempoTranscurrido();
            long tickTiempo0 = (long) (cuantoVa * 480 / (500f));
            for (int i = 0; i < 4; i++) {
                dameTrackCuerda(i, false).insertEvent(new NoteOff(tickTiempo0, dameCanal(i, false), 0, 0));
                dameTrackCuerda(i, true).insertEvent(new NoteOff(tickTiempo0, dameCanal(i, true), 0, 0));
            }
            Date date = new Date();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String nombreFichero = dateFormat.format(date);
            try {
                MidiFile midi = new MidiFile(480);
                midi.addTrack(pistaMetadatos);
                midi.addTrack(pistaCuerda0Normal);
                midi.addTrack(pistaCuerda1Normal);
                midi.addTrack(pistaCuerda2Normal);
                midi.addTrack(pistaCuerda3Normal);
                midi.addTrack(pistaCuerda0Pizzicato);
                midi.addTrack(pistaCuerda1Pizzicato);
                midi.addTrack(pistaCuerda2Pizzicato);
                midi.addTrack(pistaCuerda3Pizzicato);

                File output = new File(getFilesDir() + "//" + nombreFichero + ".mid");
                try {
                    midi.writeToFile(output);
                    Toast.makeText(ViolinActivity.this, R.string.file_saved, Toast.LENGTH_SHORT).show();
                    ConstantesYBancos.Logg("se debería mostrar toast");
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(ViolinActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
                grabandoMidi = false;
            } catch (Exception e) {
                grabandoMidi = false;
            }

        }

        /**
         * Starts a recording: fresh tracks, 4/4 at bpm on the metadata track, and at tick 1 on
         * each string track a program change plus three controllers. Packs map to programs in the
         * order 0, 4, 1, 2, 3, the inverse of filtroMidi, so a file replays with the instrument it
         * was recorded with; pizzicato tracks always get program 1 and an unknown pack gives 0.
         */
        public void iniciaArchivoMidi(int bpm) {
            pistaMetadatos = new MidiTrack();
            pistaCuerda0Normal = new MidiTrack();
            pistaCuerda1Normal = new MidiTrack();
            pistaCuerda2Normal = new MidiTrack();
            pistaCuerda3Normal = new MidiTrack();
            pistaCuerda0Pizzicato = new MidiTrack();
            pistaCuerda1Pizzicato = new MidiTrack();
            pistaCuerda2Pizzicato = new MidiTrack();
            pistaCuerda3Pizzicato = new MidiTrack();

            TimeSignature ts = new TimeSignature();
            ts.setTimeSignature(4, 4, 24, 8);
            Tempo tempoGrabacion = new Tempo();
            tempoGrabacion.setBpm(bpm);

            pistaMetadatos.insertEvent(ts);
            pistaMetadatos.insertEvent(tempoGrabacion);

            SharedPreferences sharedPreferences = getSharedPreferences("Preferencias", 0);
            int instrumento = sharedPreferences.getInt("pack_elegido", 0);

            ConstantesYBancos.Logg("packsonidos en iniciograbacion es " + instrumento);

            int indice_instrumento = 0;
            switch (instrumento) {
                case 0:
                    indice_instrumento = 0;
                    break;
                case 4:
                    indice_instrumento = 1;
                    break;
                case 1:
                    indice_instrumento = 2;
                    break;
                case 2:
                    indice_instrumento = 3;
                    break;
                case 3:
                    indice_instrumento = 4;
                    break;
            }
            for (int i = 0; i < 4; i++) { // for each string (0-3)
                for (int k = 0; k < 2; k++) {   // normal and pizzicato
                    boolean pizzicato = k == 1;
                    MidiTrack pista = dameTrackCuerda(i, pizzicato);
                    int canal = canalDeCuerda(i, pizzicato);
                    int program = pizzicato ? 1 : indice_instrumento;
                    pista.insertEvent(new ProgramChange(1, canal, program));
                    // Controller 68 at 127 becomes the event-22 setting when filtroMidi plays the
                    // file back.
                    pista.insertEvent(new Controller(1, canal, 68, 127));
                    pista.insertEvent(new Controller(1, canal, 0x05, 40));
                    pista.insertEvent(new Controller(1, canal, 0x48, 0x5A));
                }
            }

            // Timing starts here, so tick 0 is the moment recording began.
            marcaInicioGrabacion();
            grabandoMidi = true;
        }

        // Plays a mid file, from the assets or from the app files
        public void iniciaStreamFichero(String nombre, boolean archivoInterno, boolean premium) {
            // Loads a file for playback with the pack reread from the preferences. Internal files
            // come from assets, premium ones from a separate folder, and are copied into a byte
            // buffer; other files are opened from the app's files directory. The stream then gets
            // the filter, starts playing, gets the end sync and the global volume effect.
            SharedPreferences prefs = getSharedPreferences("Preferencias", 0);
            packSonidos = prefs.getInt("pack_elegido", 0);
            BASS.BASS_StreamFree(streamFichero);
            if (archivoInterno) {
                InputStream fis;
                try {
                    if (!premium) {
                        fis = getAssets().open("music/" + nombre);
                    } else {
                        fis = getAssets().open("musicpremium/" + nombre);
                    }
                    // The buffer is sized from available() and filled byte by byte; only
                    // bb.position() bytes are handed to BASSMIDI.
                    ByteBuffer bb = ByteBuffer.allocate(fis.available());
                    while (fis.available() > 0) {
                        bb.put(((byte) fis.read()));
                    }
                    fis.close();
                    streamFichero = BASSMIDI.BASS_MIDI_StreamCreateFile(bb,
                            0, bb.position(), 0, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                streamFichero = BASSMIDI.BASS_MIDI_StreamCreateFile(getFilesDir() + "//" + nombre,
                        0, 0, 0, 0);
            }
            BASS.BASS_ChannelSetAttribute(streamFichero, 13, 0f);
            try {
                BASSMIDI.BASS_MIDI_StreamSetFilter(streamFichero, false, filtroMidi, null);
            } catch (Exception e) {

            }
            BASS.BASS_ChannelPlay(streamFichero, false);
            // Registers sincroFinFichero as this stream's sync callback.
            BASS.BASS_ChannelSetSync(streamFichero, 1073741826, 0, sincroFinFichero,
                    0);
            int fx = BASS.BASS_ChannelSetFX(streamFichero, 9, 0);
            BASS.BASS_FX_VOLUME_PARAM param = new BASS.BASS_FX_VOLUME_PARAM();
            param.fTarget = ConstantesYBancos.volumenGlobal;
            param.fTime = 0;
            BASS.BASS_FXSetParameters(fx, param);
        }

        /**
         * Sets two config values, opens the default device at 44100 Hz and starts output; on
         * failure the error code is logged and nothing else happens. The libbassflac plugin is
         * loaded last.
         */
        public void inicializaBass() {
            BASS.BASS_SetConfig(27, 4);
            BASS.BASS_SetConfig(53, 4);
            if (!BASS.BASS_Init(-1, 44100, 0)) {
                ConstantesYBancos.Logg("BBB No Se inicia bass y error " + BASS.BASS_ErrorGetCode());
                return;
            }
            ConstantesYBancos.Logg("BBB Sí Se inicia bass");
            BASS.BASS_Start();
            BASS.BASS_PluginLoad("libbassflac.so", 0);
        }

        public int isBassStarted() {
            return BASS.BASS_IsStarted();
        }

        /**
         * Stops a fixed-fret note: the global fret gives the string and MIDI note under the
         * activity's packSonidos, and a zero-velocity note event goes to the stream for the
         * current esPizzicato. When recording, the note-off is stored at the current time plus
         * ajusteFin.
         */
        public void paraNota(int notaVieja, int instrumento) {
            int cuerda;
            int n = ConstantesYBancos.numeroTrastesPorCuerda;
            if (notaVieja < n) {
                cuerda = 0;
            } else if (notaVieja >= n && notaVieja < n * 2) {
                cuerda = 1;
            } else if (notaVieja >= n * 2 && notaVieja < n * 3) {
                cuerda = 2;
            } else {
                cuerda = 3;
            }
            int notaMidi = ConstantesYBancos.dameNotaMidi(cuerda, notaVieja, packSonidos);

            final int streamActual = (esPizzicato) ? streamPizzicato : streamToques;
            BASSMIDI.BASS_MIDI_StreamEvent(streamActual, canalDeCuerda(cuerda, esPizzicato),
                    BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(notaMidi, 0));
            if (estaGrabando()) {
                paraNotaFicheroMidi(notaMidi, cuerda, esPizzicato);
            }
        }

        /**
         * Note-off counterpart of agregaNotaFicheroMidi, shifted by ajusteFin ticks.
         */
        public void paraNotaFicheroMidi(int nota, int trackOrigen, boolean pizzicato) {
            long cuantoVa = tiempoTranscurrido();
            long tickTiempo0 = (long) (cuantoVa * 480 / (500f)) + ajusteFin;

            NoteOff off = new NoteOff(tickTiempo0, dameCanal(trackOrigen, false), nota, 0);
            NoteOff off_pizz = new NoteOff(tickTiempo0, dameCanal(trackOrigen, true), nota, 0);
            if (!pizzicato) {
                if (trackOrigen == 0) {
                    pistaCuerda0Normal.insertEvent(off);
                } else if (trackOrigen == 1) {
                    pistaCuerda1Normal.insertEvent(off);
                } else if (trackOrigen == 2) {
                    pistaCuerda2Normal.insertEvent(off);
                } else if (trackOrigen == 3) {
                    pistaCuerda3Normal.insertEvent(off);
                }
            } else {
                if (trackOrigen == 0) {
                    pistaCuerda0Pizzicato.insertEvent(off_pizz);
                } else if (trackOrigen == 1) {
                    pistaCuerda1Pizzicato.insertEvent(off_pizz);
                } else if (trackOrigen == 2) {
                    pistaCuerda2Pizzicato.insertEvent(off_pizz);
                } else if (trackOrigen == 3) {
                    pistaCuerda3Pizzicato.insertEvent(off_pizz);
                }
            }
        }

        /**
         * Free-mode note-off; takes the MIDI note and mode explicitly instead of a fret and
         * esPizzicato.
         */
        public void paraNotaLibre(int cuerda, int nota, boolean pizzicato) {
            BASSMIDI.BASS_MIDI_StreamEvent(pizzicato ? streamPizzicato : streamToques, canalDeCuerda(cuerda, pizzicato),
                    BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(nota, 0));
            if (estaGrabando()) {
                paraNotaFicheroMidi(nota, cuerda, pizzicato);
            }
        }

        public void paraReproduccion() {
            BASS.BASS_ChannelStop(streamFichero);
        }

        /**
         * Stops file playback from a new thread.
         */
        public void paraStreamReproduccion() {
            new Thread(new Runnable() {
                public void run() {
                    BASS.BASS_ChannelStop(streamFichero);
                }
            }).start();
        }

        public void paraStreamToques() {
            new Thread(new Runnable() {
                public void run() {
                    BASS.BASS_ChannelStop(streamToques);
                    BASS.BASS_ChannelStop(streamPizzicato);
                }
            }).start();
        }

        /**
         * All-notes-off on the eight string channels of both live streams.
         */
        public void paraTodasNotas() {
            for (int track = 0; track < 8; track++) {
                BASSMIDI.BASS_MIDI_StreamEvent(streamToques, track, BASSMIDI.MIDI_EVENT_NOTESOFF, 0);
                BASSMIDI.BASS_MIDI_StreamEvent(streamPizzicato, track, BASSMIDI.MIDI_EVENT_NOTESOFF, 0);
            }
        }

        public void pausaBass() {
            new Thread(new Runnable() {
                public void run() {
                    BASS.BASS_Pause();
                }
            }).start();
        }

        public void pausaStreamToques() {
            BASS.BASS_ChannelPause(streamToques);
            BASS.BASS_ChannelPause(streamPizzicato);
        }

        /**
         * Sends a bend to the string's channel: the value is clamped to ±1 fret and scaled by 4096
         * around 8192, so −0.25 gives 7168. It is also recorded while recording.
         */
        public void ponInflexion(int cuerda, float valor, boolean pizzicato) {
            if (valor > 1) {
                valor = 1;
            }
            if (valor < -1) {
                valor = -1;
            }
            int inflexion = Math.round(4096f * valor) + 8192;
            if (inflexion < 0) {
                inflexion = 0;
            }
            if (inflexion > 16383) {
                inflexion = 16383;
            }
            BASSMIDI.BASS_MIDI_StreamEvent(pizzicato ? streamPizzicato : streamToques, canalDeCuerda(cuerda, pizzicato),
                    BASSMIDI.MIDI_EVENT_PITCH, inflexion);

            agregaInflexionFicheroMidi(cuerda, valor, pizzicato);
        }

        /**
         * Jumps file playback to a tick position; the fraction is dropped.
         */
        public void ponPosicionStreamArchivo(double posicionTicks) {
            BASS.BASS_ChannelSetPosition(streamFichero, (long) posicionTicks, BASS.BASS_POS_MIDI_TICK);
        }

        public void ponVelocidad(float velocidad) {
            BASS.BASS_ChannelSetAttribute(streamFichero, 73736, velocidad);
        }

        public void reanudaBASS() {
            BASS.BASS_Start();
        }

        /**
         * Plays a fixed-fret note at full velocity on its string's channel, in the stream chosen
         * by esPizzicato, records it while recording and tells the lesson. Example: with
         * numeroTrastesPorCuerda n, fret n + 3 is on string 1.
         */
        public void tocaNota(int nota, int instrumento) {
            ConstantesYBancos.Logg("instrumento es " + instrumento);
            int n = ConstantesYBancos.numeroTrastesPorCuerda;
            int cuerda;
            if (nota < n) {
                cuerda = 0;
            } else if (nota < n * 2) {
                cuerda = 1;
            } else if (nota < n * 3) {
                cuerda = 2;
            } else {
                cuerda = 3;
            }

            int notaMidi = ConstantesYBancos.dameNotaMidi(cuerda, nota, packSonidos);

            BASSMIDI.BASS_MIDI_StreamEvent(esPizzicato ? streamPizzicato : streamToques,
                    canalDeCuerda(cuerda, esPizzicato), BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(notaMidi, 127));

            if (estaGrabando()) {
                agregaNotaFicheroMidi(notaMidi, cuerda, esPizzicato);
            }

            // The active lesson is told which fret has been played
            notificaNotaTocada(nota);
        }

        /**
         * The bend is sent before the note-on so the note starts at the bent pitch; ponInflexion
         * also records it while recording.
         */
        public void tocaNotaLibre(int cuerda, int nota, float inflexion, boolean pizzicato) {
            ponInflexion(cuerda, inflexion, pizzicato);

            BASSMIDI.BASS_MIDI_StreamEvent(pizzicato ? streamPizzicato : streamToques, canalDeCuerda(cuerda, pizzicato), BASSMIDI.MIDI_EVENT_NOTE,
                    BASS.Utils.MAKEWORD(nota, 127));

            if (estaGrabando()) {
                agregaNotaFicheroMidi(nota, cuerda, pizzicato);
            }
        }
    }

    // Finger touching the fretboard outside free mode
    private static class ToqueDedo {
        /**
         * Starts sounding; iniciaToque turns it off when a higher finger already plays the string.
         * traste is -1 while the finger is off every fret.
         */
        boolean sonando = true;
        int traste;

        ToqueDedo(int traste) {
            this.traste = traste;
        }
    }

    // Finger sliding on a string in free mode
    private static class Deslizamiento {
        /**
         * posicion is the fractional fret along the string, cuerda is -1 off the fretboard, and
         * tecla is the last global fret, used as the anchor for dameTeclaDeslizando.
         */
        float posicion;
        boolean sonando;
        int cuerda = -1;
        int tecla = -1;
    }
}
