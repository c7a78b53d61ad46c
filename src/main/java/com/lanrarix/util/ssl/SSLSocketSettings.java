package com.lanrarix.util.ssl;

/**
 * The SSL protocol and port of a socket.
 */
public class SSLSocketSettings {

    private String sslProtocol;
    private int port;

    /**
     * Leaves the protocol null, which means no SSL, and the port 0.
     */
    public SSLSocketSettings() {
    }

    protected SSLSocketSettings(String sslProtocol, int port) {
        this.sslProtocol = sslProtocol;
        this.port = port;
    }

    /**
     * The protocol given to SSLContext.getInstance, e.g. "TLSv1.3"; null for no SSL.
     */
    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
