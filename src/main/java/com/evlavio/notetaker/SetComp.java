package com.evlavio.notetaker;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Hashtable;

/**
 * Resizes a component to the size recorded for it in a size table.
 */

class SetComp implements Runnable{

    Component c;
    Hashtable sizeTable;

    /**
     * Constructs a "deferred" component resize command for the
     * specified component.
     */
    public SetComp(Component c, Hashtable sizeTable) {
        this.c = c;
        this.sizeTable = sizeTable;
    }

    /**
     * Throws NullPointerException if the table has no size for the component. Only calls setSize
     * when the size differs.
     */
    public void run() {
        Dimension d = (Dimension)sizeTable.get(c);
        Dimension d2 = c.getSize();
        if( ( d.width != d2.width ) || ( d.height != d2.height ) ) {
            c.setSize(d);
        }
    }
}
