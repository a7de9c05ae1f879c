/*
 * Reads text commands line by line from an input stream and runs them against MBeans, printing
 * formatted results to an output stream and optionally copying them to a spool file. The
 * constructor stores the streams and binds the embedded delegate to this object. start then
 * launches run on a new thread, which creates the reader, loops until end of input and hands each
 * line to processCommand. processCommand keeps a 50-slot ring of past commands for listing and
 * recall, splits the line into a command word and its arguments, and uses the string-based MBean
 * helpers inherited from the superclass. The JMX interface methods at the end each forward to the
 * delegate, which describes this adaptor's own operations and constructor.
 */
package com.melvitix.pe.service.jmx.adaptor.support;

import com.melvitix.pe.service.jmx.support.AbstractDynamicMBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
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
 *  Base class for running I/O-stream commands against JMX-capable object server.
 *
 *  You can use this class directly to process String-based
 *  command operations against operative JmxServer.  Be sure to
 *  invoke start(...) after constructing.
 */
public class JmxStreamAdaptor extends JmxStringAdaptor implements Runnable {
  /**
   * Registers an adaptor over the process's standard streams in a new MBean server and starts it
   * through a JMX invoke, so commands typed on standard input run against that server. Both start
   * flags are true, so the console prompts and the process exits when input ends.
   */
  public static void main(String[] args) throws Exception {
    MBeanServer mbs = MBeanServerFactory.createMBeanServer();

    MBeanServer mbc = mbs;  // Context

    ObjectName ImMon = new ObjectName("JmxStreamAdaptor:class=com.admc.jmx.JmxStreamAdaptor,id=1");
    // Argument values and their type names must line up position by position with the three-stream
    // public constructor.
    Object[] oa1 = new Object[] { System.in, System.out, System.err };
    String[] sa1 = new String[] { "java.io.InputStream", "java.io.PrintStream", "java.io.PrintStream" };
    mbc.createMBean(JmxStreamAdaptor.class.getName(), ImMon, oa1, sa1);

    Object[] oa = new Object[] { new Boolean(true), new Boolean(true) };
    String[] sa = new String[] { "boolean",   "boolean" };
    mbc.invoke(ImMon, "start", oa, sa);
  }

  /**
   * Supplies the MBeanInfo for this adaptor. Operations and the constructor are found reflectively
   * on JmxStreamAdaptor, and getMethod also finds inherited public methods. The constructor binds
   * it to this instance through setResource.
   */
  public AbstractDynamicMBean delegate = new AbstractDynamicMBean() {
    protected String getMBeanDescription() {
        return "I/O Stream Protocol Adaptor";
    }

    // Describes four operations; if any named method cannot be found, a message goes to standard
    // error and null is returned instead of the array.
    protected MBeanOperationInfo[] createMBeanOperationInfo() {
        try {
          // The parameter class lists must match the target method signatures exactly, or
          // getMethod throws NoSuchMethodException.
          Class[] startParams = { boolean.class, boolean.class };
          Class[] nameParams = { String.class };
          Class[] mBeanInfoParams = { MBeanInfo.class };

          return new MBeanOperationInfo[] { 
            new MBeanOperationInfo("List constructors of named MBean", JmxStreamAdaptor.class.getMethod("getClassConstructors", nameParams)),
            new MBeanOperationInfo("List constructors of named MBean", JmxStreamAdaptor.class.getMethod("getMBeanConstructors", mBeanInfoParams)),
            new MBeanOperationInfo("Get MBeanInfo item for the given MBean name", JmxStreamAdaptor.class.getMethod("getMBeanInfo", nameParams)),
            new MBeanOperationInfo("Run a console, args (systemExit, prompts)", JmxStreamAdaptor.class.getMethod("start", startParams)),
          };
        } catch (NoSuchMethodException nsme) {
            System.err.println("Bad ADM Operation setup for '" + JmxStreamAdaptor.class.getName() + "':  " + nsme);
            return null;
        }
    }

    protected MBeanConstructorInfo[] createMBeanConstructorInfo() {
        // Matches the public constructor taking input, output and error streams; the protected
        // no-argument constructor is not published.
        Class[] ca = new Class[] { InputStream.class, PrintStream.class, PrintStream.class };
        try {
            return new MBeanConstructorInfo[] {
                new MBeanConstructorInfo("Constructor for " + JmxStreamAdaptor.class.getName(), JmxStreamAdaptor.class.getConstructor(ca)),
            };
        } catch (NoSuchMethodException nsme) {
            System.err.println("Bad ADM Constructor setup for '" + JmxStreamAdaptor.class.getName() + "':  " + nsme);
            return null;
        }
    }
  }; // AbstractDynamicMBean impl

  /**
   * For dynamic instantiation from JMX
   */
  protected JmxStreamAdaptor() {
  }

  /**
   *  Instantiate and then invoke start(..) to begin I/O stream command prompt.
   *  You can then invoke commands directly ...
   */
  public JmxStreamAdaptor(InputStream is, PrintStream out, PrintStream err) {
    // Binding happens first so that the forwarding JMX methods at the end of the class reach a
    // delegate that knows its resource.
    delegate.setResource(this);
    this.in = is;
    this.out = out;
    this.err = err;
  }

  /**
   * Prefixes the list with the wildcard used; a null wildcard prints as "null" through string
   * concatenation.
   */
  protected String formatMBeanList(final String wildcard, final String[] sa) {
      return "MATCHING '" + wildcard + "'\n" +
              format(sa);
  }

  /**
   * Puts each element on its own line indented four spaces inside braces, e.g. {"a","b"} gives
   * "{\n    a\n    b\n}\n"; an empty array gives "{\n}\n".
   */
  protected String format(final String[] sa) {
    StringBuffer sb = new StringBuffer("{\n");
    for (int i=0; i<sa.length; i++)
      sb.append("    " + sa[i] + '\n');
    return sb.toString() + "}\n";
  }

  /**
   * Joins elements in parentheses separated by ", ". With firstSpecial, sa[0] is printed alone and
   * the rest follow on an indented line, e.g. {"C","int","long"} gives "C\n    (int, long)"; that
   * mode reads sa[0] unconditionally, so the array needs at least one element.
   */
  protected String linearFormat(final String[] sa, final boolean firstSpecial) {
    StringBuffer sb = new StringBuffer(firstSpecial ? sa[0] + "\n    (" : "(");
    // The separator goes before every element after index start, so the first element printed
    // never gets a leading comma.
    final int start =  firstSpecial ? 1 : 0;
    for (int i=start; i<sa.length; i++)
        sb.append((i > start ? ", " : "") + sa[i]);
    return sb.toString() + ')';
  }

  /**
   * Applies the braced format to each row and concatenates the blocks without separators.
   */
  protected String format(final String[][] sa) {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<sa.length; i++)
          sb.append(format(sa[i]));
      return sb.toString();
  }

  /**
   * One linear line per row, each ended by a newline; the same firstSpecial choice applies to
   * every row.
   */
  protected String linearFormat(final String[][] sa, boolean firstSpecial) {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<sa.length; i++)
          sb.append(linearFormat(sa[i], firstSpecial) + '\n');
      return sb.toString();
  }

  private InputStream in = null;
  private PrintStream out;
  private PrintStream err = null;
  /**
   * Created in run and reset to null when run ends; processCommand treats null as no interactive
   * input, so parameter prompting only works while the reading loop is active.
   */
  private BufferedReader br = null;
  /**
   * Shown once at startup when prompting, and returned by the help command.
   */
  private static final String SYNTAX_MESSAGE = "Available commands (you can re-execute but not edit previous commands):\n    classConstructors CLASS_NAME   (lists them)\n    constructors MBEAN_NAME        (lists JMX published cons)\n    dump MBEAN_NAME                (displays details of MBean)\n    list [MBEAN_NAME_WILDCARD]     (lists MBean names)\n    history                        (displays command history)\n    invoke MBEAN_NAME OP [argType1, argType2...]\n    instantiate CLASS_NAME MBEAN_NAME [argType1, argtype2...]\n    attribute MBEAN_NAME ATT_NAME NEW_VALUE\n    -                              (re-execute previous command)\n    -X                             (re-execute Xth previous command)\n    spool [/SPOOL/FILE.txt]        (no file turns off spooling)";

  /**
   *  Invoke this asynchronously -- spawns Runnable for execution -- to read commands.
   */
  public void start(boolean systemExit, boolean prompt) {
    // Flags are set before the thread starts, so run sees them.
    this.doSystemExit = systemExit;
    this.doPrompt = prompt;
    (new Thread(this)).start();
  }

  /**
   * Closes the input and output streams.
   */
  public void stop() throws IOException {
      // Closes the two streams given to the constructor; err is left open.
      in.close();
      out.close();
  }

  private boolean doSystemExit = false;
  private boolean doPrompt = true;
  /**
   * Non-null only while spooling; run copies every non-null command result into it as well as to
   * out.
   */
  PrintWriter spoolWriter = null;

  public void run() {
  // Instantiate I/O
    String s = null;
    // This reader is shared: processCommand also reads parameter values from it during instantiate
    // and invoke.
    br = new BufferedReader(new InputStreamReader(in));
    if (doPrompt)
        out.println(SYNTAX_MESSAGE + "\nEOD (like Ctrl-D/Z) to exit.\n");

    try {
      while (true) {
        try {
          if (doPrompt)
              out.print("> ");

          // A null line means end of input, which ends the loop and leads to the Done message.
          if ((s=br.readLine()) == null)
              break;  // Includes sysin naturally terminating w/o Ctrl-D
          s = s.trim();
          if (s.length() == 0)
              continue;  // ENTER or spaces...
          // The check runs after trimming, so indented '#' lines are skipped too.
          if (s.charAt(0) == '#')
              continue;  // Comment...

          // Passing null for the extra parameters makes instantiate and invoke prompt for each
          // value on out and read it from the same reader.
          String res = processCommand(s, null);
          if (res != null) {
            // Only results are spooled; prompts, "Success!" and error messages go to out or err
            // alone.
            if (spoolWriter != null) spoolWriter.print(res);
            out.print(res);  // already formatted
          }

        } catch (RedirectException re) {
          // The command completed and asked for a redirect
          out.println("Success!");
        } catch (IOException ioe) {
          // An I/O failure ends the whole loop, unlike the other exceptions, which only abandon
          // the current line.
          err.println("Aborting due to I/O exception: " + ioe);
          break;
        } catch (MBeanException mbe) {
          // Failures thrown inside the MBean arrive wrapped; the wrapped cause is shown and
          // reading continues.
          err.println("*** EXCEPTION THROWN ***:  " + mbe.getTargetException() + '\n');
        } catch (Exception e) {
          // Any other failure, including syntax errors thrown by processCommand, is reported with
          // the line that caused it, and reading continues.
          err.println("Aborting '" + s + "':  " + e + '\n');
          e.printStackTrace();
        }
      }

    } finally {
      // Closes any open spool file however the loop ended, so its buffered output is written out.
      if (spoolWriter != null) closeSpool();
      if (br != null) br = null;
    }

    out.println("Done");
    // System.exit ends the whole JVM, not just this thread, and happens only when requested
    // through start.
    if (doSystemExit) System.exit(0);
  }

  /**
   * Ring buffer of the last 50 commands; historyParams holds the parameter array given with each,
   * at the same index.
   */
  private String[] history = new String[50];
  private String[][] historyParams = new String[50][];
  /**
   * -1 means nothing is recorded yet. The counter climbs to 99 and then wraps to 50, so any value
   * of 50 or more marks a full ring while cmdCounter % 50 still advances slot by slot.
   */
  private int cmdCounter = -1;

  /**
   *  Process one command and return printed result, as if it were typed in the command-line interface.
   */
  public String processCommand(String rawcmd, String[] asec) throws Exception {
              // The history command itself is never recorded. replay is filled newest first, from
              // the current slot down to 0, and, once the ring has wrapped, from slot 49 down to
              // the slot after the current one.
              if (rawcmd.trim().equals("history")) {
                // Present this next item as lowest index for auto-numbering...
                int ctr = -1;
                for (int i=cmdCounter%history.length; i>=0; i--)
                    replay[++ctr] = history[i];

                if (cmdCounter >= history.length)
                  for (int i=history.length-1; i > cmdCounter%history.length; i--)
                      replay[++ctr] = history[i];

                // Printed oldest first and numbered so the newest is -1. After commands a, b, c
                // this gives "-3:  a", "-2:  b", "-1:  c", the numbers that recall accepts; with
                // nothing recorded the result is empty.
                StringBuffer sb = new StringBuffer();
                for (int i=ctr; i >= 0; i--)
                    sb.append("-" +  (i+1) + ":  " + replay[i] + '\n');
                return sb.toString();

              } else if (rawcmd.trim().charAt(0) == '-') {
                // Re-presentation...
                int n = 0;
                // A bare '-' leaves n at 0 and recalls the newest entry. For "-X", parseInt reads
                // the sign too, so "-3" gives n = -2, and with cmdCounter 2 that selects slot 0,
                // the third newest.
                if (rawcmd.trim().length() != 1)
                    try {
                        n = 1 + Integer.parseInt(rawcmd.trim());
                    } catch (NumberFormatException nfe) {
                        throw new Exception("Recall format:  -[INTEGER]");
                    }

                // Before the ring wraps this rejects going past the first command, e.g. "-4" after
                // three commands gives 2 - 3 < 0; once wrapped, recall is limited to the 50 slots.
                if (cmdCounter+n < 0 || n <= -history.length)
                    throw new Exception("Not that many commands in history");

                final int restoreIndex = (cmdCounter+n)%history.length;
                // The recalled command and its stored parameters replace those passed in. The
                // recall itself is not recorded again, and execution continues below as if the
                // line had been typed.
                rawcmd = history[restoreIndex];
                asec = historyParams[restoreIndex];
                if (out != null) out.println("Reinvoking (" + rawcmd + ')');

              } else {
                  // Record these items for a later recall with '-'
                  cmdCounter++;
                  // Keeps the counter within 50..99 after the first wrap so it cannot overflow; 99
                  // % 50 is 49 and 50 % 50 is 0, so slots stay consecutive.
                  if (cmdCounter == 2 * history.length)
                      cmdCounter = history.length;
                  // Recorded before parsing, so lines that later fail or name an unknown command
                  // still appear in history.
                  history[cmdCounter%history.length] = rawcmd;
                  historyParams[cmdCounter%history.length] = asec;
              }

              final String[] nullSA = new String[0];
              String command = null;
              String args;
              StringTokenizer toker = new StringTokenizer(rawcmd);

              command = toker.nextToken();
              // An empty delimiter set returns the whole rest of the line with its inner spaces;
              // args is null when only the command word was given.
              args = toker.hasMoreTokens() ? toker.nextToken("").trim() : null;

              if (command.equals("classConstructors")) {
                // Each branch either returns the text to print, returns null to print nothing,
                // throws RedirectException to report success, or throws an Exception whose message
                // run prints.
                return displayClassCons(args, getClassConstructors(args));
              } else if (command.equals("spool")) {
                  // Without a file name the open spool is closed; with one, any open spool is
                  // closed first, so only one file is written at a time.
                  if (args == null) {
                      if (spoolWriter == null)
                        throw new Exception("No spool file is open.  Use 'spool /SPOOL/FILE.txt' to begin spooling.");
                      closeSpool();
                  } else {
                      if (spoolWriter != null)
                          spoolWriter.close();
                      // The rest of the line, spaces included, is the file path.
                      openSpool(new File(args));  // Open or create-and-open
                  }

                  return null;
              } else if (command.equals("constructors")) {
                final MBeanInfo mBeanInfo = getMBeanInfo(args);
                // Prints the MBean's declared constructors, with the first element on its own
                // line.
                return linearFormat(getMBeanConstructors(mBeanInfo), true);

              } else if (command.equals("instantiate")) {
                if (args == null)
                    throw new Exception("SYNTAX:  instantiate CLASS_NAME MBEAN_NAME [argType1, argtype2...]");
                toker = new StringTokenizer(args);
                if (toker.countTokens() < 2)
                    throw new Exception("SYNTAX:  instantiate CLASS_NAME MBEAN_NAME [argType1, argtype2...]");
                // The class is loaded with this class's loader but not initialized here.
                final Class c = Class.forName(toker.nextToken(), false /* no initialize */, getClass().getClassLoader());
                final String mBeanName = toker.nextToken();

                // Optional params ...
                String[] types = nullSA;
                String[] argarray = nullSA;
                if (toker.hasMoreTokens()) {
                  // The remaining text is split on spaces, tabs and commas, so "int, long" and
                  // "int long" both give two type names.
                  toker = new StringTokenizer (toker.nextToken("").trim(), " \t,");
                  // Checks the whole argument string, so a '*' anywhere, even in the names,
                  // rejects the command.
                  if (args.indexOf('*') > -1)
                      throw new Exception("'*' with a type indicates that this Adaptor " +
                              " can't handle it");

                  int j = -1;
                  types = new String[toker.countTokens()];
                  // Without supplied parameters, values are read from the console reader, which
                  // exists only while run is active. With supplied parameters, their count must
                  // equal the number of type names.
                  if (asec == null) {
                      argarray = new String[toker.countTokens()];

                      if (br == null)
                        throw new Exception("Command '" + command + "' requires more parameters, but none given");
                  } else {
                      argarray = asec;
                      if (argarray.length != types.length)
                        throw new Exception("Wrong number of extra params " +
                                " given for '" + command +"' command.");
                  }

                  while(toker.hasMoreTokens()) {
                    ++j;
                    types[j] = toker.nextToken();
                    if (asec == null) {
                      if (out != null) out.print("ENTER [" + types[j] + "] parameter:  ");
                      // Each value is one whole input line read after its prompt; end of input
                      // aborts the command.
                      argarray[j] = br.readLine();
                      if (argarray[j] == null)
                          throw new Exception("Input ended abruptly");
                    }
                  }
                }

                // With no type names, both arrays stay empty (length 0) rather than null.
                createMBean(c, mBeanName, argarray, types);
                // Success is signalled by throwing; run catches RedirectException and prints
                // "Success!".
                throw new RedirectException("dump&args=" + mBeanName);

              } else if (command.equals("invoke")) {
                if (args == null)
                    throw new Exception("SYNTAX:  invoke MBEAN_NAME OP [argType1, argType2...]");
                toker = new StringTokenizer(args);
                if (toker.countTokens() < 2)
                    throw new Exception("SYNTAX:  invoke MBEAN_NAME OP [argType1, argType2...]");
                final String mBeanName = toker.nextToken();
                final String op = toker.nextToken();

                // Optional params ...
                String[] types = nullSA;
                String[] argarray = nullSA;
                // Parameters are gathered exactly as for instantiate above: type names from the
                // rest of the line, values either supplied or prompted.
                if (toker.hasMoreTokens()) {
                  toker = new StringTokenizer(toker.nextToken("").trim(), " \t,");
                  if (args.indexOf('*') > -1)
                      throw new Exception("'*' with a type indicates that this Adaptor " +
                              " can't handle it");

                  int j = -1;
                  types = new String[toker.countTokens()];
                  if (asec == null) {
                      argarray = new String[toker.countTokens()];

                      if (br == null)
                        throw new Exception("Command '" + command + "' requires more parameters, but none given");
                  } else {
                      argarray = asec;
                      if (argarray.length != types.length)
                        throw new Exception("Wrong number of extra params " +
                                " given for '" + command +"' command.");
                  }

                  while(toker.hasMoreTokens()) {
                    ++j;
                    types[j] = toker.nextToken();
                    if (asec == null) {
                      if (out != null) out.print("ENTER [" + types[j] + "] parameter:  ");
                      argarray[j] = br.readLine();
                      if (argarray[j] == null)
                          throw new Exception("Input ended abruptly");
                    }
                  }
                }

                Object o = null;
                try {
                    o = invoke(mBeanName, op, argarray, types);

                } catch (MBeanException mbe) {
                    throw mbe;
                }

                // The result must be a String or a String array. An array is printed in the braced
                // format, a null result prints nothing, and any other type fails the cast, which
                // run reports.
                return o == null ? null : ((o.getClass().isArray() ? format((String[]) o) : (String) o) + '\n');

              } else if (command.equals("list")) {
                return formatMBeanList(args, getMBeanNames(args));

              } else if (command.equals("help")) {
                return SYNTAX_MESSAGE + "\n";

              } else if (command.equals("dump")) {
                return getMBean(args);

              } else if (command.equals("attribute")) {
                if (args == null)
                    throw new Exception("SYNTAX:  setAttribute MBEAN_NAME ATT_NAME VALUE");
                toker = new StringTokenizer(args);
                // Needs at least three tokens; the value is the rest of the line, so it may
                // contain spaces.
                if (toker.countTokens() < 3)
                    throw new Exception("SYNTAX:  setAttribute MBEAN_NAME ATT_NAME VALUE");
                final String mBeanName = toker.nextToken();
                String attributeName = toker.nextToken();
                setAttribute(mBeanName, attributeName, toker.nextToken("").trim());
                // As with instantiate, success is reported through RedirectException.
                throw new RedirectException("dump&args=" + mBeanName);

              } else 
                throw new Exception("Unknown command:  " + command);
    }

  /**
   * Overridable formatting of class constructors (invoked as "classConstructors CLASS_NAME")
   */
  protected String displayClassCons(String classname, String[][] saa) {
    // Ignores the class name and prints one parenthesized line per constructor.
    return linearFormat(saa, false);
  }

  /**
   * Per "spool" with no file
   */
  protected void closeSpool() {
      // Callers check that spoolWriter is non-null first; resetting it to null stops run from
      // copying results.
      spoolWriter.close();  // Not trapping ...
      spoolWriter = null;
  }

  /**
   * Opens the spool file, creating it or overwriting an existing one.
   */
  protected void openSpool(File target) throws IOException {
    // FileWriter truncates an existing file.
    spoolWriter = new PrintWriter(new FileWriter(target));
  }

  /**
   * Override me for column-atized, colored, printouts (uses '\n' byte).
   */
  protected String getMBean(final String mBeanName) throws Exception {
      // Fetched once and reused for the constructors, attributes and operations sections.
      final MBeanInfo mBeanInfo = getMBeanInfo(mBeanName);

      return "DESCRIPTION: " + getDescription(mBeanInfo) + "\n\nJMX-Declared CONSTRUCTORS:\n" + 
          linearFormat(getMBeanConstructors(mBeanInfo), true) + "\nATTRIBUTES:\n" +
          displayAllAttribute(mBeanName, mBeanInfo) + "OPERATIONS:\n" + 
          displayAllOperation(mBeanName, mBeanInfo);
  }

  /**
   * Format all attributes, with the values of the readable ones.
   */
  protected String displayAllAttribute(final String mBeanName, final MBeanInfo mBeanInfo) throws Exception {
      StringBuffer sb = new StringBuffer();
      final String[] names = getAttributeNames(mBeanInfo);
      for (int k=0; k<names.length; k++) {
          final String classString = getAttributeType(mBeanInfo, names[k]);
          // An attribute is only marked writable when fromStringableClass recognizes its type name
          // and the MBean also declares it writable.
          final boolean invocable = fromStringableClass(classString) != null;
          final boolean readable = getAttributeReadable(mBeanInfo, names[k]);
          final boolean writable = getAttributeWritable(mBeanInfo, names[k]) && invocable;
          String val = null;
          if (readable)
              try {
                  // Values must be null, a String or a String array; null prints as NULL.
                  final Object o = getAttribute(mBeanName, names[k]);
                  if (o == null) val = "NULL";
                  else val = o.getClass().isArray() ? format((String[]) o) : (String) o;
              } catch (MBeanException mbe) {
                  // A failure inside the MBean is shown as the value instead of aborting the dump;
                  // other exceptions propagate.
                  val = "*** EXCEPTION THROWN ***:  " + mbe.getTargetException();
              }

          // Flags read "R" when readable, then "W" when writable or "w*" when not, so a read-only
          // attribute shows "Rw*"; the value line appears only for readable attributes.
          sb.append(classString + ": " + names[k] + " [" +
              getAttributeDescription(mBeanInfo, names[k]) + "]  " +
              (readable ? "R" : "") + (writable ? "W" : "w*") + '\n' +
              (readable ? "VALUE:  " + val + '\n' : ""));
      }

      return sb.toString();
  }

  /**
   * Format operation whatever (invokable or not internally).
   */
  public String displayAllOperation(final String mBeanName, final MBeanInfo mBeanInfo) throws Exception {
      StringBuffer sb = new StringBuffer();
      final String[] names = getOperationNames(mBeanInfo);
      for (int k=0; k<names.length; k++) {
          final String classString = getOperationType(mBeanInfo, names[k]);

          // Each operation takes two lines: return type, name and description, then its parameter
          // types in parentheses, indented four spaces.
          sb.append(classString + ": " + names[k] + " [" +
              getOperationDescription(mBeanInfo, names[k]) + "]\n" +
              "    " + linearFormat(getOperationSignature(mBeanInfo, names[k]), false) + '\n');
      }

      return sb.toString();
  }

  /**
   * This and the following JMX interface methods forward unchanged to the delegate.
   */
  public Object getAttribute(String att) throws AttributeNotFoundException, MBeanException, ReflectionException {
      return delegate.getAttribute(att);
  }

  public void setAttribute(Attribute att) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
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
   * Scratch space for the history listing. Field initializers run in textual order, and history is
   * declared earlier, so history.length is already set here.
   */
  String[] replay = new String[history.length];
}
