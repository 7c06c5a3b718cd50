/*
 * Checks the Signer returned by SignerProvider.configure against containers made by KeyContainers.
 * The first test, for each constant, signs a Data element inside a namespace-aware document,
 * checks the signature with the container's certificate, then changes the signed text and expects
 * the check to fail. The other two tests place the failure: a wrong password fails at configure,
 * while an unknown container passes configure and fails only at sign.
 */
package ru.bravitra.smev3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignerTest {

    @Test
    public void everyProviderSignsWhatVerifiesUntilTheContentChanges() throws Exception {
        for (SignerProvider provider : SignerProvider.values()) {
            // One alias per constant keeps the containers from replacing each other in the store,
            // whose map is static and outlives each test.
            X509Certificate certificate = KeyContainers.create(provider, "signer-" + provider, "secret");
            Signer signer = provider.configure("HDImageStore", "signer-" + provider, "secret", null);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            Element wrapper = document.createElementNS("urn:test", "t:Wrapper");
            document.appendChild(wrapper);
            Element data = document.createElementNS("urn:test", "t:Data");
            data.setAttribute("Id", "SIGNED_BY_CALLER");
            data.setTextContent("payload");
            wrapper.appendChild(data);

            Element signature = signer.sign(data);
            wrapper.appendChild(signature);

            // checkSignatureValue also checks the references, so changing the text at the next
            // step must turn the result to false.
            assertTrue(provider.name(), new XMLSignature(signature, "").checkSignatureValue(certificate));
            data.setTextContent("changed");
            assertFalse(provider.name(), new XMLSignature(signature, "").checkSignatureValue(certificate));
        }
    }

    @Test(expected = SignerConfigureException.class)
    public void aWrongPasswordIsRefused() throws Exception {
        KeyContainers.create(SignerProvider.gost_r_34_10_2012_256, "guarded", "right");
        SignerProvider.gost_r_34_10_2012_256.configure("HDImageStore", "guarded", "wrong", null);
    }

    @Test(expected = SigningException.class)
    public void anUnknownContainerCannotSign() throws Exception {
        // No container is created in this test, so the provider is installed here; JUnit does not
        // fix which test runs first.
        KeyContainers.installProvider();
        Signer signer = SignerProvider.gost_r_34_10_2012_256.configure("HDImageStore", "no-such-container", "secret", null);
        // This factory is not namespace-aware, unlike the first test's; only an exception from
        // sign can satisfy the expected SigningException, since configure throws
        // SignerConfigureException.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element data = document.createElement("Data");
        data.setAttribute("Id", "SIGNED_BY_CALLER");
        document.appendChild(data);
        signer.sign(data);
    }
}
