/*
 * Wraps a notebook page whose data is reached through native methods by a long ident. Entry
 * wrappers are made lazily and kept in a cache keyed by ident, so each ident yields one shared
 * NTEntry object and identity checks with == work. Editing methods first require isEditable, then
 * update the cache, call the native operation and invalidate the affected wrappers. invalidate
 * clears every cached wrapper, and later lookups rebuild them.
 */
package com.evlavio.notetaker;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

public class NTPage extends NTObject {
	
	/**
	 * Maps Long ident to NTEntry. Stays null until getEntry first runs, and is reset to null by
	 * invalidate.
	 */
	private Hashtable entryCache = null;
	
	NTPage(NTNotebook notebook, long ident) {
		super(notebook.applet, ident);
	}
	
	public boolean isEditable() {
		try {
			// False while the cache is null. Otherwise the host entry's ident must already have a
			// wrapper in this page's cache and the notebook must be editable. A NoteTakerException
			// from the lookup is printed and yields false.
			return getNotebook().isEditable() && entryCache != null && entryCache.get(new Long(NTEntry.getHostEntry(applet).getIdent())) != null;
		} catch (NoteTakerException e) {
			System.err.println("NTPage.isEditable: " + e);
		}
		return false;
	}
	
	public NTSection getSection() {
		long sectionIdent = getSectionIdent();
		// A negative ident stands for no section, so the page returns null instead of querying the
		// notebook.
		return sectionIdent < 0 ? null : getNotebook().getSection(sectionIdent);
	}
	private native long getSectionIdent();
	
	NTEntry getEntry(long ident) {
		if (entryCache == null)
			entryCache = new Hashtable();
		
		Long key = new Long(ident);
		// Reusing the cached wrapper keeps one object per ident, which the == comparisons in
		// createEntry and deleteEntry depend on.
		NTEntry entry = (NTEntry) entryCache.get(key);
		if (entry == null) {
			entry = new NTEntry(this, ident);
			entryCache.put(key, entry);
		}
		
		return entry;
	}
	
	private native long[] getEntryIdents();
	
	public NTEntry[] getEntries() {
		long childIdents[] = getEntryIdents();
		NTEntry entryArray[] = new NTEntry[childIdents.length];
		for (int i = 0; i < childIdents.length; i++)
			entryArray[i] = getEntry(childIdents[i]);
		
		return entryArray;
	}
	
	private native long createEntry(long parentIdent) throws NoteTakerException;
	
	public NTEntry createEntry(NTEntry parentEntry) throws NoteTakerException {
		if (!isEditable())
			throw new NoteTakerException("Attempt to create a new entry on a read-only page");
		
		// The parent's page is compared by identity, so it must be this very wrapper and not
		// merely an equal page.
		if (parentEntry != null && parentEntry.getPage() != this)
			throw new NoteTakerException("Attempt to create a new entry on page different from that of the specified parent entry");
		
		// -1 means the new entry has no parent
		return getEntry(createEntry(parentEntry != null ? parentEntry.getIdent() : -1L));
	}
	
	public NTEntry createEntry() throws NoteTakerException { return createEntry((NTEntry) null); }
	
	private void removeFromCache(NTEntry entry) {
		// Removes the entry and, recursively, all of its child entries. Does nothing when no cache
		// exists yet.
		if (entryCache != null) {
			entryCache.remove(new Long(entry.getIdent()));
			
			NTEntry childEntries[] = entry.getChildEntries();
			for (int i = 0; i < childEntries.length; i++)
				removeFromCache(childEntries[i]);
		}
	}
	
	private native void deleteEntry(long entryIdent) throws NoteTakerException;
	
	public void deleteEntry(NTEntry entry) throws NoteTakerException {
		if (!isEditable())
			throw new NoteTakerException("Attempt to delete an entry on a read-only page");
		
		if (entry == NTEntry.getHostEntry(applet))
			throw new NoteTakerException("Attempt to delete the applet's host entry");
		
		// The wrappers leave the cache before the native delete, and they are invalidated only
		// after that call returns without throwing.
		removeFromCache(entry);
		deleteEntry(entry.getIdent());
		entry.invalidate();
	}
	
	private native void deleteEntries(long[] entryIdents) throws NoteTakerException;
	
	public void deleteEntries(NTEntry[] entries) throws NoteTakerException {
		if (!isEditable())
			throw new NoteTakerException("Attempt to delete an entry on a read-only page");
		
		NTEntry hostEntry = NTEntry.getHostEntry(applet);
		// Every element is checked before any cache change, so one host entry in the array leaves
		// all of them untouched.
		for (int i = 0; i < entries.length; i++)
			if (entries[i] == hostEntry)
				throw new NoteTakerException("Attempt to delete the applet's host entry");
		
		long entryIdents[] = new long[entries.length];
		for (int i = 0; i < entries.length; i++) {
			removeFromCache(entries[i]);
			entryIdents[i] = entries[i].getIdent();
		}
		deleteEntries(entryIdents);
		for (int i = 0; i < entries.length; i++)
			entries[i].invalidate();
	}
	
	public native Color getBackground();
	
	private native void setPageEdited();
	
	public native void show();
	public native int getEntryCount();
	
	public native String getText();
	
	public void setEdited() {
		// On a read-only page this does nothing and raises no error.
		if (isEditable())
			setPageEdited();
	}
	
	void invalidate() {
		super.invalidate();
		
		if (entryCache != null) {
			Enumeration en = entryCache.elements();
			while (en.hasMoreElements())
				((NTEntry) en.nextElement()).invalidate();
			
			entryCache.clear();
		}
		
		entryCache = null;
	}
	
	private void entryDeleted(long entryIdent) {
		Long key = new Long(entryIdent);
		// Does nothing if the ident has no cached wrapper.
		NTEntry entry = entryCache != null ? (NTEntry) entryCache.get(key) : null;
		if (entry != null) {
			entry.invalidate();
			entryCache.remove(key);
		}
	}
	
	public NTObject getParent() {
		NTSection section = getSection();
		// A page with no section has the notebook as its parent.
		return section != null ? section : getNotebook();
	}
	
	public NTObject[] getChildren() { return getEntries(); }
	public int getChildCount() { return getEntryCount(); }
	
	/**
	 * The page number as a decimal string, so page 7 gives "7".
	 */
	public String getWebNotebookId() { return "" + getPageNumber(); }
	
	public native int getPageNumber();
	
}
