/*
 * Contract for signing a DOM element, returning the signed element or throwing SigningException.
 */
package ru.bravitra.smev3;

import org.w3c.dom.Element;

public interface Signer {
	public Element sign(Element element) throws SigningException;
}
