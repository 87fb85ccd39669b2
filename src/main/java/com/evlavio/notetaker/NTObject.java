package com.evlavio.notetaker;

import java.applet.Applet;
import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A base wrapper object for objects owned by a notebook.  All wrapper objects
 * have a unique identifier representing the object that they wrap.
 * Thin wrapper classes interface with native code to provide access to
 * specific object instances.  These wrappers may become invalid due to
 * external interaction with the notebook, so users of this class
 * should check <code>isValid</code> before accessing a wrapper.
 * <p>
 * The <code>getParent</code> method returns the parent of each object
 * a wrapper represents.  The <code>getChildren</code> method returns an
 * array of all children a wrapper represents.</p>
 */
public abstract class NTObject {
    /**
     * The applet that created this object.
     */
    Applet applet;

    /**
     * The identifier of this object.
     */
    private long ident;

    /**
     * The property change support instance for notifying listeners that
     * one of the object's properties has changed.  Listeners register for
     * changes by calling the wrapper's add or remove property change listener
     * methods.
     */
    private PropertyChangeSupport propSupport;


    /**
     * Constructs a new wrapper object.
     *
     * @param applet The applet creating this object.
     * @param objectIdent A unique identifier for this object and for all
     *                    objects owned by the notebook.
     */
    NTObject(Applet applet, long objectIdent) {
        this.applet = applet;
        ident = objectIdent;
        // Every property event from this wrapper uses the wrapper itself as its source.
        propSupport = new PropertyChangeSupport(this);
    }


    /**
     * Returns the notebook object that this object belongs to.
     *
     * @return The notebook wrapper that this object belongs to.
     */
    public NTNotebook getNotebook() {
        try {
            // After invalidate the applet is null, so this returns null once the NoteTaker check
            // passes.
            return NTNotebook.getNotebook(applet);
        } catch (NoteTakerException ex) {
            System.err.println("NTObject.getNotebook: " + ex);
            return null;
        }
    }


    /**
     * Returns whether this object is still valid.  An invalidated wrapper
     * has a negative identifier and no applet.
     *
     * @return <b>true</b> if this object is still valid.
     */
    public boolean isValid() {
        // Both checks match invalidate, which sets ident to -1 and applet to null.
        return (ident >= 0) && (applet != null);
    }


    /**
     * Invalidates this wrapper object.  An invalid object is one that does not
     * map to an object in the NoteTaker client.
     */
    void invalidate() {
        ident = -1;
        applet = null;
    }


    /**
     * The long identifier is truncated to 32 bits, so different identifiers can collide. Every
     * invalidated wrapper hashes to -1, so a wrapper's hash changes when it is invalidated.
     */
    public int hashCode() {
        return (int)ident;
    }


    /**
     * Returns the unique identifier of this object.
     *
     * @return The unique identifier of the object.
     */
    long getIdent() {
        return ident;
    }


    //
    // These abstract methods force derived classes to implement each.
    //

    /**
     * Returns the parent object owning this one, which can be an object of
     * any class.
     *
     * @return The parent object owning this one.
     */
    public abstract NTObject getParent();


    /**
     * Returns the children objects of this object, which can be of any
     * class derived from NTObject.
     *
     * @return Array of objects belonging to this entry.
     */
    public abstract NTObject[] getChildren();


    /**
     * Returns the number of children that this object has that can be obtained
     * through the <code>getChildren</code> method.
     *
     * @return The number of children array elements that <code>getChildren</code>
     *         will return.
     */
    public abstract int getChildCount();


    /**
     * Returns the text of the object this wrapper represents.  The text
     * is obtained in a value-specific manner from the object's property.
     *
     * @return The text of the object.
     */
    public abstract String getText();


    /**
     * Returns the identifier string that the WebNotebook system uses to
     * represent this object.
     *
     * @return A string that the WebNotebook system uses to represent
     *         this object.
     */
    public abstract String getWebNotebookId();


    public abstract boolean isEditable();


    /**
     * Converts a user property name to a NoteTaker property name.
     *
     * @param propName The property name to convert.
     *
     * @return A conversion of <code>propName</code> to the corresponding
     *         NoteTaker property name.
     */
    private String propNameToNT(String propName) {
        // "text" maps to a different native name for each subclass. NTEntry is tested before
        // NTPage, and sections count as pages. Names other than "text" and "background" pass
        // through unchanged.
        if (propName.equals("text")) {
            if (this instanceof NTEntry)
                propName = "contents";
            else if (this instanceof NTPage)
                propName = "title";
            else if (this instanceof NTNotebook)
                propName = "displayName";
        } else if (propName.equals("background"))
            propName = "backgroundColor";
        return propName;
    }


    /**
     * Converts a NoteTaker property name to a user property name.
     *
     * @param propName The property name to convert.
     *
     * @return A conversion of <code>propName</code> to the corresponding
     *         user property name.
     */
    private String propNameFromNT(String propName) {
        // The reverse mapping merges all three native names into "text", the user name that
        // listeners registered under.
        if (propName.equals("contents") || propName.equals("title") ||
            propName.equals("displayName"))
            propName = "text";
        else if (propName.equals("backgroundColor"))
            propName = "background";
        return propName;
    }


    /**
     * Adds a listener for changes to the specified property.  This method
     * enables property change event generation if no listeners for this
     * property listener are attached at present.
     */
    public void addPropertyChangeListener(
        String propertyName, PropertyChangeListener l)
    {
        // Checked before adding, so native events are enabled only for the first listener of a
        // name; later listeners just join.
        boolean hadListeners = propSupport.hasListeners(propertyName);
        propSupport.addPropertyChangeListener(propertyName, l);
        // The native side receives the translated name, while listeners stay keyed by the user
        // name.
        if (!hadListeners)
            setPropertyChangeEventsEnabled(propNameToNT(propertyName), true);
    }


    /**
     * Removes a listener for changes to the specified property.  This method
     * disables property change event generation if the last listener for
     * this property is removed.
     */
    public void removePropertyChangeListener(
        String propertyName, PropertyChangeListener l)
    {
        propSupport.removePropertyChangeListener(propertyName, l);
        // Native events are disabled only when the last listener for that name is removed.
        if (!propSupport.hasListeners(propertyName))
            setPropertyChangeEventsEnabled(propNameToNT(propertyName), false);
    }


    /**
     * Reports a changed property to the listeners of the property.
     */
    public void firePropertyChange(
        String propertyName, Object oldValue, Object newValue)
    {
        // Delivered later on the event dispatch thread. PropertyChangeSupport drops the event when
        // the old and new values are equal and not null.
        EventQueue.invokeLater(new FirePropChange(
            propSupport, propNameFromNT(propertyName), oldValue, newValue));
    }


    /**
     * Reports a changed property to the listeners of the property.  This
     * method is called from native code.
     */
    private void firePropertyChange(String propertyName, Object newValue) {
        // With a null old value, PropertyChangeSupport always delivers the event, even when the
        // value is unchanged.
        EventQueue.invokeLater(new FirePropChange(propSupport,
                                                  propNameFromNT(propertyName),
                                                  null, newValue));
    }


    /**
     * Returns whether the object has listeners for the specified property
     * of not.
     *
     * @return <b>true</b> if this object has listeners for this property.
     */
    public boolean hasListeners(String propertyName) {
        return propSupport.hasListeners(propertyName);
    }


    /**
     * Enables property change events for a property in the object.  This
     * method causes the object to report changes to a property to listeners.
     */
    private native void setPropertyChangeEventsEnabled(String propName,
                                                       boolean enabled);
}
