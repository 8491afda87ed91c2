// Stand-in for BASSMIDI (com.un4seen.bass): MIDI streams and sound fonts with nothing heard; it
// reads the MIDI files it plays and keeps each channel's notes and values.
package com.un4seen.bass;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BASSMIDI {
    public static final int MIDI_EVENT_NOTE = 1;
    public static final int MIDI_EVENT_PROGRAM = 2;
    public static final int MIDI_EVENT_PITCH = 4;
    public static final int MIDI_EVENT_NOTESOFF = 18;
    public static final int MIDI_EVENT_CONTROL = 64;
    static final int MIDI_EVENT_NOTES = 0x20000;
    public static final int MIDI_EVENT_VOICES = 0x20001;

    /** Font handle to the name of the file it was opened from. */
    static final Map<Integer, String> fuentes = new HashMap<>();

    public static class BASS_MIDI_EVENT {
        public int event;
        public int param;
        public int chan;
        public int tick;
        public int pos;
    }

    public static class BASS_MIDI_FONT {
        public int font;
        public int preset;
        public int bank;
    }

    public static class BASS_MIDI_FONTEX {
        public int font;
        public int spreset;
        public int sbank;
        public int dpreset;
        public int dbank;
        public int dbanklsb;
    }

    public interface MIDIFILTERPROC {
        boolean MIDIFILTERPROC(int handle, int track, BASS_MIDI_EVENT event, boolean seeking, Object user);
    }

    public static int BASS_MIDI_StreamCreate(int channels, int flags, int freq) {
        return BASS.registra(new Canal(BASS.nuevoHandle(), (flags & BASS.BASS_STREAM_DECODE) != 0)).handle;
    }

    /**
     * The offset, length and freq arguments are ignored and the whole file is read, whereas
     * BASSMIDI opens only the given part.
     */
    public static int BASS_MIDI_StreamCreateFile(String file, long offset, long length, int flags, int freq) {
        try {
            return creaDeFichero(Files.readAllBytes(Paths.get(file)), flags);
        } catch (IOException e) {
            BASS.error = BASS.BASS_ERROR_FILEOPEN;
            return 0;
        }
    }

    /** From memory: the bytes between offset and offset + length. */
    public static int BASS_MIDI_StreamCreateFile(ByteBuffer file, long offset, long length, int flags, int freq) {
        byte[] datos = new byte[(int) length];
        ByteBuffer copia = file.duplicate();
        copia.position((int) offset);
        copia.get(datos);
        return creaDeFichero(datos, flags);
    }

    private static int creaDeFichero(byte[] datos, int flags) {
        Canal canal = new Canal(BASS.nuevoHandle(), (flags & BASS.BASS_STREAM_DECODE) != 0);
        try {
            canal.cargaFichero(datos);
        } catch (IOException e) {
            BASS.error = BASS.BASS_ERROR_FILEFORM;
            return 0;
        }
        return BASS.registra(canal).handle;
    }

    public static boolean BASS_MIDI_StreamEvent(int handle, int chan, int event, int param) {
        Canal canal = BASS.canal(handle);
        if (canal != null) {
            canal.aplica(chan, event, param);
        }
        return canal != null;
    }

    /** Event 0x20001 (or 0x20000) answers how many notes sound on the channel; -1 on a bad handle. */
    public static int BASS_MIDI_StreamGetEvent(int handle, int chan, int event) {
        Canal canal = BASS.canal(handle);
        return canal == null ? -1 : canal.consulta(chan, event);
    }

    public static boolean BASS_MIDI_StreamSetFilter(int handle, boolean seeking, MIDIFILTERPROC proc, Object user) {
        Canal canal = BASS.canal(handle);
        if (canal != null) {
            canal.filtro = proc;
            canal.usuarioFiltro = user;
        }
        return canal != null;
    }

    /** Opens a font from the assets (a BASS.Asset) or a path: a handle, or 0 when it cannot. */
    public static int BASS_MIDI_FontInit(Object file, int flags) {
        String nombre;
        // The only check is that the file opens; its contents are never read. A file that is not a
        // sound font still gets a handle here, where BASSMIDI refuses it.
        try {
            if (file instanceof BASS.Asset) {
                BASS.Asset asset = (BASS.Asset) file;
                try (InputStream entrada = asset.manager.open(asset.file)) {
                    nombre = asset.file;
                }
            } else {
                nombre = String.valueOf(file);
                if (!Files.isReadable(Paths.get(nombre))) {
                    throw new IOException(nombre);
                }
            }
        } catch (IOException e) {
            BASS.error = BASS.BASS_ERROR_FILEOPEN;
            return 0;
        }
        int handle = BASS.nuevoHandle();
        synchronized (fuentes) {
            fuentes.put(handle, nombre);
        }
        return handle;
    }

    public static boolean BASS_MIDI_FontFree(int handle) {
        synchronized (fuentes) {
            return fuentes.remove(handle) != null;
        }
    }

    /** Handle 0 sets the default fonts, which are kept like any stream's. */
    public static boolean BASS_MIDI_StreamSetFonts(int handle, BASS_MIDI_FONT[] fonts, int count) {
        // The count argument is ignored and the whole array is kept, whereas BASSMIDI uses only
        // the first count entries.
        return ponFuentes(handle, fonts);
    }

    public static boolean BASS_MIDI_StreamSetFonts(int handle, BASS_MIDI_FONTEX[] fonts, int count) {
        return ponFuentes(handle, fonts);
    }

    private static volatile Object fuentesPorDefecto;

    private static boolean ponFuentes(int handle, Object fonts) {
        if (handle == 0) {
            fuentesPorDefecto = fonts;
            return true;
        }
        Canal canal = BASS.canal(handle);
        if (canal != null) {
            canal.fuentes = fonts;
        }
        return canal != null;
    }
}
