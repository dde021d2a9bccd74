/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc): not the vendor's code.
 * Only the members this app calls.
 */
package com.honeywell.aidc;

import java.util.EventObject;

public class TriggerStateChangeEvent extends EventObject {

    private final boolean bState;

    public TriggerStateChangeEvent(Object source, boolean bState) {
        super(source);
        this.bState = bState;
    }

    public boolean getState() {
        return bState;
    }
}
