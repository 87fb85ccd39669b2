/*
 * Holds one property change and fires it when run, so callers can queue it on the event dispatch
 * thread.
 */
package com.evlavio.notetaker;

import java.beans.PropertyChangeSupport;

// Fires property change events on the AWT thread
class FirePropChange implements Runnable {
    PropertyChangeSupport propSupport;
    String name;
    Object oldVal;
    Object newVal;

    public FirePropChange(PropertyChangeSupport propSupport, String name,
                          Object oldVal, Object newVal)
    {
        this.propSupport = propSupport;
        this.name = name;
        this.oldVal = oldVal;
        this.newVal = newVal;
    }

    public void run() {
        // Nothing is sent when the old and new values are non-null and equal.
        propSupport.firePropertyChange(name, oldVal, newVal);
    }
}
