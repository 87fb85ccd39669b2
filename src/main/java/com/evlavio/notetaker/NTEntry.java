package com.evlavio.notetaker;

import java.applet.Applet;
import java.net.URL;
import java.util.Hashtable;

/**
 * A wrapper object for an entry in a notebook page.  Thin wrapper classes
 * interface with native code to provide access to specific entry instances.
 * These wrappers may become invalid due to external interaction with the
 * notebook, so users of this class should check <code>isValid</code> before
 * accessing a wrapper.
 * <p>
 * Applets can create special entries in the containing notebook.  The
 * <code>getHostEntry</code> method returns this host entry for an applet.
 * Entries owned by the host are not editable by the user.</p>
 */
public class NTEntry extends NTObject {
    /**
     * A table of applets mapped to entry objects that the applet owns.
     */
    private static Hashtable appletEntries = new Hashtable();

    /**
     * The page that contains this entry.
     */
    NTPage page;


    /**
     * Returns the entry that an applet created.
     *
     * @param applet The applet that owns the entry returned.
     *
     * @return The entry object that the the applet created.
     */
    public static NTEntry getHostEntry(Applet applet)
            throws NoteTakerException
    {
        // Host entries are cached per applet. The lookup and the natives run only on the first
        // call, or after invalidate has dropped the cached entry.
        NTEntry entry = (NTEntry)appletEntries.get(applet);
        if (entry == null) {
            // Fetched before the natives are called; it already throws NoteTakerException when the
            // applet is not running in NoteTaker.
            NTNotebook notebook = NTNotebook.getNotebook(applet);
            long pageIdent = -1;
            long entryIdent = -1;

            // Outside the NoteTaker client these natives are not linked, so the link error becomes
            // a NoteTakerException.
            try {
                pageIdent = getAppletPageIdent(applet);
                entryIdent = getAppletEntryIdent(applet);
            } catch (UnsatisfiedLinkError ex) {
                throw new NoteTakerException(
                    "Applet is not running in NoteTaker");
            }

            // A negative identifier means no host entry was found. Rejecting a negative page
            // identifier also stops getPage from treating it as a section.
            if ((entryIdent < 0) || (pageIdent < 0)) {
                throw new NoteTakerException("Cannot create entry for applet " +
                    (applet != null ? applet.getParameter("name") : ""));
            }

            NTPage page = notebook.getPage(pageIdent);
            entry = page.getEntry(entryIdent);
            // Only a found entry is cached, so a null result is looked up again on the next call.
            if (entry != null)
                appletEntries.put(applet, entry);
        }
        return entry;
    }


    /**
     * Constructs a new wrapper object.
     *
     * @param page The page that owns this entry.
     * @param ident A unique identification number for this object and for
     *              all objects owned by this notebook.
     */
    NTEntry(NTPage page, long ident) {
        // The entry shares its page's applet, so page must not be null.
        super(page.applet, ident);
        this.page = page;
    }


    /**
     * Invalidates this wrapper object.  An invalid object is one that does not
     * map to an object in the NoteTaker client.
     */
    void invalidate() {
        // The cache mapping is removed only when this wrapper is the applet's host entry, so
        // invalidating another entry leaves the host entry cached. This must run before
        // super.invalidate, which sets applet to null.
        if (this == appletEntries.get(applet))
            appletEntries.remove(applet);
        super.invalidate();
    }


    public boolean isEditable() {
        try {
            // The calling applet's own host entry is never editable, even on an editable page. Any
            // failure, including not running in NoteTaker, reports false.
            return page.isEditable() &&
                (getHostEntry(applet) != this);
        } catch (Exception ex) {
            System.err.println("NTEntry.isEditable: " + ex);
            return false;
        }
    }


    /**
     * Returns the page containing this entry.
     *
     * @return The page containing this entry.
     */
    public NTPage getPage() {
        return page;
    }


    /**
     * Returns the parent entry of this entry.
     *
     * @return The parent entry of this entry or <code>null</code> if the parent
     *         is the page.
     */
    public NTEntry getParentEntry() {
        long parentIdent = getParentIdent();
        // A negative parent identifier means the entry sits directly on the page.
        return (parentIdent < 0) ? null : page.getEntry(parentIdent);
    }


    /**
     * Returns an array of this entry's children.  This array may contain
     * <code>null</code> entries.
     *
     * @return An array containing this entry's children.
     */
    public NTEntry[] getChildEntries() {
        // Keeps the native child order: index i of the result matches index i of the identifiers.
        long[] entryIds = getChildIdents();
        NTEntry[] entries = new NTEntry[entryIds.length];
        for (int i = 0; i < entryIds.length; i++)
            entries[i] = page.getEntry(entryIds[i]);
        return entries;
    }


    /**
     * Returns the parent entry of this entry, or its page if it has no
     * parent entry.
     *
     * @return The parent entry or page of this entry.
     */
    public NTObject getParent() {
        NTEntry parentEntry = getParentEntry();
        // A top-level entry reports its page as parent.
        return parentEntry != null ? parentEntry : page;
    }


    /**
     * Returns an array of the children entries of this entry.  Items in this
     * list may be <code>null</code>.
     *
     * @return An array containing all child entries.
     */
    public NTObject[] getChildren() {
        // The NTEntry[] is returned as NTObject[] through array covariance, so storing a
        // non-NTEntry into it throws ArrayStoreException.
        return getChildEntries();
    }


    /**
     * Returns the native identifier string of this entry.
     *
     * @return The native identifier string for this entry.
     */
    public String getWebNotebookId() {
        // The entry identifier follows the page's string after '#'; an entry with ident 42 gives a
        // string ending in "#42".
        return page.getWebNotebookId() + '#' + getIdent();
    }


    /**
     * Returns the number of children entries that this entry has.
     *
     * @return The number of children entries that this entry has.
     */
    public native int getChildCount();


    /**
     * Returns this entry's text.
     *
     * @return The text of the entry.
     */
    public native String getText();


    /**
     * Replaces this entry's text.
     *
     * @param text The new text of this entry.
     *
     * @exception NoteTakerException When the notebook is not editable.
     */
    public native void setText(String text) throws NoteTakerException;


    /**
     * Replaces the contents of this entry with the document specified by the
     * given URL.
     *
     * @param url The URL where the new contents of this entry are located.
     *
     * @exception NoteTakerException When the notebook is not editable.
     */
    public native void setURL(URL url) throws NoteTakerException;


    /**
     * Replaces the contents of this entry with the HTML document passed.
     *
     * @param html An HTML document to store in the entry.
     *
     * @exception NoteTakerException When the notebook is not editable.
     */
    public native void setHTML(String html) throws NoteTakerException;


    /**
     * Returns this entry's category.
     *
     * @return The category of this entry.
     */
    public native String getCategory();


    /**
     * Sets this entry's category.
     *
     * @param category The name of the category to assign to this entry.
     *
     * @exception NoteTakerException When the notebook is not editable.
     */
    public native void setCategory(String category)
        throws NoteTakerException;


    /**
     * Returns whether or not this entry is currently highlighted.
     *
     * @return <b>true</b> if this entry is highlighted.
     */
    public native boolean isSelected();


    /**
     * Highlights or clears the highlighting of this entry.
     *
     * @param selected Specify whether or not to highlight this entry.
     *
     * @exception NoteTakerException When the notebook is not editable.
     */
    public native void setSelected(boolean selected)
        throws NoteTakerException;


    /**
     * Sets whether or not this entry should be bold text.
     *
     * @param useBold Specify <b>true</b> to draw the text in boldface.
     */
    public native void setBold(boolean useBold);


    /**
     * Sets the tab interval for this entry.
     *
     * @param tabInterval The new tab interval, in points.
     */
    public native void setTabInterval(float tabInterval);


    /**
     * Sets the table of tab intervals for this entry.
     *
     * @param tabTable An array of tab interval values.
     */
    public native void setTabIntervals(float[] tabTable);


    /**
     * Scroll the view to center this entry in the page view.
     */
    public native void show();


    /**
     * Returns an array of the entry object identifiers for all of this
     * entry's children.  The order of the list represents the index order
     * of the children.
     *
     * @return An array of the child identifiers.
     */
    private native long[] getChildIdents();


    /**
     * Returns the object identifier for the parent entry.
     *
     * @return The unique parent entry identifier.
     */
    private native long getParentIdent();


    /**
     * Returns the unique identifier of the entry owned by the applet.
     *
     * @param applet The host applet to find information about.
     *
     * @return The unique identifier of the entry that the applet owns.
     */
    private static native long getAppletEntryIdent(Applet applet);


    /**
     * Returns the unique identifier of the page that contains the entry
     * owned by the applet.
     *
     * @param applet The host applet to find information about.
     *
     * @return The unique identifier of the page that contains the host entry.
     */
    private static native long getAppletPageIdent(Applet applet);
}
