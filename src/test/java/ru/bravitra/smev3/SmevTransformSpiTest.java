/*
 * Feeds XML strings through SmevTransformSpi.enginePerformTransform and compares the UTF-8 result
 * character for character, one normalisation rule per test.
 */
package ru.bravitra.smev3;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.junit.Test;

public class SmevTransformSpiTest {

    /**
     * The Transform argument is null, which works because enginePerformTransform reads only the
     * input.
     */
    private static String transform(String xml) throws Exception {
        XMLSignatureInput output = new SmevTransformSpi().enginePerformTransform(
                new XMLSignatureInput(xml.getBytes(StandardCharsets.UTF_8)), null);
        return new String(output.getBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void normalisesTheExample() throws Exception {
        // Traced: Root's urn:A gets ns1; attributes sort as aa, zz (no namespace), then b:y, whose
        // urn:B gets ns2; urn:U is never used, so it is not declared; the newline-and-indent texts
        // vanish.
        assertEquals("<ns1:Root xmlns:ns1=\"urn:A\" xmlns:ns2=\"urn:B\" aa=\"3\" zz=\"1\" ns2:y=\"2\">"
                + "<ns1:Child></ns1:Child><ns2:Item ns2:k=\"v\">text</ns2:Item></ns1:Root>",
                transform("<?xml version=\"1.0\"?><a:Root xmlns:a=\"urn:A\" xmlns:b=\"urn:B\" xmlns:u=\"urn:U\" zz=\"1\" b:y=\"2\" aa=\"3\">\n"
                        + "  <a:Child/>\n  <b:Item b:k=\"v\">text</b:Item>\n</a:Root>"));
    }

    @Test
    public void dropsProcessingInstructions() throws Exception {
        assertEquals("<r>a</r>", transform("<?pi before?><r><?pi inside?>a</r>"));
    }

    @Test
    public void dropsWhitespaceOnlyTextAndKeepsOtherTextEscaped() throws Exception {
        // The whitespace between r and e is dropped while e's text keeps its spaces; the entities
        // come out escaped again and the quote stays literal.
        assertEquals("<r><e> a &amp; &lt; &gt; \" </e></r>", transform("<r> \t\r\n<e> a &amp; &lt; &gt; \" </e>\n</r>"));
    }

    @Test
    public void writesEmptyElementsWithStartAndEndTags() throws Exception {
        assertEquals("<r></r>", transform("<r/>"));
    }

    @Test
    public void numbersEachDeclarationAndDropsUnusedAndDefaultOnes() throws Exception {
        // x declares urn:A as ns1, which z reuses; y comes after x's scope is popped, so urn:A
        // gets a new number, ns2. A default namespace also gets a generated prefix.
        assertEquals("<r><ns1:x xmlns:ns1=\"urn:A\"><ns1:z></ns1:z></ns1:x><ns2:y xmlns:ns2=\"urn:A\"></ns2:y></r>",
                transform("<r xmlns:u=\"urn:U\"><a:x xmlns:a=\"urn:A\"><a:z/></a:x><a:y xmlns:a=\"urn:A\"/></r>"));
        assertEquals("<ns1:r xmlns:ns1=\"urn:D\"><ns1:c></ns1:c></ns1:r>", transform("<r xmlns=\"urn:D\"><c/></r>"));
    }

    @Test
    public void sortsAttributesAndDeclaresTheElementNamespaceFirst() throws Exception {
        // urn:Z belongs to the element and is numbered first; the unqualified a and z come before
        // y (urn:B, ns2) and x (urn:C, ns3); the quote and tab in a's value become references.
        assertEquals("<ns1:e xmlns:ns1=\"urn:Z\" xmlns:ns2=\"urn:B\" xmlns:ns3=\"urn:C\" a=\"&quot;&#x9;\" z=\"3\" ns2:y=\"2\" ns3:x=\"1\"></ns1:e>",
                transform("<a:e xmlns:a=\"urn:Z\" xmlns:b=\"urn:B\" xmlns:c=\"urn:C\" c:x=\"1\" b:y=\"2\" z=\"3\" a=\"&quot;&#x9;\"/>"));
    }
}
