// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

import java.io.ByteArrayOutputStream;

/**
 * Set tempo meta event (FF 51 03): microseconds per quarter note. Example: 120 bpm is 500000.
 */
public class Tempo extends MidiEvent {
    private int mpqn = 500000;

    public Tempo() {
        super(0);
    }

    public Tempo(long tick, int mpqn) {
        super(tick);
        this.mpqn = mpqn;
    }

    public void setBpm(float bpm) {
        mpqn = Math.round(60000000f / bpm);
    }

    public int getMpqn() {
        return mpqn;
    }

    @Override
    public void escribe(ByteArrayOutputStream salida) {
        salida.write(0xFF);
        salida.write(0x51);
        salida.write(3);
        salida.write(mpqn >> 16 & 0xFF);
        salida.write(mpqn >> 8 & 0xFF);
        salida.write(mpqn & 0xFF);
    }
}
