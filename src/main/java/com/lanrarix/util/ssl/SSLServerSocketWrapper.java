/*
 * Builds SSL server sockets keyed from the JVM's standard key store system properties, which are
 * read again on each create call. Only the protocol and port come from the settings.
 */
package com.lanrarix.util.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Creates SSL server sockets. The server's key comes from the standard system properties
 * javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword and javax.net.ssl.keyStoreType.
 */
public final class SSLServerSocketWrapper {

    private SSLServerSocketWrapper() {
    }

    /**
     * An SSL server socket on the settings' port, speaking the settings' protocol.
     */
    public static ServerSocket create(SSLSocketSettings settings)
            throws IOException, GeneralSecurityException {
        String keyStoreFile = System.getProperty("javax.net.ssl.keyStore");
        if (keyStoreFile == null) {
            throw new GeneralSecurityException("No key store: set javax.net.ssl.keyStore");
        }
        // A missing password property becomes an empty array. The same characters open the store
        // and unlock its keys.
        String password = System.getProperty("javax.net.ssl.keyStorePassword", "");
        KeyStore keyStore = KeyStore.getInstance(
                System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance(settings.getSslProtocol());
        // Null trust managers and a null random source leave both to the platform's defaults, so
        // client certificates are checked against the default trust store.
        context.init(keyManagers.getKeyManagers(), null, null);
        // A port of 0 lets the system pick a free one.
        return context.getServerSocketFactory().createServerSocket(settings.getPort());
    }
}
