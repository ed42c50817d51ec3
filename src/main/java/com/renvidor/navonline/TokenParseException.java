/*
 * Checked exception raised when a token exchange answer cannot be used; it carries only a message
 * string, which is passed to Exception.
 */
package com.renvidor.navonline;

public class TokenParseException extends Exception {
    private static final long serialVersionUID = 4871362957196283140L;

    /**
     * Constructor for the exception
     * @param message message text
     */
    public TokenParseException(String message) {
        super(message);
    }

}
