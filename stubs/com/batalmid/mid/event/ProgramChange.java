// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid.event;

public class ProgramChange extends ChannelEvent {
    public ProgramChange(long tick, int channel, int program) {
        super(tick, 0xC, channel, program, 0);
    }

    public int getProgramNumber() {
        return mValor1;
    }
}
