/*
 * Runs one converter server on a background thread for the whole class and drives it over a
 * loopback socket. The gateway test uses the client class. The other socket tests write the
 * protocol's serialized objects by hand. Every test shares that server and its port. The tests
 * check that one connection serves several conversions, how the handshake answers a client with
 * another file system and version, and that an unknown class is refused. A last test feeds bad and
 * good arguments to main and reads what it logs.
 */
package com.lanrarix.document.converter;

import static com.lanrarix.converter.openoffice.LocalOpenOfficeConverterTest.files;
import static com.lanrarix.converter.openoffice.LocalOpenOfficeConverterTest.odt;
import static com.lanrarix.converter.openoffice.LocalOpenOfficeConverterTest.soffice;
import static com.lanrarix.converter.openoffice.LocalOpenOfficeConverterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrarix.template.BasicDocument;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteConverterTest {

    /**
     * Set once in startServer and shared by every test; stopServer shuts it down.
     */
    private static RemoteConverter server;
    private static int port;

    /**
     * Binding port 0 lets the operating system pick a free port. Closing the probe releases it, so
     * the server can bind the same number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        server = new RemoteConverter("com.lanrarix.converter.openoffice.LocalOpenOfficeConverter", soffice(),
                port, null);
        // The server is Runnable, so it runs on its own thread. As a daemon thread it cannot keep
        // the JVM alive if shutdown leaves it running.
        Thread thread = new Thread(server, "RemoteConverter");
        thread.setDaemon(true);
        thread.start();
    }

    @AfterClass
    public static void stopServer() {
        // Null when startServer failed before the assignment, so there is nothing to stop.
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void convertsThroughTheGateway() throws Exception {
        RemoteConverterGateway gateway = new RemoteConverterGateway("127.0.0.1", port, null);
        try {
            assertTrue(gateway.kickTheTyres());
            // The version string is also the failure message, so a failed check shows what the
            // server reported.
            assertTrue(gateway.getVersion(), gateway.getVersion().startsWith("LibreOffice "));
            // The instruction asks for both text and PDF output, so the returned document carries
            // a file for each format.
            BasicDocument document = gateway.convert(files(odt("<text:p>Remote</text:p>")),
                    new ConversionInstruction(ConversionFormat.FORMAT_TEXT, ConversionFormat.FORMAT_PDF));
            assertEquals("Remote\n", text(document));
            assertTrue(document.getFile(ConversionFormat.FORMAT_PDF).length() > 0);
            BasicDocument.cleanup(document, false);
            // the same connection serves the next request
            document = gateway.convert(files(odt("<text:p>Again</text:p>")),
                    new ConversionInstruction(ConversionFormat.FORMAT_TEXT));
            assertEquals("Again\n", text(document));
            BasicDocument.cleanup(document, false);
        }
        finally {
            // In finally, so shutdown is called whether or not the checks above pass.
            gateway.shutdown();
        }
    }

    /** A client on another file system, of another version: warned, and its files are taken by value. */
    @Test
    public void handshakeWarnsOfAVersionMismatchAndTakesFilesByValue() throws Exception {
        // A one-byte file is checksummed and then deleted. The checksum then names a file the
        // server cannot find on its own disk, so it must answer that the client is on another file
        // system.
        File flag = File.createTempFile("flag", ".bin");
        Files.write(flag.toPath(), new byte[] {42});
        ChecksummedFile elsewhere = new ChecksummedFile(flag);
        flag.delete();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A fresh object stream is made for each message, here and below, so every object goes
            // out with its own stream header.
            new ObjectOutputStream(socket.getOutputStream())
                    .writeObject(new RemoteConverterHandshakeRequest(elsewhere, "0.9-other"));
            RemoteConverterHandshakeResponse response = (RemoteConverterHandshakeResponse)
                    new ObjectInputStream(socket.getInputStream()).readObject();
            assertFalse(response.isSameFileSystem());
            // The first startup message quotes the client version sent in the handshake request.
            assertTrue(response.getStartupMessages()[0],
                    response.getStartupMessages()[0].startsWith("Warning: version mismatch.  Lanrarix core [0.9-other]"));

            File source = odt("<text:p>By value</text:p>");
            // copyWithContent puts the file's bytes into the request. Deleting the source before
            // sending shows that the server converts those bytes rather than reading the path.
            RemoteConvertRequest request = new RemoteConvertRequest(files(source).copyWithContent(),
                    new ConversionInstruction(ConversionFormat.FORMAT_TEXT));
            source.delete();
            new ObjectOutputStream(socket.getOutputStream()).writeObject(request);
            BasicDocument document = ((RemoteConvertResponse)
                    new ObjectInputStream(socket.getInputStream()).readObject()).getDocument();
            assertEquals("By value\n", text(document));
            BasicDocument.cleanup(document, false);
        }
    }

    /** Read by the server only if it lets in a class that is not part of its protocol. */
    static class Stranger implements java.io.Serializable {
        /**
         * Written by the server's thread and read by the test's thread, so volatile makes the
         * write visible.
         */
        static volatile boolean read;

        /**
         * Deserialization calls this hook, so the flag is set only if the server actually reads a
         * Stranger.
         */
        private void readObject(ObjectInputStream in) {
            read = true;
        }
    }

    @Test
    public void readsNoClassOutsideItsProtocol() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            new ObjectOutputStream(socket.getOutputStream()).writeObject(new Stranger());
            // A read of -1 is end of stream: the server dropped the connection instead of
            // answering.
            assertEquals("the server closes the connection", -1, socket.getInputStream().read());
        }
        // Still false means the server refused the class without running its readObject.
        assertFalse(Stranger.read);
    }

    @Test
    public void mainChecksItsArguments() throws Exception {
        final StringBuilder log = new StringBuilder();
        // main logs to this logger, so a handler on it captures each message as text for the
        // assertions.
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(RemoteConverter.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.append(record.getMessage()).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            RemoteConverter.main(new String[] {"-h"});
            assertTrue(log.toString(), log.toString().contains(
                    "usage: java com.lanrarix.document.converter.RemoteConverter <port> [ssl=alg]"));
            // A port that is not a number is reported with the text as given.
            RemoteConverter.main(new String[] {"21x"});
            assertTrue(log.toString(), log.toString().contains("Invalid port number [21x]"));
            // Only an "ssl=" prefix is accepted as an ssl spec.
            RemoteConverter.main(new String[] {"2100", "tls=TLSv1.3"});
            assertTrue(log.toString(), log.toString().contains("Invalid ssl spec [tls=TLSv1.3]"));
            // a good spec gets as far as the SSL socket, which needs a key store
            log.setLength(0);
            // The log is cleared first, so these checks see only this call's messages. A free port
            // keeps the bind from failing for an unrelated reason.
            RemoteConverter.main(new String[] {String.valueOf(freePort()), "ssl=TLSv1.3"});
            assertTrue(log.toString(), log.toString().contains("starting ssl socket"));
            assertTrue(log.toString(), log.toString().contains("Unable to create encrypted server socket"));
        }
        finally {
            // Removed in finally, so the handler stops collecting into this test's buffer once the
            // test ends.
            logger.removeHandler(handler);
        }
    }
}
