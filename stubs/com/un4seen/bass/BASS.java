// Stand-in for the BASS audio engine (com.un4seen.bass): a device that is not there, so nothing is
// heard; it keeps the engine and channel state the app reads back.
package com.un4seen.bass;

import android.content.res.AssetManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_POS_MIDI_TICK = 2;

    static final int BASS_OK = 0;
    static final int BASS_ERROR_FILEOPEN = 2;
    static final int BASS_ERROR_HANDLE = 5;
    static final int BASS_ERROR_INIT = 8;
    static final int BASS_ERROR_ALREADY = 14;
    static final int BASS_ERROR_CREATE = 33;
    static final int BASS_ERROR_DECODE = 38;
    static final int BASS_ERROR_FILEFORM = 41;
    static final int BASS_ERROR_ENDED = 45;

    static volatile int error = BASS_OK;
    private static boolean iniciado;
    private static int estado; // 0 stopped, 1 started, 2 paused
    private static final AtomicInteger handles = new AtomicInteger();
    static final Map<Integer, Canal> canales = new HashMap<>();
    private static final Map<Integer, Integer> configuracion = new HashMap<>();
    private static final Map<Integer, Object> parametrosFx = new HashMap<>();

    /** A file among an app's assets. */
    public static class Asset {
        public AssetManager manager;
        public String file;

        public Asset(AssetManager manager, String file) {
            this.manager = manager;
            this.file = file;
        }
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public static class BASS_FX_VOLUME_PARAM {
        public float fTarget;
        public float fTime;
    }

    public static class Utils {
        public static int LOBYTE(int n) {
            return n & 0xFF;
        }

        public static int HIBYTE(int n) {
            return (n >> 8) & 0xFF;
        }

        /** Example: MAKEWORD(60, 127) is 0x7F3C. */
        public static int MAKEWORD(int a, int b) {
            return (a & 0xFF) | ((b & 0xFF) << 8);
        }
    }

    static int nuevoHandle() {
        return handles.incrementAndGet();
    }

    static synchronized Canal canal(int handle) {
        Canal canal = canales.get(handle);
        error = canal == null ? BASS_ERROR_HANDLE : BASS_OK;
        return canal;
    }

    static synchronized Canal registra(Canal canal) {
        canales.put(canal.handle, canal);
        return canal;
    }

    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (iniciado) {
            error = BASS_ERROR_ALREADY;
            return false;
        }
        iniciado = true;
        estado = 1;
        error = BASS_OK;
        return true;
    }

    /** Frees every channel, as the device goes. */
    public static synchronized boolean BASS_Free() {
        if (!iniciado) {
            error = BASS_ERROR_INIT;
            return false;
        }
        for (Canal canal : canales.values()) {
            canal.para();
        }
        canales.clear();
        iniciado = false;
        estado = 0;
        return true;
    }

    public static synchronized boolean BASS_Start() {
        if (!iniciado) {
            error = BASS_ERROR_INIT;
            return false;
        }
        estado = 1;
        return true;
    }

    public static synchronized boolean BASS_Stop() {
        if (!iniciado) {
            error = BASS_ERROR_INIT;
            return false;
        }
        estado = 0;
        return true;
    }

    public static synchronized boolean BASS_Pause() {
        if (!iniciado) {
            error = BASS_ERROR_INIT;
            return false;
        }
        estado = 2;
        return true;
    }

    /** 0 when the output is stopped or the engine is not set up, 1 when started, 2 when paused. */
    public static synchronized int BASS_IsStarted() {
        return iniciado ? estado : 0;
    }

    public static synchronized boolean BASS_SetConfig(int option, int value) {
        configuracion.put(option, value);
        return true;
    }

    /**
     * BASS keeps this code per thread and resets it to BASS_OK after each successful call. Here
     * one shared value serves all threads, and successful calls such as BASS_Start, BASS_Free or
     * BASS_SetConfig leave an earlier code in place.
     */
    public static int BASS_ErrorGetCode() {
        return error;
    }

    /** No plugins are there. */
    public static int BASS_PluginLoad(String file, int flags) {
        error = BASS_ERROR_FILEOPEN;
        return 0;
    }

    public static boolean BASS_StreamFree(int handle) {
        Canal canal;
        synchronized (BASS.class) {
            canal = canales.remove(handle);
        }
        if (canal == null) {
            error = BASS_ERROR_HANDLE;
            return false;
        }
        canal.para();
        return true;
    }

    /** A file stream starts its clock; a decode stream cannot be played. */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Canal canal = canal(handle);
        if (canal == null) {
            return false;
        }
        if (canal.decodificacion) {
            error = BASS_ERROR_DECODE;
            return false;
        }
        if (restart) {
            canal.para();
            canal.ponPosicion(0, BASS_POS_BYTE);
        }
        canal.reproduce();
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Canal canal = canal(handle);
        if (canal != null) {
            canal.para();
        }
        return canal != null;
    }

    /**
     * BASS pauses the channel so that a later play resumes it; here the call does exactly what
     * BASS_ChannelStop does.
     */
    public static boolean BASS_ChannelPause(int handle) {
        return BASS_ChannelStop(handle);
    }

    /**
     * Any attribute number is stored, whereas BASS refuses an attribute the channel does not have.
     */
    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Canal canal = canal(handle);
        if (canal != null) {
            canal.atributos.put(attrib, value);
        }
        return canal != null;
    }

    /** The length in bytes (mode 0) or ticks (mode 2); -1 for an unknown handle. */
    public static long BASS_ChannelGetLength(int handle, int mode) {
        Canal canal = canal(handle);
        return canal == null ? -1 : canal.longitud(mode);
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Canal canal = canal(handle);
        return canal == null ? -1 : canal.posicion(mode);
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Canal canal = canal(handle);
        if (canal != null) {
            canal.ponPosicion(pos, mode);
        }
        return canal != null;
    }

    /** Example: 176400 bytes are 1 second. */
    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        // BASS divides by the channel's own sample rate and format; here one fixed rate is used
        // for every channel.
        return canal(handle) == null ? -1 : pos / (double) Canal.BYTES_POR_SEGUNDO;
    }

    public static int BASS_ChannelGetData(int handle, java.nio.ByteBuffer buffer, int length) {
        Canal canal = canal(handle);
        if (canal == null) {
            return -1;
        }
        int bytes = canal.decodifica(buffer, length);
        if (bytes < 0) {
            error = BASS_ERROR_ENDED;
        }
        return bytes;
    }

    /** Any sync type is kept as an end sync: the proc is called once the end is reached. */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Canal canal = canal(handle);
        if (canal == null) {
            return 0;
        }
        int sincro = nuevoHandle();
        canal.sincronizaciones.add(new Object[]{sincro, proc, user});
        return sincro;
    }

    /**
     * Any effect type is accepted and the priority is ignored, whereas BASS refuses an effect type
     * it does not support.
     */
    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        Canal canal = canal(handle);
        if (canal == null) {
            return 0;
        }
        int fx = nuevoHandle();
        canal.efectos.add(fx);
        return fx;
    }

    public static synchronized boolean BASS_FXSetParameters(int handle, Object params) {
        if (handle == 0) {
            error = BASS_ERROR_HANDLE;
            return false;
        }
        parametrosFx.put(handle, params);
        return true;
    }
}
