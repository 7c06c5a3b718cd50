package ru.CryptoPro.JCPxml.xmldsig;

import org.apache.xml.security.signature.XMLSignatureException;

/**
 * STAND-IN of the older JCP xmldsig class for GOST R 34.10-2001 with GOST R 34.11-94; it signs as
 * SignatureGostR3410.SignatureGostR34102001GostR3411 does.
 */
public class SignatureGostR34102001 {

    public static class SignatureGostR34102001GostR3411 extends SignatureGostR3410.SignatureGostR34102001GostR3411 {
        public SignatureGostR34102001GostR3411() throws XMLSignatureException {
        }
    }
}
