package com.lanrarix.document.converter;

import java.io.Serializable;

/**
 * The first message of a client: its flag file and its Lanrarix version.
 */
public class RemoteConverterHandshakeRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    final ChecksummedFile file;
    final String lanrarixVersion;

    public RemoteConverterHandshakeRequest(ChecksummedFile file, String lanrarixVersion) {
        this.file = file;
        this.lanrarixVersion = lanrarixVersion;
    }
}
