package com.evlavio.notetaker;

import java.applet.Applet;

/**
 * An adapter class of an NTNotebookEventListener.  This adapter sends
 * events to a specific applet only.  Applets can use this adapter
 * to only receive notebook events that pertain to that applet.
 */
public abstract class NTNotebookEventAdapter
        implements NTNotebookEventListener
{
    Applet applet;


    /**
     * Constructs a new event adapter for an applet.
     *
     * @param applet The applet to route events to.
     */
    public NTNotebookEventAdapter(Applet applet) {
        this.applet = applet;
    }


    /**
     * EventSender compares this applet by identity with the event target. This adapter receives
     * broadcasts and events aimed at its own applet.
     */
    public Applet getApplet() {
        return applet;
    }


    abstract public void notebookEvent(NTEvent event);
}
