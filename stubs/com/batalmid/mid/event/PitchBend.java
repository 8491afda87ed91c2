// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid.event;

public class PitchBend extends ChannelEvent {
    public PitchBend(long tick, int channel, int lsb, int msb) {
        super(tick, 0xE, channel, lsb, msb);
    }

    /**
     * The 14-bit value, 8192 at the centre. Example: lsb 0 and msb 80 give 10240.
     */
    public int getBendAmount() {
        return (mValor2 << 7) | mValor1;
    }
}
