// Stand-in for BASSenc (com.un4seen.bass): encoders write to their file what the channel produces.
package com.un4seen.bass;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BASSenc {
    /**
     * Opens the file and attaches it to the channel, whose decoded data then goes there as it is
     * (no encoder is rebuilt). A handle, or 0 when the channel or the file cannot be had.
     */
    static int iniciaFichero(int handle, String fichero) {
        Canal canal = BASS.canal(handle);
        if (canal == null) {
            return 0;
        }
        try {
            canal.codificadores.add(new FileOutputStream(fichero));
        } catch (IOException e) {
            BASS.error = BASS.BASS_ERROR_CREATE;
            return 0;
        }
        return BASS.nuevoHandle();
    }

    /** Closes every encoder of the channel. */
    public static boolean BASS_Encode_Stop(int handle) {
        Canal canal = BASS.canal(handle);
        if (canal == null) {
            return false;
        }
        for (OutputStream salida : canal.codificadores) {
            try {
                salida.close();
            } catch (IOException e) {
                BASS.error = BASS.BASS_ERROR_FILEOPEN;
            }
        }
        canal.codificadores.clear();
        return true;
    }
}
