// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid.event;

import java.io.ByteArrayOutputStream;

/**
 * A channel message: the type in the high nibble of the status byte, the channel in the low one,
 * then one or two data bytes. Example: a note on, type 0x9, on channel 2 starts with 0x92.
 */
public abstract class ChannelEvent extends MidiEvent {
    private final int tipo;
    protected int mChannel;
    protected int mValor1;
    protected int mValor2;

    protected ChannelEvent(long tick, int tipo, int channel, int valor1, int valor2) {
        super(tick);
        this.tipo = tipo;
        mChannel = channel & 0x0F;
        mValor1 = valor1 & 0x7F;
        mValor2 = valor2 & 0x7F;
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        mChannel = channel & 0x0F;
    }

    /**
     * Program change (0xC) and channel pressure (0xD) carry one data byte; the others two.
     */
    public static int bytesDeDatos(int tipo) {
        return tipo == 0xC || tipo == 0xD ? 1 : 2;
    }

    @Override
    public void escribe(ByteArrayOutputStream salida) {
        salida.write((tipo << 4) | mChannel);
        salida.write(mValor1);
        if (bytesDeDatos(tipo) == 2) {
            salida.write(mValor2);
        }
    }

    /**
     * The event a read message stands for, or null for a type the library does not model
     * (aftertouch, channel pressure), which the reader skips.
     */
    public static ChannelEvent crea(long tick, int tipo, int channel, int valor1, int valor2) {
        switch (tipo) {
            case 0x8:
                return new NoteOff(tick, channel, valor1, valor2);
            case 0x9:
                return new NoteOn(tick, channel, valor1, valor2);
            case 0xB:
                return new Controller(tick, channel, valor1, valor2);
            case 0xC:
                return new ProgramChange(tick, channel, valor1);
            case 0xE:
                return new PitchBend(tick, channel, valor1, valor2);
            default:
                return null;
        }
    }
}
