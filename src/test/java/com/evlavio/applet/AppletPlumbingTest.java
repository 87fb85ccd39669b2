package com.evlavio.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlavio.notetaker.NTEntry;
import com.evlavio.notetaker.NTNotebook;
import com.evlavio.notetaker.NoteTakerException;
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Hashtable;
import notetaker.NoteTaker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stub and context around an applet, and the finder that reports applets
 * to NoteTaker.
 */
class AppletPlumbingTest {
    /**
     * Answers parameters from its own table when one is set, so an applet made without NoteTaker
     * can carry the notebook path and ids that the finder reads; otherwise it asks its stub.
     */
    public static class Small extends Applet {
        Hashtable parameters;

        public String getParameter(String name) {
            return (parameters != null) ? (String)parameters.get(name)
                                        : super.getParameter(name);
        }
    }

    @TempDir
    File folder;

    @Test
    void stubHandsStreamsToTheNotebookAndTheRestToTheHostsStub() throws Exception {
        Applet applet = NoteTaker.start(folder, Small.class.getName(), "small");
        AppletContext context = applet.getAppletContext();
        assertTrue(context instanceof NTAppletContext);
        context.setStream("key", new ByteArrayInputStream("data".getBytes()));
        assertArrayEquals("data".getBytes(),
            NTNotebook.getNotebook(applet).getStream("key").readAllBytes());
        assertArrayEquals("data".getBytes(), context.getStream("key").readAllBytes());
        assertEquals("key", context.getStreamKeys().next());

        assertEquals("small", applet.getParameter("name"));
        assertEquals(folder.toURI().toURL(), applet.getCodeBase());
        assertEquals(folder.toURI().toURL(), applet.getDocumentBase());
        assertTrue(applet.isActive());
        applet.resize(120, 80);
        applet.setBounds(0, 0, 50, 50);
        // The host applies the resize later on the event thread, so setBounds to 50 runs first and
        // is then replaced by the 120 wide size once the queue drains.
        EventQueue.invokeAndWait(() -> { });    // the host's resize
        assertEquals(120, applet.getWidth());

        // With no host stub behind it, the stub still makes a notebook context, but it answers
        // null or false and ignores resizes without throwing.
        NTAppletStub bare = new NTAppletStub(null, applet);
        assertTrue(bare.getAppletContext() instanceof NTAppletContext);
        assertNull(bare.getParameter("name"));
        assertNull(bare.getCodeBase());
        assertNull(bare.getDocumentBase());
        assertFalse(bare.isActive());
        bare.appletResize(10, 10);
    }

    @Test
    void finderReportsEachAppletAddedToAWindow() throws Exception {
        Applet started = NoteTaker.start(folder, Small.class.getName(), "small");
        assertEquals("1#3", NTEntry.getHostEntry(started).getWebNotebookId());

        Small added = new Small();
        added.parameters = new Hashtable();
        added.parameters.put("notebookPath", folder.getPath());
        added.parameters.put("pageId", "2");
        added.parameters.put("entryId", "3");
        // Adding to a frame fires the container event the finder listens for; pageId 2 is the
        // notebook's first page and entryId 3 the started entry, so the same id as above comes
        // back.
        new Frame().add(added);
        assertEquals("1#3", NTEntry.getHostEntry(added).getWebNotebookId());

        Small odd = new Small();
        odd.parameters = new Hashtable();
        odd.parameters.put("notebookPath", folder.getPath());
        odd.parameters.put("pageId", "two");
        // With a page id that is not a number, adding the applet raises nothing; asking for its
        // host entry then fails with the create message.
        new Frame().add(odd);
        NoteTakerException ex = assertThrows(NoteTakerException.class,
            () -> NTEntry.getHostEntry(odd));
        assertTrue(ex.getMessage().startsWith("Cannot create entry"));
    }
}
