// Stand-in for the BASS audio engine (com.un4seen.bass): nothing is heard; channels keep their state.
package com.un4seen.bass;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.ProgramChange;
import com.batalmid.mid.event.meta.Tempo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One channel: a live MIDI stream, or a stream that plays a MIDI file. It keeps what a synthesizer
 * would need (the notes sounding on each MIDI channel, the pitch bend, the other channel values)
 * and, for a file, walks its events on a clock: in real time once played, or as data is pulled
 * from a decode stream. 44100 Hz, 16-bit stereo: 176400 bytes a second.
 */
final class Canal {
    static final int BYTES_POR_SEGUNDO = 44100 * 4;

    /** A file event at its tick and time, with the file track it comes from. */
    private static final class Evento {
        final int pista, codigo, param, canal;
        final long tick;
        final double segundo;

        Evento(int pista, long tick, double segundo, int codigo, int param, int canal) {
            this.pista = pista;
            this.tick = tick;
            this.segundo = segundo;
            this.codigo = codigo;
            this.param = param;
            this.canal = canal;
        }
    }

    final int handle;
    final boolean decodificacion;
    private final Map<Integer, Integer>[] notas;
    private final int[] inflexion = new int[16];
    private final Map<Integer, Integer>[] valores;
    final Map<Integer, Float> atributos = new HashMap<>();
    final List<Integer> efectos = new ArrayList<>();
    Object fuentes;

    // File streams only
    private final List<Evento> eventos = new ArrayList<>();
    private final List<long[]> tempos = new ArrayList<>(); // {tick, microseconds per quarter}
    private int resolucion = 480;
    private double duracion;
    private long ticksTotales;
    private int siguiente;
    private double posicion;
    private boolean sonando;
    private Thread reloj;
    private double inicioReloj;
    private long arranqueReloj;
    private boolean finAvisado;
    BASSMIDI.MIDIFILTERPROC filtro;
    Object usuarioFiltro;
    final List<Object[]> sincronizaciones = new ArrayList<>(); // {handle, SYNCPROC, user}
    final List<OutputStream> codificadores = new ArrayList<>();

    @SuppressWarnings("unchecked")
    Canal(int handle, boolean decodificacion) {
        this.handle = handle;
        this.decodificacion = decodificacion;
        notas = new Map[16];
        valores = new Map[16];
        for (int c = 0; c < 16; c++) {
            notas[c] = new HashMap<>();
            valores[c] = new HashMap<>();
            inflexion[c] = 8192;
        }
    }

    /**
     * Reads a Standard MIDI File into the event list, each event with its time from the file's
     * tempo changes. Example: at 480 ticks per quarter and 120 bpm, tick 960 is 1 second.
     */
    void cargaFichero(byte[] datos) throws IOException {
        MidiFile fichero = new MidiFile(new ByteArrayInputStream(datos));
        resolucion = fichero.getResolution();
        List<MidiTrack> pistas = fichero.getTracks();
        for (MidiTrack pista : pistas) {
            for (MidiEvent evento : pista.getEvents()) {
                if (evento instanceof Tempo) {
                    tempos.add(new long[]{evento.getTick(), ((Tempo) evento).getMpqn()});
                }
            }
        }
        tempos.sort((a, b) -> Long.compare(a[0], b[0]));
        for (int p = 0; p < pistas.size(); p++) {
            for (MidiEvent evento : pistas.get(p).getEvents()) {
                ticksTotales = Math.max(ticksTotales, evento.getTick());
                int[] codigo = codigoDe(evento);
                if (codigo != null) {
                    eventos.add(new Evento(p, evento.getTick(), segundosDeTick(evento.getTick()), codigo[0], codigo[1], codigo[2]));
                }
            }
        }
        // Stable: events of one tick keep their track order.
        eventos.sort((a, b) -> Long.compare(a.tick, b.tick));
        duracion = segundosDeTick(ticksTotales);
    }

    /** {event code, param, channel} as BASSMIDI hands them to a filter, or null. */
    private static int[] codigoDe(MidiEvent evento) {
        if (evento instanceof NoteOn) {
            NoteOn n = (NoteOn) evento;
            return new int[]{BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(n.getNoteValue(), n.getVelocity()), n.getChannel()};
        } else if (evento instanceof NoteOff) {
            NoteOff n = (NoteOff) evento;
            return new int[]{BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(n.getNoteValue(), 0), n.getChannel()};
        } else if (evento instanceof ProgramChange) {
            ProgramChange p = (ProgramChange) evento;
            return new int[]{BASSMIDI.MIDI_EVENT_PROGRAM, p.getProgramNumber(), p.getChannel()};
        } else if (evento instanceof PitchBend) {
            PitchBend b = (PitchBend) evento;
            return new int[]{BASSMIDI.MIDI_EVENT_PITCH, b.getBendAmount(), b.getChannel()};
        } else if (evento instanceof Controller) {
            Controller c = (Controller) evento;
            return new int[]{BASSMIDI.MIDI_EVENT_CONTROL, c.getControllerType() | c.getValue() << 8, c.getChannel()};
        }
        return null;
    }

    private double segundosDeTick(long tick) {
        double segundos = 0;
        long desde = 0, mpqn = 500000;
        for (long[] t : tempos) {
            if (t[0] >= tick) {
                break;
            }
            segundos += (t[0] - desde) * mpqn / 1e6 / resolucion;
            desde = t[0];
            mpqn = t[1];
        }
        return segundos + (tick - desde) * mpqn / 1e6 / resolucion;
    }

    private long tickDeSegundos(double segundos) {
        long desde = 0, mpqn = 500000;
        double base = 0;
        for (long[] t : tempos) {
            double fin = base + (t[0] - desde) * mpqn / 1e6 / resolucion;
            if (fin >= segundos) {
                break;
            }
            base = fin;
            desde = t[0];
            mpqn = t[1];
        }
        return desde + Math.round((segundos - base) * 1e6 * resolucion / mpqn);
    }

    /** Applies an event to the channel state, as the synthesizer would. */
    synchronized void aplica(int canal, int codigo, int param) {
        canal &= 0x0F;
        if (codigo == BASSMIDI.MIDI_EVENT_NOTE) {
            int nota = BASS.Utils.LOBYTE(param), velocidad = BASS.Utils.HIBYTE(param);
            if (velocidad == 0) {
                notas[canal].remove(nota);
            } else {
                notas[canal].put(nota, velocidad);
            }
        } else if (codigo == BASSMIDI.MIDI_EVENT_PITCH) {
            inflexion[canal] = param;
        } else if (codigo == BASSMIDI.MIDI_EVENT_NOTESOFF) {
            notas[canal].clear();
        } else {
            valores[canal].put(codigo, param);
        }
    }

    synchronized int consulta(int canal, int codigo) {
        canal &= 0x0F;
        if (codigo == BASSMIDI.MIDI_EVENT_NOTES || codigo == BASSMIDI.MIDI_EVENT_VOICES) {
            return notas[canal].size();
        } else if (codigo == BASSMIDI.MIDI_EVENT_PITCH) {
            return inflexion[canal];
        }
        return valores[canal].getOrDefault(codigo, 0);
    }

    long longitud(int modo) {
        return modo == BASS.BASS_POS_MIDI_TICK ? ticksTotales : Math.round(duracion * 44100) * 4;
    }

    synchronized long posicion(int modo) {
        return modo == BASS.BASS_POS_MIDI_TICK ? Math.min(ticksTotales, tickDeSegundos(posicion)) : Math.round(posicion * 44100) * 4;
    }

    /** Moves to a tick (mode 2) or a byte (mode 0); the events before it are not played. */
    synchronized void ponPosicion(long valor, int modo) {
        posicion = modo == BASS.BASS_POS_MIDI_TICK ? segundosDeTick(valor) : valor / (double) BYTES_POR_SEGUNDO;
        siguiente = 0;
        while (siguiente < eventos.size() && eventos.get(siguiente).segundo < posicion) {
            siguiente++;
        }
        finAvisado = false;
        reiniciaReloj();
    }

    /**
     * Hands every event up to the given time to the filter; those it keeps are applied. At the
     * end of the file the end syncs are called, once.
     */
    private void avanzaHasta(double segundo) {
        while (true) {
            Evento e;
            synchronized (this) {
                if (siguiente >= eventos.size() || eventos.get(siguiente).segundo > segundo) {
                    posicion = Math.min(Math.max(posicion, segundo), duracion);
                    break;
                }
                e = eventos.get(siguiente++);
                posicion = e.segundo;
            }
            BASSMIDI.BASS_MIDI_EVENT evento = new BASSMIDI.BASS_MIDI_EVENT();
            evento.event = e.codigo;
            evento.param = e.param;
            evento.chan = e.canal;
            evento.tick = (int) e.tick;
            evento.pos = (int) Math.round(e.segundo * 44100) * 4;
            if (filtro == null || filtro.MIDIFILTERPROC(handle, e.pista, evento, false, usuarioFiltro)) {
                aplica(evento.chan, evento.event, evento.param);
            }
        }
        boolean avisar;
        synchronized (this) {
            avisar = !finAvisado && posicion >= duracion && siguiente >= eventos.size();
            finAvisado |= avisar;
        }
        if (avisar) {
            for (Object[] s : new ArrayList<>(sincronizaciones)) {
                ((BASS.SYNCPROC) s[1]).SYNCPROC((Integer) s[0], handle, 0, s[2]);
            }
        }
    }

    /** Starts the clock on its own thread, from the current position, in real time. */
    synchronized void reproduce() {
        if (sonando) {
            return;
        }
        sonando = true;
        reiniciaReloj();
        reloj = new Thread(() -> {
            while (estaSonando()) {
                double ahora = ahoraEnReloj();
                avanzaHasta(ahora);
                if (ahora >= duracion) {
                    synchronized (Canal.this) {
                        sonando = false;
                    }
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "BASS-" + handle);
        reloj.setDaemon(true);
        reloj.start();
    }

    /** The clock counts from the current position, from now. */
    private void reiniciaReloj() {
        inicioReloj = posicion;
        arranqueReloj = System.nanoTime();
    }

    private synchronized double ahoraEnReloj() {
        return inicioReloj + (System.nanoTime() - arranqueReloj) / 1e9;
    }

    synchronized boolean estaSonando() {
        return sonando;
    }

    synchronized void para() {
        sonando = false;
    }

    /**
     * Decode streams: moves on by up to the given bytes of silence, playing the events in that
     * span, and writes the bytes to the encoders. -1 once the end has been reached.
     */
    int decodifica(ByteBuffer destino, int longitud) {
        long fin = longitud(BASS.BASS_POS_BYTE);
        long actual = posicion(BASS.BASS_POS_BYTE);
        int bytes = (int) Math.min(longitud & ~3, fin - actual);
        if (bytes <= 0) {
            return -1;
        }
        avanzaHasta((actual + bytes) / (double) BYTES_POR_SEGUNDO);
        byte[] silencio = new byte[bytes];
        if (destino != null) {
            destino.clear();
            destino.put(silencio, 0, Math.min(bytes, destino.remaining()));
        }
        for (OutputStream salida : codificadores) {
            try {
                salida.write(silencio);
            } catch (IOException e) {
                BASS.error = BASS.BASS_ERROR_FILEOPEN;
            }
        }
        return bytes;
    }
}
