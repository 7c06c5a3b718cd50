/*
 * Generates a GOST key pair and a self-signed certificate through a Bouncy Castle instance, then
 * stores both through KeyStore "HDImageStore" of the "JCP" provider under the given alias and
 * password. The provider must be installed before that store is opened, and create does this
 * itself. The alias and password given here are what SignerProvider.configure later needs to read
 * the container back.
 */
package ru.bravitra.smev3;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ru.CryptoPro.JCP.JCP;

/**
 * Does the host's part for signing: installs the stand-in JCP provider and fills key containers
 * in its HDImageStore with a GOST key pair and a self-signed certificate, as a KeyStore is filled.
 */
public final class KeyContainers {

    /**
     * Passed as an object to getInstance, so Bouncy Castle does key generation and certificate
     * signing without being added to Security.
     */
    private static final Provider BC = new BouncyCastleProvider();

    private KeyContainers() {
    }

    public static void installProvider() {
        // Registering only when no provider named JCP exists lets every test and every create call
        // this repeatedly.
        if (Security.getProvider("JCP") == null) {
            Security.addProvider(new JCP());
        }
    }

    /** Makes a container for the algorithm of the given constant and returns its certificate. */
    public static X509Certificate create(SignerProvider provider, String alias, String password) throws Exception {
        installProvider();
        String keyAlgorithm = "ECGOST3410-2012";
        String curve;
        String certificateSignature;
        // Each constant picks a key algorithm, a curve and the certificate's signature algorithm;
        // any constant other than the two 2012 ones falls to the GOST R 34.10-2001 settings.
        switch (provider) {
        case gost_r_34_10_2012_256:
            curve = "Tc26-Gost-3410-12-256-paramSetA";
            certificateSignature = "GOST3411-2012-256WITHECGOST3410-2012-256";
            break;
        case gost_r_34_10_2012_512:
            curve = "Tc26-Gost-3410-12-512-paramSetA";
            certificateSignature = "GOST3411-2012-512WITHECGOST3410-2012-512";
            break;
        default:
            keyAlgorithm = "ECGOST3410";
            curve = "GostR3410-2001-CryptoPro-A";
            certificateSignature = "GOST3411WITHECGOST3410";
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm, BC);
        generator.initialize(new ECGenParameterSpec(curve));
        KeyPair pair = generator.generateKeyPair();

        X500Name subject = new X500Name("CN=" + alias);
        Date now = new Date();
        // Subject and issuer are the same name and the pair signs its own public key, so the
        // certificate is self-signed; the serial is the current time in milliseconds and validity
        // runs from now for 86400000 ms, 24 hours.
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now.getTime()), now,
                        new Date(now.getTime() + 86400000L), subject, pair.getPublic())
                        .build(new JcaContentSignerBuilder(certificateSignature).setProvider(BC).build(pair.getPrivate())));

        KeyStore store = KeyStore.getInstance("HDImageStore", "JCP");
        // A KeyStore must be loaded before setKeyEntry or it throws KeyStoreException; null
        // arguments load an empty store.
        store.load(null, null);
        store.setKeyEntry(alias, pair.getPrivate(), password.toCharArray(), new Certificate[] { certificate });
        return certificate;
    }
}
