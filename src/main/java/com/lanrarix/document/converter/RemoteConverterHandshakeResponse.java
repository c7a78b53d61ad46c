package com.lanrarix.document.converter;

import java.io.Serializable;

/**
 * The server's answer to a handshake.
 */
public class RemoteConverterHandshakeResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] startupMessages;
    private final boolean sameFileSystem;
    private final String converterVersion;

    /**
     * @param startupMessages warnings for the client, or null
     * @param sameFileSystem whether the server reads the client's files where the client wrote them
     * @param converterVersion the version of the server's converter
     */
    public RemoteConverterHandshakeResponse(String[] startupMessages, boolean sameFileSystem,
            String converterVersion) {
        this.startupMessages = startupMessages;
        this.sameFileSystem = sameFileSystem;
        this.converterVersion = converterVersion;
    }

    public String[] getStartupMessages() {
        return startupMessages;
    }

    public boolean isSameFileSystem() {
        return sameFileSystem;
    }

    public String getConverterVersion() {
        return converterVersion;
    }
}
