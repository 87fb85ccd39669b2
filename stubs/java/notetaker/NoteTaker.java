/*
 * Stand-in for the NoteTaker application, which cannot be had.  It keeps the
 * open notebooks in memory, each one a folder on disk, and answers the native
 * methods of the API, which stubs/native/notetaker.c hands on to it, from
 * that model.  Like the application it tells the applets of changes, notebook
 * events, deletions and resizes, and its main starts an applet on a page of a
 * notebook.  Its other public methods are what the NoteTaker user does.
 */
package notetaker;

import com.evlavio.notetaker.NTEvent;
import com.evlavio.notetaker.NTNotebook;
import com.evlavio.notetaker.NTObject;
import com.evlavio.notetaker.NTPage;
import com.evlavio.notetaker.NoteTakerException;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

import sun.plugin.viewer.context.WebKitAppletContext;

public class NoteTaker {
    static {
        System.loadLibrary("notetaker");
    }

    /**
     * The open notebooks, by the absolute path of their folder.
     */
    private static Hashtable notebooks = new Hashtable();

    /**
     * The applets that the finder reported, each mapped to its Site.
     */
    private static Hashtable sites = new Hashtable();

    /**
     * The wrappers that report property changes, each mapped to a Vector of
     * the NoteTaker names of the properties it reports.
     */
    private static Hashtable watchers = new Hashtable();

    /**
     * The applet that last had the keyboard focus, or <code>null</code>.
     */
    private static Applet focused;

    /**
     * The applet finder, once the start installed it.
     */
    private static AWTEventListener finder;


    /**
     * A section, a page or an entry of an open notebook, or the notebook.
     */
    public static class Item {
        Notebook notebook;
        long ident;

        /**
         * What holds this item: the notebook for a section, the section for a
         * page, the page or the parent entry for an entry.
         */
        Item parent;

        /**
         * The page of an entry, <code>null</code> for the others.
         */
        Item page;

        /**
         * The sections of a notebook, the pages of a section, the entries at
         * the top of a page, or the child entries of an entry.
         */
        Vector children = new Vector();

        /**
         * The NoteTaker name of the property that holds the text.
         */
        String textProperty;
        String text;
        String category = "";
        boolean selected;
        boolean bold;
        float[] tabIntervals;
        Color background = Color.white;
        boolean edited;
    }


    /**
     * An open notebook.
     */
    public static class Notebook extends Item {
        File folder;

        /**
         * Whether the notebook may be changed; on by default.
         */
        public boolean editable = true;

        public Font entryFont = new Font(Font.SERIF, Font.PLAIN, 12);

        /**
         * The sections, pages and entries, by ident.
         */
        Hashtable items = new Hashtable();
        long lastIdent;

        /**
         * The page or entry shown last.
         */
        Item shown;
    }


    /**
     * Where the finder found an applet.
     */
    private static class Site {
        Notebook notebook;
        long pageIdent;
        long entryIdent;
    }


    /**
     * The plain stub that the host gives an applet: its parameters, the
     * notebook folder as its bases, and the plug-in's context.
     */
    private static class Stub implements AppletStub {
        Hashtable parameters = new Hashtable();
        URL base;
        Applet applet;
        boolean active;
        AppletContext context = new WebKitAppletContext();

        public void appletResize(int width, int height) {
            resize(applet, width, height);
        }

        public AppletContext getAppletContext() {
            return context;
        }

        public URL getCodeBase() {
            return base;
        }

        public URL getDocumentBase() {
            return base;
        }

        public String getParameter(String name) {
            return (String)parameters.get(name);
        }

        public boolean isActive() {
            return active;
        }
    }


    /**
     * Starts an applet: <code>main(notebookFolder, appletClass [, name])</code>.
     */
    public static void main(String[] args) throws Exception {
        start(new File(args[0]), args[1], args.length > 2 ? args[2] : null);
    }


    /**
     * Does the host's part for an applet: opens the notebook, adds a section,
     * a page and the applet's entry, and shows the applet in a window.
     *
     * @return The applet, started.
     */
    public static Applet start(File folder, String appletClass, String name)
            throws Exception
    {
        Item page = addPage(addSection(open(folder), "Section"), "Page");
        Item entry = addEntry(page, "");
        if (finder == null) {
            finder = (AWTEventListener)create(
                "com.evlavio.applet.NTAppletFinder", new Class[0]);
            Toolkit.getDefaultToolkit().addAWTEventListener(
                finder, AWTEvent.CONTAINER_EVENT_MASK);
        }

        Applet applet = (Applet)Class.forName(appletClass)
            .getDeclaredConstructor().newInstance();
        Stub stub = new Stub();
        stub.applet = applet;
        stub.base = folder.toURI().toURL();
        if (name != null)
            stub.parameters.put("name", name);
        stub.parameters.put("notebookPath", folder.getPath());
        stub.parameters.put("pageId", "" + page.ident);
        stub.parameters.put("entryId", "" + entry.ident);
        applet.setStub((AppletStub)create("com.evlavio.applet.NTAppletStub",
            new Class[] {AppletStub.class, Applet.class}, stub, applet));

        Panel pagePanel = new Panel(null);  // the host, not a layout, sizes it
        pagePanel.add(applet);
        applet.setSize(400, 300);
        Frame frame = new Frame(name != null ? name : appletClass);
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    e.getWindow().dispose();
                }
            });
        frame.add(pagePanel);
        applet.init();
        applet.start();
        stub.active = true;
        frame.setSize(440, 360);
        frame.setVisible(true);
        return applet;
    }


    //
    // What the NoteTaker user does.
    //

    /**
     * Opens the notebook in a folder, or returns it if it is open.
     */
    public static Notebook open(File folder) {
        String path = folder.getAbsolutePath();
        Notebook notebook = (Notebook)notebooks.get(path);
        if (notebook == null) {
            notebook = new Notebook();
            notebook.notebook = notebook;
            notebook.folder = folder;
            notebook.textProperty = "displayName";
            notebook.text = folder.getName();
            notebooks.put(path, notebook);
        }
        return notebook;
    }


    public static Item addSection(Notebook notebook, String title) {
        return add(notebook, null, "title", title);
    }


    public static Item addPage(Item section, String title) {
        return add(section, null, "title", title);
    }


    /**
     * Adds an entry at the top of a page, or under an entry.
     */
    public static Item addEntry(Item pageOrEntry, String text) {
        return add(pageOrEntry, pageOrEntry.page != null ? pageOrEntry.page
                                                         : pageOrEntry,
                   "contents", text);
    }


    private static Item add(Item parent, Item page, String textProperty,
                            String text)
    {
        Item item = new Item();
        item.notebook = parent.notebook;
        item.ident = ++item.notebook.lastIdent;
        item.parent = parent;
        item.page = page;
        item.textProperty = textProperty;
        item.text = text;
        parent.children.add(item);
        item.notebook.items.put(new Long(item.ident), item);
        return item;
    }


    /**
     * Changes the text of an item: an entry's text, a section's or page's
     * title, or the notebook's name.
     */
    public static void setText(Item item, String text) {
        item.text = text;
        changed(item, item.textProperty, text);
    }


    public static void setBackground(Item page, Color background) {
        page.background = background;
        changed(page, "backgroundColor", background);
    }


    /**
     * Deletes a section, a page or an entry, with all that it holds, and
     * tells the applets of the notebook.
     */
    public static void delete(Item item) throws NoteTakerException {
        while (!item.children.isEmpty())
            delete((Item)item.children.lastElement());
        item.parent.children.remove(item);
        item.notebook.items.remove(new Long(item.ident));

        Enumeration e = wrappers(item.notebook).elements();
        while (e.hasMoreElements()) {
            Object notebook = e.nextElement();
            if (item.page == null) {
                call(NTNotebook.class, notebook, "pageDeleted",
                     new Class[] {long.class}, item.ident);
            } else {
                call(NTPage.class,
                     call(NTNotebook.class, notebook, "getPage",
                          new Class[] {long.class}, item.page.ident),
                     "entryDeleted", new Class[] {long.class}, item.ident);
            }
        }
    }


    /**
     * Saves the notebook into a folder, its own or another one: each of its
     * applets gets NOTEBOOK_SAVE with the applet data folder of that copy.
     */
    public static void save(Notebook notebook, File folder)
            throws NoteTakerException
    {
        Enumeration e = wrappers(notebook).elements();
        while (e.hasMoreElements())
            call(NTNotebook.class, e.nextElement(), "fireNotebookEvent",
                 new Class[] {int.class, Applet.class, String.class},
                 NTEvent.NOTEBOOK_SAVE, null, dataPath(folder));
    }


    /**
     * Cut, copy, paste or select all (an NTEvent type): the event goes to the
     * applet that has the focus, if any.
     */
    public static void edit(int type) throws NoteTakerException {
        if (focused != null)
            call(NTNotebook.class, NTNotebook.getNotebook(focused),
                 "fireNotebookEvent",
                 new Class[] {int.class, Applet.class, String.class},
                 type, focused, null);
    }


    /**
     * Resizes an applet, as NoteTaker did when its entry changed size.
     */
    public static void resize(Applet applet, int width, int height) {
        call(NTNotebook.class, null, "setComponentSize",
             new Class[] {Component.class, int.class, int.class},
             applet, width, height);
    }


    //
    // The native methods of the API.
    //

    public static void appletHasFocus(Applet applet) {
        if (applet != null)     // null is the probe of getNotebook
            focused = applet;
    }


    public static int getSectionCount(NTObject notebook) {
        return item(notebook).children.size();
    }


    public static long[] getSectionIdents(NTObject notebook) {
        return childIdents(notebook);
    }


    public static String getText(NTObject wrapper) {
        return item(wrapper).text;
    }


    public static Font getEntryFont(NTObject notebook) {
        return item(notebook).notebook.entryFont;
    }


    public static boolean isEditable(NTObject notebook) {
        return item(notebook).notebook.editable;
    }


    public static String getAppletDataPath(NTObject notebook) {
        return dataPath(item(notebook).notebook.folder);
    }


    public static void setPropertyChangeEventsEnabled(
        NTObject wrapper, String property, boolean enabled)
    {
        Vector properties = (Vector)watchers.get(wrapper);
        if (properties == null)
            watchers.put(wrapper, properties = new Vector());
        if (enabled)
            properties.add(property);
        else
            properties.remove(property);
    }


    public static long getSectionIdent(NTObject page) {
        Item section = item(page).parent;
        return (section instanceof Notebook) ? -1 : section.ident;
    }


    public static long[] getEntryIdents(NTObject page) {
        return childIdents(page);
    }


    public static long createEntry(NTObject page, long parentIdent) {
        Item item = item(page);
        return addEntry(parentIdent < 0 ? item : find(item, parentIdent), "")
            .ident;
    }


    public static void deleteEntry(NTObject page, long entryIdent)
            throws NoteTakerException
    {
        Item entry = find(item(page), entryIdent);
        if (entry != null)      // gone with an entry deleted before it
            delete(entry);
    }


    public static void deleteEntries(NTObject page, long[] entryIdents)
            throws NoteTakerException
    {
        for (int i = 0; i < entryIdents.length; i++)
            deleteEntry(page, entryIdents[i]);
    }


    public static Color getBackground(NTObject page) {
        return item(page).background;
    }


    public static void setPageEdited(NTObject page) {
        item(page).edited = true;
    }


    public static void show(NTObject pageOrEntry) {
        Item item = item(pageOrEntry);
        item.notebook.shown = item;
    }


    public static int getEntryCount(NTObject page) {
        return item(page).children.size();
    }


    /**
     * Returns the place of a page in the notebook, from 1; 0 for a section.
     */
    public static int getPageNumber(NTObject page) {
        Item item = item(page);
        int number = 0;
        Enumeration sections = item.notebook.children.elements();
        while (sections.hasMoreElements()) {
            Enumeration pages = ((Item)sections.nextElement()).children.elements();
            while (pages.hasMoreElements()) {
                number++;
                if (pages.nextElement() == item)
                    return number;
            }
        }
        return 0;
    }


    public static long[] getPageIdents(NTObject section) {
        return childIdents(section);
    }


    public static int getPageCount(NTObject section) {
        return item(section).children.size();
    }


    public static int getChildCount(NTObject entry) {
        return item(entry).children.size();
    }


    public static void setText(NTObject entry, String text)
            throws NoteTakerException
    {
        setText(editable(entry), text);
    }


    public static void setURL(NTObject entry, URL url)
            throws NoteTakerException
    {
        Item item = editable(entry);
        try {
            URLConnection connection = url.openConnection();
            EditorKit kit = String.valueOf(connection.getContentType())
                .startsWith("text/html") ? new HTMLEditorKit()
                                         : new DefaultEditorKit();
            try (Reader reader =
                     new InputStreamReader(connection.getInputStream())) {
                setText(item, read(kit, reader));
            }
        } catch (IOException ex) {
            throw new NoteTakerException(ex.toString());
        }
    }


    public static void setHTML(NTObject entry, String html)
            throws NoteTakerException
    {
        setText(editable(entry),
                read(new HTMLEditorKit(), new StringReader(html)));
    }


    public static String getCategory(NTObject entry) {
        return item(entry).category;
    }


    public static void setCategory(NTObject entry, String category)
            throws NoteTakerException
    {
        Item item = editable(entry);
        item.category = category;
        changed(item, "category", category);
    }


    public static boolean isSelected(NTObject entry) {
        return item(entry).selected;
    }


    public static void setSelected(NTObject entry, boolean selected)
            throws NoteTakerException
    {
        Item item = editable(entry);
        item.selected = selected;
        changed(item, "selected", Boolean.valueOf(selected));
    }


    public static void setBold(NTObject entry, boolean bold) {
        item(entry).bold = bold;
    }


    public static void setTabInterval(NTObject entry, float tabInterval) {
        item(entry).tabIntervals = new float[] {tabInterval};
    }


    public static void setTabIntervals(NTObject entry, float[] tabTable) {
        item(entry).tabIntervals = tabTable;
    }


    public static long[] getChildIdents(NTObject entry) {
        return childIdents(entry);
    }


    public static long getParentIdent(NTObject entry) {
        Item item = item(entry);
        return (item.parent == item.page) ? -1 : item.parent.ident;
    }


    public static long getAppletEntryIdent(Applet applet) {
        Site site = (Site)sites.get(applet);
        return (site != null) ? site.entryIdent : -1;
    }


    public static long getAppletPageIdent(Applet applet) {
        Site site = (Site)sites.get(applet);
        return (site != null) ? site.pageIdent : -1;
    }


    public static void appletAdded(Object finder, Applet applet,
                                   String notebookPath, int pageId,
                                   int entryId)
    {
        if (notebookPath != null) {
            Site site = new Site();
            site.notebook = open(new File(notebookPath));
            site.pageIdent = pageId;
            site.entryIdent = entryId;
            sites.put(applet, site);
        }
    }


    //
    // Helpers.
    //

    /**
     * Returns the item that a wrapper of the API stands for.
     */
    private static Item item(NTObject wrapper) {
        Notebook notebook =
            ((Site)sites.get(field(wrapper, "applet"))).notebook;
        return (wrapper instanceof NTNotebook) ? notebook
                                               : find(notebook, (Long)field(wrapper, "ident"));
    }


    private static Item find(Item item, long ident) {
        return (Item)item.notebook.items.get(new Long(ident));
    }


    /**
     * Returns the item of a wrapper that is to be changed, when its notebook
     * may be changed.
     */
    private static Item editable(NTObject wrapper) throws NoteTakerException {
        Item item = item(wrapper);
        if (!item.notebook.editable)
            throw new NoteTakerException("The notebook is not editable");
        return item;
    }


    private static long[] childIdents(NTObject wrapper) {
        Vector children = item(wrapper).children;
        long[] idents = new long[children.size()];
        for (int i = 0; i < idents.length; i++)
            idents[i] = ((Item)children.elementAt(i)).ident;
        return idents;
    }


    private static String dataPath(File notebookFolder) {
        return new File(notebookFolder, "AppletData").getPath();
    }


    /**
     * Returns the text of a document read with an editor kit.
     */
    private static String read(EditorKit kit, Reader reader)
            throws NoteTakerException
    {
        try {
            Document document = kit.createDefaultDocument();
            kit.read(reader, document, 0);
            return document.getText(0, document.getLength()).trim();
        } catch (Exception ex) {
            throw new NoteTakerException(ex.toString());
        }
    }


    /**
     * Tells the wrappers that report a NoteTaker property of an item that it
     * changed.
     */
    private static void changed(Item item, String property, Object value) {
        Enumeration e = watchers.keys();
        while (e.hasMoreElements()) {
            NTObject wrapper = (NTObject)e.nextElement();
            if (wrapper.isValid()
                && ((Vector)watchers.get(wrapper)).contains(property)
                && item(wrapper) == item)
                call(NTObject.class, wrapper, "firePropertyChange",
                     new Class[] {String.class, Object.class},
                     property, value);
        }
    }


    /**
     * Returns the notebook wrappers of the applets in a notebook.
     */
    private static Vector wrappers(Notebook notebook)
            throws NoteTakerException
    {
        Vector wrappers = new Vector();
        Enumeration e = sites.keys();
        while (e.hasMoreElements()) {
            Applet applet = (Applet)e.nextElement();
            if (((Site)sites.get(applet)).notebook == notebook)
                wrappers.add(NTNotebook.getNotebook(applet));
        }
        return wrappers;
    }


    //
    // The API's members that only NoteTaker reaches, as its native code did.
    //

    private static Object call(Class type, Object target, String name,
                               Class[] parameters, Object... arguments)
    {
        try {
            Method method = type.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }


    private static Object field(NTObject wrapper, String name) {
        try {
            Field field = NTObject.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(wrapper);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }


    private static Object create(String className, Class[] parameters,
                                 Object... arguments) throws Exception
    {
        Constructor constructor =
            Class.forName(className).getDeclaredConstructor(parameters);
        constructor.setAccessible(true);
        return constructor.newInstance(arguments);
    }
}
