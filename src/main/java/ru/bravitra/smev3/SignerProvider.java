/*
 * Maps each supported GOST signature scheme to a ready JCPSigner. Each constant overrides
 * configure and passes its own three strings (a JCP XML-DSig signature class name, a digest method
 * URI and a signature method URI) followed by the caller's store, container, password and
 * certificate id. Any SignerConfigureException or SignerInitializationException from the JCPSigner
 * constructor reaches the caller unchanged.
 */
package ru.bravitra.smev3;

public enum SignerProvider {

    /**
     * Deprecated constants still work but trigger compiler warnings where referenced by name.
     */
    @Deprecated
    gost_r_34_10_2001_jcp {

        // These three values fill the first three JCPSigner arguments, in this order.
        private static final String ALGORITM = "ru.CryptoPro.JCPxml.xmldsig.SignatureGostR34102001$SignatureGostR34102001GostR3411";
        private static final String DIGEST_METHOD = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";
        private static final String XMLDSIG_SIGN_METHOD = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";

        @Override
        public Signer configure(String storeName, String containerName, String containerPassword, String certId) throws SignerConfigureException, SignerInitializationException {
            return new JCPSigner(ALGORITM, DIGEST_METHOD, XMLDSIG_SIGN_METHOD, storeName, containerName, containerPassword, certId);

        }
    },
    @Deprecated
    gost_r_34_10_2001_jcp2 {

        // The digest and signature URIs match gost_r_34_10_2001_jcp; only the signature class name
        // differs.
        public static final String ALGORITM = "ru.CryptoPro.JCPxml.xmldsig.SignatureGostR3410$SignatureGostR34102001GostR3411";
        public static final String DIGEST_METHOD = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";
        public static final String XMLDSIG_SIGN_METHOD = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";

        @Override
        public Signer configure(String storeName, String containerName, String containerPassword, String certId) throws SignerConfigureException, SignerInitializationException {
            return new JCPSigner(ALGORITM, DIGEST_METHOD, XMLDSIG_SIGN_METHOD, storeName, containerName, containerPassword, certId);

        }
    },
    gost_r_34_10_2012_256 {

        // The 2012 variants use URN identifiers instead of the w3.org xmldsig-more URIs of the
        // 2001 ones.
        public static final String ALGORITM = "ru.CryptoPro.JCPxml.xmldsig.SignatureGostR3410$SignatureGostR34102012_256_GostR3411_2012_256_URN";
        public static final String DIGEST_METHOD = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256";
        public static final String XMLDSIG_SIGN_METHOD = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256";

        @Override
        public Signer configure(String storeName, String containerName, String containerPassword, String certId) throws SignerConfigureException, SignerInitializationException {
            return new JCPSigner(ALGORITM, DIGEST_METHOD, XMLDSIG_SIGN_METHOD, storeName, containerName, containerPassword, certId);
        }
    },
    gost_r_34_10_2012_512 {

        // Same pattern as the 256-bit constant, with 512 in all three strings.
        public static final String ALGORITM = "ru.CryptoPro.JCPxml.xmldsig.SignatureGostR3410$SignatureGostR34102012_512_GostR3411_2012_512_URN";
        public static final String DIGEST_METHOD = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512";
        public static final String XMLDSIG_SIGN_METHOD = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512";

        @Override
        public Signer configure(String storeName, String containerName, String containerPassword, String certId) throws SignerConfigureException, SignerInitializationException {
            return new JCPSigner(ALGORITM, DIGEST_METHOD, XMLDSIG_SIGN_METHOD, storeName, containerName, containerPassword, certId);
        }
    };

    /**
     * Abstract, so any new constant must supply its own body or the enum will not compile.
     */
    public abstract Signer configure(String storeName, String containerName, String containerPassword, String certId) throws SignerConfigureException, SignerInitializationException;

}
