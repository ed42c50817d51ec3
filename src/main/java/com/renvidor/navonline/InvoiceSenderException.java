/*
 * Checked exception that carries only a message string, which is passed to Exception.
 */
package com.renvidor.navonline;

public class InvoiceSenderException extends Exception {
    private static final long serialVersionUID = -18779762977611754L;

    /**
     * Constructor for the exception
     * @param message message text
     */
    public InvoiceSenderException(String message) {
        super(message);
    }

}
