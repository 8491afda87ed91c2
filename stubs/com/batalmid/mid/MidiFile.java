// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid;

import com.batalmid.mid.event.ChannelEvent;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.TimeSignature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A Standard MIDI File: its resolution (ticks per quarter note) and its tracks, read from and
 * written to disk.
 */
public class MidiFile {
    private final int resolucion;
    private final List<MidiTrack> pistas = new ArrayList<>();

    public MidiFile(int resolution) {
        resolucion = resolution;
    }

    /**
     * Reads the file. Throws IOException when it is not a Standard MIDI File or ends early.
     */
    public MidiFile(File fichero) throws IOException {
        this(Files.readAllBytes(fichero.toPath()));
    }

    /**
     * Reads a Standard MIDI File from a stream, such as an asset.
     */
    public MidiFile(InputStream entrada) throws IOException {
        this(leeTodo(entrada));
    }

    private static byte[] leeTodo(InputStream entrada) throws IOException {
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        byte[] bloque = new byte[8192];
        for (int n; (n = entrada.read(bloque)) > 0; ) {
            datos.write(bloque, 0, n);
        }
        return datos.toByteArray();
    }

    private MidiFile(byte[] datos) throws IOException {
        Lector lector = new Lector(datos);
        if (lector.entero(4) != 0x4D546864 || lector.entero(4) != 6) {
            throw new IOException("Not a Standard MIDI File");
        }
        lector.entero(2); // format
        int numeroPistas = lector.entero(2);
        resolucion = lector.entero(2);
        for (int i = 0; i < numeroPistas; i++) {
            if (lector.entero(4) != 0x4D54726B) {
                throw new IOException("Track chunk expected");
            }
            int longitud = lector.entero(4);
            pistas.add(leePista(lector, lector.posicion + longitud));
        }
    }

    /**
     * Reads one track's events. Running status is accepted; sysex and meta events other than tempo
     * and time signature are skipped, and so are channel messages that are not modelled.
     */
    private static MidiTrack leePista(Lector lector, int fin) throws IOException {
        MidiTrack pista = new MidiTrack();
        long tick = 0;
        int estado = 0;
        while (lector.posicion < fin) {
            tick += lector.variable();
            int b = lector.byteSinSigno();
            if (b == 0xFF) {
                int tipo = lector.byteSinSigno();
                int longitud = (int) lector.variable();
                int inicio = lector.posicion;
                if (tipo == 0x2F) {
                    break;
                } else if (tipo == 0x51 && longitud == 3) {
                    pista.insertEvent(new Tempo(tick, lector.entero(3)));
                } else if (tipo == 0x58 && longitud == 4) {
                    TimeSignature compas = new TimeSignature(tick);
                    compas.setTimeSignature(lector.byteSinSigno(), 1 << lector.byteSinSigno(), lector.byteSinSigno(), lector.byteSinSigno());
                    pista.insertEvent(compas);
                }
                lector.posicion = inicio + longitud;
            } else if (b == 0xF0 || b == 0xF7) {
                lector.posicion += (int) lector.variable();
            } else {
                int dato1;
                if (b < 0x80) {
                    // Running status: b is already the first data byte.
                    if (estado == 0) {
                        throw new IOException("Data byte without status");
                    }
                    dato1 = b;
                } else {
                    estado = b;
                    dato1 = lector.byteSinSigno();
                }
                int tipo = estado >> 4;
                int dato2 = ChannelEvent.bytesDeDatos(tipo) == 2 ? lector.byteSinSigno() : 0;
                ChannelEvent evento = ChannelEvent.crea(tick, tipo, estado & 0x0F, dato1, dato2);
                if (evento != null) {
                    pista.insertEvent(evento);
                }
            }
        }
        lector.posicion = fin;
        return pista;
    }

    public int getResolution() {
        return resolucion;
    }

    public List<MidiTrack> getTracks() {
        return pistas;
    }

    public void addTrack(MidiTrack pista) {
        pistas.add(pista);
    }

    /**
     * Removes the track at that index; the later tracks move down one place.
     */
    public void removeTrack(int indice) {
        pistas.remove(indice);
    }

    /**
     * Writes a format-1 file holding every track, in order.
     */
    public void writeToFile(File fichero) throws IOException {
        try (OutputStream salida = new FileOutputStream(fichero)) {
            ByteArrayOutputStream cabecera = new ByteArrayOutputStream();
            escribeEntero(cabecera, 0x4D546864, 4);
            escribeEntero(cabecera, 6, 4);
            escribeEntero(cabecera, 1, 2);
            escribeEntero(cabecera, pistas.size(), 2);
            escribeEntero(cabecera, resolucion, 2);
            for (MidiTrack pista : pistas) {
                byte[] datos = pista.dameBytes();
                escribeEntero(cabecera, 0x4D54726B, 4);
                escribeEntero(cabecera, datos.length, 4);
                cabecera.write(datos);
            }
            cabecera.writeTo(salida);
        }
    }

    private static void escribeEntero(ByteArrayOutputStream salida, int valor, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            salida.write(valor >> (8 * i) & 0xFF);
        }
    }

    /**
     * Variable-length quantity: 7 bits a byte, most significant first, the high bit set on every
     * byte but the last. Example: 480 is written 0x83 0x60.
     */
    static void escribeVariable(ByteArrayOutputStream salida, long valor) {
        for (int s = (63 - Long.numberOfLeadingZeros(Math.max(1, valor))) / 7 * 7; s > 0; s -= 7) {
            salida.write((int) (valor >> s & 0x7F) | 0x80);
        }
        salida.write((int) (valor & 0x7F));
    }

    private static final class Lector {
        private final byte[] datos;
        int posicion;

        Lector(byte[] datos) {
            this.datos = datos;
        }

        int byteSinSigno() throws IOException {
            if (posicion >= datos.length) {
                throw new IOException("Unexpected end of the MIDI file");
            }
            return datos[posicion++] & 0xFF;
        }

        int entero(int bytes) throws IOException {
            int valor = 0;
            for (int i = 0; i < bytes; i++) {
                valor = valor << 8 | byteSinSigno();
            }
            return valor;
        }

        long variable() throws IOException {
            long valor = 0;
            int b;
            do {
                b = byteSinSigno();
                valor = valor << 7 | (b & 0x7F);
            } while ((b & 0x80) != 0);
            return valor;
        }
    }
}
