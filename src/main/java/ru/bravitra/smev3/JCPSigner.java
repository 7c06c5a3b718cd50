/*
 * Signs XML elements with GOST algorithms through Apache XML Security and a key store from the
 * "JCP" provider. The constructor first sets up the library: it registers the signature algorithm,
 * loads a JCE name mapping for six GOST digest and signature URIs, and registers the
 * SmevTransformSpi transform. It then loads the certificate and private key from the named
 * container. sign() uses that key material and the two stored algorithm URIs to build a detached
 * XMLSignature element referencing the content by its Id. Setup failures surface as
 * SignerInitializationException and key loading failures as SignerConfigureException, so callers
 * can tell them apart.
 */
package ru.bravitra.smev3;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.AlgorithmAlreadyRegisteredException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JCPSigner implements Signer {

    /**
     * Filled by the constructor from the container alias; KeyStore returns null rather than
     * throwing when the alias is missing, so these may be null.
     */
    protected KeyStore ks;
    protected PrivateKey privateKey;
    protected X509Certificate certificate;
    /**
     * Both URIs are stored only for sign(), which uses them as the DigestMethod of the reference
     * and the SignatureMethod of the signature.
     */
    private String digestMethod;
    private String XMLDsigSignMethod;

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    protected static final String WSSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    /**
     * algoritm is the JCE signature name bound to the XMLDsigSignMethod URI; storeName defaults to
     * HDImageStore when null.
     */
    public JCPSigner(String algoritm,
            String digestMethod,
            String XMLDsigSignMethod,
            String storeName,
            String containerName,
            String containerPassword,
            String certId) throws SignerInitializationException, SignerConfigureException {
        try {             
            // Set before Init.init() so that base64 values the library writes into signatures are
            // emitted without line breaks.
            System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
            try {
                Init.init();
                SignatureAlgorithm.providerInit();
                // Only register throws AlgorithmAlreadyRegisteredException, for example when a
                // second signer is built in the same JVM; swallowing it still lets execution reach
                // JCEMapper.init below.
                SignatureAlgorithm.register(XMLDsigSignMethod, algoritm);
            } catch (AlgorithmAlreadyRegisteredException e) {
                // алгоритм уже зареган
                // но все еще надо загнать все в мапер
            }

            String NameSpace = "http://www.xmlsecurity.org/NS/#configuration";
            // Creating Document
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            // The in-memory document follows the library's configuration layout; each Algorithm
            // element maps a URI to the JCEName the provider understands, and AlgorithmClass tells
            // whether it serves digests or signatures.
            Document doc = dbf.newDocumentBuilder().newDocument();
            // <JCEAlgorithmMappings>
            Element root = doc.createElementNS(NameSpace, "JCEAlgorithmMappings");
            // <Algorithms>
            Element algs = doc.createElementNS(NameSpace, "Algorithms");

            { // устанавливаем поддержку хэширования ГОСТ Р 34.11-94"
                Element el1 = doc.createElementNS(NameSpace, "Algorithm");
                el1.setAttribute("URI", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
                el1.setAttribute("Description", "GOST R 3411 Digest");
                el1.setAttribute("AlgorithmClass", "MessageDigest");
                el1.setAttribute("RequirementLevel", "OPTIONAL");
                el1.setAttribute("JCEName", "GOST3411");
                algs.appendChild(el1);
            }
            { //  устанавливаем поддержка подписи ГОСТ Р 34.10-2001-ГОСТ Р 34.11-94
                Element el1 = doc.createElementNS(NameSpace, "Algorithm");
                el1.setAttribute("URI", "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411");
                el1.setAttribute("Description", "GOST R 34102001 Digital Signature Algorithm with GOST R 3411 Digest");
                el1.setAttribute("AlgorithmClass", "Signature");
                el1.setAttribute("RequirementLevel", "OPTIONAL");
                el1.setAttribute("JCEName", "GOST3411withGOST3410EL");
                algs.appendChild(el1);
            }

            {// устанавливаем поддержку хэширования ГОСТ Р 34.11-2012-256
                Element el1 = doc.createElementNS(NameSpace, "Algorithm");
                el1.setAttribute("URI", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256");
                el1.setAttribute("Description", "GOST R 3411 2012-256 Digest");
                el1.setAttribute("AlgorithmClass", "MessageDigest");
                el1.setAttribute("RequirementLevel", "OPTIONAL");
                el1.setAttribute("JCEName", "GOST3411_2012_256");
                algs.appendChild(el1);
            }
            {//устанавливаем поддержку подписи ГОСТ Р 34.10-2012-ГОСТ Р 34.11-2012-256
                Element el1 = doc.createElementNS(NameSpace, "Algorithm");
                el1.setAttribute("URI", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256");
                el1.setAttribute("Description", "GOST R 34102012-256 Digital Signature Algorithm with GOST R 3411 2012-256 Digest");
                el1.setAttribute("AlgorithmClass", "Signature");
                el1.setAttribute("RequirementLevel", "OPTIONAL");
                el1.setAttribute("JCEName", "GOST3411_2012_256withGOST3410_2012_256");
                algs.appendChild(el1);
            }

            {// устанавливаем поддержку хэширования ГОСТ Р 34.11-2012-512
                Element el1 = doc.createElementNS(NameSpace, "Algorithm");
                el1.setAttribute("URI", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512");
                el1.setAttribute("Description", "GOST R 3411 2012-512 Digest");
                el1.setAttribute("AlgorithmClass", "MessageDigest");
                el1.setAttribute("RequirementLevel", "OPTIONAL");
                el1.setAttribute("JCEName", "GOST3411_2012_512");
                algs.appendChild(el1);
            }
            {//устанавливаем поддержку подписи ГОСТ Р 34.10-2012-ГОСТ Р 34.11-2012-512
                Element el1 = doc.createElementNS(NameSpace, "Algorithm");
                el1.setAttribute("URI", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512");
                el1.setAttribute("Description", "GOST R 34102012-512 Digital Signature Algorithm with GOST R 3411 2012-512 Digest");
                el1.setAttribute("AlgorithmClass", "Signature");
                el1.setAttribute("RequirementLevel", "OPTIONAL");
                el1.setAttribute("JCEName", "GOST3411_2012_512withGOST3410_2012_512");
                algs.appendChild(el1);
            }

            root.appendChild(algs);
            doc.appendChild(root);
// Ставим кастомную обработку трансформации
            try {
                // Same reasoning as the register call above: a repeated registration is ignored so
                // later instances still finish setup.
                Transform.register(SmevTransformSpi.ALGORITHM_URN, SmevTransformSpi.class.getName());
            } catch (AlgorithmAlreadyRegisteredException e) {
            }
            // Loads the six entries above into the library's mapper, which lets the digest and
            // signature URIs passed to the constructor resolve to provider algorithm names.
            JCEMapper.init(root);
        } catch (Exception e) {
            // Any failure during library setup, including a parser configuration error, ends up
            // here before any key material is touched.
            throw new SignerInitializationException(e);
        }

        try {
            this.digestMethod = digestMethod;
            this.XMLDsigSignMethod = XMLDsigSignMethod;

            if (storeName == null) {
                storeName = "HDImageStore";
            }
            // Throws if no "JCP" provider is installed or it has no such store type; the catch
            // below wraps that as SignerConfigureException.
            ks = KeyStore.getInstance(storeName, "JCP");
            // The store must be loaded before getCertificate or getKey, which otherwise throw
            // KeyStoreException.
            ks.load(null, null);
            certificate = (X509Certificate) ks.getCertificate(containerName);
            // A null or empty password is passed as null rather than as an empty char array.
            privateKey = (PrivateKey) ks.getKey(containerName, containerPassword != null && !containerPassword.isEmpty() ? containerPassword.toCharArray() : null);

        } catch (Exception e) {
            throw new SignerConfigureException(e);
        }
    }

    @Override
    public Element sign(Element content) throws SigningException {
        try {
            XMLSignature xmlSignature = new XMLSignature(content.getOwnerDocument(),
                    "",
                    XMLDsigSignMethod,
                    Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);

            // Order matters: the referenced content is first canonicalized with exclusive C14N,
            // then passed through the SMEV transform, and only the result is digested.
            Transforms transforms = new Transforms(content.getOwnerDocument());
            transforms.addTransform(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            transforms.addTransform(SmevTransformSpi.ALGORITHM_URN);

            // DOM getAttribute returns "" when Id is absent, which leaves an empty reference URI.
            // An Id of "abc" becomes "#abc", and an Id already written as "#abc" is kept as is.
            String refURI = content.getAttribute("Id");
            if (!refURI.isEmpty() && !refURI.startsWith("#")) {
                refURI = "#" + refURI;
            }

            xmlSignature.addDocument(refURI, transforms, digestMethod);
            // Embeds the certificate in KeyInfo so a verifier can check the signature without a
            // separate key lookup; sign() then computes the reference digest and the signature
            // value.
            xmlSignature.addKeyInfo(certificate);
            xmlSignature.sign(privateKey);

            return xmlSignature.getElement();
        } catch (Exception e) {
            throw new SigningException(e);
        }
    }

}
