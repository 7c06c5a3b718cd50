/*
 * Each nested class fixes one signature URI; the JCE name is looked up through JCEMapper for that
 * URI, the provider name is always "JCP", and the Signature is created in the constructor, so a
 * missing mapping or provider fails when the algorithm object is made rather than when signing.
 */
package ru.CryptoPro.JCPxml.xmldsig;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithmSpi;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * STAND-IN of the JCP xmldsig GOST signature algorithms: xmlsec signature methods that sign and
 * verify through java.security.Signature of the "JCP" provider, under the JCE name that JCEMapper
 * gives for their URI.
 */
public abstract class SignatureGostR3410 extends SignatureAlgorithmSpi {

    private final String uri;
    private final Signature signature;

    protected SignatureGostR3410(String uri) throws XMLSignatureException {
        this.uri = uri;
        try {
            this.signature = Signature.getInstance(engineGetJCEAlgorithmString(), engineGetJCEProviderName());
        } catch (GeneralSecurityException e) {
            throw error(e);
        }
    }

    private static XMLSignatureException error(Exception e) {
        return new XMLSignatureException("empty", new Object[] { e.getMessage() }, e);
    }

    @Override
    protected String engineGetURI() {
        return uri;
    }

    @Override
    protected String engineGetJCEAlgorithmString() {
        return JCEMapper.translateURItoJCEID(uri);
    }

    @Override
    protected String engineGetJCEProviderName() {
        return "JCP";
    }

    @Override
    protected void engineUpdate(byte[] input) throws XMLSignatureException {
        engineUpdate(input, 0, input.length);
    }

    @Override
    protected void engineUpdate(byte input) throws XMLSignatureException {
        engineUpdate(new byte[] { input });
    }

    @Override
    protected void engineUpdate(byte[] buf, int offset, int len) throws XMLSignatureException {
        try {
            signature.update(buf, offset, len);
        } catch (GeneralSecurityException e) {
            throw error(e);
        }
    }

    @Override
    protected void engineInitSign(Key key) throws XMLSignatureException {
        try {
            signature.initSign((PrivateKey) key);
        } catch (GeneralSecurityException | ClassCastException e) {
            throw error(e);
        }
    }

    @Override
    protected void engineInitSign(Key key, SecureRandom random) throws XMLSignatureException {
        try {
            signature.initSign((PrivateKey) key, random);
        } catch (GeneralSecurityException | ClassCastException e) {
            throw error(e);
        }
    }

    @Override
    protected void engineInitSign(Key key, AlgorithmParameterSpec spec) throws XMLSignatureException {
        engineSetParameter(spec);
        engineInitSign(key);
    }

    @Override
    protected byte[] engineSign() throws XMLSignatureException {
        try {
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw error(e);
        }
    }

    @Override
    protected void engineInitVerify(Key key) throws XMLSignatureException {
        try {
            signature.initVerify((PublicKey) key);
        } catch (GeneralSecurityException | ClassCastException e) {
            throw error(e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] value) throws XMLSignatureException {
        try {
            return signature.verify(value);
        } catch (GeneralSecurityException e) {
            throw error(e);
        }
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec spec) throws XMLSignatureException {
        try {
            signature.setParameter(spec);
        } catch (GeneralSecurityException e) {
            throw error(e);
        }
    }

    @Override
    protected void engineSetHMACOutputLength(int length) throws XMLSignatureException {
        throw new XMLSignatureException("empty", new Object[] { "GOST R 34.10 signatures have no HMAC output length" });
    }

    /** GOST R 34.10-2001 with GOST R 34.11-94. */
    public static class SignatureGostR34102001GostR3411 extends SignatureGostR3410 {
        public SignatureGostR34102001GostR3411() throws XMLSignatureException {
            super("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411");
        }
    }

    /** GOST R 34.10-2012 with GOST R 34.11-2012, 256 bits. */
    public static class SignatureGostR34102012_256_GostR3411_2012_256_URN extends SignatureGostR3410 {
        public SignatureGostR34102012_256_GostR3411_2012_256_URN() throws XMLSignatureException {
            super("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256");
        }
    }

    /** GOST R 34.10-2012 with GOST R 34.11-2012, 512 bits. */
    public static class SignatureGostR34102012_512_GostR3411_2012_512_URN extends SignatureGostR3410 {
        public SignatureGostR34102012_512_GostR3411_2012_512_URN() throws XMLSignatureException {
            super("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512");
        }
    }
}
