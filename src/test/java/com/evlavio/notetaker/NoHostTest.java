package com.evlavio.notetaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.applet.Applet;
import org.junit.jupiter.api.Test;

/**
 * An applet that no NoteTaker stands behind: this JVM never loads the stand-in.
 */
class NoHostTest {
    /**
     * Nothing here starts an applet through NoteTaker, so getNotebook has no host to ask and
     * throws.
     */
    @Test
    void getNotebookRefusesAnAppletOutsideNoteTaker() {
        NoteTakerException ex = assertThrows(NoteTakerException.class,
            () -> NTNotebook.getNotebook(new Applet()));
        assertEquals("Applet is not running in NoteTaker", ex.getMessage());
    }
}
