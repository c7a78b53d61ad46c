package com.lanrarix.document.converter;

import com.lanrarix.template.BasicDocument;

import java.io.Serializable;

/**
 * The server's answer to a request: the converted document, or to a tyre kick that it is alive.
 */
public class RemoteConvertResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean alive;
    private final BasicDocument document;

    /**
     * For the answer to a tyre kick; the document stays null. A response that carries a document
     * always reports alive.
     */
    public RemoteConvertResponse(boolean alive) {
        this.alive = alive;
        this.document = null;
    }

    public RemoteConvertResponse(BasicDocument document) {
        this.alive = true;
        this.document = document;
    }

    public boolean isAlive() {
        return alive;
    }

    public BasicDocument getDocument() {
        return document;
    }
}
