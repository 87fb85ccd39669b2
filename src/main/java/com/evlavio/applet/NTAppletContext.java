package com.evlavio.applet;

import com.evlavio.notetaker.NTNotebook;
import com.evlavio.notetaker.NoteTakerException;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import sun.plugin.viewer.context.WebKitAppletContext;

/**
 * An applet context implementation that reroutes requests for streams to the
 * applet's notebook.
 */
public class NTAppletContext extends WebKitAppletContext {
    /**
     * The applet whose notebook receives every stream request; it is set once, in the constructor.
     */
    Applet applet;


    /**
     * Creates the new context for an applet.
     */
    protected NTAppletContext(Applet theApplet) {
        applet = theApplet;
    }


    /**
     * Forwards the request to the applet's notebook.
     */
    public synchronized InputStream getStream(String key) {
        try {
            // The notebook lookup throws when the applet is not running in NoteTaker. That case is
            // logged and returned as a null stream instead of an exception.
            return NTNotebook.getNotebook(applet).getStream(key);
        } catch (NoteTakerException ex) {
            System.err.println("NTAppletContext.getStream: " + ex);
            return null;
        }
    }


    /**
     * Forwards the request to the applet's notebook.
     */
    public synchronized void setStream(String key, InputStream stream)
            throws IOException
    {
        try {
            NTNotebook.getNotebook(applet).setStream(key, stream);
        } catch (NoteTakerException ex) {
            System.err.println("NTAppletContext.getStream: " + ex);
        }
    }


    /**
     * Forwards the request to the applet's notebook.
     */
    public synchronized Iterator getStreamKeys() {
        try {
            // As in getStream, a failed lookup yields null, so callers must accept a null
            // iterator.
            return NTNotebook.getNotebook(applet).getStreamKeys();
        } catch (NoteTakerException ex) {
            System.err.println("NTAppletContext.getStreamKeys: " + ex);
            return null;
        }
    }
}
