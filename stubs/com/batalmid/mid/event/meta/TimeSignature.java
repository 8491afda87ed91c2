// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid.event.meta;

import com.batalmid.mid.event.MidiEvent;

import java.io.ByteArrayOutputStream;

/**
 * Time signature meta event (FF 58 04). The denominator is stored as its power of two, so 4/4 is
 * written 4, 2.
 */
public class TimeSignature extends MidiEvent {
    private int numerador = 4, potenciaDenominador = 2, metronomo = 24, fusas = 8;

    public TimeSignature() {
        super(0);
    }

    public TimeSignature(long tick) {
        super(tick);
    }

    public void setTimeSignature(int num, int den, int meter, int division) {
        numerador = num;
        potenciaDenominador = Integer.numberOfTrailingZeros(den);
        metronomo = meter;
        fusas = division;
    }

    @Override
    public void escribe(ByteArrayOutputStream salida) {
        salida.write(0xFF);
        salida.write(0x58);
        salida.write(4);
        salida.write(numerador);
        salida.write(potenciaDenominador);
        salida.write(metronomo);
        salida.write(fusas);
    }
}
