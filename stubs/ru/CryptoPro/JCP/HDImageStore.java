/*
 * Keeps containers in one static map, so every store instance and every test in a JVM share them;
 * engineGetKey gives null for an unknown alias and throws UnrecoverableKeyException unless the
 * password equals the stored one exactly.
 */
package ru.CryptoPro.JCP;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN of the JCP key store HDImageStore: key containers, each a private key, its certificate
 * chain and its password, kept under an alias in memory for the life of the JVM, so that every
 * instance of the store sees the same containers.
 */
public class HDImageStore extends KeyStoreSpi {

    private static final class Container {
        final Key key;
        final char[] password;
        final Certificate[] chain;
        final Date created = new Date();

        Container(Key key, char[] password, Certificate[] chain) {
            this.key = key;
            this.password = password == null ? null : password.clone();
            this.chain = chain.clone();
        }
    }

    private static final Map<String, Container> CONTAINERS = new ConcurrentHashMap<String, Container>();

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        Container container = CONTAINERS.get(alias);
        if (container == null) {
            return null;
        }
        if (!Arrays.equals(container.password, password)) {
            throw new UnrecoverableKeyException("Wrong password for container " + alias);
        }
        return container.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Container container = CONTAINERS.get(alias);
        return container == null ? null : container.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Container container = CONTAINERS.get(alias);
        return container == null ? null : container.chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Container container = CONTAINERS.get(alias);
        return container == null ? null : container.created;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        CONTAINERS.put(alias, new Container(key, password, chain));
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("Only keys with a password are stored");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("The store holds key containers only");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        CONTAINERS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(CONTAINERS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return CONTAINERS.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return CONTAINERS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return CONTAINERS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Container> entry : CONTAINERS.entrySet()) {
            if (entry.getValue().chain[0].equals(cert)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // containers live in memory only
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // containers live in memory only
    }
}
