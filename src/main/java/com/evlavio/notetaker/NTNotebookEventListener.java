package com.evlavio.notetaker;

import java.applet.Applet;

/**
 * This interface defines a listener that will receive notebook events.
 * To register a listener, an applet can call a notebook's
 * <code>addNotebookEventListener</code> method.
 */
public interface NTNotebookEventListener {
    /**
     * Receives an event from a notebook.
     *
     * @param event The notebook event to receive.
     */
    public void notebookEvent(NTEvent event);


    /**
     * Returns the applet that is attached to this listener.
     *
     * @return The applet that is attached to this listener.
     */
    public Applet getApplet();
}
