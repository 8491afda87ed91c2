// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid.event;

public class NoteOff extends ChannelEvent {
    public NoteOff(long tick, int channel, int note, int velocity) {
        super(tick, 0x8, channel, note, velocity);
    }

    public int getNoteValue() {
        return mValor1;
    }
}
