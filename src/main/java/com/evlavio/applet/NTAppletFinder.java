/*
 * Watches AWT container events and, for each applet added to a container, reads its notebookPath,
 * pageId and entryId parameters and passes them to a native method. The page and entry ids stay -1
 * when a parameter is absent or is not a valid integer.
 */
package com.evlavio.applet;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;

// Receives AWT events that applets have been added and notifies the native
// code
class NTAppletFinder implements AWTEventListener {
    protected NTAppletFinder() {
    }

    public void eventDispatched(AWTEvent event) {
        // Only additions are handled; removals and other event ids are ignored.
        if (event.getID() == ContainerEvent.COMPONENT_ADDED) {
            Component c = ((ContainerEvent) event).getChild();
            if (c instanceof Applet) {
                Applet applet = (Applet) c;
                String notebookPath = applet.getParameter("notebookPath");
                String pageIdStr = applet.getParameter("pageId");
                String entryIdStr = applet.getParameter("entryId");
                int pageId = -1;
                int entryId = -1;
                if (pageIdStr != null) {
                    // A parse failure, such as "12a", is swallowed, so the id stays -1.
                    try{ pageId = Integer.parseInt(pageIdStr); } catch (Exception ex) { }
                }
                if (entryIdStr != null) {
                    try{ entryId = Integer.parseInt(entryIdStr); } catch (Exception ex) { }
                }
                appletAdded(applet, notebookPath, pageId, entryId);
            }
        }
    }


    private native void appletAdded(Applet applet, String notebookPath,
                                    int pageId, int entryId);
}
