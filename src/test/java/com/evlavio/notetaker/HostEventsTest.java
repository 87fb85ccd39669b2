package com.evlavio.notetaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import notetaker.NoteTaker;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What NoteTaker tells an applet reaches it.
 */
class HostEventsTest {
    public static class Small extends Applet {
    }

    @TempDir
    File folder;

    Applet applet;
    NTNotebook notebook;
    /**
     * Holds, in arrival order, the strings listeners build from each event, including whether they
     * ran on the event thread, and any exception they catch.
     */
    Vector events = new Vector();

    @BeforeEach
    void start() throws Exception {
        applet = NoteTaker.start(folder, Small.class.getName(), "small");
        notebook = NTNotebook.getNotebook(applet);
    }

    static void flushEvents() throws Exception {
        // An empty task queued behind everything already posted and waited for, so earlier events
        // have been delivered when it returns.
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    void propertyChangesReachListenersOnTheEventThread() throws Exception {
        NTEntry entry = NTEntry.getHostEntry(applet).getPage().createEntry();
        PropertyChangeListener listener = e -> events.add(e.getPropertyName()
            + " " + e.getNewValue() + " " + EventQueue.isDispatchThread());
        entry.addPropertyChangeListener("text", listener);
        entry.addPropertyChangeListener("category", listener);
        notebook.addPropertyChangeListener("text", listener);
        entry.setText("new");
        entry.setCategory("todo");
        // Renames the notebook through the user side; the notebook listener hears it under the API
        // name text.
        NoteTaker.setText(NoteTaker.open(folder), "Renamed");
        flushEvents();
        entry.removePropertyChangeListener("text", listener);
        // With its text listener gone, this change adds nothing, so the list holds exactly three
        // strings.
        entry.setText("unheard");
        flushEvents();
        assertEquals(List.of("text new true", "category todo true",
                             "text Renamed true"), events);
    }

    NTNotebookEventListener listen(Applet applet) throws Exception {
        NTNotebook notebook = NTNotebook.getNotebook(applet);
        NTNotebookEventListener listener = new NTNotebookEventAdapter(applet) {
            // Records the applet's name and the event type, then writes a stream, so the save test
            // can see which data folder the save event points the notebook at.
            public void notebookEvent(NTEvent event) {
                events.add(getApplet().getParameter("name") + " "
                    + event.getType() + " " + EventQueue.isDispatchThread());
                try {
                    notebook.setStream("saved", new ByteArrayInputStream(new byte[1]));
                } catch (IOException ex) {
                    events.add(ex);
                }
            }
        };
        notebook.addNotebookEventListener(listener);
        return listener;
    }

    @Test
    void saveReachesTheNotebooksAppletsAndEditsTheFocusedOne() throws Exception {
        Applet other = NoteTaker.start(folder, Small.class.getName(), "other");
        listen(applet);
        NTNotebookEventListener listener = listen(other);
        File copy = new File(folder, "copy");
        NoteTaker.save(NoteTaker.open(folder), copy);
        flushEvents();
        assertEquals(Set.of("small " + NTEvent.NOTEBOOK_SAVE + " true",
                            "other " + NTEvent.NOTEBOOK_SAVE + " true"),
                     Set.copyOf(events));
        // During the save, the stream written by the listener lands in the copy's data folder, not
        // the notebook's own.
        assertTrue(new File(copy, "AppletData/small/saved").exists());
        assertFalse(new File(folder, "AppletData/small/saved").exists());

        events.clear();
        other.requestFocus();
        // Focus arrives asynchronously, and edit goes to the applet last recorded with focus, so
        // this waits up to 100 tries of 50 ms for the other applet to own it.
        for (int i = 0; i < 100 && KeyboardFocusManager
                 .getCurrentKeyboardFocusManager().getFocusOwner() != other; i++)
            Thread.sleep(50);
        flushEvents();
        NoteTaker.edit(NTEvent.COPY);
        flushEvents();
        assertEquals(List.of("other " + NTEvent.COPY + " true"), events);
        NTNotebook.getNotebook(other).removeNotebookEventListener(listener);
        NoteTaker.edit(NTEvent.PASTE);
        flushEvents();
        // Once the other applet's listener is removed, paste reaches no listener, so the count
        // stays at the one copy event.
        assertEquals(1, events.size());
    }

    @Test
    void wrappersOfWhatTheUserDeletesBecomeInvalid() throws Exception {
        NoteTaker.Item page = NoteTaker.addPage(
            NoteTaker.addSection(NoteTaker.open(folder), "Other"), "Deleted");
        NoteTaker.Item first = NoteTaker.addEntry(page, "a");
        NoteTaker.Item second = NoteTaker.addEntry(page, "b");
        NTPage wrapper = notebook.getSections()[1].getPages()[0];
        NoteTaker.delete(first);    // no entry of this page asked for yet
        // Asked for after the first delete, this wrapper stands for the second entry, which is now
        // the page's first.
        NTEntry entry = wrapper.getEntries()[0];
        NoteTaker.delete(second);
        assertFalse(entry.isValid());
        // Deleting an entry leaves its page's wrapper valid; the page wrapper turns invalid once
        // the page itself is deleted.
        assertTrue(wrapper.isValid());
        NoteTaker.delete(page);
        assertFalse(wrapper.isValid());
    }

    @Test
    void hostResizesTheApplet() throws Exception {
        NoteTaker.resize(applet, 200, 100);
        flushEvents();
        assertEquals(new Dimension(200, 100), applet.getSize());
    }
}
