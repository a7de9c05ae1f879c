/*
 * Serves MBean commands over HTTP/1.0, optionally with TLS. start loads the page script and style,
 * binds a socket on the first free port of ten, and launches an accept thread that hands each
 * connection to its own thread. handle reads the request line, getQueryString extracts the query
 * after "/jmx", and getResponse parses it into a command for the HTML adaptor and wraps the result
 * in a page. stop sets a volatile flag and connects to the server itself to wake the blocked
 * accept.
 */
package com.melvitix.pe.service.jmx.adaptor.support;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;

import javax.management.MBeanException;
import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class JmxHttpServer implements Runnable {
    private JmxHtmlAdaptor htmlAdaptor;
    /**
     * Used as the args of a list command that has none.
     */
    private String defaultDomainFilter = null;
    /**
     * tryServer advances this past ports that fail to bind, so after start it holds the bound
     * port, which stop then connects to.
     */
    int port;
    boolean useTls;
    boolean clientAuth;
    /**
     * Written by the caller of stop and read by the accept thread.
     */
    volatile boolean stopped;
    private ServerSocket server = null;

    /**
     * These stay null until start loads or sets them.
     */
    String javascript = null;
    String style = null;
    String version = null;
    String titleHtml =  "<center><SPAN style='height:25; width:100%; background:#00cc88; font: normal normal 20px/20px Arial, Helvitica, sans-serif;'>Http JMX Adaptor Server</SPAN></center>";

    private static final String JS_FILE = "commonHttpHtml.js";
    private static final String CSS_FILE = "commonHttpHtml.css";

    /**
     * Process a query string
     */
    public String getResponse(String encodedQS)
            throws IOException, RedirectException
    {

        // A null query means the connection closed before sending a request line.
        String qs = encodedQS;
        if ((qs == null) || (qs.indexOf(' ') > -1)) {
            throw new IOException("BAD GET");
        }

        // Splits on '&' and then '='; for example "command=get&args=a%3Db" gives command "get" and
        // args "a=b" after URL decoding.
        HashMap httpParams = new HashMap();
        int searchStart = 0;
        // The <= lets a trailing pair with no '&' after it be read; an empty query ends after one
        // pass.
        while (searchStart <= qs.length()) {
            int searchPostEnd = qs.indexOf('&', searchStart);
            if (searchPostEnd < 0) { searchPostEnd = qs.length(); }
            // Searching from one past the pair start means a pair needs a non-empty name; a '='
            // found in a later pair fails the check against searchPostEnd and the pair is dropped.
            int equals = qs.indexOf('=', searchStart +1);
            if ((equals > 0) && (equals < searchPostEnd)) {
                final String name =
                        URLDecoder.decode(qs.substring(searchStart, equals), "UTF-8");
                final String value =
                        URLDecoder.decode(qs.substring(equals + 1, searchPostEnd), "UTF-8");
                // A repeated name keeps its last value.
                httpParams.put(name, value);
            }
            searchStart = searchPostEnd + 1;
        }

        String command = (String) httpParams.get("command");
        if (command == null) { command = "list"; }

        String args = (String) httpParams.get("args");

        //Don't allow a MBean list without a filter
        if (command.equals("list") && (args == null)) {
            args = defaultDomainFilter;
        }

        String preText = command.equals("list") ? titleHtml : "";

        // Counts array0, array1 and so on up to the first gap, so array0 and array2 without array1
        // yield a signature of length one.
        int i = 0;
        while (httpParams.get("array" + i) != null) { i++; }
        String[] sig = (String[]) null;
        if (i > 0) {
            sig=new String[i];
            for (int j = 0; j < sig.length; j++) {
                sig[j] = (String)httpParams.get("array" + j);
            }
        }

        // Invoke results go out without the HTML head and closing tags, though the version footer
        // below is still appended.
        final boolean naked = command.equalsIgnoreCase("invoke");
        final StringBuffer buf =
                !naked ? new StringBuffer("<HTML><HEAD>\n" +
                "    <TITLE>HTML-over-HTTP JMX Agent</TITLE>\n" +
                "    <STYLE>\n" + style + "    </STYLE>\n" +
                "    <SCRIPT type='text/javascript' language='JavaScript'>\n" +
                javascript +
                "    </SCRIPT>\n</HEAD>\n<BODY>\n" + preText + '\n')
                        : new StringBuffer(256);
        try {

            // The command and its args are joined by one space, e.g. "list *:*".
            final String s =
                    htmlAdaptor.processCommand(args == null ? command : command + ' ' + args, sig);
            buf.append(s == null ? "Success" : s);
          } catch (RedirectException re) {
            // Passed up so handle can answer with a 307.
            throw re;
        } catch (MBeanException mbe) {
            // Shows the wrapped cause, escaped, instead of the MBeanException itself.
            buf.append("<h3 style='color:red'>Failure</h3>\n<PRE>" +
                    escapeHtml(mbe.getCause()) + "</PRE>\n");
        } catch (Exception e) {
            buf.append("<h3 style='color:red'>Failure</h3>\n<PRE>" +
                    escapeHtml(e) + "</PRE>\n");
            e.printStackTrace();
        }
        buf.append("\n<P>\n<SPAN " +
                "style='font: normal normal 10px/10px Arial, Helvitica, sans-serif;'>" +
                "Standalone Html-over-Http JMX Adaptor Server v. " +
                version + "</SPAN>\n");
        return naked ? buf.toString() : buf.append("</BODY></HTML>").toString();
    }

    /**
     * String.valueOf turns a null argument into "null".
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuffer sb = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Only stores settings; no socket is opened until start.
     */
    public JmxHttpServer(int port,
                         String domainFilter,
                         JmxHtmlAdaptor adaptor,
                         boolean useTls,
                         boolean clientAuth) {
        this.htmlAdaptor = adaptor;
        this.defaultDomainFilter = domainFilter;
        this.port = port;
        this.useTls = useTls;
        this.clientAuth = clientAuth;

    }

    /**
     * Without TLS the platform default factory is used; with TLS a key store is loaded and any
     * failure is wrapped in one IOException.
     */
    private static ServerSocketFactory getServerSocketFactory(boolean tls) throws IOException {
        if (!tls) {
            return ServerSocketFactory.getDefault();
        }
        SSLServerSocketFactory ssf = null;
        try {
            // set up key manager to do server authentication
            SSLContext ctx;
            KeyManagerFactory kmf;
            KeyStore ks;
            // The key store password is a setting; "passphrase" when it is not set.
            char[] passphrase = System.getProperty("javax.net.ssl.keyStorePassword", "passphrase").toCharArray();

            ctx = SSLContext.getInstance("TLS");
            kmf = KeyManagerFactory.getInstance("SunX509");
            ks = KeyStore.getInstance("JKS");

            // Relative file name, resolved against the process working directory.
            InputStream in = new FileInputStream("testkeys");
            try {
                ks.load(in, passphrase);
            } finally {
                in.close();
            }

            kmf.init(ks, passphrase);
            // Null trust managers and random source select the platform defaults.
            ctx.init(kmf.getKeyManagers(), null, null);

            ssf = ctx.getServerSocketFactory();
            return ssf;
        } catch (Exception e) {
            throw new IOException("Can't set up TLS: " + e, e);
        }
    }

    // -- Runnable --------------------------------------------------------

    public void run() {
        do {
            Socket socket = null;
            try {
                // Blocks here; stop relies on its own connection to return from this call.
                socket = server.accept();
            } catch (IOException e) {
                System.out.println("Hacked Server died: " + e.getMessage());
                e.printStackTrace();
                // Ends the loop without checking the stopped flag.
                return;
            }
            final Socket proxy = socket;
            new Thread(new Runnable() {
                public void run() {
                    handle(proxy);
                }
            }, "jmxHttpProcess").start();
        } while (!stopped);
        try { server.close(); } catch (IOException ignore) { }
    }

    /**
     * Writes exactly one response per connection and always closes the socket in finally.
     */
    public void handle(Socket socket) {
        try {
            BufferedReader in;
            DataOutputStream out;
            String encodedQS = null;
            String s = null;
            out = new DataOutputStream(socket.getOutputStream());
            try {
                in = new BufferedReader(new InputStreamReader
                        (socket.getInputStream()));
                try {
                    encodedQS = getQueryString(in);
                    s = getResponse(encodedQS);
                } catch (RedirectException re) {
                    // A redirect with no message goes to the list command.
                    String dest = "jmx?command=" +
                            (re.getMessage() == null ? "list" : re.getMessage());
                    try {
                        out.writeBytes("HTTP/1.0 307 Redirect\r\n");
                        out.writeBytes("Location: " + dest + "\r\n\r\n");
                        return;
                    } catch (IOException err) {
                        err.printStackTrace();
                        return;
                    }
                }
                try {
                    out.writeBytes("HTTP/1.0 200 OK\r\n");
                    // Encoded with the platform default charset; Content-Length counts those same
                    // bytes.
                    byte[] body = s.getBytes();
                    out.writeBytes("Content-Length: " + body.length + "\r\n");
                    out.writeBytes("Content-Type: text/html\r\n\r\n");
                    out.write(body);
                    out.flush();
                    return;
                } catch (IOException err) {
                    err.printStackTrace();
                    return;
                }
            } catch (Exception err) {
                err.printStackTrace();
                out.writeBytes("HTTP/1.0 400 " + err.getMessage() + "\r\n");
                out.writeBytes("Content-Type: text/html\r\n\r\n");
                out.flush();
                return;
            }
        } catch (IOException err) {
            System.err.println("error writing response: " + err.getMessage());
            err.printStackTrace();
        } finally {
            try { socket.close(); } catch (IOException ignore) { }
        }
    }

    /**
     * Must run before any thread executes run, which uses the socket set here.
     */
    public void start() throws IOException {

        javascript = readResource(JS_FILE);
        style = readResource(CSS_FILE);

        version ="0.1";


        ServerSocketFactory ssf = getServerSocketFactory(useTls);
        server = tryServer(ssf);
        // The port has been advanced once per failed try, so with 8080 requested and all ten taken
        // it is 8090 and the message reads 8080 to 8089.
        if (server == null) {
            throw new IOException("No free port from " + (port - 10) + " to " + (port - 1));
        }
        if (useTls) {
            ((SSLServerSocket) server).setNeedClientAuth(clientAuth);
        }

        stopped = false;
        // Serving goes on in its own thread; start returns once it is launched.
        new Thread(this, "jmxHttpMain").start();
        System.out.println("start jmxHttpServer at " + port);
    }

    /**
     * A name without a leading slash resolves inside this class's package.
     */
    private String readResource(String name) throws IOException {
        InputStream is = getClass().getResourceAsStream(name);
        if (is == null) {
            throw new IOException("Can't access '" + name + "'");
        }
        try {
            // The buffer size comes from available(), and the loop fills exactly that many bytes.
            byte[] ba = new byte[is.available()];
            int n;
            for (int i = 0; i < ba.length; i += n) {
                n = is.read(ba, i, ba.length - i);
                if (n < 1) {
                    throw new IOException("Read failure on '" + name +
                            "' after reading " + i + " bytes of " + ba.length);
                }
            }
            // Decoded with the platform default charset.
            return new String(ba);
        } finally {
            is.close();
        }
    }

    /**
     * Tries the current port and up to nine after it, keeping the first that binds; null if none
     * does.
     */
    private ServerSocket tryServer(ServerSocketFactory ssf) {
        // now try a suite of port numbers
        int steps = 10; // number of ports to try
        for (int i = 0; i < steps; i++) {
            try {
                return ssf.createServerSocket(port);
            } catch (IOException e) {
                port++;                // try next port number
            }
        }
        return null;
    }
    public void stop() throws IOException{
        stopped = true;
        // Opening and closing a connection returns the blocked accept so the loop sees the flag.
        new Socket("localhost", port).close();
    }

    /**
     * Returns the text after '?' for requests to /jmx, an empty string when there is none, and
     * null when the stream ended first.
     */
    private static String getQueryString(BufferedReader in)
            throws RedirectException, IOException {
        String s = in.readLine();
        if (s == null)
            return null;
        s = s.trim();
        final String GET_JMX_ROOT = "GET /";
        // "GET /" alone or "GET / HTTP/1.0" asks for the root and is sent to the default command.
        if (s.equals(GET_JMX_ROOT) || s.startsWith(GET_JMX_ROOT + ' ')) {
            throw new RedirectException();
        } else {
            String s2;
            String qs = null;
            final String GET_STRING = "GET /jmx";
            // Matches "/jmx" followed by end, space or '?', so "GET /jmxfoo" is refused below.
            if (s.equals(GET_STRING) || s.startsWith(GET_STRING + ' ') ||
                    s.startsWith(GET_STRING + '?')) {
                // For "GET /jmx?command=list HTTP/1.0" the space ends the query and qs becomes
                // "command=list".
                int postend = s.indexOf(' ', GET_STRING.length());
                if (postend < 0)
                    postend = s.length();
                final int start = s.indexOf('?', GET_STRING.length());
                if ((start < 0) || (start > postend)) {
                    qs = "";
                } else {
                    qs = s.substring(start + 1, postend);
                }
            }
            // skip the remaining request headers
            do {
                // Headers are read and dropped up to the blank line or end of stream, so this also
                // runs for unknown paths.
                s2 = in.readLine();
                if (s2 == null || s2.length() == 0) { break; }
                if ((s2.charAt(0) == '\r') || (s2.charAt(0) == '\n')) {
                    break;
                }
            } while (true);
            // Raised only after the headers are drained.
            if (qs == null) {
                throw new IOException("Unknown resource: " + s);
            }
            return qs;
        }
    }


}
