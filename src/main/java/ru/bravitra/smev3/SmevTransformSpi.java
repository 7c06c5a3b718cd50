/*
 * Normalises XML octets for signing: enginePerformTransform hands the input bytes to a Normaliser,
 * which reads them as StAX events and writes each kept event to a byte buffer that becomes the
 * output XMLSignatureInput. The Normaliser keeps a stack of prefix maps, one per open element:
 * startElement pushes a map, name() adds to the top map when a namespace URI is not yet on the
 * stack, and the end tag pops it. Prefix numbers come from one counter per Normaliser, so they
 * never repeat inside one document.
 */
package ru.bravitra.smev3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformSpi;
import org.apache.xml.security.transforms.TransformationException;

/**
 * The SMEV transform (urn://smev-gov-ru/xmldsig/transform). Reads the octets it is given and writes
 * them normalised, in UTF-8: no XML declaration or processing instructions, no whitespace-only
 * text, no empty-element tags, generated prefixes ns1, ns2, ... declared where a namespace is used
 * while not in scope, and attributes sorted by namespace URI, then local name.
 */
public class SmevTransformSpi extends TransformSpi {

    public static final String ALGORITHM_URN = "urn://smev-gov-ru/xmldsig/transform";

    @Override
    protected String engineGetURI() {
        return ALGORITHM_URN;
    }

    @Override
    protected XMLSignatureInput enginePerformTransform(XMLSignatureInput input, Transform transform)
            throws IOException, CanonicalizationException, TransformationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A new Normaliser per call keeps the scope stack and the prefix counter from carrying
            // over between transforms, so each output starts again at ns1.
            new Normaliser().process(input.getBytes(), out);
        } catch (XMLStreamException e) {
            // Malformed input surfaces as TransformationException carrying the parser's message as
            // its argument; IOException passes through unchanged.
            throw new TransformationException("empty", new Object[] { e.getMessage() }, e);
        }
        return new XMLSignatureInput(out.toByteArray());
    }

    private static class Normaliser {

        /** Namespace URI to prefix, as declared on each open element, innermost first. */
        private final Deque<Map<String, String>> scopes = new ArrayDeque<Map<String, String>>();
        /**
         * Last prefix number handed out; it is incremented before use, so the first prefix is ns1.
         */
        private int counter = 0;

        void process(byte[] xml, ByteArrayOutputStream out) throws XMLStreamException, IOException {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Coalescing joins adjacent text, CDATA and entity pieces into one event, so the
            // whitespace test below sees a whole text run and CDATA is written out as escaped
            // text.
            factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(xml));
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            while (reader.hasNext()) {
                switch (reader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    startElement(reader, writer);
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    // The name is resolved before the pop, while this element's own scope is still
                    // on the stack; its URI was declared there or further out when the start tag
                    // was written, so no new prefix arises here.
                    writer.write("</" + name(reader.getNamespaceURI(), reader.getLocalName()) + ">");
                    scopes.pop();
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                    String text = reader.getText();
                    // Text made only of space, tab, CR and LF is dropped whole; any other text is
                    // written whole, its surrounding whitespace included, so " a " stays " a ".
                    if (!text.replaceAll("[ \t\r\n]", "").isEmpty()) {
                        writer.write(escape(text, false));
                    }
                    break;
                default:
                    // the declaration, processing instructions and comments are dropped
                }
            }
            // The writer buffers characters, so without this flush some output would never reach
            // out before the caller reads it.
            writer.flush();
        }

        private void startElement(XMLStreamReader reader, Writer writer) throws IOException {
            // The element's map is pushed before any name is resolved, so a namespace first seen
            // on this element is declared on it.
            Map<String, String> declared = new LinkedHashMap<String, String>();
            scopes.push(declared);
            // The element name is resolved before the attributes, so its namespace takes the
            // lowest new number: in <a:e xmlns:a="urn:Z" c:x="1"> urn:Z gets ns1 and urn:C a later
            // one.
            String element = name(reader.getNamespaceURI(), reader.getLocalName());

            List<String[]> attributes = new ArrayList<String[]>();
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                String uri = reader.getAttributeNamespace(i);
                // A missing attribute namespace becomes "", which sorts before any URI, so
                // unqualified attributes come first.
                attributes.add(new String[] { uri == null ? "" : uri, reader.getAttributeLocalName(i), reader.getAttributeValue(i) });
            }
            // Orders by URI, then by local name within one URI; for zz, b:y, aa this gives aa, zz,
            // then y of urn:B. Names are then resolved in this order, so attribute namespaces are
            // numbered in it too.
            Collections.sort(attributes, (a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
            StringBuilder attributeText = new StringBuilder();
            for (String[] attribute : attributes) {
                attributeText.append(' ').append(name(attribute[0], attribute[1]))
                        .append("=\"").append(escape(attribute[2], true)).append('"');
            }

            // The tag is assembled only after every name is resolved, because resolving attribute
            // names can add declarations that must appear in this tag, ahead of the attributes.
            StringBuilder tag = new StringBuilder("<").append(element);
            for (Map.Entry<String, String> ns : declared.entrySet()) {
                tag.append(" xmlns:").append(ns.getValue()).append("=\"").append(escape(ns.getKey(), true)).append('"');
            }
            writer.write(tag.append(attributeText).append('>').toString());
        }

        /** The prefixed name, declaring the namespace on the current element when it is not in scope. */
        private String name(String uri, String localName) {
            if (uri == null || uri.isEmpty()) {
                return localName;
            }
            // ArrayDeque iterates from the last push, so the innermost map is searched first;
            // since a URI is added only when found nowhere, the stack holds each URI at most once.
            for (Map<String, String> scope : scopes) {
                if (scope.containsKey(uri)) {
                    return scope.get(uri) + ":" + localName;
                }
            }
            // A URI not in scope gets the next number, so the same URI met again in a sibling
            // subtree, after its first scope was popped, becomes ns2 rather than ns1.
            String prefix = "ns" + (++counter);
            scopes.peek().put(uri, prefix);
            return prefix + ":" + localName;
        }

        /**
         * In text, &, < and > are escaped while quotes, tabs and LF stay; in attribute values >
         * stays but &, <, ", tab and LF become references. CR is escaped in both.
         */
        private static String escape(String value, boolean attribute) {
            StringBuilder sb = new StringBuilder();
            for (char c : value.toCharArray()) {
                switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append(attribute ? ">" : "&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\t': sb.append(attribute ? "&#x9;" : "\t"); break;
                case '\n': sb.append(attribute ? "&#xA;" : "\n"); break;
                case '\r': sb.append("&#xD;"); break;
                default: sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
