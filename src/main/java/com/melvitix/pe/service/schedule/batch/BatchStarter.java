/*
 * Boots a Spring context from XML resources and runs its single CoreController in one of three
 * modes chosen by the command line: execute one transaction code and shut down, keep the context
 * open locally, or serve a numbered text menu over TCP. startup parses arguments through
 * parseArgs, which fills the mode fields and, via parseMenu, the menu text and the menu argument
 * table. When no -appContext is given, resolveConfig builds the context path list from an XML
 * properties resource. In server mode one background thread accepts connections one at a time,
 * optionally runs login, and hands each client to runLoop, which reads lines with getInput and
 * executes the chosen menu entry. shutdown stops that thread through serverSocketState and
 * destroys the context.
 */
package com.melvitix.pe.service.schedule.batch;

import com.melvitix.pe.common.util.FileProperties;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.service.schedule.ScheduleContext;
import com.melvitix.pe.utils.IOUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.StringUtils;

/**
 * 作为后台job或者server运行，但是没有支持job调用时的参数.
 */
public class BatchStarter {

    /**
     * Terminal escape sequences written to clients: erase from the cursor to the end of the line,
     * move the cursor one column left, and clear the whole screen.
     */
    private static final String ANSI_ERASE_TO_LINE_END = "\033[K";
    private static final String ANSI_LEFT = "\033[1D";
    private static final String ANSI_CLEAR = "\033[2J";
    /**
     * MASK is echoed in place of password characters; NULL passed as the mask to getInput means no
     * masking.
     */
    private static final char   MASK = '*';
    private static final char   NULL = '\0';

    /**
     * Class path or file path of the XML properties read by resolveConfig when no -appContext
     * argument is given.
     */
    private static final String PE_CONFIGS = "config/pe-configs.xml";

    private int                  port     = -1;                     // 默认单机模式
    /**
     * clearScreen and security are set by -cls= and -security=; any value other than "on" sets
     * them false.
     */
    private boolean              clearScreen = true;
    private boolean              security = false;
    /**
     * When true, System.out is replaced for each session by a ForkOutputStream built from the
     * previous stream and the client's stream, and restored afterwards.
     */
    private boolean              redirectOutput = false;
    /**
     * Menu text shown to remote clients, built by parseMenu from the lines up to the $$ marker;
     * non-null also marks that a menu was already loaded.
     */
    private String               menuString;
    /**
     * Argument arrays for menu entries, indexed by the [n] number in the menu file, so n must be 0
     * to 255; unused slots stay null.
     */
    private String[][]           menus    = new String[256][];

    /**
     * Context resource paths from -appContext or from resolveConfig; only read while
     * coreController is still null.
     */
    private String[]             appContextPaths = null;
    private ClassPathXmlApplicationContext appContext;
    private CoreController              coreController;

    /**
     * 0 before the server thread binds and after shutdown, 1 while the accept loop should keep
     * running.
     */
    private int                  serverSocketState;

    /**
     * 入口同main
     *
     * @param args 参见BatchStarter.printUsage
     */
    public static void main(String[] args) {
        // parseArgs fills this map with the key=value arguments, and it becomes the transaction
        // parameters; the returned status is not used.
        Map<String, String> params = new HashMap<String, String>();
        BatchStarter starter = new BatchStarter();
        starter.startup(args,params);
    }

    /**
     * example:[-port=port] [-appContext=xxxx/abc.xml;xxxx/xxx.xml] xxxx123 key1=value1
     *
     * @param args 参见BatchStarter.printUsage
     */
    public int startup(String[] args, Map params) {
        try {
            printUsage();
            String transCode = null;
            // Arguments and the context are handled only on the first call; later calls reuse
            // coreController, leave transCode null and so never run a one-off transaction.
            if (coreController == null) {
                transCode = parseArgs(args, params);
                if (appContextPaths == null) {
                    // args里面可以没有appContext参数，默认从PE_CONFIGS读取
                    String configs = resolveConfig(null, PE_CONFIGS);
                    if (configs == null || configs.length() == 0) {
                        throw new IllegalArgumentException("no appContext found by "+ PE_CONFIGS);
                    }
                    // Splits on space, comma or semicolon, trims each token and drops empty ones,
                    // which matches the ", " joins that resolveConfig produces.
                    appContextPaths = StringUtils.tokenizeToStringArray(configs,
                            " ,;", true, true);
                }
                // Initialize bean factory.
                ClassPathXmlApplicationContext appContext = new ClassPathXmlApplicationContext(
                        appContextPaths, false);
                // The context is created with refresh disabled and then refreshed explicitly,
                // which loads the bean definitions and creates the singletons.
                appContext.refresh();
                this.appContext = appContext;

                Map<String, CoreController> beans = appContext.getBeansOfType(CoreController.class);
                // The controller is looked up by type, so the loaded XML must define exactly one
                // CoreController bean.
                if (beans.isEmpty() || beans.size() > 1) {
                    throw new IllegalStateException("must has one and only one coreController.");
                }
                CoreController controller = beans.values().iterator().next();
                this.coreController = controller;
            }
            // Mode selection: a transaction code runs once and then shuts down; without one, a
            // negative port leaves the context open and returns, and a port starts the menu
            // server.
            if (transCode != null) {
                // local execute trans
                System.out.println("runing in local execute mode.");
                ScheduleContext context = new ScheduleContext(transCode, params);
                coreController.execute(context);
                // shutdown is reached only when execute returns normally; an exception skips it
                // and is rethrown below as a RuntimeException.
                shutdown();
                return 0;
            } else if (port < 0) {
                // just open context to local.
                System.out.println("no transCode specified, runing in local server mode.");
                return 0;
            } else {
                // open menu mode for telnet
                if (menuString == null) {
                    throw new IllegalArgumentException("must specified menu file in remote server mode.");
                }
                System.out.println("no transCode specified, runing in remote server mode.");
                // A positive state means a listener thread is already running, so a repeat call
                // only prints a warning.
                if (serverSocketState <= 0) {
                    new Thread("BatchStarter Tcp Server :" + port) {
                        public void run() {
                            try {
                                ServerSocket serverSocket = new ServerSocket(port);
                                try {
                                System.out.println("listening in " + port);
                                // The state is set only after binding, and shutdown stops the loop
                                // by setting it back to 0.
                                serverSocketState = 1;
                                while (serverSocketState > 0) {
                                    // Clients are served one at a time on this thread: the next
                                    // accept happens only after runLoop for the current socket
                                    // returns.
                                    Socket socket = serverSocket.accept();
                                    try {
                                    Reader reader = new InputStreamReader(socket.getInputStream());
                                    PrintStream out = new PrintStream(socket.getOutputStream());
                                    if (security) {
                                        // When every login attempt fails, the socket is closed and
                                        // the loop goes back to accept.
                                        boolean succ = login(reader, out);
                                        if (!succ) {
                                            socket.close();
                                            continue;
                                        }
                                    }
                                    PrintStream old = null;
                                    if (redirectOutput) {
                                        old = System.out;
                                        // System.out is process-wide, so the old stream is saved
                                        // and restored in the finally block even when runLoop
                                        // throws.
                                        System.setOut(new PrintStream(new ForkOutputStream(old, out)));
                                    }
                                    try {
                                        runLoop(reader,out,clearScreen);
                                    } finally {
                                        if (redirectOutput) {
                                            System.setOut(old);
                                        }
                                        socket.close();
                                    }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        socket.close();
                                    }
                                }
                                } finally {
                                serverSocket.close();
                                }
                            } catch (Exception e) {
                                // Anything escaping the accept loop, such as a failure to bind the
                                // port, ends this thread wrapped as a RuntimeException.
                                if (e instanceof RuntimeException)
                                    throw (RuntimeException) e;

                                throw new RuntimeException(e);
                            }
                        }
                    }.start();
                } else {
                    System.out.println("WARN:serverSocket has started on " + port);
                }
                return 0;
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;

            throw new RuntimeException(e);
        }
    }

    /**
     * Shows the menu, reads a choice and runs the matching entry until the client sends q. With
     * cls, each round starts with a screen clear, and results wait for Enter so that they are not
     * cleared straight away. An IOException from getInput propagates to the caller's session
     * handling.
     */
    private void runLoop(Reader reader, PrintStream out, boolean cls) throws IOException {
        while (true) {
            if (cls) {
                out.print(ANSI_CLEAR);
            }
            out.print(menuString);
            String choice = getInput(reader,out,NULL);
            // q or Q ends the session; any other text is treated as a menu number.
            if ("q".equalsIgnoreCase(choice)) {
                break;
            } else {
                try {
                    // A non-numeric choice or a number outside 0..255 throws here and is reported
                    // to the client by the catch below, the same as an undefined entry.
                    int i = Integer.parseInt(choice);
                    String[] menuArgs = menus[i];
                    if (menuArgs == null)
                        throw new IllegalArgumentException("no args defined for item: " + i);
                    Map<String, String> menuParams = new HashMap<String, String>();
                    // Menu arguments go through the same parser as the command line, so an entry
                    // is a transaction code plus key=value pairs; a -appContext option here is
                    // rejected because coreController is already set.
                    String menuTransCode = parseArgs(menuArgs, menuParams);

                    long start=System.currentTimeMillis();
                    out.println("start exec ... " + menuTransCode);
                    ScheduleContext menuContext = new ScheduleContext(menuTransCode, menuParams);
                    coreController.execute(menuContext);
                    out.println("finish exec ... " + menuTransCode + " in " + (System.currentTimeMillis()-start) + "ms");
                    if (cls) {
                        out.print("press <Enter>");
                        getInput(reader,out,NULL);
                    }
                } catch (Throwable t) { // 保证服务器不会宕掉
                    t.printStackTrace(out);
                    if (cls) {
                        out.print("press <Enter>");
                        getInput(reader,out,NULL);
                    }
                }
            }
        }
    }

    /**
     * Setting the state to 0 and then opening and closing a connection to the local port wakes the
     * blocked accept, so the server loop re-checks the state and exits; any connection error is
     * ignored.
     */
    public void shutdown() {
        if (port > 0) {
            try {
                serverSocketState = 0;
                new Socket(InetAddress.getLocalHost(),port).close();
            } catch (Exception e) {/*ignore*/}
        }
        if (appContext != null) {
            appContext.destroy();
        }
    }

    /**
     * Walks the arguments once: options starting with - set fields, a bare word is the transaction
     * code, and word=value goes into params. For example, {"-port=2222", "job1", "a=b=c"} sets
     * port to 2222, returns job1 and puts a -> b=c, since only the first = splits.
     */
    private String parseArgs(String[] args, Map<String, String> params) {
        String transCode = null;
        String menuFile = null;
        // parse args
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.charAt(0) == '-') {
                if (arg.startsWith("-appContext=")) {
                    // The context can only be chosen before it is built; this also blocks
                    // -appContext inside menu entries.
                    if (coreController != null) {
                        throw new IllegalArgumentException("cannot redefined appContext.");
                    }
                    String value = arg.substring(12);
                    appContextPaths = value.split(";");
                } else if (arg.startsWith("-port=")) {
                    String value = arg.substring(6);
                    // port starts at -1, so only a second -port option trips this check; the value
                    // is range-checked after it is stored.
                    if (port > 0) {
                        throw new IllegalArgumentException("cannot redefined port.");
                    }
                    port = Integer.parseInt(value);
                    if (port < 1024 || port > 65535) {
                        throw new IllegalArgumentException("port must between 1024 and 65535.");
                    }
                } else if (arg.startsWith("-menu=")) {
                    String value = arg.substring(6);
                    menuFile = value;
                    // menuFile is remembered so that the final check can reject a menu given
                    // together with a transaction code.
                    if (menuString != null) {
                        throw new IllegalArgumentException("cannot redefined menu.");
                    }
                    parseMenu(value);
                } else if (arg.startsWith("-cls=")) {
                    String value = arg.substring(5);
                    clearScreen = "on".equals(value);
                } else if (arg.startsWith("-security=")) {
                    String value = arg.substring(10);
                    security = "on".equals(value);
                } else {
                    throw new IllegalArgumentException("unknown arg: " + arg);
                }
            } else {
                int i1 = arg.indexOf('=');
                if (i1 < 0) {
                    if (transCode != null) {
                        throw new IllegalArgumentException("redefined transCode.");
                    } else {
                        transCode = arg;
                    }
                } else {
                    // An argument starting with = has an empty key and is rejected; a trailing =
                    // gives an empty value, which is accepted.
                    if (i1 == 0) {
                        throw new IllegalArgumentException("key is empty for key=value.");
                    }
                    params.put(arg.substring(0, i1), arg.substring(i1 + 1));
                }
            }
        }
        if (menuFile != null && transCode != null) {
            throw new IllegalArgumentException("cannot define -menu and transCode at once.");
        }
        return transCode;
    }

    /**
     * Reads the menu resource line by line. Lines before the first line ending in $$ are joined
     * with the platform line separator, and that line, minus the $$, completes menuString. Every
     * later line must look like [n]transCode key=value; for example, "[3] job1 a=1" stores
     * {"job1", "a=1"} in menus[3].
     */
    private void parseMenu(String menuFile) {
        InputStream in = getResourceInputStream(menuFile);
        try{
            BufferedReader lineReader = new BufferedReader(new InputStreamReader(in));
            String CR = System.getProperty("line.separator");
            StringBuffer buffer = new StringBuffer();
            String line = null;
            while ((line = lineReader.readLine()) != null) {
                if (line.endsWith("$$")) {
                    line = line.substring(0, line.length() - 2);
                    buffer.append(line);
                    menuString = buffer.toString();
                } else if (menuString==null) {
                    buffer.append(line).append(CR);
                } else {
                    line = line.trim();
                    int start = line.indexOf('[');
                    int end = line.indexOf(']');
                    // Blank or malformed lines after the marker stop parsing with this exception,
                    // which is not caught here.
                    if (start < 0 || end < 0 || end < start) {
                        throw new ArrayIndexOutOfBoundsException(
                                "command format: [n]transCode key=value key1=value1");
                    }
                    int i = Integer.parseInt(line.substring(start + 1, end));
                    // Arguments are split on runs of spaces, so values in a menu entry cannot
                    // contain spaces.
                    String[] args = line.substring(end + 1).trim().split(" +");
                    menus[i] = args;
                }
            }
        } catch(IOException e){
            throw new IllegalArgumentException("menu file read io error: " + e);
        } finally {
            // The stream is closed in every case, including when the format exceptions above are
            // thrown.
            IOUtil.closeInputStream(in);
        }
    }

    private void printUsage() {
        System.out.println("Usage: BatchStarter [-appContext=xxxx/abc.xml;xxxx/xxx.xml] "
                         + "[-menu=menu.xml] [-port=2222] "
                         + "[cls=true] [security=false] " 
                         + "[xxx123] [key=value ...]");
        System.out.println("  -appContext=xxx specified app context's paths(delimited by ';')");
        System.out.println("  -menu=menu.xml  specified menu xml file in daemon mode.");
        System.out.println("  -port=nnn  specified server mode and port.");
        System.out.println("  -cls=on/off  clear screen(just for remote, default is on).");
        System.out.println("  -security=on/off  required login(just for remote, default is off).");
        System.out.println("  xxx123  specified trans code for execute.");
        System.out.println("  [key=value ...] specified other parameters for transaction");
    }

    /**
     * Allows three attempts. Each attempt sends the typed user and password as userId and password
     * to a login transaction, and success means execute returned without throwing. After three
     * failures it returns false.
     */
    private boolean login(Reader reader, PrintStream out) throws IOException {
        int retry = 3;
        while (retry > 0) {
            out.print("username:");
            String user = getInput(reader,out,NULL);
            out.print("password:");
            String password = getInput(reader,out,MASK);
            try {
                Map<String, String> loginParams = new HashMap<String, String>();
                loginParams.put("userId", user);
                loginParams.put("password", password);
                ScheduleContext loginContext = new ScheduleContext("login", loginParams);
                coreController.execute(loginContext);
                return true;
            } catch (Throwable t) {
                t.printStackTrace(out);
                retry--;
            }
        }
        return false;
    }

    /**
     * Reads one line from the client, stopping at a newline, a NUL character or end of stream.
     * Printable characters are kept and, when a mask is given, echoed as the mask after moving the
     * cursor one column left. Carriage returns and other control characters are dropped, and
     * backspace removes the last kept character.
     */
    private String getInput(Reader reader, PrintStream out, char mask) throws IOException {
        StringBuffer buffer = new StringBuffer();
        char c = NULL;
        int read;
        // stops on NUL or end of stream
        while ((read = reader.read()) > 0) {
            c = (char) read;
            if (!Character.isISOControl(c)) {
                buffer.append(c);
                if (mask != NULL) {
                    out.print(ANSI_LEFT);
                    out.print(mask);
                }
            } else {
                if (c == '\n') {
                    break;
                } else if (c == '\r') {
                    //noop
                } else if (c == '\b') { //8
                    if (buffer.length() > 0) {
                        buffer.deleteCharAt(buffer.length() - 1);
                    }
                    // MS Telnet删除最后一个字符 
                    out.print(ANSI_ERASE_TO_LINE_END);
                }
            }
        }
        // Only end of stream throws; a NUL character returns what was read so far.
        if (read < 0) {
            throw new EOFException("end of stream");
        }
        return buffer.toString();
    }

    /**
     * Builds a comma-separated list of context resources from an XML properties file. mode, or
     * CurrentMode when mode is null, names the property holding the base location. A value
     * starting with $ names another config file, which is resolved recursively with its own
     * CurrentMode.
     */
    private String resolveConfig(String mode, String cfgName)
            throws PeException, IOException {
        InputStream stream = getResourceInputStream(cfgName);
        try {
            FileProperties props = new FileProperties();
            props.loadXML(stream);
            String currentMode = mode;
            if (mode == null) {
                currentMode = props.getProperty("CurrentMode");
            }
            System.out.println("Config: "+cfgName+" -> Current Mode is: "+currentMode);
            String contextConfigLocation = (String) props.get(currentMode);
            if (contextConfigLocation != null) {
                contextConfigLocation = contextConfigLocation.trim();
                if (contextConfigLocation.length() > 0 && contextConfigLocation.charAt(0) == '$') {
                    contextConfigLocation = resolveConfig(null,contextConfigLocation.substring(1));
                }
            } else {
                contextConfigLocation = "";
            }
            // Each listed module's config is put in front, and then CommonConfig is put in front
            // of all. For Modules a,b with a=A.xml, b=B.xml, base M.xml and CommonConfig C.xml,
            // the result is "C.xml, B.xml, A.xml, M.xml".
            String modulesStr = (String) props.get("Modules");
            if (modulesStr != null && modulesStr.trim().length() > 0) {
                String[] modules = modulesStr.split(",");
                for (int i=0;i<modules.length;i++) {
                    if (modules[i].trim().length() > 0) {
                        String moduleConfig = (String) props.get(modules[i].trim());
                        if (moduleConfig != null && moduleConfig.trim().length() > 0) {
                            if (contextConfigLocation.length() > 0) {
                                contextConfigLocation = moduleConfig+", "+contextConfigLocation;
                            } else {
                                contextConfigLocation = moduleConfig;
                            }
                        }
                    }
                }
            }
            String commonConfig = (String) props.get("CommonConfig");
            if (commonConfig != null && commonConfig.trim().length() > 0) {
                if (contextConfigLocation.length() > 0) {
                    contextConfigLocation = commonConfig+", "+contextConfigLocation;
                } else {
                    contextConfigLocation = commonConfig;
                }
            }

            return contextConfigLocation;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Looks the name up on the class path first and falls back to a file path; any failure becomes
     * an IllegalArgumentException, and callers must close the returned stream.
     */
    private InputStream getResourceInputStream(String name) {
        try {
            InputStream in = BatchStarter.class.getClassLoader().getResourceAsStream(name);
            if (in == null) {
                in = new FileInputStream(name);
            }
            return in;
        }catch(Exception e){
            throw new IllegalArgumentException("resource not found: " + name);
        }
    }
}
