// Stand-in for the MIDI file library (com.batalmid.mid): own code, written from the app's calls.
package com.batalmid.mid.event;

public class Controller extends ChannelEvent {
    public Controller(long tick, int channel, int controllerType, int value) {
        super(tick, 0xB, channel, controllerType, value);
    }

    public int getControllerType() {
        return mValor1;
    }

    public int getValue() {
        return mValor2;
    }
}
