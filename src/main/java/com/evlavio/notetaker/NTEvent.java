package com.evlavio.notetaker;

import java.util.EventObject;

/**
 * Represents an event that occurs in a notebook.  The base class of these
 * events only describes general types of events that can happen in a
 * notebook.
 */
public class NTEvent extends EventObject {
    /**
     * The constant value describing the type of event this object represents.
     *
     * @see com.evlavio.notetaker.NTEvent#getType
     * @see com.evlavio.notetaker.NTEvent#NOTEBOOK_SAVE
     */
    int type;


    /**
     * Describes an event where a notebook is saved to disk.
     */
    public static final int NOTEBOOK_SAVE = 1;


    /**
     * Describes a cut operation event.
     */
    public static final int CUT = 10;


    /**
     * Describes a copy operation event.
     */
    public static final int COPY = 11;


    /**
     * Describes a paste operation event.
     */
    public static final int PASTE = 12;


    /**
     * Describes a select all event.
     */
    public static final int SELECT_ALL = 13;


    /**
     * Constructs a new event for a given source object and event type.
     *
     * @see com.evlavio.notetaker.NTEvent#type
     * @see com.evlavio.notetaker.NTEvent#NOTEBOOK_SAVE
     *
     * @param source The source object that generated this event.
     * @param type The constant value describing the type of event this object
     *             represents.
     */
    public NTEvent(NTObject source, int type) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        // The type is not checked against the constants above; any int is accepted.
        this.type = type;
    }


    /**
     * Returns the type of event this object represents.
     *
     * @see com.evlavio.notetaker.NTEvent#type
     * @see com.evlavio.notetaker.NTEvent#NOTEBOOK_SAVE
     *
     * @return The constant value describing the type of event this object
     *         represents.
     */
    public int getType() {
        return type;
    }


    /**
     * Returns a string representation of the event.
     *
     * @return A string representation of the event.
     */
    public String toString() {
        // For example, a save event prints as "com.evlavio.notetaker.NTEvent[source:...,type:1]".
        return getClass().getName() + "[source:" + getSource() +
            ",type:" + type + "]";
    }
}
