// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid.event;

/**
 * Note on. A velocity of 0 ends the note, as the MIDI standard reads it.
 */
public class NoteOn extends ChannelEvent {
    public NoteOn(long tick, int channel, int note, int velocity) {
        super(tick, 0x9, channel, note, velocity);
    }

    public int getNoteValue() {
        return mValor1;
    }

    public int getVelocity() {
        return mValor2;
    }

    public void setVelocity(int velocity) {
        mValor2 = velocity & 0x7F;
    }
}
