// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid.event;

import java.io.ByteArrayOutputStream;

/**
 * One event of a track, at an absolute tick.
 */
public abstract class MidiEvent {
    protected long mTick;

    protected MidiEvent(long tick) {
        mTick = tick;
    }

    public long getTick() {
        return mTick;
    }

    /**
     * Writes the event as it stands in a track, without its delta time: the status byte and its
     * data.
     */
    public abstract void escribe(ByteArrayOutputStream salida);
}
