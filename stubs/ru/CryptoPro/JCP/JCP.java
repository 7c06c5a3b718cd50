package ru.CryptoPro.JCP;

import java.security.Provider;

/**
 * STAND-IN of the commercial GOST crypto provider "JCP", which real deployments install into the
 * JRE and which no registry serves. Used by the tests and the example only. It offers the key store
 * HDImageStore and the GOST digest and signature services that JCPSigner maps, handing the
 * cryptography to Bouncy Castle.
 */
public final class JCP extends Provider {

    private static final String BC = "org.bouncycastle.jcajce.provider.";

    public JCP() {
        super("JCP", 1.0, "Stand-in of the JCP GOST provider, on Bouncy Castle");
        put("KeyStore.HDImageStore", HDImageStore.class.getName());
        put("MessageDigest.GOST3411", BC + "digest.GOST3411$Digest");
        put("MessageDigest.GOST3411_2012_256", BC + "digest.GOST3411$Digest2012_256");
        put("MessageDigest.GOST3411_2012_512", BC + "digest.GOST3411$Digest2012_512");
        put("Signature.GOST3411withGOST3410EL", BC + "asymmetric.ecgost.SignatureSpi");
        put("Signature.GOST3411_2012_256withGOST3410_2012_256", BC + "asymmetric.ecgost12.ECGOST2012SignatureSpi256");
        put("Signature.GOST3411_2012_512withGOST3410_2012_512", BC + "asymmetric.ecgost12.ECGOST2012SignatureSpi512");
    }
}
