/*
 * Runs a socket server that accepts document conversion requests and passes them to a single
 * converter instance loaded by class name. main parses the arguments, finds the converter
 * executable, opens a plain or SSL server socket and then blocks in run, which accepts
 * connections. Each connection gets its own thread. That thread first does a handshake and then
 * reads requests until the client closes the stream or the server stops. The instance monitor
 * guards the converter: conversions, converter start-up, converter shutdown and server shutdown
 * all take it, so only one thread ever uses or replaces the converter. The shared running flag
 * lets the accept loop and the client threads stop once shutdown clears it.
 */
package com.lanrarix.document.converter;

import com.lanrarix.Version;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.PlatformUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.ssl.SSLServerSocketWrapper;
import com.lanrarix.util.ssl.SSLSocketSettings;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

/**
 * Server process that accepts client connections. It marshals the connections
 * to different threads. Each thread uses the converter.
 * <p>
 * The critical section protects the converter by allowing only one thread at
 * a time in conversion.
 */
public class RemoteConverter implements Runnable {

    private static final Logger logger = LogManager.getLogger(RemoteConverter.class);

    /**
     * Holds the command-line settings; the SSL protocol stays null when no "ssl=" argument is
     * given, and main builds SSL settings only when it is not null.
     */
    private static class ConverterArgs {

        private final String executablePath;
        private final String converterClassName;
        private final int port;
        private final String sslProtocol;

        public ConverterArgs(String executablePath, String converterClassName, int port,
                String sslProtocol) {
            this.converterClassName = converterClassName;
            this.executablePath = executablePath;
            this.port = port;
            this.sslProtocol = sslProtocol;
        }

        /**
         * Chooses the meaning of each argument by how many there are: 0 gives all defaults; 1 is
         * "-h" or a port; 2 is port and "ssl=protocol"; 3 is executable name, converter class and
         * port; 4 adds "ssl=protocol". For example ["2200", "ssl=TLSv1.2"] gives the soffice name,
         * the default class, port 2200 and protocol "TLSv1.2".
         */
        private static ConverterArgs parseArgs(String[] args) throws IllegalArgumentException {
            if (args.length == 0) {
                return
                        new ConverterArgs(sofficeExeName, defaultConverterClassName, defaultPort,
                                defaultSslProtocol);
            }
            else if (args.length == 1) {
                // "-h" is reported by throwing, so main logs the usage text through its
                // IllegalArgumentException handler rather than starting a server.
                if ("-h".equalsIgnoreCase(args[0].trim())) {
                    throw new IllegalArgumentException(usageText);
                }
                else {
                    int port = parsePort(args[0]);
                    return new ConverterArgs(sofficeExeName, defaultConverterClassName, port,
                            defaultSslProtocol);
                }
            }
            else if (args.length == 2) {
                int port = parsePort(args[0]);
                String sslProtocol = parseSslProtocol(args[1]);
                return
                        new ConverterArgs(sofficeExeName, defaultConverterClassName, port, sslProtocol);
            }
            else if (args.length == 3) {
                // With three or four arguments the port is the third one, so ["soffice",
                // "my.Conv", "2300"] keeps the first two as the executable name and the class
                // name.
                int port = parsePort(args[2]);
                return new ConverterArgs(args[0], args[1], port, defaultSslProtocol);
            }
            else if (args.length == 4) {
                int port = parsePort(args[2]);
                String sslProtocol = parseSslProtocol(args[3]);
                return new ConverterArgs(args[0], args[1], port, sslProtocol);
            }
            else {
                throw new IllegalArgumentException("Invalid parameters\n" + usageText);
            }
        }

        /**
         * Trims before parsing, so " 2200 " gives 2200; there is no range check here. Text that is
         * not an int becomes an IllegalArgumentException that carries the usage text.
         */
        private static int parsePort(String portString) {
            try {
                return Integer.parseInt(portString.trim());
            }
            catch (final NumberFormatException nfEx) {
                throw
                        new IllegalArgumentException("Invalid port number [" + portString + "]"
                                + "\n"
                                + usageText);
            }
        }

        /**
         * Takes the text after the "ssl=" prefix once surrounding spaces are trimmed, so "
         * ssl=TLSv1.2 " gives "TLSv1.2"; any other form throws with the usage text.
         */
        private static String parseSslProtocol(String sslSpec) {
            try {
                if (!sslSpec.trim().startsWith("ssl=")) {
                    throw new IllegalArgumentException("Invalid ssl spec [" + sslSpec + "]" +
                            ".  Must be \"ssl=xxx\"\n"
                            + usageText);
                }
                return sslSpec.trim().substring("ssl=".length());
            }
            catch (final NumberFormatException nfEx) {
                throw
                        new IllegalArgumentException("Invalid port number [" + sslSpec + "]" + "\n"
                                + usageText);
            }
        }

    }

    /**
     * Built once when the class loads; it is appended to every argument error and is the whole
     * message for "-h".
     */
    private static final String usageText =
            new StringBuilder("usage: java ")
                    .append(RemoteConverter.class.getName())
                    .append("\n")
                    .append(
                            "usage: java " + RemoteConverter.class.getName() + " <-h>").append("\n")
                    .append(
                            "usage: java " + RemoteConverter.class.getName()
                                    + " <port> [ssl=alg] ")
                    .append("\n")
                    .append(
                            "usage: java " + RemoteConverter.class.getName()
                                    + " <exe> <converterClass> <port> [ssl=alg]")
                    .append("\n")
                    .append("  -h                                   : print this usage").append("\n")
                    .append("  <no args>                            : run the converter on port "
                            + "2100")
                    .append("\n")
                    .append("  port                                 : run the converter on the "
                            + "given port")
                    .append("\n")
                    .append("  port ssl=protocol                    : run the converter on the "
                            + "given port " 
                            + "and enable SSL with specified protocol")
                    .append("\n")
                    .append("  exe converterClass port              : set the executable, "
                            + "converter class " + "and port to use")
                    .append("\n")
                    .append("  exe converterClass port ssl=protocol : set the executable, "
                            + "converter class and port "
                            + "to use and enable SSL with specified protocol")
                    .append("\n")
                    .toString();

    /**
     * The platform-specific executable name that findExe looks for under the configured office
     * location when no executable is given on the command line.
     */
    private static final String sofficeExeName = PlatformUtilities.getExeName("soffice");
    private static final int defaultPort = 2100;
    private static final String defaultConverterClassName =
            "com.lanrarix.converter.openoffice.LocalOpenOfficeConverter";
    /**
     * Null here means the server runs without SSL when no "ssl=" argument is given.
     */
    private static final String defaultSslProtocol = null;
    /** the classes that a handshake or a request is made of; a client may send no others */
    private static final ObjectInputFilter protocolClasses = ObjectInputFilter.Config.createFilter(
            "com.lanrarix.document.converter.RemoteConverterHandshakeRequest;"
            + "com.lanrarix.document.converter.ChecksummedFile;"
            + "com.lanrarix.document.converter.RemoteConvertRequest;"
            + "com.lanrarix.document.converter.ConversionInstruction;"
            + "com.lanrarix.document.converter.ConversionFormat;"
            + "com.lanrarix.template.population.PopulatedFilesCollection*;"
            + "com.lanrarix.template.store.TemplateIdentifier;"
            + "java.lang.Object;java.lang.Enum;java.io.File;java.util.ArrayList;"
            + "java.util.concurrent.atomic.AtomicBoolean;!*");

    /**
     * Null until initConverter creates it and again after shutdownConverter; it is only read or
     * replaced while the instance monitor is held.
     */
    private DocumentFormatConverter converter;
    /**
     * Used for a plain server socket; with SSL, createSocket takes the port from the SSL settings
     * instead.
     */
    private int port;
    private ServerSocket serverSocket;
    private SSLSocketSettings sslSettings;
    /**
     * Cleared by shutdown; the accept loop, each client loop and initConverter check it to stop
     * work after shutdown.
     */
    private boolean running;
    /**
     * Set by run so that shutdown can interrupt the thread that is blocked in accept.
     */
    private Thread serverThread;
    private String converterClassName;
    private File executableFile;
    /**
     * Taken from the converter each time one is created, and sent to clients in the handshake
     * response.
     */
    private String converterVersion;

    /**
     * Uses the default converter class, looks up the executable through the configured office
     * location and runs without SSL.
     */
    public RemoteConverter(final int port) throws IllegalArgumentException, SecurityException,
            ClassNotFoundException,
            InstantiationException, IllegalAccessException, InvocationTargetException,
            NoSuchMethodException,
            IOException {
        this(defaultConverterClassName, findExe(sofficeExeName), port, null);
    }

    /**
     * Creates a Remote converter
     */
    public RemoteConverter(String converterClassName, File executableFile, int port,
            SSLSocketSettings sslSettings)
            throws IllegalArgumentException, SecurityException, ClassNotFoundException,
            InstantiationException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException,
            IOException {
        // The server socket is opened and the converter is started during construction, so a bad
        // port or a bad converter class fails here rather than in run.
        this.port = port;
        this.executableFile = executableFile;
        this.converterClassName = converterClassName;
        this.sslSettings = sslSettings;
        // The hook calls shutdown when the JVM exits, so the converter and the socket are closed
        // even if run never returns.
        Runtime.getRuntime().addShutdownHook(new Thread("Shutdown") {

                @Override
                public void run() {
                    logger.info("Shutting down converter [shutdown hook]");
                    shutdown();
                }
            });
        // Must be set before initialize, because initConverter does nothing while running is
        // false.
        running = true;
        initialize();
    }

    /**
     * Opens the socket only if none exists yet, then creates the converter if there is none.
     */
    protected void initialize() throws IllegalArgumentException, SecurityException,
            ClassNotFoundException, InstantiationException, IllegalAccessException,
            InvocationTargetException,
            NoSuchMethodException, IOException {
        if (serverSocket == null) {
            openSocket();
        }
        initConverter();
    }

    /**
     * Listens for communication requests from clients, accepts these requests
     * and initiates a new processor thread for them.
     */
    @Override
    public void run() {
        // Taking the monitor makes the thread reference visible to shutdown, which interrupts it
        // under the same lock.
        synchronized (this) {
            running = true;
            serverThread = Thread.currentThread();
        }
        // An IOException from accept, including the one raised when shutdown closes the socket,
        // only restarts the loop; the loop ends once running is false.
        while (running) {
            try {
                try {
                    logger.trace("Waiting for a connection...");
                    // Each accepted socket is handed to its own thread straight away, so accept is
                    // not held up by handshakes or conversions.
                    Socket socket = serverSocket.accept();
                    logger.debug("Accepted a connection.");
                    doProcess(socket);
                }
                catch (IOException ioEx) {
                    // keep listening
                }
            }
            finally {
            }
        }
        // Clears the thread reference after the loop so a later shutdown does not interrupt a
        // thread that is no longer serving.
        synchronized (this) {
            running = false;
            serverThread = null;
        }
    }

    /**
     * Reads one handshake request and answers with one handshake response on fresh object streams.
     * It returns whether the client shares this file system, which decides later whether received
     * files are cleaned up here. Its streams are not closed, so the socket stays open for the
     * request loop.
     */
    private static boolean handShake(Socket socket, String converterVersion) throws IOException {

        ObjectInputStream inp = null;
        ObjectOutputStream out = null;

        try {
            // The filter is set before the first read, so the handshake object graph may contain
            // only the classes listed in protocolClasses.
            inp = new ObjectInputStream(socket.getInputStream());
            inp.setObjectInputFilter(protocolClasses);
            RemoteConverterHandshakeRequest handshakeRequest = null;
            try {
                // A ClassNotFoundException becomes an IOException, which the client thread logs as
                // an unexpected error before closing the socket.
                handshakeRequest = (RemoteConverterHandshakeRequest) inp.readObject();
            }
            catch (ClassNotFoundException ex) {
                throw new IOException(
                        "Class versioning error attempting to handshake with remote "
                                + "converter gateway "
                                + ex.getClass() + ":" + ex.getMessage());
            }

            final ChecksummedFile remoteFlag = handshakeRequest.file;

            // The client is taken to share this file system only when its flag file can be read
            // here and a new checksum of it equals the one it sent.
            boolean isSameFileSystem =
                    remoteFlag.flagFile.canRead()
                            && (new ChecksummedFile(remoteFlag.flagFile).equals(remoteFlag));

            if (logger.isDebugEnabled()) {
                if (isSameFileSystem) {
                    logger.debug("Connection from LOCAL converter");
                }
                else {
                    String ipAddressString = "";
                    try {
                        ipAddressString = " (" + socket.getInetAddress().toString() + ")";
                    }
                    catch (Exception ex) {
                        logger.warn("Could not get client IP addr", ex);
                    }

                    logger.debug("Connection from REMOTE converter" + ipAddressString);
                }
            }

            String[] startupMessages = null;
            // A version mismatch does not refuse the client; it is only logged and passed back as
            // a startup message in the response.
            if (!(Version.getVersion().equals(handshakeRequest.lanrarixVersion))) {
                final String message =
                        "Warning: version mismatch.  Lanrarix core ["
                                + handshakeRequest.lanrarixVersion
                                + "] whereas converter [" +
                                Version.getVersion() + "].  Not a good configuration."
                        ;
                startupMessages = new String[]{message};
                logger.warn(message);
            }

            RemoteConverterHandshakeResponse handshakeResponse =
                    new RemoteConverterHandshakeResponse(startupMessages, isSameFileSystem,
                            converterVersion);
            // The output stream is created only after the request has been read and is used for
            // this single response.
            out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(handshakeResponse);

            // The result goes back to doProcess, which uses it to choose whether the files named
            // in each request are deleted after conversion.
            return isSameFileSystem;
        }
        finally {
            inp = null;
            out = null;
        }

    }

    /**
     * Starts a named client thread that performs the handshake and then serves requests on the
     * same socket until the stream ends, an error occurs or running is cleared. Whatever happens,
     * the thread closes its latest streams and the socket before it ends.
     */
    private void doProcess(final Socket socket) {
        // Start a new thread for the given request
        (new Thread(
        new Runnable() {

                @Override
                public void run() {
                    ObjectInputStream inp = null;
                    ObjectOutputStream out = null;
                    try {

                        // handshaking
                        boolean isSameFileSystem = handShake(socket, converterVersion);
                        logger.debug("Handshake Completed");

                        // New input and output object streams are made for every request, so the
                        // client must start a new object stream for each request too. The
                        // variables keep only the latest pair, which the outer finally closes.
                        while (running) {
                            inp = new ObjectInputStream(socket.getInputStream());
                            inp.setObjectInputFilter(protocolClasses);
                            out = new ObjectOutputStream(socket.getOutputStream());
                            // read the next request from the client
                            RemoteConvertRequest convertRequest =
                                    (RemoteConvertRequest) inp.readObject();
                            BasicDocument resultDocument = null;
                            try {
                                // A tyre-kick request is answered at once without touching the
                                // converter. The inner finally still runs for it, with the result
                                // left null.
                                if (convertRequest.isTyreKick()) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("responding to hello");
                                    }
                                    out.writeObject(new RemoteConvertResponse(true));
                                    continue;
                                }
                                try {
                                    // Re-creates the converter if a previous service failure left
                                    // it null. Any failure here becomes a
                                    // ConversionServiceFailureException, so it goes to the restart
                                    // handling below.
                                    initConverter();
                                }
                                catch (Exception ex) {
                                    throw new ConversionServiceFailureException(ex);
                                }
                                // initConverter does nothing once running is false, so this check
                                // stops the thread before it would call a converter that may
                                // already be gone.
                                if (!running) {
                                    // when this remote converter is shutting down, exit here
                                    break;
                                }
                                final PopulatedFilesCollection documents =
                                        convertRequest.getDocuments();
                                final ConversionInstruction convertInstruction =
                                        convertRequest.getInstruction();

                                final long enterTime = System.currentTimeMillis();
                                // only one conversion at a time uses the converter, and it is not
                                // shut down or replaced while it converts
                                final long waitTime;
                                // waitTime is the time spent waiting for the monitor: if a thread
                                // arrives at 1000 ms and gets the lock at 1250 ms, the result
                                // records 250 ms.
                                synchronized (RemoteConverter.this) {
                                    waitTime = System.currentTimeMillis() - enterTime;
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("wait for converter:" + waitTime + " ms");
                                    }
                                    resultDocument = converter.convert(documents, convertInstruction);
                                    // the converted document needs to be aware
                                    // of this delay
                                    resultDocument.setRemoteWaitTime(waitTime);
                                }
                                // if the gate wasn't exited before trying 
                                // to write, then the responses 
                                // may be effectively serialized
                                out.writeObject(new RemoteConvertResponse(resultDocument));
                            }
                            finally {

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Convert complete");
                                }

                                // the received files are only removed here when the caller
                                // is not on the same file system

                                if (!isSameFileSystem) {
                                    // Files received from a client on another file system are
                                    // deleted after each request. Files from a client on the same
                                    // file system are left alone.
                                    PopulatedFilesCollection.cleanup(convertRequest.getDocuments());
                                }
                                // Runs on every path through the request, including tyre kicks and
                                // failed conversions, when resultDocument is still null.
                                BasicDocument.cleanup(resultDocument, true);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Convert cleanup done");
                                }
                            }

                        }

                    }
                    catch (EOFException ex) {
                        // The client closing its stream ends the thread normally; the outer
                        // finally still closes the streams and socket.
                        logger.info("No more data to read.  Closing client socket.");
                        return;
                    }
                    catch (ClassNotFoundException cnfEx) {
                        logger.error("Unexpected error in doProcess", cnfEx);
                        return;
                    }
                    catch (SocketException sockEx) {
                        logger.warn("Socket Communication lost: " + sockEx.getMessage());
                        return;
                    }
                    catch (StreamCorruptedException badHandshakeException) {
                        // A corrupted stream, such as a client that does not speak this object
                        // protocol, is logged with the caller address and the connection is
                        // dropped.
                        String clientSocket = socket.getInetAddress() + ":" + socket.getPort();
                        logger.error(
                                "Bad handshake from [remote caller " + clientSocket + "]",
                                badHandshakeException);
                    }
                    catch (SSLException sslEx) {
                        String clientSocket = socket.getInetAddress() + ":" + socket.getPort();
                        String message =
                                "SSL error [remote caller " + clientSocket + "]:"
                                        + sslEx.getMessage() + ".  Ignoring connection."
                                ;
                        logger.error(message);
                    }
                    catch (IOException ioEx) {
                        String clientSocket = socket.getInetAddress() + ":" + socket.getPort();
                        logger.error("Unexpected error in doProcess [remote caller " + clientSocket +
                                "]", ioEx);
                    }
                    catch (ConversionServiceFailureException svc) {
                        // Only failures marked as caused by the service restart the converter;
                        // other conversion failures are just logged and the connection is closed.
                        if (svc.isDueToServiceFailure()) {
                            // we have a conversion failure that is solely the
                            // responsibility of the service, so the service needs
                            // restarting
                            try {
                                // Logs the deepest cause when there is one, since the wrapper
                                // itself says little about what failed in the service.
                                final Throwable svcRoot = svc.getCause() == null ?
                                        svc :
                                        ExceptionUtils.getRootCause(
                                        svc);
                                logger.info("underlying service failure ["
                                        + svcRoot.getClass().getName()
                                        + ":" + svc.getMessage() + "].  Restarting.");
                                // at once, so that no other client finds no converter between
                                synchronized (RemoteConverter.this) {
                                    // Both calls run under one lock, so no other thread can
                                    // convert between the shutdown and the new start. If the new
                                    // start fails, the converter stays null until the next request
                                    // calls initConverter.
                                    shutdownConverter();
                                    initConverter();
                                }
                            }
                            catch (IllegalArgumentException e) {
                                logger.error("Error initializing converter", e);
                            }
                            catch (SecurityException e) {
                                logger.error("Error initializing converter", e);
                            }
                            catch (ClassNotFoundException e) {
                                logger.error("Error initializing converter.  Please check your "
                                        + "setting for \""
                                        + "lanrarix.openoffice.location"
                                        + "\" (currently \""
                                        + DMProperties.getString("lanrarix.openoffice.location")
                                        + "\")", e);
                            }
                            catch (InstantiationException e) {
                                logger.error("Error initializing converter", e);
                            }
                            catch (IllegalAccessException e) {
                                logger.error("Error initializing converter", e);
                            }
                            catch (InvocationTargetException e) {
                                logger.error("Error initializing converter.  Please check your "
                                        + "setting for \""
                                        + "lanrarix.openoffice.location"
                                        + "\" (currently \"" +
                                        DMProperties.getString("lanrarix.openoffice.location")
                                        + "\")", e);
                            }
                            catch (NoSuchMethodException e) {
                                logger.error("Error initializing converter", e);
                            }
                            catch (IOException e) {
                                logger.error("Error initializing converter", e);
                            }
                        }
                        else {
                            logger.error("Unexpected error in doProcess", svc);
                        }
                        return;
                    }
                    catch (ConversionException e) {
                        // other conversion failures are just reported
                        logger.error("Unexpected error in doProcess", e);
                        return;
                    }
                    finally {
                        try {
                            // Each close is guarded by its own try, so a failure closing one
                            // stream does not stop the other stream or the socket from being
                            // closed.
                            if (out != null) {
                                out.close();
                            }
                        }
                        catch (IOException ioEx) {
                            // ignore and exit the thread
                        }
                        finally {
                            out = null;
                        }
                        try {
                            if (inp != null) {
                                inp.close();
                            }
                        }
                        catch (IOException ioEx) {
                            // ignore and exit the thread
                        }
                        finally {
                            inp = null;
                        }
                        try {
                            socket.close();
                        }
                        catch (IOException e2) {
                            // ignore and exit the thread
                        }
                    }
                }
            }
            , "DMClientAgent"))
                .start();
    }

    /**
     * shuts down the server and all related processes
     */
    public synchronized void shutdown() {
        // Can be called both by the shutdown hook and directly; calling it again only closes the
        // socket again and finds the converter already null.
        logger.info("Shutting down");
        running = false;
        // The interrupt and the socket close together bring the accept loop out of its blocking
        // call, and because running is false it then exits.
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (IOException ioEx) {
                logger.error("An error occurred closing the server socket.", ioEx);
                ioEx.printStackTrace();
            }
        }
        // Holding the monitor, this waits for any conversion in progress to finish before the
        // converter is shut down.
        shutdownConverter();
    }

    /**
     * Closes any earlier server socket before opening the new one, so two sockets are never left
     * open on the same port.
     */
    private void openSocket() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
        serverSocket = createSocket(port, sslSettings);
    }

    private static ServerSocket createSocket(int port, SSLSocketSettings sslSettings)
            throws IOException {
        ServerSocket serverSocket;
        // Null settings give a plain socket on the given port. Otherwise the SSL wrapper builds
        // the socket from the settings, and its security errors are rethrown as IOException, so
        // callers deal with only one failure type.
        if (sslSettings == null) {
            logger.info("starting socket:" + port);
            serverSocket = new ServerSocket(port);
        }
        else {
            logger.info("starting ssl socket:" + port);
            try {
                serverSocket = SSLServerSocketWrapper.create(sslSettings);
            }
            catch (GeneralSecurityException sec) {
                logger.error("Unable to create encrypted server socket", sec);
                throw new IOException("Unable to create encrypted server socket:" + sec.getMessage
                        ());
            }
        }
        return serverSocket;
    }

    /**
     * A RuntimeException from the converter is only logged, and the reference is cleared anyway,
     * so the next initConverter always builds a new converter.
     */
    private synchronized void shutdownConverter() {
        logger.info("Shutdown initiated");
        if (converter != null) {
            try {
                converter.shutdown();
            }
            catch (RuntimeException ignored) {
                logger.warn("Error shutting down converter", ignored);
            }
            converter = null;
        }
    }

    /**
     * Creates the converter lazily from its class name and executable, and records its version for
     * later handshakes. It is a no-op once running is false or while a converter already exists.
     */
    private synchronized void initConverter() throws IllegalArgumentException, SecurityException,
            ClassNotFoundException, InstantiationException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException, IOException {
        if (!running) {
            return;
        }
        if (converter == null) {
            converter = ConverterFactory.create(converterClassName, executableFile, Boolean.FALSE);
            logger.info("Converter init");
            converterVersion = converter.getVersion();
        }
    }

    /**
     * Looks under the configured office location, trying each entry of the semicolon-separated
     * search path in order, and returns the first readable file. For example, location
     * "/opt/office", search path "program;bin" and name "soffice" try
     * "/opt/office/program/soffice" and then "/opt/office/bin/soffice".
     */
    private static File findExe(String defaultExeName) throws IllegalArgumentException {

        String openOfficeLocationKey = "lanrarix.openoffice.location";
        String openOfficeLocation =
                DMProperties.getString(openOfficeLocationKey);
        // Both checks throw IllegalArgumentException, which main logs as a plain message instead
        // of a stack trace.
        if (openOfficeLocation == null) {
            throw new IllegalArgumentException(
                    "Could not find property:\"" + openOfficeLocationKey + "\"");
        }

        if (!(new File(openOfficeLocation)).exists()) {
            throw new IllegalArgumentException(
                    "Could not find Open Office.  Property:\""
                            + openOfficeLocationKey
                            + "\" set incorrectly?  value=" + openOfficeLocation);
        }

        String searchPath[] =
                DMProperties.getStringArray(
                        "lanrarix.openoffice.location.binary.searchpath", ";");

        File testFile = null;
        // When no candidate is readable, testFile is left at the last one tried, so the check
        // after the loop must test canRead again rather than just null.
        for (int loop = 0; loop < searchPath.length; ++loop) {
            testFile =
                    new File(
                            openOfficeLocation + "/" + searchPath[loop] + "/" + defaultExeName);
            if (testFile.canRead()) {
                break;
            }
        }

        // The null case covers an empty search path, where the loop never runs.
        if (testFile == null || !testFile.canRead()) {
            throw new IllegalArgumentException("Could not find the executable \"" +
                    defaultExeName
                    + "\" in the searchpath \""
                    + DMProperties.getString("lanrarix.openoffice.location.binary.searchpath")
                    + "\" under \"" + openOfficeLocation + "\"");
        }

        return testFile;
    }

    /**
     * Runs the server on the calling thread: run blocks until shutdown, so main returns only after
     * the server stops or fails to start.
     */
    public static void main(String[] args) throws ClassNotFoundException, IllegalArgumentException,
            SecurityException, InstantiationException, IllegalAccessException,
            InvocationTargetException,
            NoSuchMethodException, IOException {
        try {
            final String buildVersion = Version.getVersion();
            if (logger.isInfoEnabled()) {
                logger.info("Lanrarix version [" + buildVersion + "] initialising at Remote Converter");
                logger.info("Please wait...");
            }
            // The executable argument, whether the default or one given on the command line, is a
            // name that findExe searches for, not a full path.
            ConverterArgs parsedArgs = ConverterArgs.parseArgs(args);
            File executablePath = findExe(parsedArgs.executablePath);
            if (logger.isDebugEnabled()) {
                logger.debug("Executable:" + executablePath.getPath());
            }
            SSLSocketSettings sslSetup = null;
            // The port is copied into the SSL settings because the SSL server socket is built from
            // those settings alone.
            if (parsedArgs.sslProtocol != null) {
                sslSetup = new SSLSocketSettings();
                sslSetup.setSslProtocol(parsedArgs.sslProtocol);
                sslSetup.setPort(parsedArgs.port);
            }
            RemoteConverter converter = new RemoteConverter(parsedArgs.converterClassName,
                    executablePath, parsedArgs.port, sslSetup);
            logger.info("Remote Converter listening on port " + parsedArgs.port);
            converter.run();
        }
        catch (BindException bEx) {
            // A BindException, for example when the port is already in use, is logged as a single
            // line.
            logger.error("Converter terminating: " + bEx.getMessage());
        }
        catch (InvocationTargetException itEx) {
            // Reflection wraps errors from creating the converter, so the cause picks the message:
            // a missing class points to the office location setting, and a ConversionException is
            // logged on its own.
            if (itEx.getCause() == null) {
                logger.error("Converter terminating:", itEx);
            }
            else if (itEx.getCause() instanceof NoClassDefFoundError) {
                logger.error(
                        "Error initializing converter.  Please check your setting for \""
                                + "lanrarix.openoffice.location"
                                + "\" (currently \"" + DMProperties.getString
                                        ("lanrarix.openoffice.location") + "\")",
                        itEx.getCause());
            }
            else if (itEx.getCause() instanceof ConversionException) {
                logger.error("Converter terminating:", itEx.getCause());
            }
            else {
                logger.error("Converter terminating:", itEx);
            }

        }
        catch (IllegalArgumentException exception) {
            // Argument errors, including "-h", are logged by message only, which carries the usage
            // text.
            logger.error(exception.getMessage());
        }
        catch (Exception ex) {
            logger.error("Converter terminating", ex);
        }
    }
}
