/*
 * Stand-in for Android's AndroidKeyStore, which Robolectric doesn't have: a java.security provider
 * of that name whose key store holds secret keys by alias, in memory. install() puts it in place,
 * as a device has it before the app starts.
 */
package com.torlenor.video.stubs;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory secret keys by alias");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class Spi extends KeyStoreSpi {
        private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Keeps any key cast to SecretKey, ignoring the password and chain; a private key
            // throws ClassCastException here, while Android's key store also holds key pairs.
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public void engineStore(java.io.OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * Ignores both arguments; Android's key store rejects a non-null stream, and this stub
         * does not.
         */
        @Override
        public void engineLoad(java.io.InputStream stream, char[] password) {
        }
    }
}
