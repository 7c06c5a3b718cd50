package ru.bravitra.smev3;

/**
 * Checked exception thrown when an element cannot be signed.
 */
public class SigningException extends Exception 
{

	public SigningException() {
		super();
	}

	public SigningException(String message, Throwable cause) {
		super(message, cause);
	}

	public SigningException(String message) {
		super(message);
	}

	public SigningException(Throwable cause) {
		super(cause);
	}

}
