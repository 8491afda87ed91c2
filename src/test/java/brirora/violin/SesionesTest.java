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

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SesionesTest extends PruebaViolin {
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
        for (int i = 0; i < paginas.getChildCount(); i++) {
            if (buscaTexto(paginas.getChildAt(i), listado.get().getString(R.string.listadoSessions)) != null) {
                return paginas.getChildAt(i).findViewById(R.id.listado);
            }
        }
        throw new AssertionError("no sessions page");
    }

    /** Opens the menu of a row and picks an option. */
    private void menu(LinearLayout filas, int fila, int opcion) {
        filas.getChildAt(1 + 2 * fila).findViewById(R.id.opcionesSesion).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(opcion).performClick();
        deja(50);
    }

    private String[] ficheros() {
        return contexto().getFilesDir().list((dir, nombre) -> nombre.endsWith(".mid"));
    }

    @Test
    public void renombrarSoloDejaPasarLetrasCifrasGuionesYNadaVacio() throws Exception {
        LinearLayout filas = abreSesiones("20261216_101010");
        menu(filas, 0, R.id.opcion_rename);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nombre = busca(dialogo.getWindow().getDecorView(), EditText.class, e -> true);
        nombre.setText("");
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
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("mi_tema-2.mid", ficheros()[0]);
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
        espera(() -> ShadowDialog.getLatestDialog() != progreso, 3000);
        assertTrue(mp3.length() > 0);
        AlertDialog compartir = (AlertDialog) ShadowDialog.getLatestDialog();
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
        Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mp3", enviar.getType());
    }
}
