/*
 * Holds client connection settings on top of the protocol and port kept by SSLSocketSettings, and
 * turns them into a connected socket. derive builds a new instance by laying non-null arguments
 * over a base, so settings are layered rather than changed in place. isSecure, which only checks
 * for a protocol, chooses between a plain socket and the SSL path. On the SSL path createSocket
 * reads the key and trust store files on every call, builds manager factories from them and opens
 * the socket through a new SSLContext. The host and port it connects to come from its arguments.
 */
package com.lanrarix.util.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * How a client connects to a server: plain, or SSL with an optional key store (for a client
 * key) and trust store (for the server's certificate). A null store means the JVM's default;
 * a null type or algorithm means the platform default.
 */
public class SSLClientSocketSettings extends SSLSocketSettings {

    private final String host;
    private final File keyStoreFile;
    /**
     * The array is stored as passed, not copied, so later changes the caller makes to it show
     * through. It both opens the key store file and unlocks the key entries inside it.
     */
    private final char[] keyStorePassword;
    private final String keyStoreType;
    private final String keyManagerAlgorithm;
    private final File trustStoreFile;
    private final char[] trustStorePassword;
    private final String trustStoreType;
    private final String trustManagerAlgorithm;

    public SSLClientSocketSettings(String sslProtocol, String host, int port, File keyStoreFile,
            char[] keyStorePassword, String keyStoreType, String keyManagerAlgorithm,
            File trustStoreFile, char[] trustStorePassword, String trustStoreType,
            String trustManagerAlgorithm) {
        // The protocol and port live in the superclass and are read back through getSslProtocol
        // and getPort.
        super(sslProtocol, port);
        this.host = host;
        this.keyStoreFile = keyStoreFile;
        this.keyStorePassword = keyStorePassword;
        this.keyStoreType = keyStoreType;
        this.keyManagerAlgorithm = keyManagerAlgorithm;
        this.trustStoreFile = trustStoreFile;
        this.trustStorePassword = trustStorePassword;
        this.trustStoreType = trustStoreType;
        this.trustManagerAlgorithm = trustManagerAlgorithm;
    }

    /**
     * Settings for a plain, unencrypted connection.
     */
    public static SSLClientSocketSettings nonSecure() {
        // A null protocol makes isSecure false, so every socket from these settings is plain. Port
        // 0 and the null stores matter only as values that derive may replace.
        return new SSLClientSocketSettings(null, null, 0, null, null, null, null, null, null, null,
                null);
    }

    /**
     * The base settings with each non-null argument put in place of the base's value. A null
     * base is taken as {@link #nonSecure()}.
     */
    public static SSLClientSocketSettings derive(SSLClientSocketSettings base, String sslProtocol,
            String host, Integer port, File keyStoreFile, char[] keyStorePassword,
            String keyStoreType, String keyManagerAlgorithm, File trustStoreFile,
            char[] trustStorePassword, String trustStoreType, String trustManagerAlgorithm) {
        // With a null base every unset argument falls back to nonSecure. For example, derive(null,
        // "TLSv1.3", null, 443, nulls...) gives SSL on port 443 with the default stores.
        SSLClientSocketSettings from = base == null ? nonSecure() : base;
        // Null means "keep the base value", so derive can't clear a value the base has set, and a
        // secure base can't be made plain this way. Password arrays are shared between the base
        // and the result.
        return new SSLClientSocketSettings(
                sslProtocol != null ? sslProtocol : from.getSslProtocol(),
                host != null ? host : from.host,
                port != null ? port.intValue() : from.getPort(),
                keyStoreFile != null ? keyStoreFile : from.keyStoreFile,
                keyStorePassword != null ? keyStorePassword : from.keyStorePassword,
                keyStoreType != null ? keyStoreType : from.keyStoreType,
                keyManagerAlgorithm != null ? keyManagerAlgorithm : from.keyManagerAlgorithm,
                trustStoreFile != null ? trustStoreFile : from.trustStoreFile,
                trustStorePassword != null ? trustStorePassword : from.trustStorePassword,
                trustStoreType != null ? trustStoreType : from.trustStoreType,
                trustManagerAlgorithm != null ? trustManagerAlgorithm : from.trustManagerAlgorithm);
    }

    public File getTrustStoreFile() {
        return trustStoreFile;
    }

    /**
     * Any non-null protocol counts as secure, whether or not a key or trust store is set.
     */
    public boolean isSecure() {
        return getSslProtocol() != null;
    }

    /**
     * A socket connected to the host and port: plain when not secure, else SSL with its handshake
     * done.
     */
    public Socket createSocket(String toHost, int toPort)
            throws IOException, GeneralSecurityException {
        // The plain path ignores every store setting.
        if (!isSecure()) {
            return new Socket(toHost, toPort);
        }
        // A null factory passes null key managers to context.init, which then uses the platform's
        // defaults. So with no key store file the client offers no key of its own.
        KeyManagerFactory keyManagers = null;
        if (keyStoreFile != null) {
            keyManagers = KeyManagerFactory.getInstance(keyManagerAlgorithm != null
                    ? keyManagerAlgorithm : KeyManagerFactory.getDefaultAlgorithm());
            // The same password loads the store and unlocks its keys, so the key entries must
            // share the store's password.
            keyManagers.init(load(keyStoreFile, keyStorePassword, keyStoreType), keyStorePassword);
        }
        TrustManagerFactory trustManagers = null;
        if (trustStoreFile != null) {
            trustManagers = TrustManagerFactory.getInstance(trustManagerAlgorithm != null
                    ? trustManagerAlgorithm : TrustManagerFactory.getDefaultAlgorithm());
            // Trust managers need only the store, not a password for entries.
            trustManagers.init(load(trustStoreFile, trustStorePassword, trustStoreType));
        }
        // A new context is built on each call, so edits to the store files take effect on the next
        // connection.
        SSLContext context = SSLContext.getInstance(getSslProtocol());
        context.init(keyManagers == null ? null : keyManagers.getKeyManagers(),
                trustManagers == null ? null : trustManagers.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(toHost, toPort);
        // The handshake runs here, so certificate or protocol failures are thrown from
        // createSocket rather than on the first read or write.
        socket.startHandshake();
        return socket;
    }

    /**
     * A null type means KeyStore.getDefaultType(). The try block closes the file even when load
     * throws.
     */
    private static KeyStore load(File file, char[] password, String type)
            throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }
}
