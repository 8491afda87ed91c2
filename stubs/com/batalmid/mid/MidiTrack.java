// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid;

import com.batalmid.mid.event.MidiEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The events of one track, kept in tick order. The end-of-track event is not kept: it is written
 * after the last event.
 */
public class MidiTrack {
    private final List<MidiEvent> eventos = new ArrayList<>();

    /**
     * Inserts after every event whose tick is not later, so events of one tick keep the order in
     * which they were inserted.
     */
    public void insertEvent(MidiEvent evento) {
        int i = eventos.size();
        while (i > 0 && eventos.get(i - 1).getTick() > evento.getTick()) {
            i--;
        }
        eventos.add(i, evento);
    }

    public List<MidiEvent> getEvents() {
        return eventos;
    }

    /**
     * The track's events as they stand in the file, each after its delta time, closed by the
     * end-of-track meta event.
     */
    byte[] dameBytes() {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        long anterior = 0;
        for (MidiEvent evento : eventos) {
            MidiFile.escribeVariable(salida, evento.getTick() - anterior);
            anterior = evento.getTick();
            evento.escribe(salida);
        }
        salida.write(0);
        salida.write(0xFF);
        salida.write(0x2F);
        salida.write(0);
        return salida.toByteArray();
    }
}
