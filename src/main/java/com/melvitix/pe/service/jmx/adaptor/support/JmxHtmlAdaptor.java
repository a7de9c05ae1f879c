/*
 * Renders JMX MBean data as HTML fragments for a browser page or console, and also acts as a
 * dynamic MBean itself by forwarding every DynamicMBean method to the anonymous
 * AbstractDynamicMBean in delegate. main either registers the adaptor in a new MBean server and
 * invokes its "start" operation, or parses flags, port and domain and hands the adaptor to
 * JmxHttpServer. getMBean builds a page from displayAllConstructor, displayAllAttribute and
 * displayAllOperations, which share prepInputtable and paramTable: a type string ending in '*'
 * marks a type that cannot be entered as text and disables the matching inputs and buttons.
 * openSpool and closeSpool bracket spool output through the shared spoolWriter.
 */
package com.melvitix.pe.service.jmx.adaptor.support;

import com.melvitix.pe.service.jmx.support.AbstractDynamicMBean;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * HTML adaptor for MBeans. Served over HTTP through <CODE>JmxHttpServer</CODE>,
 * or, when <CODE>main</CODE> gets no arguments, run as an interactive console
 * on the standard streams (see the base class, <CODE>JmxStreamAdaptor</CODE>).
 */
public class JmxHtmlAdaptor extends JmxStreamAdaptor implements DynamicMBean {
    /**
     * Field initializers run after super(...) returns, so delegate already exists here;
     * setResource ties the delegate to this instance so its reflected operations and constructors
     * refer to this adaptor.
     */
    public JmxHtmlAdaptor(InputStream inIn, PrintStream inOut, PrintStream inErr) {
        super(inIn, inOut, inErr);
        delegate.setResource(this);
    }

    /**
     * Used in HTTP mode, and listed by the delegate as the "Non-interactive" constructor.
     */
    public JmxHtmlAdaptor() {
        delegate.setResource(this);
    }

    /**
     * Main entry point. With no arguments an interactive console is run,
     * otherwise an HTTP server on the given port.
     *
     * @exception Exception  any error setting up the MBean server or adaptor
     */
    public static void main(String args[]) throws Exception {
        // Console mode: the adaptor is registered in a fresh MBean server and started through the
        // server, not by a direct call.
        if (args.length == 0) { //default is to be interactive, not Http:
            MBeanServer m = MBeanServerFactory.createMBeanServer();
            // mbc is the same server as m; the start call below goes through the MBean server's
            // invoke by ObjectName.
            MBeanServer mbc = m;

            // Registration on the next lines must come before invoke, since the server looks the
            // MBean up by this name.
            ObjectName htmlAdaptorName =
                    new ObjectName("JmxHtmlAdaptor:class=com.admc.jmx.JmxHtmlAdaptor,id=1");

            JmxHtmlAdaptor jha = new JmxHtmlAdaptor(System.in, System.out, System.err);

            m.registerMBean(jha, htmlAdaptorName);

            // Two boolean arguments for start(boolean, boolean); the type strings must match that
            // signature as exposed by the delegate's operation info, described there as
            // (systemExit, prompts).
            Object paramValues[] = new Object[] { new Boolean(true), new Boolean(false) };

            String paramTypes[] = new String[] { "boolean", "boolean" };

            mbc.invoke(htmlAdaptorName, "start", paramValues, paramTypes);
        }
        else {
            // -1 means no port seen yet; flags are only accepted while it is still -1.
            int port = -1;
            boolean tls = false, clientAuth = false;
            String domain = null;

            // One shared exception serves only as a jump to the usage message; a
            // NumberFormatException from parseInt lands in the same catch.
            Exception e = new Exception();

            try {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null) throw e;

                    if (args[i].length() == 0) throw e;

                    // A flag cluster such as "-sc" is read letter by letter: 's' sets TLS, 'c'
                    // sets TLS plus client auth, and 'h' or any other letter prints usage. "8080
                    // -s" fails because the port is already set. A lone "-" has no letters, so the
                    // loop is skipped and it is ignored.
                    if (args[i].charAt(0) == '-') {
                        for (int j = 1; j < args[i].length(); j++) {
                            switch (args[i].charAt(j)) {
                                case 's':
                                    if (port != -1) throw e;
                                    tls = true;
                                    break;
                                case 'c':
                                    if (port != -1) throw e;
                                    tls = true;
                                    clientAuth = true;
                                    break;
                                case 'h':
                                    throw e;
                                default:
                                    throw e;
                            }
                        }
                        continue;
                    }
                    // The first non-flag argument is the port and the second the domain filter; a
                    // third prints usage. Example: "-c 8443 dom" gives tls=true, clientAuth=true,
                    // port=8443, domain="dom".
                    if (port == -1) port = Integer.parseInt(args[i]);
                    else if (domain == null) domain = args[i];
                    else throw e;
                }
            }
            catch (Exception ex) {
                System.err.println("SYNTAX:  java com.admc.jmx.JmxHtmlAdaptor " +
                                           "[-h] [[-sc] PORT [JMXDOM]]\n" +
                                           "    No args:  Run on console instead of HTTP\n" +
                                           "    PORT:     Integer port to run HTTP server on\n" +
                                           "    JMXDOM:   Default JMX Domain Filter\n" +
                                           "    -s:       Server TLS\n" +
                                           "    -c:       TLS requiring client auth\n" +
                                           "    -h:       Display this message\n" +
                                           "For console use no args, for Http you must specify (at least) PORT.");
                // After the usage text nothing is started.
                return;
            }

            MBeanServer m = MBeanServerFactory.createMBeanServer();
            @SuppressWarnings("unused")
            MBeanServer mbc = m;

            JmxHtmlAdaptor jha = new JmxHtmlAdaptor();
            // Unlike console mode, the adaptor is not registered as an MBean here; it only gets
            // the server to query before the HTTP server starts.
            jha.setMBSC(m);

            new JmxHttpServer(port, domain, jha, tls, clientAuth).start();
        }
    }

    /**
     * Return an HTML fragment listing the given MBeans, with a filter form
     * and a form for displaying class constructors.
     *
     * @param filterPattern  current filter, shown in the filter field
     * @param msh   MBean names to list
     */
    protected String formatMBeanList(String filterPattern, String msh[]) {
        // The filter value sits inside a single-quoted attribute, which escapeHtml covers by
        // encoding the apostrophe. A null pattern shows an empty field.
        StringBuffer sb = new StringBuffer
                ("<CENTER><FORM name='query'>" +
                         "<INPUT type='text' name='args' value='" +
                         ((filterPattern == null) ? ("") : (escapeHtml(filterPattern))) +
                         "'> " +
                         "<BUTTON type='button' " +
                         "onclick='listMBeans(document.query.args.value);'>" +
                         "Filter/Refresh</BUTTON>" +
                         "</FORM></CENTER>\n<h3>MBeans</h3>\n<UL>\n");

        // Each name is escaped for JavaScript first and then for HTML, because the browser decodes
        // entities in the href before running the script. Example: a"b becomes a\"b, then
        // a\&quot;b in the markup, which the script sees as a\"b.
        for (int i = 0; i < msh.length; i++)
            sb.append("    <LI class='spaced'><A href=\'javascript:dumpMBean(\"" + escapeHtml(escapeJs(msh[i])) + "\");\'>" + escapeHtml(msh[i]) + "</A>\n");

        // The class-constructor form has a placeholder that is cleared on first focus only while
        // it still holds the default text; the hidden command field names the request.
        return sb.toString() +

               "</UL>\n" +
               "<P>\n" +
               "<HR>\n" +
               "<FORM name='consForm' method='get'>\n" +
               "<INPUT type='text' value='a.class.Name' name='args' " +
               "onfocus='if (this.value == \"a.class.Name\") " +
               "this.value=\"\";'>\n" +
               "<INPUT type='hidden' value='classConstructors' " +
               "name='command'>\n" +
               "<BUTTON type='button' onclick='classConstructors(" +
               "this.form.args.value);'>" +
               "Display class constructors</BUTTON>\n" +
               "</FORM>\n";
    }

    /**
     * Format an array of Strings into an HTML unordered list ("&lt;ul&gt;").
     */
    protected String format(String msh[]) {
        // Used for attribute values that are arrays, one escaped list item per element.
        StringBuffer sb = new StringBuffer("<UL>\n");

        for (int i = 0; i < msh.length; i++)
            sb.append("    <LI>" + escapeHtml(msh[i]) + '\n');

        return sb.toString() + "</UL>\n";
    }

    /**
     * Format a 2D array of Strings, one line per row.
     *
     * @param keySpecial  if true render a small table, else use &lt;br&gt; as separator
     */
    protected String linearFormat(String msh[][], boolean keySpecial) {
        // With keySpecial each row becomes a table row whose class alternates by index (row 0
        // "even", row 1 "odd"); otherwise rows are separated by <BR>.
        StringBuffer sb = new StringBuffer();

        if (keySpecial) sb.append("<TABLE border='1px' cellpadding='0' " +
                                          "cellspacing='0'>\n");

        for (int i = 0; i < msh.length; i++)
            sb.append((keySpecial ? ("<TR class='" + (i % 2 == 0 ?
                                                      "even" : "odd") + "'>") : "") +
                              linearFormat(msh[i], keySpecial) + (keySpecial ? "</TR>\n" : "<BR>\n"));

        if (keySpecial) sb.append("</TABLE>\n");

        return sb.toString();
    }

    /**
     * Format a String[] into table cells (first entry as key) or a
     * parenthesized list. Entries ending in '*' are shown in red.
     *
     * @see #linearFormat(String[][],
     *boolean)
     */
    protected String linearFormat(String msh[], boolean keySpecial) {
        // With keySpecial, msh[0] is the key cell and must exist; the rest go comma-separated in
        // the second cell. Otherwise every entry goes inside parentheses.
        StringBuffer sb = new StringBuffer((keySpecial) ? ("<TD>" + escapeHtml(msh[0]) + "</TD><TD>") : "(");
        int start = (keySpecial) ? 1 : 0;

        for (int i = start; i < msh.length; i++) {
            // A trailing '*' marks an unavailable entry, shown in red with the '*' removed.
            // Example: {"int","Foo*"} without keySpecial gives "(int, <red>Foo</red>)". An empty
            // string entry makes charAt(-1) throw.
            boolean avail = (msh[i].charAt(msh[i].length() - 1) != '*');

            sb.append(((i > start) ? ", " : "") +
                                                   ((avail) ?
                                                           escapeHtml(msh[i]) : "<SPAN style='color: red;'>" +
                                                                    escapeHtml(msh[i].substring(0, msh[i].length() - 1)) +
                                                                    "</SPAN>")
            );
        }

        return sb.toString() + ((keySpecial) ? "</TD>" : ")");
    }

    /**
     * Return HTML representation of the complete MBeanInfo for the given MBean.
     *
     * @param mbn  MBean name
     *
     * @throws Exception  if the MBean can't be inspected
     */
    protected String getMBean(String mbn) throws Exception {
        // getMBeanInfo(String) comes from the base class; any exception it throws leaves this
        // method, so nothing partial is returned.
        MBeanInfo mbi = getMBeanInfo(mbn);

        // The help text uses \\n so the generated JavaScript string holds \n escapes that alert
        // shows as line breaks.
        return "<TABLE cellpadding='0' cellspacing='0' " +
               "border='0' width='100%'>\n" +
               "<TR><TD><H2>" + escapeHtml(mbn) + "</H2></TD><TD align='right'>" +
               "<BUTTON type='button' onclick='listMBeans(null);'>" +
               "MBean\nList</BUTTON>" +
               "<BUTTON type='button' onclick='alert(\"" +
               "RO = Read-Only attribute.\\nWO = Write-Only attribute.\\n" +
               "To instantiate a new MBean name, you MUST use\\n" +
               "    the text field to change the name to a unique name.\\n" +
               "Red = unsupported class (so action can not be performed).\\n" +
               "Disabled update:  If att not listed as RO, then type\\n" +
               "    is unsupported.\");'>" +
               "Help</BUTTON></TD></TR>\n" +
               "</TABLE>\n" +
               "<H3>DESCRIPTION</H3>\n" + getDescription(mbi) +
               "\n<H3>\n<HR>\n<P>\nJMX-Declared CONSTRUCTORS</H3>\n" +
               displayAllConstructor(mbn, mbi) +
               "\n<HR>\n<P>\n" +
               "<TABLE border='0' cellspacing='0' cellpadding='0' " +
               "width='100%'>\n" +
               "<TR><TD><H3>ATTRIBUTES</H3></TD><TD align='right'>" +
               "<BUTTON type='button' onclick='dumpMBean(\"" + escapeHtml(escapeJs(mbn)) +
               "\");'>Refresh atts</BUTTON>" +
               "</TD></TR></TABLE>\n" +
               displayAllAttribute(mbn, mbi) +
               "\n<HR>\n<P>\n<H3>OPERATIONS</H3>\n" +
               displayAllOperations(mbn, mbi);
    }

    /**
     * Return an HTML table which displays all the attributes (per JMX).
     */
    protected String displayAllAttribute(String mbn, MBeanInfo mbi)
            throws Exception {
        StringBuffer sb = new
                StringBuffer("<TABLE border='1px' cellpadding='5px' " +
                                     "cellspacing='0'>\n" +
                                     "<TR style='font-weight:bold;'><TD>ret. type</TD><TD>" +
                                     "att. name</TD><TD>value</TD><TD>commit</TD><TD>" +
                                     "description</TD></TR>\n");

        // Attribute names, types, readability, writability and descriptions all come from
        // base-class helpers applied to the same MBeanInfo.
        String mshs[] = getAttributeNames(mbi);

        for (int i = 0; i < mshs.length; i++) {
            String classString = getAttributeType(mbi, mshs[i]);
            String val = null;

            // A type counts as invocable when fromStringableClass returns non-null for it, which
            // is what allows a text entry and an update button.
            boolean invocable = (fromStringableClass(classString) != null);
            boolean readable = getAttributeReadable(mbi, mshs[i]);

            if (readable) {
                try {
                    // The value is read through the base class's two-argument getAttribute, not
                    // this class's one-argument DynamicMBean method. The code expects a String or
                    // String[]; any other class makes the cast throw, and that exception leaves
                    // the method.
                    Object o = getAttribute(mbn, mshs[i]);

                    if (o == null) val = "&nbsp;";
                    else
                        val = (o.getClass().isArray()) ?
                                format((String[])o) : escapeHtml((String)o);
                }
                catch (MBeanException mbe) {
                    val = "<SPAN style='background: black; font-weight: bold; " +
                          "color: white;'>" + escapeHtml(String.valueOf(mbe.getTargetException())) + "</SPAN>";
                }
            }

            boolean writable = getAttributeWritable(mbi, mshs[i]);
            // An attribute can be updated only when it is both writable and of an invocable type;
            // otherwise the cell shows the read value as text and the button is disabled.
            boolean runable = writable && invocable;

            // The hidden mbname and att fields let the page's set(form) function find the MBean
            // and attribute. "(WO)" or "(RO)" is appended when the attribute is not readable or
            // not writable, and the entry field is prefilled only if the attribute was read.
            sb.append("<TR class='" + ((i % 2 == 0) ? "even" : "odd") + "'>" +
                              "<FORM><INPUT type='hidden' name='mbname' " +
                              "value='" + escapeHtml(mbn) + "'>" +
                              "<INPUT type='hidden' " +
                              "name='att' value='" + escapeHtml(mshs[i]) + "'>" +
                              "<TD>" + escapeHtml(classString) + "</TD><TD>" + escapeHtml(mshs[i]) +
                              ((readable) ? "" : " (WO)") +
                              ((writable) ? "" : " (RO)") +
                              "</TD><TD>" +
                              ((runable) ? ("<INPUT type='text' name='entry'" + ((readable) ? (" value='" + val + "'") : "") + '>') :
                                       ((readable) ? val : "&nbsp;")) +
                              "</TD><TD><BUTTON type='button' " +
                              "onclick='set(this.form)'" +
                              ((runable) ? "" : " disabled") + ">" +
                              "update</BUTTON>" +
                              "</TD><TD>" + getAttributeDescription(mbi, mshs[i]) +
                              "</TD></FORM></TR>\n");
        }

        return sb.toString() + "</TABLE>\n";
    }

    /**
     * Return an HTML table which displays all the operations for the
     * <CODE>MBeanInfo</CODE>.
     *
     * @param mbn  MBean name
     * @param mbi  MBeanInfo for the mbn MBean
     *
     * @throws Exception  if the operations can't be inspected
     */
    public String displayAllOperations(String mbn, MBeanInfo mbi)
            throws Exception {
        String mshs[] = getOperationNames(mbi);

        StringBuffer sb = new
                StringBuffer("<TABLE border='1px' cellpadding='5px' " +
                                     "cellspacing='0'>\n" +
                                     "<TR style='font-weight:bold;'><TD>ret. type</TD><TD>" +
                                     "op. name/<BR>invoke</TD><TD>" +
                                     "parameters</TD><TD>description</TD></TR>\n");

        for (int i = 0; i < mshs.length; i++) {
            // Signature entries are parameter type strings, with a trailing '*' marking types that
            // cannot be typed in.
            String params[] = getOperationSignature(mbi, mshs[i]);
            boolean inputtables[] = new boolean[params.length];
            // One non-inputtable parameter makes the whole operation unusable: the invoke button
            // is disabled and paramTable adds no entry fields.
            boolean usable = prepInputtable(params, inputtables);
            String classString = getOperationType(mbi, mshs[i]);

            sb.append("<TR class='" + ((i % 2 == 0) ? "even" : "odd") + "'>" +
                              "<FORM><TD>" + escapeHtml(classString) + "</TD><TD>" +
                              "<BUTTON type='button'" +
                              " onclick='invoke(this.form);'" +
                              ((usable) ? "" : " disabled") + '>' +
                              escapeHtml(mshs[i]) + "</BUTTON></TD><TD>" +
                              "<INPUT type='hidden' name='op' " +
                              "value='" + escapeHtml(mshs[i]) + "'>" +
                              "<INPUT type='hidden' name='mbname' " +
                              "value='" + escapeHtml(mbn) + "'>" +
                              paramTable(params, inputtables, usable) +
                              "</TD><TD>" +
                              getOperationDescription(mbi, mshs[i]) +
                              ((usable && (params.length > 0)) ?
                                      ("<INPUT type='hidden' name='paramtypelist' " +
                                       "value='" + escapeHtml(concat(", ", params)) + "'>") : "") +
                              "</TD></FORM></TR>\n");
        }

        return sb.toString() + "</TABLE>\n";
    }

    /**
     * Display all the Constructors for a class (as opposed to a specific MBean
     * instance).
     */
    protected String displayClassCons(String classNam, String[][] csh) {
        StringBuffer sb =
                new StringBuffer("<TABLE border='1px' cellpadding='5px' " +
                                         "cellspacing='0'>\n" +
                                         "<TR style='font-weight:bold;'><TD>instantiate</TD><TD>" +
                                         "parameters</TD></TR>\n");

        // Here every entry of a row is a parameter type, copied whole, unlike
        // displayAllConstructor, whose rows begin with a description.
        for (int i = 0; i < csh.length; i++) {
            String params[] = new String[csh[i].length];

            for (int j = 0; j < csh[i].length; j++) params[j] = csh[i][j];

            boolean inputtables[] = new boolean[params.length];
            boolean usable = prepInputtable(params, inputtables);

            sb.append("<TR class='" + ((i % 2 == 0) ? "even" : "odd") + "'>" +
                              "<FORM><TD>" +
                              ((usable) ?
                                      ("<INPUT type='text' value='" +
                                       "dom:class=" + escapeHtml(classNam) + ",id=1' " +
                                       "name='entry'>" +
                                       "<BR>") : "") +
                              "<INPUT type='hidden' name='classname' " +
                              "value='" + escapeHtml(classNam) + "'>" +
                              "<BUTTON type='button' " +
                              "onclick='instantiate(this.form);'" +
                              ((usable) ? "" : " disabled") + '>' +
                              escapeHtml(classNam) + "</BUTTON>" +
                              "</TD><TD>" +
                              paramTable(params, inputtables, usable) +
                              ((usable && (params.length > 0)) ?
                                      ("<INPUT type='hidden' name='paramtypelist' " +
                                       "value='" + escapeHtml(concat(", ", params)) + "'>") :
                                      "") +
                              "</TD></FORM></TR>\n");
        }

        return sb.toString() + "</TABLE>\n";
    }

    private static String concat(String delim, String msh[]) {
        // null input gives null; an empty array gives "".
        if (msh == null) return null;

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < msh.length; i++)
            sb.append(((i > 0) ? ", " : "") + msh[i]);

        return sb.toString();
    }

    /**
     * Five characters are encoded, the apostrophe included, because the generated attributes are
     * single-quoted. A null input returns null, which string concatenation then prints as "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;

        StringBuffer sb = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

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
     * Escapes in one pass, so backslashes added for quotes are not escaped again. '<', '>' and '%'
     * become \x escapes, so the literal never contains raw angle brackets; newlines become \n and
     * \r. Example: a'b becomes a\'b.
     */
    private static String escapeJs(String s) {
        if (s == null) return null;

        StringBuffer sb = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '%': sb.append("\\x25"); break;
                case '<': sb.append("\\x3C"); break;
                case '>': sb.append("\\x3E"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Display all the Constructors for a MBean instance.
     */
    public String displayAllConstructor(String mbn, MBeanInfo mbi)
            throws Exception {
        // Each row holds the description at index 0, followed by the parameter types. Example:
        // {"desc","java.lang.String","int*"} gives params {"java.lang.String","int*"} and
        // usable=false.
        String csh[][] = getMBeanConstructors(mbi);

        // Class name as declared in the MBeanInfo:
        String classNam = mbi.getClassName();

        StringBuffer sb =
                new StringBuffer("<TABLE border='1px' cellpadding='5px' " +
                                         "cellspacing='0'>\n" +
                                         "<TR style='font-weight:bold;'><TD>instantiate</TD><TD>" +
                                         "parameters</TD>" +
                                         "<TD>description</TD></TR>\n");

        for (int i = 0; i < csh.length; i++) {
            // Every row needs at least the description; an empty row gives a negative array size
            // here.
            String params[] = new String[csh[i].length - 1];

            for (int j = 1; j < csh[i].length; j++) params[j - 1] = csh[i][j];

            boolean inputtables[] = new boolean[params.length];
            boolean usable = prepInputtable(params, inputtables);

            sb.append("<TR class='" + ((i % 2 == 0) ? "even" : "odd") + "'>" +
                              "<FORM><TD>" +
                              ((usable) ?
                                      ("<INPUT type='text' " +
                                       "value='" + escapeHtml(mbn) + "' " +
                                       "name='entry'>" +
                                       "<BR>") : "") +
                              "<INPUT type='hidden' name='classname' " +
                              "value='" + escapeHtml(classNam) + "'>" +
                              "<BUTTON type='button' " +
                              "onclick='instantiate(this.form);'" +
                              ((usable) ? "" : " disabled") + '>' +
                              escapeHtml(classNam) + "</BUTTON>" +
                              "</TD><TD>" +
                              paramTable(params, inputtables, usable) +
                              ((usable && (params.length > 0)) ?
                                      ("<INPUT type='hidden' name='paramtypelist' " +
                                       "value='" + escapeHtml(concat(", ", params)) + "'>") :
                                      "") +
                              "</TD><TD>" + csh[i][0] + "</TD></FORM></TR>\n");
        }

        return sb.toString() + "</TABLE>\n";
    }

    /**
     * Set inputtables to isInputable, return true if all inputtable.
     *
     * @param params      String types, possibly followed by '*' if not
     * inputtable
     * @param inputtables parallels params, but set T if inputtable
     */
    boolean prepInputtable(String params[], boolean inputtables[]) {
        // inputtables must be at least as long as params; each slot is set to whether the type
        // lacks a trailing '*'. Empty params returns true. Example: {"int","Foo*"} gives
        // {true,false} and returns false.
        boolean b = true;

        for (int i = 0; i < params.length; i++) {
            inputtables[i] = params[i].charAt(params[i].length() - 1) != '*';

            if (!inputtables[i]) b = false;
        }

        return b;
    }

    /**
     * Display the parameter types in italics, the unaccepted ones in red.
     *
     * @param usable if true then add text entry fields
     */
    String paramTable(String params[], boolean inputtables[], boolean usable) {
        // The trailing '*' is stripped only from non-inputtable types, which are shown in red.
        // When usable, each type gets an unnamed text input beside it, with the type cell at half
        // the width.
        StringBuffer sb = new
                StringBuffer("<TABLE border='0' cellpadding='0' " +
                                     "cellspacing='0' width=100%>\n");

        for (int i = 0; i < params.length; i++)
            sb.append("<TR><TD style='font-style: italic;" +
                              ((inputtables[i]) ? "" : " color: red;") + "'" +
                              ((usable) ? " width='50%'" : "") + '>' +
                              escapeHtml(params[i].substring(0, (inputtables[i]) ?
                                                     params[i].length() : params[i].length() - 1)) +
                              "</TD>" +
                              ((usable) ? "<TD><INPUT type='text'></TD>" : "") +
                              "</TR>\n");

        return sb.toString() + "</TABLE>\n";
    }

    /**
     * Add HTML tail to spool file and close it.
     */
    protected void closeSpool() {
        // spoolWriter must be open; after closing it is set to null, so a second call without
        // openSpool dereferences null.
        spoolWriter.println("</BODY>" +
                                    "\n</HTML>");

        spoolWriter.close();
        spoolWriter = null;
    }

    /**
     * Open the spool file and add an HTML header
     *
     * @exception IOException   any I/O error related to the spool file
     * @see #closeSpool()
     */
    protected void openSpool(File spoolFile) throws IOException {
        // new FileWriter(File) replaces any existing file content; the header written here is
        // matched by the tail in closeSpool.
        spoolWriter = new PrintWriter(new FileWriter(spoolFile));

        spoolWriter.println("<HTML>\n<HEAD><TITLE>JMX HTML Adaptor</TITLE>" +
                                    "</HEAD>\n" +
                                    "<BODY>");
    }

    public Object getAttribute(String att) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // These DynamicMBean methods describe and operate on the adaptor itself through the
        // delegate, separately from the base class's helpers that inspect other MBeans by name.
        return delegate.getAttribute(att);
    }

    public void setAttribute(Attribute att) throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        delegate.setAttribute(att);
    }

    public AttributeList getAttributes(String[] atts) {
        return delegate.getAttributes(atts);
    }

    public AttributeList setAttributes(AttributeList atts) {
        return delegate.setAttributes(atts);
    }

    public Object invoke(String actionName, Object[] params, String[] sig) throws MBeanException, ReflectionException {
        return delegate.invoke(actionName, params, sig);
    }

    public MBeanInfo getMBeanInfo() {
        return delegate.getMBeanInfo();
    }

    /**
     * The anonymous subclass provides the bean description, operation info and constructor info;
     * both constructors call setResource on it so the reflected members act on this adaptor.
     */
    public AbstractDynamicMBean delegate = new AbstractDynamicMBean() {
        /**
         * Return a description for this bean as a whole.
         *
         * @return a description of this bean as a whole.
         */
        protected String getMBeanDescription() {
            return "HTML Protocol Adaptor";
        }

        /**
         * Return descriptions for the operations available from this dynamic
         * mbean.
         *
         * @return The MBeanOperationInfo[], or null if the setup fails
         */
        protected MBeanOperationInfo[] createMBeanOperationInfo() {
            try {
                // Each operation is found by reflection on this class, so inherited public methods
                // such as start(boolean, boolean) are found as well. If any lookup fails, the
                // message is printed and the whole array is null.
                Class csh[] = { boolean.class, boolean.class };
                Class paramArgs[] = { String.class };
                Class paramArgs2[] = { MBeanInfo.class };
                MBeanOperationInfo oh[] = {
                        new MBeanOperationInfo
                                ("List constructors of named MBean", JmxHtmlAdaptor.class.
                                        getMethod("getClassConstructors", paramArgs)),
                        new MBeanOperationInfo
                                ("List constructors of named MBean", JmxHtmlAdaptor.class.
                                        getMethod("getMBeanConstructors", paramArgs2)),
                        new MBeanOperationInfo
                                ("Get MBeanInfo item for the given MBean name", JmxHtmlAdaptor.class.
                                        getMethod("getMBeanInfo", paramArgs)),
                        new MBeanOperationInfo
                                ("Run a console, args (systemExit, prompts)", JmxHtmlAdaptor.class.
                                        getMethod("start", csh))
                };

                return oh;
            }
            catch (NoSuchMethodException nsme) {
                System.err.println("Bad ADM Operation setup for '" +
                                           JmxHtmlAdaptor.class.getName() + "':  " + nsme);
            }

            return null;
        }

        /**
         * Return the constructors available from this dynamic mbean.
         *
         * @return The MBeanConstructorInfo[], or null if the setup fails
         */
        protected MBeanConstructorInfo[] createMBeanConstructorInfo() {
            // getConstructor(null) treats null as an empty parameter list, so the second entry is
            // the no-arg constructor. A failed lookup prints a message and returns null for both.
            Class consParamArgs[] = {
                    InputStream.class,
                    PrintStream.class,
                    PrintStream.class
            };

            try {
                MBeanConstructorInfo ch[] = {
                        new MBeanConstructorInfo
                                ("For interactive use", JmxHtmlAdaptor.class.
                                        getConstructor(consParamArgs)),
                        new MBeanConstructorInfo
                                ("Non-interactive", JmxHtmlAdaptor.class.
                                        getConstructor(null)) };

                return ch;
            }
            catch (NoSuchMethodException nsme) {
                System.err.println("Bad ADM Constructor setup for '" +
                                           JmxHtmlAdaptor.class.getName() + "':  " + nsme);
            }

            return null;
        }
    };
}
