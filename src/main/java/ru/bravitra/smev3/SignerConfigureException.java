/*
 * Checked exception carrying an optional message and cause; each of its four constructors passes
 * them straight to Exception.
 */
package ru.bravitra.smev3;

public class SignerConfigureException extends Exception 
{

	public SignerConfigureException() {
		super();
	}

	public SignerConfigureException(String message, Throwable cause) {
		super(message, cause);
	}

	public SignerConfigureException(String message) {
		super(message);
	}

	public SignerConfigureException(Throwable cause) {
		super(cause);
	}

}
