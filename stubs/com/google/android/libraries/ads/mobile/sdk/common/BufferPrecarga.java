// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The preloaders' buffers, one per ad unit: start fills a unit's buffer to its size, pollAd takes
 * one ad out, and a shown ad asks for its place to be filled again. Callbacks run on the main
 * thread.
 */
public class BufferPrecarga<T> {
    private static final Handler principal = new Handler(Looper.getMainLooper());

    private final Map<String, ArrayDeque<T>> buffers = new HashMap<>();
    private final Map<String, PreloadConfiguration> configuraciones = new HashMap<>();
    private final Map<String, PreloadCallback> callbacks = new HashMap<>();
    private final Function<String, T> fabrica;

    public BufferPrecarga(Function<String, T> fabrica) {
        this.fabrica = fabrica;
    }

    public synchronized boolean start(String unidad, PreloadConfiguration configuracion, PreloadCallback callback) {
        configuraciones.put(unidad, configuracion);
        callbacks.put(unidad, callback);
        buffers.putIfAbsent(unidad, new ArrayDeque<>());
        rellena(unidad);
        return true;
    }

    /** Fills the unit's buffer up to its size, telling the callback of each new ad. */
    public synchronized void rellena(String unidad) {
        ArrayDeque<T> buffer = buffers.get(unidad);
        PreloadConfiguration configuracion = configuraciones.get(unidad);
        if (buffer == null || configuracion == null) {
            return;
        }
        while (buffer.size() < Math.max(1, configuracion.getBufferSize())) {
            T anuncio = fabrica.apply(unidad);
            buffer.add(anuncio);
            PreloadCallback callback = callbacks.get(unidad);
            principal.post(() -> callback.onAdPreloaded(unidad, new ResponseInfo(anuncio.getClass().getName())));
        }
    }

    public synchronized boolean isAdAvailable(String unidad) {
        ArrayDeque<T> buffer = buffers.get(unidad);
        return buffer != null && !buffer.isEmpty();
    }

    public synchronized int getNumAdsAvailable(String unidad) {
        ArrayDeque<T> buffer = buffers.get(unidad);
        return buffer == null ? 0 : buffer.size();
    }

    /** Takes the oldest ad out, or null when there is none; an emptied buffer is reported. */
    public synchronized T pollAd(String unidad) {
        ArrayDeque<T> buffer = buffers.get(unidad);
        T anuncio = buffer == null ? null : buffer.poll();
        if (anuncio != null && buffer.isEmpty()) {
            PreloadCallback callback = callbacks.get(unidad);
            principal.post(() -> callback.onAdsExhausted(unidad));
        }
        return anuncio;
    }
}
