package com.evlavio.notetaker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import notetaker.NoteTaker;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An applet started in the NoteTaker stand-in works with its notebook.  The
 * start adds section 1, page 2 and the applet's entry 3.
 */
class NotebookTest {
    public static class Small extends Applet {
    }

    @TempDir
    File folder;

    Applet applet;
    NTNotebook notebook;
    NTPage page;

    @BeforeEach
    void start() throws Exception {
        applet = NoteTaker.start(folder, Small.class.getName(), "small");
        notebook = NTNotebook.getNotebook(applet);
        page = NTEntry.getHostEntry(applet).getPage();
    }

    void readOnly() {
        // open returns the notebook already open for the folder, so this clears the flag that the
        // wrappers read back through isEditable.
        NoteTaker.open(folder).editable = false;
    }

    @Test
    void eachAppletHasOneNotebookWrapper() throws Exception {
        Applet other = NoteTaker.start(folder, Small.class.getName(), "other");
        assertSame(notebook, NTNotebook.getNotebook(applet));
        assertNotSame(notebook, NTNotebook.getNotebook(other));
        // A null applet yields null rather than an exception.
        assertNull(NTNotebook.getNotebook(null));
    }

    @Test
    void browsesSectionsPagesAndEntries() {
        // The start used idents 1 to 3, so this section gets 4, the Notes page 5, entry a 6 and
        // its child b 7.
        NoteTaker.Item section = NoteTaker.addSection(NoteTaker.open(folder), "Second");
        NoteTaker.Item entry = NoteTaker.addEntry(NoteTaker.addPage(section, "Notes"), "a");
        NoteTaker.addEntry(entry, "b");

        assertEquals(folder.getName(), notebook.getText());
        assertTrue(notebook.isEditable());
        assertEquals(12, notebook.getEntryFont().getSize());
        assertEquals("", notebook.getWebNotebookId());
        assertNull(notebook.getParent());
        NTSection second = notebook.getSections()[1];
        assertEquals(2, notebook.getChildCount());
        assertEquals("Second", second.getText());
        NTPage notes = second.getPages()[0];
        assertEquals(1, second.getChildCount());
        assertEquals("Notes", notes.getText());
        // Notes is the second page of the notebook counting across sections, so its id is 2, and
        // b's id joins that page number with b's ident 7.
        assertEquals("2", notes.getWebNotebookId());
        assertEquals(Color.white, notes.getBackground());
        assertSame(second, notes.getSection());
        NTEntry a = notes.getEntries()[0];
        assertEquals(1, notes.getChildCount());
        assertEquals("a", a.getText());
        NTEntry b = (NTEntry)a.getChildren()[0];
        assertEquals(1, a.getChildCount());
        assertEquals("b", b.getText());
        assertSame(a, b.getParent());
        // a sits at the top of its page, so it has no parent entry, and its parent is the page.
        assertNull(a.getParentEntry());
        assertSame(notes, a.getParent());
        assertSame(second, notes.getParent());
        assertSame(notebook, second.getParent());
        assertEquals("2#7", b.getWebNotebookId());
    }

    @Test
    void hostEntryIsTheAppletsOwnAndItsPageAloneIsEditable() throws Exception {
        NTEntry host = NTEntry.getHostEntry(applet);
        assertEquals("1#3", host.getWebNotebookId());
        assertTrue(page.isEditable());
        // The applet's own page may take entries, but its host entry is reported as not editable.
        assertFalse(host.isEditable());
        NoteTaker.start(folder, Small.class.getName(), "other");
        // The page that the second start added belongs to another applet, so it is not editable
        // from this one.
        assertFalse(notebook.getSections()[1].getPages()[0].isEditable());
        readOnly();
        assertFalse(page.isEditable());
    }

    @Test
    void createsEntriesOnTheAppletsPageOnly() throws Exception {
        NTEntry parent = page.createEntry();
        NTEntry child = page.createEntry(parent);
        assertEquals(2, page.getEntryCount());
        // Index 0 is the host entry 3, so the first entry created comes second.
        assertSame(parent, page.getEntries()[1]);
        assertSame(child, parent.getChildEntries()[0]);
        assertSame(parent, child.getParentEntry());

        NoteTaker.start(folder, Small.class.getName(), "other");
        NTPage other = notebook.getSections()[1].getPages()[0];
        // A parent entry from another applet's page is refused.
        assertThrows(NoteTakerException.class,
            () -> page.createEntry(other.getEntries()[0]));
        readOnly();
        assertThrows(NoteTakerException.class, () -> page.createEntry());
    }

    @Test
    void deletesEntriesWithTheirChildren() throws Exception {
        NTEntry a = page.createEntry();
        page.createEntry(a);
        NTEntry b = page.createEntry();
        NTEntry c = page.createEntry();
        // Deleting a takes its child along; after b and c go too, only the host entry is left.
        page.deleteEntry(a);
        assertFalse(a.isValid());
        page.deleteEntries(new NTEntry[] {b, c});
        assertFalse(b.isValid() || c.isValid());
        assertEquals(1, page.getEntryCount());

        NTEntry host = NTEntry.getHostEntry(applet);
        // The host entry cannot be deleted, alone or in an array.
        assertThrows(NoteTakerException.class, () -> page.deleteEntry(host));
        assertThrows(NoteTakerException.class,
            () -> page.deleteEntries(new NTEntry[] {host}));
        NTEntry d = page.createEntry();
        readOnly();
        assertThrows(NoteTakerException.class, () -> page.deleteEntry(d));
    }

    @Test
    void changesEntriesAndPagesOfAnEditableNotebook() throws Exception {
        NTEntry entry = page.createEntry();
        entry.setText("plain");
        assertEquals("plain", entry.getText());
        entry.setHTML("<html><body><b>bold</b> text</body></html>");
        // The HTML kit keeps the text and drops the tags, and the result is trimmed.
        assertEquals("bold text", entry.getText());
        File html = new File(folder, "doc.html");
        Files.writeString(html.toPath(), "<html><body><i>from</i> a URL</body></html>");
        entry.setURL(html.toURI().toURL());
        assertEquals("from a URL", entry.getText());
        entry.setCategory("todo");
        assertEquals("todo", entry.getCategory());
        entry.setSelected(true);
        assertTrue(entry.isSelected());
        entry.setBold(true);
        entry.setTabInterval(36);
        entry.setTabIntervals(new float[] {36, 72});
        entry.show();
        page.show();
        page.setEdited();

        readOnly();
        assertThrows(NoteTakerException.class, () -> entry.setText("x"));
        assertThrows(NoteTakerException.class, () -> entry.setHTML("x"));
        assertThrows(NoteTakerException.class, () -> entry.setCategory("x"));
        assertThrows(NoteTakerException.class, () -> entry.setSelected(false));
        // The refused setText left the text as it was.
        assertEquals("from a URL", entry.getText());
    }

    @Test
    void keepsAppletDataInTheNotebookFolderOfTheApplet() throws Exception {
        notebook.setStream("key", new ByteArrayInputStream("data".getBytes()));
        // Data goes under AppletData in the notebook folder, in a folder named after the applet's
        // name parameter.
        File file = new File(folder, "AppletData/small/key");
        assertEquals("data", Files.readString(file.toPath()));
        assertArrayEquals("data".getBytes(), notebook.getStream("key").readAllBytes());
        assertEquals("key", notebook.getStreamKeys().next());
        // A key with a slash is refused with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> notebook.setStream(
            "key/more", new ByteArrayInputStream(new byte[1])));
        // A null stream removes the key's file.
        notebook.setStream("key", null);
        assertFalse(file.exists());

        Applet unnamed = NoteTaker.start(folder, Small.class.getName(), null);
        NTNotebook.getNotebook(unnamed).setStream("key", new ByteArrayInputStream(new byte[1]));
        // Without a name parameter, the applet's class name names its data folder.
        assertTrue(new File(folder, "AppletData/" + Small.class.getName() + "/key").exists());

        assertThrows(FileNotFoundException.class, () -> notebook.setStream(
            "../out", new ByteArrayInputStream(new byte[1])));
        // Keys that climb out of the data folder are refused on write and read back as null.
        assertNull(notebook.getStream("../key"));
        readOnly();
        // Once the notebook is read only, writing a stream fails with an IOException.
        assertThrows(IOException.class, () -> notebook.setStream(
            "key", new ByteArrayInputStream(new byte[1])));
    }
}
