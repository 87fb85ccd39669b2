package com.evlavio.notetaker;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A wrapper object for an open notebook.  Wrapper objects may become
 * invalid due to external interaction with the notebook, so users of this class
 * should check <code>isValid</code> before accessing a wrapper.
 * <p>
 * The numbered <code>getPage</code> methods return a wrapper representing a
 * requested notebook page.
 */
public class NTNotebook extends NTObject {
    /**
     * A map of page this notebook created wrappers for.  This notebook
     * caches all requested pages.
     */
    private Hashtable pageCache = new Hashtable();

    /**
     * A list of all event listeners attached to this notebook.
     */
    private Vector eventListeners;

    /**
     * If not <code>null</code>, a path where an applet will store its data.
     * Set only when a notebook event is being send to an applet.
     */
    private String currentAppletSavePath;


    /**
     * A table mapping applets to the notebook wrappers created for them.
     */
    private static Hashtable notebookCache = null;


    /**
     * Depth-first search in component order. Returns the first applet found at any depth, or null
     * if there is none.
     */
    private static Applet findAppletChild(Container container) {
        int n = container.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component c = container.getComponent(i);
            if (c instanceof Applet)
                return (Applet)c;

            if (c instanceof Container) {
                // c is reused for the result of the nested search, which is null when that subtree
                // holds no applet.
                c = findAppletChild((Container)c);
                if (c instanceof Applet)
                    return (Applet)c;
            }
        }
        return null;
    }


    /**
     * First walks up from the focus owner to the nearest enclosing applet. If there is none, it
     * searches down inside the focus owner, for example when a panel that holds an applet has
     * focus.
     */
    private static Applet getFocusedApplet() {
        Applet applet = null;
        Component focusOwner = KeyboardFocusManager
            .getCurrentKeyboardFocusManager().getFocusOwner();
        Component c = focusOwner;
        // No focus owner, as when focus is in another application, means no applet.
        if (c == null)
            return null;
        while (c != null) {
            if (c instanceof Applet) {
                applet = (Applet)c;
                break;
            }
            c = c.getParent();
        }
        if ((applet == null) && (focusOwner instanceof Container))
            applet = findAppletChild((Container)focusOwner);

        return applet;
    }


    /**
     * Runs once, from the first successful getNotebook call. The listener tells the native side
     * each time focus moves into an applet.
     */
    private static void initialize() {
        notebookCache = new Hashtable();
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .addPropertyChangeListener(
                "focusOwner", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        Applet applet = getFocusedApplet();
                        if (applet != null)
                            appletHasFocus(applet);
                    }
                });
    }


    private static native void appletHasFocus(Applet applet);


    /**
     * Returns the notebook object containing a given applet.  If the applet
     * is not running in NoteTaker, throws a NoteTakerException.
     *
     * @param applet An applet created in a NoteTaker notebook.
     *
     * @return The wrapper for the notebook containing the applet, or
     *         <code>null</code> if <code>applet</code> is <code>null</code>.
     *
     * @exception NoteTakerException If the <code>applet</code> is not running
     *                               in NoteTaker.
     */
    public static NTNotebook getNotebook(Applet applet)
            throws NoteTakerException
    {
        try {
            // This call checks that the natives are linked. Outside the NoteTaker client it throws
            // UnsatisfiedLinkError, before initialize can register the focus listener.
            appletHasFocus(null);
        } catch (UnsatisfiedLinkError ex) {
            throw new NoteTakerException("Applet is not running in NoteTaker");
        }

        if (notebookCache == null)
            initialize();

        NTNotebook notebook = null;
        if (applet != null) {
            // There is one wrapper per applet, so repeated calls share the same listeners and page
            // cache.
            notebook = (NTNotebook)notebookCache.get(applet);
            if (notebook == null) {
                notebook = new NTNotebook(applet);
                notebookCache.put(applet, notebook);
            }
        }

        return notebook;
    }


    /**
     * Constructs a new wrapper object.
     *
     * @param applet The applet to construct the wrapper for.
     */
    NTNotebook(Applet applet) {
        // The creation time in milliseconds serves as the identifier. It is non-negative, so the
        // new wrapper reports as valid.
        super(applet, System.currentTimeMillis());
    }


    /**
     * Returns the page specified.  A negative identifier always denotes a
     * section.
     *
     * @param ident The unique identifier of the page or section.
     * @param isSection Whether or not to return a section or a page.
     *
     * @return The requested page or section.
     */
    NTPage getPage(long ident, boolean isSection) {
        // The sign encodes the kind: -7 looks up section 7. The cache is keyed by the absolute
        // value, so a page and a section with the same number share one slot.
        if (ident < 0) {
            isSection = true;
            ident = -ident;
        }
        Long key = new Long(ident);
        NTPage page = (NTPage)pageCache.get(key);
        // isSection chooses the class only on creation, and a cached wrapper is returned as it is.
        // getSection casts the result, which fails if the slot already holds a plain page.
        if (page == null) {
            page = isSection ? new NTSection(this, ident) :
                               new NTPage(this, ident);
            pageCache.put(key, page);
        }
        return page;
    }


    /**
     * Returns the page specified in the current notebook.
     *
     * @param ident The unique identifier of the page.
     *
     * @return The requested page.
     */
    NTPage getPage(long ident) {
        return getPage(ident, false);
    }


    /**
     * Returns the section specified in the current notebook.
     *
     * @param ident The unique identifier of the section.
     *
     * @return The requested section.
     */
    NTSection getSection(long ident) {
        return (NTSection)getPage(ident, true);
    }


    /**
     * Returns the sections in the notebook.
     *
     * @return An array containing all sections in the notebook.
     */
    public NTSection[] getSections() {
        // One wrapper per identifier, in the order the natives return them.
        long[] sectionIds = getSectionIdents();
        NTSection[] sections = new NTSection[sectionIds.length];
        for (int i = 0; i < sectionIds.length; i++)
            sections[i] = getSection(sectionIds[i]);
        return sections;
    }


    /**
     * Returns the number of sections in the notebook.
     *
     * @return The number of sections.
     */
    public native int getSectionCount();


    /**
     * Returns the unique identifiers of the section objects in the notebook.
     *
     * @return An array containing identifiers of the section objects.
     */
    private native long[] getSectionIdents();


    /**
     * Marks all cached objects for a given page invalid.  This method is
     * called when the notebook deletes a page or section.
     *
     * @param ident The unique page identifier.
     */
    private void pageDeleted(long ident) {
        Long key = new Long(ident);
        // The cached wrapper is invalidated and removed, so a later lookup of the same identifier
        // builds a new wrapper.
        NTPage page = (NTPage)pageCache.get(key);
        if (page != null) {
            page.invalidate();
            pageCache.remove(key);
        }
    }


    public native String getText();


    /**
     * Returns the entry font in this notebook.
     *
     * @return The entry font in this notebook.
     */
    public native Font getEntryFont();


    public native boolean isEditable();


    public NTObject getParent() {
        return null;
    }


    public NTObject[] getChildren() {
        return getSections();
    }


    public int getChildCount() {
        return getSectionCount();
    }


    public String getWebNotebookId() {
        return "";
    }


    /**
     * Adds the given notebook event listener to the list.  When an event occurs
     * at the notebook level in the NoteTaker client, this listener will be
     * sent current event.
     *
     * @param l A listener to send events to.
     */
    public void addNotebookEventListener(NTNotebookEventListener l) {
        // The list is created on first use. Duplicates are ignored, so each listener gets an event
        // once.
        if (eventListeners == null)
            eventListeners = new Vector();
        if (!eventListeners.contains(l))
            eventListeners.add(l);
    }


    /**
     * Removes the given notebook event listener from the list.
     *
     * @param l A listener to send events to.
     */
    public void removeNotebookEventListener(NTNotebookEventListener l) {
        if (eventListeners != null)
            eventListeners.remove(l);
    }


    /**
     * This class sends notebook events to all attached event listeners.  It is
     * invoked using the EventQueue.invokeLater method so that events are
     * dispatched on the event queue thread and not on the notebook's thread.
     */
    class EventSender implements Runnable {
        NTEvent event;
        Applet target;
        String info;


        /**
         * Constructs a new event sender to send an event.
         *
         * @param event The event to send.
         * @param target If not <code>null</code>, the applet to send the event
         *               to.  If <code>null</code>, the event is sent to all
         *               listeners.
         * @param info Additional information the event needs.  This is only
         *             used for save events, where it determines where the
         *             applet data will be saved.
         */
        public EventSender(NTEvent event, Applet target, String info) {
            this.event = event;
            this.target = target;
            this.info = info;
        }


        public void run() {
            // Iterates from last to first, so the most recently added listeners are notified
            // first, and a listener that removes itself during the call does not cause others to
            // be skipped.
            int i = eventListeners.size();
            // The save path is visible to getFilePathForKey only while this event is being
            // dispatched.
            if (event.getType() == NTEvent.NOTEBOOK_SAVE)
                currentAppletSavePath = info;

            while (--i >= 0) {
                NTNotebookEventListener listener =
                    (NTNotebookEventListener)eventListeners.elementAt(i);
                // A null target broadcasts. Otherwise only listeners whose getApplet is the same
                // applet object receive the event.
                if ((target == null) || (target == listener.getApplet()))
                    listener.notebookEvent(event);
            }

            // Later stream calls use the notebook's default applet data path again.
            currentAppletSavePath = null;
        }
    }


    /**
     * Dispatches this event to all listeners in the list.
     *
     * @param type The type of event that has occurred.
     */
    private void fireNotebookEvent(int type, Applet target, String info) {
        // Nothing is queued when no listener is attached. Listeners added before the task runs
        // still receive the event, because run reads the list at that point.
        if ((eventListeners != null) && (eventListeners.size() > 0)) {
            Toolkit.getDefaultToolkit().getSystemEventQueue();
            // Delivery happens later on the event dispatch thread; the calling thread does not
            // wait for it.
            EventQueue.invokeLater(new EventSender(new NTEvent(this, type),
                                                   target, info));
        }
    }


    private void fireNotebookEvent(int type) {
        fireNotebookEvent(type, null, null);
    }


    private void fireNotebookEvent(int type, Applet target) {
        fireNotebookEvent(type, target, null);
    }


    /**
     * Returns the path of the base applet data directory for the current
     * notebook.  This directory is the same one used by applets to save objects
     * in notebooks.
     *
     * @return The path of the base applet data directory for the
     *         current notebook.
     */
    private native String getAppletDataPath();


    /**
     * Builds base/name/key, where name is the applet's name parameter or else its class name. Base
     * "/data", name "Clock" and key "state" give "/data/Clock/state" on Unix. A null key yields
     * the applet's directory. Returns null when there is no base or the result would leave it.
     */
    private String getFilePathForKey(String key) {
        String name = applet.getParameter("name");
        if ((name == null) || (name.length() == 0))
            name = applet.getClass().getName();

        String path = (currentAppletSavePath != null) ? currentAppletSavePath :
                                                        getAppletDataPath();

        String kpath = null;
        if (path != null) {
            String dir = path + File.separatorChar + name;
            // Checked on canonical paths, so a name or key such as "../other" that resolves
            // outside its parent gives null.
            if (isInsideDirectory(path + File.separatorChar, dir)) {
                kpath = dir;
                if (key != null) {
                    kpath += File.separatorChar + key;
                    if (!isInsideDirectory(dir + File.separatorChar, kpath))
                        kpath = null;
                }
            }
        }

        return kpath;
    }


    /**
     * Both paths are canonicalised, which resolves ".." and links, before the prefix test. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(final String base,
                                             final String path)
    {
        try {
            Boolean inside = (Boolean)AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        String b = new File(base).getCanonicalPath();
                        String p = new File(path).getCanonicalPath();
                        // With the separator added, "/data/ab" is not inside "/data/a", and the
                        // base itself is not inside the base.
                        if (!b.endsWith(File.separator))
                            b += File.separator;
                        return Boolean.valueOf(p.startsWith(b));
                    }
                });
            return inside.booleanValue();
        } catch (PrivilegedActionException e) {
            return false;
        }
    }


    /**
     * A privileged action class for I/O operations.  The file path used is
     * defined in the constructor.
     */
    abstract class IOAction implements PrivilegedExceptionAction {
        /**
         * The anonymous subclasses read the path and stream from these fields in run.
         */
        String path;
        InputStream inStream;

        public IOAction(String path, InputStream stream) {
            this.path = path;
            inStream = stream;
        }

        public abstract Object run() throws IOException;
    }


    public Iterator getStreamKeys() {
        String[] keys = null;
        try {
            keys = (String[])AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() {
                        String dirPath = getFilePathForKey(null);
                        if (dirPath == null)
                            return null;
                        File dir = new File(dirPath);
                        return dir.list(
                            new FilenameFilter() {
                                public boolean accept(File dir, String s) {
                                    // No hidden files or directories.
                                    return s.charAt(0) != '.'
                                        && !(new File(dir, s).isDirectory());
                                }
                            });
                    }
                });
        } catch (PrivilegedActionException e) {
            // Do nothing.
        }

        // File.list returns null when the directory does not exist or is not a directory. That
        // case and a missing path give null, not an empty iterator.
        if (keys != null) {
            int n = keys.length;
            ArrayList list = new ArrayList(n);
            for (int i = 0; i < n; i++)
                list.add(keys[i]);
            return list.iterator();
        }

        return null;
    }


    public synchronized InputStream getStream(String key) {
        String path = getFilePathForKey(key);
        if (path == null)
            return null;
        FileInputStream inStream = null;
        try {
            // A missing or unopenable file arrives as PrivilegedActionException and is reported as
            // null.
            inStream = (FileInputStream)AccessController.doPrivileged(
                new IOAction(path, null) {
                    public Object run() throws FileNotFoundException {
                        return  new FileInputStream(path);
                    }
                });
        } catch (PrivilegedActionException e) {
            // Do nothing.
        }
        // The stream is wrapped so that later reads also run privileged.
        return (inStream != null) ? new NTAppletInputStream(inStream) : null;
    }


    public synchronized void setStream(String key, InputStream stream)
            throws IOException
    {
        // A read-only notebook is rejected before any path is built.
        if (!isEditable())
            throw new IOException("Cannot save applet data in read-only notebook");

        String path = getFilePathForKey(key);
        if (path == null)
            throw new FileNotFoundException();

        try {
            AccessController.doPrivileged(new IOAction(path, stream) {
                    public Object run() throws IOException {
                        File file = new File(path);
                        if (!file.exists()) {
                            // The parent is the text before the last separator, the applet's
                            // base/name directory, which is created on first save.
                            File dir = new File(path.substring(0, path.lastIndexOf(File.separatorChar)));
                            if (!dir.exists()) {
                                if (!dir.mkdirs())
                                    throw new FileNotFoundException();
                            }
                        }

                        // A null stream means delete: the stored file for the key is removed
                        // instead of written.
                        FileOutputStream outStream = (inStream != null)
                            ? new FileOutputStream(file) : null;

                        if (outStream != null) {
                            // Copies in 16384-byte chunks (0x4000). The input stream is read to
                            // its end but not closed here.
                            byte[] buffer = new byte[0x4000];
                            int n;
                            while ((n = inStream.read(buffer)) != -1)
                                outStream.write(buffer, 0, n);
                            outStream.flush();
                            outStream.close();
                        } else {
                            if (file.exists())
                                file.delete();
                        }
                        return null;
                    }
                });
        } catch (PrivilegedActionException e) {
            System.err.println("NTNotebook.setStream: " + e.getException());
            // run only throws IOException, so the cast holds.
            throw (IOException)e.getException();
        }
    }


    private static class SetComp implements Runnable {
        Component comp;
        Hashtable table;

        public SetComp(Component comp, Hashtable table) {
            this.comp = comp;
            this.table = table;
        }

        public void run() {
            // Only the most recent size recorded for a component is applied. Several requests made
            // before the queue runs collapse into one setSize, and the later tasks find nothing
            // and do nothing.
            Dimension dim = (Dimension)table.get(comp);
            if (dim != null) {
                table.remove(comp);
                comp.setSize(dim);
            }
        }
    }

    private static Hashtable sizeTable = new Hashtable();
    private static void setComponentSize(Component c, int w, int h) {
        if (c != null) {
            // A null component is ignored, and a new size replaces any size still pending.
            sizeTable.put(c, new Dimension(w, h));
            EventQueue.invokeLater(new SetComp(c, sizeTable));
        }
    }
}
