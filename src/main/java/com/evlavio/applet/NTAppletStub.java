package com.evlavio.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * An implementation of the AppletStub interface that encapsulates the
 * stub and context passed to applets created inside a notebook.
 */
public class NTAppletStub implements AppletStub {
    AppletStub originalStub;
    AppletContext context;


    /**
     * Creates a new wrapper for an applet stub and the owning applet.
     * If <code>stub</code> is not <code>null</code>, calls to the wrapper
     * will be forwarded to the original stub.  Otherwise, requests will
     * attempt to return the default value.
     *
     * @param stub The original stub to send requests to.  If
     *             <code>null</code> requests will attempt to return the
     *             default value.
     * @param applet The applet attached to this stub.
     */
    protected NTAppletStub(AppletStub stub, Applet applet) {
        // A null stub is allowed; each forwarding method below then returns a fixed default.
        originalStub = stub;
        // Because the constructor always sets a context, getAppletContext returns this
        // notebook-backed context, not the original stub's.
        context = new NTAppletContext(applet);
    }


    /**
     * Without an original stub, resize requests are dropped.
     */
    public void appletResize(int width, int height) {
        if (originalStub != null)
            originalStub.appletResize(width, height);
    }


    public AppletContext getAppletContext() {
        return context != null
            ? context
            : (originalStub != null ? originalStub.getAppletContext() : null);
    }


    public URL getCodeBase() {
        return originalStub != null ? originalStub.getCodeBase() : null;
    }


    public URL getDocumentBase() {
        return originalStub != null ? originalStub.getDocumentBase() : null;
    }


    public String getParameter(String name) {
        return originalStub != null ? originalStub.getParameter(name) : null;
    }


    /**
     * Without an original stub, the applet always reports itself as inactive.
     */
    public boolean isActive() {
        return originalStub != null ? originalStub.isActive() : false;
    }
}
