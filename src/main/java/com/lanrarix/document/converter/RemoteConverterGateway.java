package com.lanrarix.document.converter;

import com.lanrarix.Version;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.ssl.SSLClientSocketSettings;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

/**
 * The client of a {@link RemoteConverter}: converts through the server at a host and port.
 * <p>
 * Each connection starts with a handshake. When the server shares this file system the files are
 * sent by name, otherwise with their content; the converted document always comes back with its
 * content. A failed request closes the connection (the server logs why); the next one reconnects.
 */
public class RemoteConverterGateway implements DocumentFormatConverter {

    private static final Logger logger = LogManager.getLogger(RemoteConverterGateway.class);

    private final String host;
    private final int port;
    private final SSLClientSocketSettings sslSettings;
    private Socket socket;
    private File flagFile;
    private RemoteConverterHandshakeResponse handshake;
    private Map moduleTiming;

    /**
     * @param host the server's host
     * @param port the server's port
     * @param sslSettings how to connect; null for a plain connection
     */
    public RemoteConverterGateway(String host, int port, SSLClientSocketSettings sslSettings) {
        this.host = host;
        this.port = port;
        // Null becomes plain socket settings, so connect never has to test for it.
        this.sslSettings = sslSettings == null ? SSLClientSocketSettings.nonSecure() : sslSettings;
    }

    /**
     * Synchronized because all calls share one socket. Two requests interleaving their object
     * streams would corrupt both.
     */
    public synchronized BasicDocument convert(PopulatedFilesCollection documents,
            ConversionInstruction instruction) throws ConversionException {
        try {
            connect();
            // A server on another file system cannot open the client's paths, so the content
            // travels in the request.
            PopulatedFilesCollection sent =
                    handshake.isSameFileSystem() ? documents : documents.copyWithContent();
            return exchange(new RemoteConvertRequest(sent, instruction)).getDocument();
        }
        catch (IOException e) {
            // Drops the socket and handshake so the next call reconnects from scratch instead of
            // reusing a stream left mid-message.
            disconnect();
            throw new ConversionServiceFailureException(
                    "No conversion from the remote converter at " + host + ":" + port, e);
        }
    }

    /**
     * Asks the server whether it is alive, connecting first when needed.
     *
     * @return whether it answered that it is
     */
    public synchronized boolean kickTheTyres() {
        try {
            connect();
            return exchange(RemoteConvertRequest.tyreKick()).isAlive();
        }
        catch (IOException e) {
            logger.warn("Remote converter at " + host + ":" + port + " does not answer: " + e);
            disconnect();
            return false;
        }
    }

    /**
     * The version of the server's converter, or null when the server cannot be reached.
     */
    public synchronized String getVersion() {
        try {
            connect();
            // Connecting is enough: the version arrives with the handshake, so no request is sent.
            return handshake.getConverterVersion();
        }
        catch (IOException e) {
            logger.warn("Remote converter at " + host + ":" + port + " does not answer: " + e);
            disconnect();
            return null;
        }
    }

    public void setModuleTiming(Map moduleTiming) {
        this.moduleTiming = moduleTiming;
    }

    /**
     * Closes the connection; the server goes on serving others.
     */
    public synchronized void shutdown() {
        disconnect();
    }

    private void connect() throws IOException {
        // A socket that is set means the handshake has completed; every failure goes through
        // disconnect, which nulls it.
        if (socket != null) {
            return;
        }
        try {
            socket = sslSettings.createSocket(host, port);
        }
        catch (GeneralSecurityException e) {
            // Wrapped so that callers treat an SSL setup failure like any other connection
            // failure: disconnect and report it.
            throw new IOException("Unable to set up SSL to " + host + ":" + port, e);
        }
        try {
            // The content is random, so no file at the same path on another machine carries the
            // same bytes. The file is kept until disconnect, so it exists for the whole
            // connection.
            flagFile = FileUtilities.createTempFile("dm_flag", ".bin");
            byte[] flag = new byte[64];
            new SecureRandom().nextBytes(flag);
            Files.write(flagFile.toPath(), flag);

            // The request is written and flushed before any input stream is opened.
            // ObjectInputStream's constructor blocks until it reads the peer's stream header.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new RemoteConverterHandshakeRequest(new ChecksummedFile(flagFile),
                    Version.getVersion()));
            out.flush();
            // the server writes its stream header only after reading the request
            handshake = (RemoteConverterHandshakeResponse) read();
        }
        catch (IOException e) {
            // Closes the socket and removes the flag file, so a half-done handshake never counts
            // as connected.
            disconnect();
            throw e;
        }
        // Null means the server has no messages.
        String[] messages = handshake.getStartupMessages();
        for (int i = 0; messages != null && i < messages.length; i++) {
            logger.warn("Remote converter at " + host + ":" + port + ": " + messages[i]);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Connected to remote converter " + handshake.getConverterVersion()
                    + " at " + host + ":" + port
                    + (handshake.isSameFileSystem() ? " (same file system)" : ""));
        }
    }

    /**
     * One request and its response, each on new object streams, as the server reads them.
     */
    private RemoteConvertResponse exchange(RemoteConvertRequest request) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.writeObject(request);
        out.flush();
        return (RemoteConvertResponse) read();
    }

    private Object read() throws IOException {
        try {
            // A fresh ObjectInputStream for every message, because the server writes every reply
            // on a fresh stream with its own header.
            return new ObjectInputStream(socket.getInputStream()).readObject();
        }
        catch (ClassNotFoundException e) {
            // Turned into an IOException so callers disconnect, as they do on any other transport
            // failure.
            throw new IOException("Class versioning error talking to the remote converter", e);
        }
    }

    private void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                // closed anyway
            }
            socket = null;
        }
        // Cleared together with the socket, so connect always performs a new handshake.
        handshake = null;
        FileUtilities.delete(flagFile);
        flagFile = null;
    }
}
