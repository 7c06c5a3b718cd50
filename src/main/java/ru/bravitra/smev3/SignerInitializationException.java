/*
 * Checked exception for a signer that fails to start; each constructor passes its message and/or
 * cause straight to Exception, and SignerProvider.configure declares it.
 */
package ru.bravitra.smev3;

public class SignerInitializationException extends Exception {

    public SignerInitializationException() {
    }

    public SignerInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignerInitializationException(String message) {
        super(message);
    }

    public SignerInitializationException(Throwable cause) {
        super(cause);
    }

}
