/*
 * Treats a section as a page whose children are pages, not entries. Each child ident is turned
 * into a page through the notebook's getPage.
 */
package com.evlavio.notetaker;

public class NTSection extends NTPage {
	
	NTSection(NTNotebook notebook, long ident) {
		super(notebook, ident);
	}
	
	private native long[] getPageIdents();
	
	public NTPage[] getPages() {
		long childIdents[] = getPageIdents();
		NTPage pageArray[] = new NTPage[childIdents.length];
		
		NTNotebook notebook = getNotebook();
		for (int i = 0; i < childIdents.length; i++)
			pageArray[i] = notebook.getPage(childIdents[i]);
		
		return pageArray;
	}
	
	/**
	 * Sections hold no entries, so entry lookups here always give null.
	 */
	NTEntry getEntry(long ident) { return null; }
	public NTEntry[] getEntries() { return null; }
	public native int getPageCount();
	
	public NTObject[] getChildren() { return getPages(); }
	public int getChildCount() { return getPageCount(); }
	
}
