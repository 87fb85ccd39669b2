package com.evlavio.notetaker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * An input stream for an applet.  This implementation wraps a FileInputStream
 * and performs each read on it as a privileged action.
 */
class NTAppletInputStream extends InputStream {
    /**
     * The wrapped FileInputStream.
     */
    FileInputStream stream;

    /**
     * The buffer passed to read calls.
     */
    byte[] buffer;


    /**
     * Creates a new applet input stream from a FileInputStream.
     *
     * @param stream The FileInputStream to wrap.
     */
    protected NTAppletInputStream(FileInputStream stream) {
        this.stream = stream;
    }


    public int read() throws IOException {
        Integer n = null;
        try {
            // Each read runs privileged, so the file access is checked against this class's
            // permissions and not those of the applet code calling it.
            n = (Integer)AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        return new Integer(stream.read());
                    }
                });
        } catch (PrivilegedActionException e) {
            System.err.println("NTAppletInputStream.read: " + e.getException());
            // run only throws IOException, so the unwrapped cause can be cast and rethrown
            // unchanged.
            throw (IOException)e.getException();
        }
        // A -1 from the wrapped stream at the end of data passes through unchanged.
        return n != null ? n.intValue() : 0;
    }


    public int read(byte[] b) throws IOException {
        Integer n = null;
        // The array reaches the privileged action through this field, and every call overwrites
        // it.
        buffer = b;
        try {
            n = (Integer)AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        return new Integer(stream.read(buffer));
                    }
                });
        } catch (PrivilegedActionException e) {
            System.err.println("NTAppletInputStream.read: " + e.getException());
            throw (IOException)e.getException();
        }
        return n != null ? n.intValue() : 0;
    }
}
