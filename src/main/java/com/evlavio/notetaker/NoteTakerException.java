/*
 * Checked exception holding a message, thrown when a notebook operation is refused.
 */
package com.evlavio.notetaker;

public class NoteTakerException extends Exception {
	
	public NoteTakerException(String s) { super(s); }
	
}
