/*
 * Covers the sessions page of the song list: renaming, deleting, importing MIDI and exporting to
 * MP3. abreSesiones copies a bundled demo MIDI into one file per given name, stores tab 1, opens
 * the main screen and then the list, and returns the rows container of the page titled
 * listadoSessions. menu opens a row's options popup and clicks one item. The export tests swap the
 * fragment's midiFilter so the export stalls on a latch. Meanwhile they pause the list or cancel,
 * then release the latch and check the MP3 or that no FragmentoSesiones inner-class thread
 * remains.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SesionesTest extends PruebaViolin {
    /**
     * Kept so helpers and tests can reach the list's fragment and pause it after abreSesiones
     * returns.
     */
    private ActivityController<ListadoPlayParaFragmentos> listado;

    /** A recorded session, then the song list open on its sessions page. */
    private LinearLayout abreSesiones(String... nombres) throws Exception {
        usuarioHabitual();
        for (String nombre : nombres) {
            try (FileOutputStream salida = contexto().openFileOutput(nombre + ".mid", 0);
                 InputStream demo = contexto().getAssets().open("music/1Beginner Scale.mid")) {
                salida.write(demo.readAllBytes());
            }
        }
        prefs().edit().putInt("tabSeleccionada", 1).commit();
        abre();
        listado = abreDesde(R.id.play, ListadoPlayParaFragmentos.class);
        ViewGroup paginas = listado.get().findViewById(R.id.paginasListado);
        // The pages are searched for the one showing the listadoSessions title, and its
        // R.id.listado view holds the rows.
        for (int i = 0; i < paginas.getChildCount(); i++) {
            if (buscaTexto(paginas.getChildAt(i), listado.get().getString(R.string.listadoSessions)) != null) {
                return paginas.getChildAt(i).findViewById(R.id.listado);
            }
        }
        throw new AssertionError("no sessions page");
    }

    /** Opens the menu of a row and picks an option. */
    private void menu(LinearLayout filas, int fila, int opcion) {
        // Rows sit at odd child indexes: fila 0 is child 1 and fila 1 is child 3.
        filas.getChildAt(1 + 2 * fila).findViewById(R.id.opcionesSesion).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(opcion).performClick();
        deja(50);
    }

    private String[] ficheros() {
        // Only .mid names are listed, so other files in the files directory do not count toward
        // the asserted lengths.
        return contexto().getFilesDir().list((dir, nombre) -> nombre.endsWith(".mid"));
    }

    @Test
    public void renombrarSoloDejaPasarLetrasCifrasGuionesYNadaVacio() throws Exception {
        LinearLayout filas = abreSesiones("20261216_101010");
        menu(filas, 0, R.id.opcion_rename);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nombre = busca(dialogo.getWindow().getDecorView(), EditText.class, e -> true);
        nombre.setText("");
        // append goes through the field's input filter. Text with a space is dropped whole,
        // leaving the field empty, while letters, digits, underscore and hyphen pass.
        nombre.append("mi tema");
        assertEquals("", nombre.getText().toString());
        nombre.append("mi_tema-2");
        assertEquals("mi_tema-2", nombre.getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deja(50);
        assertEquals("mi_tema-2.mid", ficheros()[0]);
        assertNotNull(buscaTexto(filas, "mi_tema-2"));

        menu(filas, 0, R.id.opcion_rename);
        dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        busca(dialogo.getWindow().getDecorView(), EditText.class, e -> true).setText("");
        // An empty name is not applied, so the only session file keeps the name set above.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("mi_tema-2.mid", ficheros()[0]);

        // The name of another session is refused: both files stay as they were.
        File otra = new File(contexto().getFilesDir(), "otra.mid");
        try (FileOutputStream salida = new FileOutputStream(otra)) {
            salida.write(new byte[]{1, 2, 3});
        }
        menu(filas, 0, R.id.opcion_rename);
        dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        busca(dialogo.getWindow().getDecorView(), EditText.class, e -> true).setText("otra");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deja(50);
        assertEquals(2, ficheros().length);
        assertEquals(3, otra.length());
    }

    @Test
    public void borrarQuitaElFicheroYLaFila() throws Exception {
        LinearLayout filas = abreSesiones("20261216_101010", "20261216_111111");
        menu(filas, 0, R.id.opcion_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deja(50);
        assertEquals(1, ficheros().length);
        assertEquals("20261216_111111.mid", ficheros()[0]);
        assertEquals(pantalla.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(3, filas.getChildCount());
    }

    private FragmentoSesiones fragmentoSesiones() {
        return (FragmentoSesiones) listado.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentoSesiones).findFirst().get();
    }

    /** The next export waits at its first MIDI event until siga is counted down. */
    private void detieneExportacion(CountDownLatch siga) {
        FragmentoSesiones sesiones = fragmentoSesiones();
        BASSMIDI.MIDIFILTERPROC filtro = sesiones.midiFilter;
        // The original filter is kept and called after the wait, so the export still sees the same
        // MIDI events, only later. Only the thread running the filter blocks until siga reaches
        // zero, not the test thread.
        sesiones.midiFilter = (stream, pista, evento, buscando, usuario) -> {
            try {
                siga.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return filtro.MIDIFILTERPROC(stream, pista, evento, buscando, usuario);
        };
    }

    /** Starts the MP3 export of the first session; its progress dialog. */
    private AlertDialog empiezaExportacion(LinearLayout filas) {
        // The export writes its MP3 under Download on external storage, so that folder is created
        // first.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        menu(filas, 0, R.id.opcion_export_mp3);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dejarLaListaDuranteUnaExportacionNoLaCorta() throws Exception {
        LinearLayout filas = abreSesiones("20261216_101010");
        CountDownLatch siga = new CountDownLatch(1);
        detieneExportacion(siga);
        AlertDialog progreso = empiezaExportacion(filas);
        listado.pause();
        // What the pause handed to the background thread has run before the export goes on.
        CountDownLatch hecho = new CountDownLatch(1);
        ((MyApplication) contexto()).ejecutaTask(hecho::countDown);
        hecho.await();
        siga.countDown();
        espera(() -> !progreso.isShowing(), 10000);
        // The expected size is the byte length BASS reports for a decode-only stream of the same
        // MIDI file. The exported file in Download has to be exactly that long, so an export cut
        // short by the pause fails.
        BASS.BASS_Init(-1, 44100, 0);
        int stream = BASSMIDI.BASS_MIDI_StreamCreateFile(new File(contexto().getFilesDir(), "20261216_101010.mid").getPath(),
                0, 0, BASS.BASS_STREAM_DECODE, 0);
        assertEquals(BASS.BASS_ChannelGetLength(stream, BASS.BASS_POS_BYTE),
                new File(Environment.getExternalStorageDirectory(), "Download/20261216_101010.mp3").length());
    }

    @Test
    public void cancelarUnaExportacionTerminaTambienElSeguimientoDelProgreso() throws Exception {
        LinearLayout filas = abreSesiones("20261216_101010");
        CountDownLatch siga = new CountDownLatch(1);
        detieneExportacion(siga);
        // The progress dialog's negative button cancels while the export is still held. siga is
        // counted down only afterwards, so the stalled thread can leave the filter and end.
        empiezaExportacion(filas).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        deja(50);
        siga.countDown();
        // Neither the export thread nor the one that follows its progress is left running.
        espera(() -> Thread.getAllStackTraces().values().stream().noneMatch(pila -> Arrays.stream(pila)
                .anyMatch(linea -> linea.getClassName().startsWith(FragmentoSesiones.class.getName() + "$"))), 3000);
    }

    @Test
    public void importarUnMidiDejaCadaNotaConSuFinEnSuPista() throws Exception {
        LinearLayout filas = abreSesiones();
        MidiFile midi = new MidiFile(480);
        // Seven empty tracks at 480 ticks per quarter. Only track 3 gets a note: NoteOn at tick 0
        // and its NoteOff 480 ticks later, on channel 2, key 60.
        for (int i = 0; i < 7; i++) {
            midi.addTrack(new MidiTrack());
        }
        midi.getTracks().get(3).insertEvent(new NoteOn(0, 2, 60, 100));
        midi.getTracks().get(3).insertEvent(new NoteOff(480, 2, 60, 0));
        midi.writeToFile(new File(contexto().getFilesDir(), "importada.mid"));
        // importaMidi takes the name without .mid and returns the name of the file it writes,
        // which is read back to inspect its tracks.
        List<MidiTrack> pistas = new MidiFile(new File(contexto().getFilesDir(), fragmentoSesiones().importaMidi("importada"))).getTracks();
        // Rebuilt tracks come in reverse order: source track 3 is now track 4, track 1 the last.
        List<MidiEvent> eventos = pistas.get(4).getEvents();
        // Exactly two events means the NoteOff landed in the same track as its NoteOn and nothing
        // else was added there.
        assertEquals(2, eventos.size());
        assertTrue(eventos.get(0) instanceof NoteOn && eventos.get(1) instanceof NoteOff);
        assertTrue(pistas.get(6).getEvents().isEmpty());
    }

    @Test
    public void exportarAMp3EscribeEnDownloadCierraElProgresoYOfreceCompartir() throws Exception {
        File descargas = new File(Environment.getExternalStorageDirectory(), "Download");
        descargas.mkdirs();
        LinearLayout filas = abreSesiones("20261216_101010");
        menu(filas, 0, R.id.opcion_export_mp3);
        AlertDialog progreso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(progreso.findViewById(R.id.barraProgresoHorizontal));
        File mp3 = new File(descargas, "20261216_101010.mp3");
        espera(() -> !progreso.isShowing(), 10000);
        // The share dialog appears only after the progress dialog closes, so the latest dialog has
        // to change before it is read.
        espera(() -> ShadowDialog.getLatestDialog() != progreso, 3000);
        assertTrue(mp3.length() > 0);
        AlertDialog compartir = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must read exactly: location_message, the MP3 path, a blank line, then
        // share_mp3_ask.
        assertTrue(buscaTexto(compartir.getWindow().getDecorView(),
                pantalla.getString(R.string.location_message) + mp3.getPath() + "\n\n" + pantalla.getString(R.string.share_mp3_ask)) != null);
        compartir.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deja(50);
        Intent elegir = shadowOf(listado.get()).getNextStartedActivity();
        // The first one started is the list itself, opened by the main screen.
        if (!Intent.ACTION_CHOOSER.equals(elegir.getAction())) {
            elegir = shadowOf(listado.get()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        // The chooser carries the send intent in EXTRA_INTENT, and that intent's type marks the
        // file as MP3 audio.
        Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mp3", enviar.getType());
    }
}
