/*
 * Gives string-based access to an MBean server's MBeans. Callers name MBeans, attributes and
 * operations by string, pass argument values as text, and get results back as a String or
 * String[]. The server handle mbsc is captured in preRegister or set by setMBSC, and it must be
 * present before any server call. Incoming text is converted by fromStringableClass and
 * fromString, which accept only primitives, their wrappers and String; outgoing values go through
 * toString or, for array, Collection and Map types, through the AsArray methods and the
 * toStringArray overloads. Metadata helpers search an MBeanInfo by name, take the first match and
 * mark unconvertible types with "*", while the sortedCopy methods order returned lists by
 * selection sort.
 */
package com.melvitix.pe.service.jmx.adaptor.support;

import com.melvitix.pe.service.jmx.support.AbstractDynamicMBean;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.OperationsException;

/**
 * MBean that gives string-based access to the MBeans of an MBean server.
 */
public class JmxStringAdaptor
extends AbstractDynamicMBean
implements MBeanRegistration {

// -----------------------------------------------------------------------------
// Ordinal Methods.
// -----------------------------------------------------------------------------

    /**
     * Returns a copy sorted in natural String order; null entries come first.
     */
    public static String[] sortedCopy(final String[] inArray) {

        // Works on a scratch copy so inArray is left untouched; each element chosen for output is
        // nulled in tmpArray to mark it as used.
        String[] outArray = new String[inArray.length];
        // Output starts after one slot per null entry: outCount begins at -1 and gains one per
        // null, so the loop's pre-increment lands on the first free slot. For {"b", null, "a"}
        // outCount becomes 0 and the first pass fills index 1.
        int outCount = -1;
        String[] tmpArray = new String[inArray.length];
        for (int i = 0; i < tmpArray.length; ++i) tmpArray[i] = inArray[i];

        for (int i = 0; i < tmpArray.length; ++i) {
            if (tmpArray[i] == null) ++outCount;
        }

        // Each pass scans every remaining non-null entry and keeps the smallest by compareTo; the
        // strict < keeps the earliest of equal strings. Tracing {"b", null, "a"}: index 1 gets
        // "a", index 2 gets "b", and the result is {null, "a", "b"}.
        while (++outCount < outArray.length) {
            outArray[outCount] = null;
            int mostSpecial = -1;
            for (int i = 0; i < tmpArray.length; ++i) {
                if (tmpArray[i] != null) {
                    if (
                        (outArray[outCount] == null) ||
                        (
                            tmpArray[i].compareTo(
                                outArray[outCount]
                                ) < 0
                            )
                        ) {

                        outArray[outCount] = tmpArray[i];
                        mostSpecial = i;
                    }
                }
            }

            // Removing the winner stops it being picked again; a pass that finds no remaining
            // entry is reported with tag [A] and the class name, which is resolved lazily through
            // adaptorClass.
            if (mostSpecial >= 0) tmpArray[mostSpecial] = null;
            else throw new RuntimeException
                ("Serious error in sorting algorithm of " +
                 (adaptorClass != null ? adaptorClass : (adaptorClass =
                  _class(
                      "com.melvitix.pe.service.jmx.adaptor" +
                      ".support.JmxStringAdaptor")))
                 .getName() +
                 ".sortedCopy() [A]");
        }

        // After a full run the pre-increment leaves outCount equal to the length, including for an
        // empty or all-null input; any other value is reported with tag [B].
        if (outCount == outArray.length) return outArray;
        else throw new RuntimeException
            ("Serious error in sorting algorithm of " +
             (adaptorClass != null ? adaptorClass : (adaptorClass =
              _class("com.melvitix.pe.service.jmx.adaptor.support.JmxStringAdaptor")))
             .getName() + ".sortedCopy() [B]"
             );
    }

    /**
     * Simple order comparison based on length.
     */
    public static String[][] sortedCopy(final String[][] inArray) {
        // Same selection sort as the String[] overload, but rows are ordered by array length,
        // shortest first, with null rows kept at the front.
        String[][] outArray = new String[inArray.length][];
        int outCount = -1;
        String[][] tmpArray = new String[inArray.length][];
        for (int i = 0; i < tmpArray.length; ++i) tmpArray[i] = inArray[i];

        for (int i = 0; i < tmpArray.length; ++i) {
            if (tmpArray[i] == null) ++outCount;
        }

        while (++outCount < outArray.length) {
            outArray[outCount] = null;
            int mostSpecial = -1;
            for (int i = 0; i < tmpArray.length; ++i) {
                if (tmpArray[i] != null) {
                    // The strict < keeps the first row met among rows of equal length, so
                    // equal-length rows keep their input order; rows of lengths 3, 1, 2 come out
                    // as 1, 2, 3.
                    if (
                        (outArray[outCount] == null) ||
                        (
                            tmpArray[i].length <
                            outArray[outCount].length
                            )
                        ) {

                        outArray[outCount] = tmpArray[i];
                        mostSpecial = i;
                    }
                }
            }

            // Tags [aA] and [aB] tell these reports apart from the String[] overload.
            if (mostSpecial >= 0) tmpArray[mostSpecial] = null;
            else throw new RuntimeException
                ("Serious error in sorting algorithm of " +
                 (adaptorClass != null ? adaptorClass : (adaptorClass =
                  _class("com.melvitix.pe.service.jmx.adaptor" +
                         ".support.JmxStringAdaptor")))
                 .getName() +
                 ".sortedCopy() [aA]");
        }

        if (outCount == outArray.length) return outArray;
        else throw new RuntimeException
            ("Serious error in sorting algorithm of " +
             (adaptorClass != null ? adaptorClass : (adaptorClass =
              _class("com.melvitix.pe.service.jmx.adaptor.support.JmxStringAdaptor")))
             .getName() +
             ".sortedCopy() [aB]");
    }

    protected String getMBeanDescription() {
        return "Lists registered MBeans";
    }

    /**
     * Publishes three operations by reflecting on public methods of the runtime class; each
     * parameter array must match the declared signature exactly, or getMethod throws.
     */
    protected MBeanOperationInfo[] createMBeanOperationInfo() {
        try {

            Class[] caClassCons =
                new Class[] { (stringClass != null ? stringClass :
                               (stringClass = _class("java.lang.String"))) };

            Class[] caMBeanCons =
                new Class[] { (mbeanInfoClass != null ? mbeanInfoClass :
                               (mbeanInfoClass = _class("javax.management.MBeanInfo"))) };

            // getMBeanInfo takes a String name, so it shares the String signature array.
            Class[] caMBInfo = caClassCons;

            return new MBeanOperationInfo[] {
                new MBeanOperationInfo("List constructors of named MBean",
                                       getClass().getMethod("getClassConstructors",
                                                            caClassCons)),
                new MBeanOperationInfo("List constructors of named MBean",
                                       getClass().getMethod("getMBeanConstructors",
                                                            caMBeanCons)),
                new MBeanOperationInfo("Get MBeanInfo item for the given MBean name",
                                       getClass().getMethod("getMBeanInfo",
                                                            caMBInfo))
            };
        } catch (NoSuchMethodException nsme) {
            // On a missing method the error is printed and null is returned in place of the
            // operation array.
            System.err.println
                (
                 "Bad ADM Operation setup for '" +
                 getClass().getName() +
                 "':  " +
                 nsme
                 );

            return null;
        }
    }

    protected javax.management.MBeanConstructorInfo[]
        createMBeanConstructorInfo() {
        try {
            // Advertises only the public no-arg constructor; getConstructor treats a null
            // parameter array as an empty one.
            return new MBeanConstructorInfo[] {
                new MBeanConstructorInfo(
                                    "No-arg constructor",
                                    getClass().getConstructor((Class[]) null)
                                    ) };
        } catch (NoSuchMethodException nsme) {
            // As with operations, a lookup failure is printed and null is returned.
            System.err.println
                (
                 "Bad ADM Constructor setup for '" +
                 getClass().getName() +
                 "':  " +
                 nsme
                 );

            return null;
        }
    }

    /**
     * Creates an MBean of class c under name, converting each text value to the type named at the
     * same index of sig; values and sig are parallel, and sig is passed to the server unchanged.
     * Requires mbsc to be set.
     */
    public void createMBean(Class c, String name, String[] values, String[] sig)
    throws
        javax.management.ReflectionException,
        javax.management.InstanceAlreadyExistsException,
        javax.management.MBeanRegistrationException,
        javax.management.MBeanException,
        javax.management.InvalidAttributeValueException,
        java.io.IOException,
        javax.management.MalformedObjectNameException,
        javax.management.NotCompliantMBeanException,
        ClassNotFoundException
    {
        Object[] vals = new Object[values.length];

        for (int i = 0; i < values.length; ++i) {
            // A type with no string conversion stops creation before the server is called; for
            // example, sig "java.lang.Object" throws NotCompliantMBeanException.
            Class inClass = fromStringableClass(sig[i]);
            if (inClass == null)
                throw new NotCompliantMBeanException("This adapter can not handle class " + sig[i]);
            vals[i] = fromString(values[i], inClass);
        }

        // Parsing name can throw MalformedObjectNameException here, after all values were
        // converted.
        mbsc.createMBean(c.getName(), new ObjectName(name), vals, sig);
    }

    /**
     * Shared by invoke and invokeAsArray: converts argument text the same way as createMBean and
     * returns the raw result of the server's invoke.
     */
    private java.lang.Object getInvokeObject (String objName, String opName, String[] values, String[] sig)
    throws
        javax.management.ReflectionException,
        javax.management.InstanceAlreadyExistsException,
        javax.management.MBeanRegistrationException,
        javax.management.MBeanException,
        javax.management.InvalidAttributeValueException,
        java.io.IOException,
        javax.management.MalformedObjectNameException,
        javax.management.InstanceNotFoundException,
        javax.management.NotCompliantMBeanException,
        ClassNotFoundException
    {
        Object[] vals = new Object[values.length];

        for (int i = 0; i < values.length; ++i) {
            Class inClass = fromStringableClass(sig[i]);
            if (inClass == null)
                throw new NotCompliantMBeanException("This adapter can not handle class " + sig[i]);
            vals[i] = fromString(values[i], inClass);
        }

        return mbsc.invoke(new ObjectName(objName), opName, vals, sig);
    }

    /**
     * Chooses the result shape from the declared return type of the first operation named bhvName.
     * Array, Collection and Map results come back as a String[] from invokeAsArray; anything else
     * comes back as one String from toString, which gives null when the server returns null.
     */
    public java.lang.Object invoke(String objName,
                                   String bhvName,
                                   String[] paramValues,
                                   String[] paramTypes)
    throws javax.management.ReflectionException,
        javax.management.InstanceAlreadyExistsException,
        javax.management.MBeanRegistrationException,
        javax.management.MBeanException,
        javax.management.InvalidAttributeValueException,
        java.io.IOException,
        javax.management.MalformedObjectNameException,
        javax.management.InstanceNotFoundException,
        javax.management.NotCompliantMBeanException,
        ClassNotFoundException,
        javax.management.OperationsException,
        MultiValueException
    {
        ObjectName obName = new ObjectName(objName);
        // Type strings are resolved with jmxStringToClass, so JMX array names such as "[I" become
        // array classes.
        Class c = jmxStringToClass(
            getOperationType(mbsc.getMBeanInfo(obName), bhvName));
        // The Collection and Map tests use isAssignableFrom, so subtypes such as java.util.List
        // also take the array path.
        if (
            c.isArray() ||
            (
                (collectionClass != null ? collectionClass :
                 (collectionClass = _class("java.util.Collection")))
                .isAssignableFrom(c)) ||
            (
                (mapClass != null ? mapClass :
                 (mapClass = _class("java.util.Map")))
                .isAssignableFrom(c))
            ) {

            return invokeAsArray(objName, bhvName, paramValues, paramTypes);
        } else return toString
            (getInvokeObject (objName, bhvName, paramValues, paramTypes));
    }

    /**
     * Invokes the operation and flattens the result according to its declared return type, not the
     * runtime type of the returned object.
     */
    public java.lang.String[] invokeAsArray(
            String objName,
            String opName,
            String[] values,
            String[] sig)
    throws
        javax.management.ReflectionException,
        javax.management.InstanceAlreadyExistsException,
        javax.management.MBeanRegistrationException,
        javax.management.MBeanException,
        javax.management.InvalidAttributeValueException,
        java.io.IOException,
        javax.management.MalformedObjectNameException,
        javax.management.InstanceNotFoundException,
        javax.management.NotCompliantMBeanException,
        ClassNotFoundException,
        javax.management.OperationsException
    {
        ObjectName obName = new ObjectName(objName);
        Class c = jmxStringToClass(
            getOperationType(mbsc.getMBeanInfo(obName), opName));
        Object op = getInvokeObject (objName, opName, values, sig);
        if (c.isArray()) {
            // A String[] component is returned as is; int, boolean, double and float arrays are
            // converted element by element.
            if ((c = c.getComponentType()) ==
                (stringClass != null ? stringClass :
                 (stringClass = _class("java.lang.String")))) {

                return (String[]) op;
            } else {
                // Any other component type gives a single placeholder entry; for example, a
                // declared long[] yields {"A long array"}.
                if (c == Integer.TYPE) return toStringArray((int[]) op);
                else if (c == Boolean.TYPE) return toStringArray((boolean[]) op);
                else if (c == Double.TYPE) return toStringArray((double[]) op);
                else if (c == Float.TYPE) return toStringArray((float[]) op);
                else if (c == Void.TYPE) return toStringArray((Void[]) op);
                else return new String[] { "A " + c.getName() + " array" };
            }
        } else if (
            (collectionClass != null ? collectionClass :
             (collectionClass = _class("java.util.Collection")))
            .isAssignableFrom(c)) {

            // Collection elements must be Strings, because toArray into a String[] throws
            // ArrayStoreException otherwise.
            return (String[])((Collection) op).toArray(new String[0]);
        } else if (
            (mapClass != null ? mapClass :
             (mapClass = _class("java.util.Map")))
            .isAssignableFrom(c)) {

            // A Map becomes one "key|value" entry per key.
            return toStringArray((Map) op);
        } else return new String[] { "A " + c.getName() };
    }

    /**
     * Server used by every lookup, get, set, invoke and create; it stays null until preRegister or
     * setMBSC assigns it.
     */
    private MBeanServer mbsc = null;

    /**
     * Returns the sorted string forms of all names matching the query pattern; a null query passes
     * a null name to queryNames, which matches every registered MBean.
     */
    public String[] getMBeanNames(String query)
            throws javax.management.MalformedObjectNameException,
                   java.io.IOException {

        Set onSet = mbsc.queryNames(
                        (query == null ? null :
                         new ObjectName(query)),
                        null);
        Iterator it = onSet.iterator();
        String[] sa = new String[onSet.size()];

        // The inner loop takes exactly sa.length names from the iterator in one pass, after which
        // hasNext is false and the outer loop ends; an empty set skips both loops.
        for (int i = -1; it.hasNext(); ) {
            for (int j = 0; j < sa.length; ++j) {
                sa[++i] = ((ObjectName) it.next()).toString();
            }
        }

        return sortedCopy(sa);
    }

    String nonnull = "X";

    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //                            PRIVATE WORK                               //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////

    private static Class adaptorClass;
    /**
     * These static Class caches are filled on first use by the pattern x != null ? x : (x =
     * _class(...)), so later uses reuse the stored Class.
     */
    private static Class stringClass;
    private static Class mbeanInfoClass;

    /**
     * Initialising thisClass when the class loads also fills the adaptorClass cache.
     */
    private static Class thisClass =
        (adaptorClass != null ? adaptorClass :
          (adaptorClass =
            _class("com.melvitix.pe.service.jmx.adaptor.support.JmxStringAdaptor")));

    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //     Metadata Client Implementation Beyond the Standard Operations     //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////

    public String[][] getClassConstructors(String c)
            throws ClassNotFoundException {

        // Load the named class.
        Class nc = jmxStringToClass(c);

        // Unroll the array of public constructors into an array of String
        // arrays.
        Constructor[] consArray = nc.getConstructors();
        // Rows are sized after counting public constructors, so saa has no unused slots.
        String[][] saa;
        int publics = 0;

        // Find out how many are public.
        for (int i = 0; i < consArray.length; ++i) {
            if (Modifier.isPublic(consArray[i].getModifiers())) ++publics;
        }

        // We now know the size of the output.
        saa = new String[publics][];

            // Record public constructors in that size array.
            for (int i = 0, j = -1; i < consArray.length; ++i) {
                if (Modifier.isPublic(consArray[i].getModifiers())) {
                    Class[] ca = consArray[i].getParameterTypes();
                    // j starts at -1 and is pre-incremented only for public constructors, which
                    // keeps the rows contiguous.
                    saa[++j] = new String[ca.length];

                    for (int k = 0; k < saa[j].length; ++k) {
                        // A "*" suffix marks parameters that fromString cannot build; for example,
                        // a (String, Object) constructor gives {"java.lang.String",
                        // "java.lang.Object*"}.
                        saa[j][k] = ca[k].getName() +
                            (fromStringable(ca[k]) ? "" : "*");
                    }
                }
            }

        // Rows come back ordered by parameter count, fewest first.
        return sortedCopy(saa);
    } // End of getClassConstructors

    /**
     * Published as an operation so clients can fetch metadata by name and pass it to the helpers
     * below; requires mbsc.
     */
    public javax.management.MBeanInfo getMBeanInfo(String mbName)
        throws Exception
    {
        return mbsc.getMBeanInfo(new ObjectName(mbName));
    }

    public String getDescription(javax.management.MBeanInfo mbi) {
        return mbi.getDescription();
    }

    public String[] getAttributeNames(javax.management.MBeanInfo mbi)
    {
        MBeanAttributeInfo[] mbai = mbi.getAttributes();
        String[] sa = new String[mbai.length];

        for (int i = -1; ++i < mbai.length; ) sa[i] = mbai[i].getName();

        return sortedCopy(sa);
    }

    /**
     * Overloaded operations share a name, so a name appears once per overload in the sorted
     * result.
     */
    public String[] getOperationNames(javax.management.MBeanInfo mbi)
    {
        MBeanOperationInfo[] mboi = mbi.getOperations();
        String[] sa = new String[mboi.length];

        for (int i = -1; ++i < mboi.length; ) sa[i] = mboi[i].getName();

        return sortedCopy(sa);
    }

    /**
     * Linear search that returns the first attribute with that name; a missing name throws
     * AttributeNotFoundException rather than returning null.
     */
    public String getAttributeDescription
        (javax.management.MBeanInfo mbi, String attName)
        throws
            javax.management.AttributeNotFoundException
    {
        MBeanAttributeInfo[] mbai = mbi.getAttributes();

        for (int i = -1; ++i < mbai.length; ) {
            if (mbai[i].getName().equals(attName)) {
                return mbai[i].getDescription();
            }
        }

        throw new AttributeNotFoundException(attName);
    }

    /**
     * attName holds an operation name here. Only the first operation with that name is described,
     * so its other overloads do not appear in the result.
     */
    public String[] getOperationSignature
        (javax.management.MBeanInfo mbi, String attName)
        throws
            javax.management.OperationsException,
            ClassNotFoundException
    {
        String[] sa;
        MBeanOperationInfo[] mboi = mbi.getOperations();

        for (int i = -1; ++i < mboi.length; ) {
            if (mboi[i].getName().equals(attName)) {

                MBeanParameterInfo[] mbpi = mboi[i].getSignature();
                sa = new String[mbpi.length];

                for (int j = -1; ++j < mbpi.length; ) {
                    String t = mbpi[j].getType();
                    // Types that fromStringableClass rejects get "*"; a type that this class's
                    // loader cannot load throws ClassNotFoundException instead.
                    sa[j] = t + (fromStringableClass(t) == null ? "*" : "");
                }

                return sa;
            }
        }

        throw new OperationsException(attName);
    }

    /**
     * Same first-match search as getOperationSignature, returning the description.
     */
    public String getOperationDescription
        (javax.management.MBeanInfo mbi, String attName)
        throws
            javax.management.OperationsException
    {
        MBeanOperationInfo[] mboi = mbi.getOperations();

        for (int i = -1; ++i < mboi.length; ) {
            if (mboi[i].getName().equals(attName)) {
                return mboi[i].getDescription();
            }
        }

        throw new OperationsException(attName);
    }

    public String getAttributeType(
            javax.management.MBeanInfo mbi,
            String attName)
        throws javax.management.AttributeNotFoundException
    {
        final MBeanAttributeInfo[] mbai = mbi.getAttributes();

        for (int i = -1; ++i < mbai.length; ) {
            if (mbai[i].getName().equals(attName)) return mbai[i].getType();
        }

        throw new AttributeNotFoundException(attName);
    }

    /**
     * Feeds invoke and invokeAsArray; with overloads, the first operation in getOperations order
     * fixes the return type used for every call under that name.
     */
    public String getOperationType(
            javax.management.MBeanInfo mbi,
            String attName)
        throws javax.management.OperationsException
    {
        final MBeanOperationInfo[] mboi = mbi.getOperations();

        for (int i = -1; ++i < mboi.length; ) {
            if (mboi[i].getName().equals(attName)) {
                return mboi[i].getReturnType();
            }
        }

        throw new OperationsException(attName);
    }

    /**
     * isIs reports whether the attribute is read through an is-style getter; the first attribute
     * matching the name decides.
     */
    public boolean getAttributeIs(
            javax.management.MBeanInfo mbi,
            String attName)
        throws javax.management.AttributeNotFoundException
    {
        final MBeanAttributeInfo[] mbai = mbi.getAttributes();

        for (int i = -1; ++i < mbai.length; ) {
            if (mbai[i].getName().equals(attName)) return mbai[i].isIs();
        }

        throw new AttributeNotFoundException(attName);
    }

    /**
     * Same first-match search, reporting whether the attribute can be read.
     */
    public boolean getAttributeReadable(
            javax.management.MBeanInfo mbi,
            String attName)
        throws javax.management.AttributeNotFoundException
    {
        final MBeanAttributeInfo[] mbai = mbi.getAttributes();

        for (int i = -1; ++i < mbai.length; ) {
            if (mbai[i].getName().equals(attName)) {
                return mbai[i].isReadable();
            }
        }

        throw new AttributeNotFoundException(attName);
    }

    /**
     * Same first-match search, reporting whether the attribute can be written.
     */
    public boolean getAttributeWritable(
            javax.management.MBeanInfo mbi,
            String attName)
        throws javax.management.AttributeNotFoundException
    {
        final MBeanAttributeInfo[] mbai = mbi.getAttributes();

        for (int i = -1; ++i < mbai.length; ) {
            if (mbai[i].getName().equals(attName)) {
                return mbai[i].isWritable();
            }
        }

        throw new AttributeNotFoundException(attName);
    }

    /**
     * Maps the seven listed primitive names to their TYPE classes, since Class.forName does not
     * resolve primitive names; any other name goes to Class.forName without initialising the
     * class, using this class's loader.
     */
    private Class jmxStringToClass(String s) throws ClassNotFoundException {
        if (s.equals("double")) return Double.TYPE;
        else if (s.equals("short")) return Short.TYPE;
        else if (s.equals("long")) return Long.TYPE;
        else if (s.equals("float")) return Float.TYPE;
        else if (s.equals("int")) return Integer.TYPE;
        else if (s.equals("boolean")) return Boolean.TYPE;
        else if (s.equals("void")) return Void.TYPE;
        else return Class.forName(s, false, getClass().getClassLoader());
    }

    /**
     * Mirrors invoke for attributes: the declared attribute type chooses between
     * getAttributeAsArray and a single toString result.
     */
    public java.lang.Object getAttribute
        (String obName, String attName)
            throws
                MalformedObjectNameException,
                javax.management.MBeanException,
                javax.management.AttributeNotFoundException,
                javax.management.InstanceNotFoundException,
                javax.management.ReflectionException,
                IOException,
                MultiValueException,
                IntrospectionException,
                ClassNotFoundException {

        final ObjectName obn = new ObjectName(obName);
        Class c = jmxStringToClass(
                getAttributeType(mbsc.getMBeanInfo(obn), attName));
        if (
            c.isArray() ||
            (
                (collectionClass != null ? collectionClass :
                 (collectionClass = _class("java.util.Collection")))
                .isAssignableFrom(c)) ||
            (
                (mapClass != null ? mapClass :
                 (mapClass = _class("java.util.Map")))
                .isAssignableFrom(c))
            ) {

            return getAttributeAsArray(obName, attName);
        } else return toString(mbsc.getAttribute(obn, attName));
    } // end of getAttribute

    /**
     * Reads the attribute once and flattens it by its declared type, using the same rules as
     * invokeAsArray.
     */
    public java.lang.String[] getAttributeAsArray
        (String obName, String attName)
            throws
                MalformedObjectNameException,
                javax.management.MBeanException,
                javax.management.AttributeNotFoundException,
                javax.management.InstanceNotFoundException,
                javax.management.ReflectionException,
                java.io.IOException,
                IntrospectionException,
                java.lang.ClassNotFoundException {

        ObjectName obn = new ObjectName(obName);
        Class c = jmxStringToClass(
                getAttributeType(mbsc.getMBeanInfo(obn), attName));
        Object op = mbsc.getAttribute(obn, attName);
        if (c.isArray()) {
            if ((c = c.getComponentType()) ==
                (stringClass != null ? stringClass :
                 (stringClass = _class("java.lang.String")))) {

                return (String[]) op;
            } else {
                // Primitive arrays become decimal text; for example, a double[] {1.5} gives
                // {"1.5"}.
                if (c == Integer.TYPE) return toStringArray((int[]) op);
                else if (c == Boolean.TYPE) return toStringArray((boolean[]) op);
                else if (c == Double.TYPE) return toStringArray((double[]) op);
                else if (c == Float.TYPE) return toStringArray((float[]) op);
                else if (c == Void.TYPE) return toStringArray((Void[]) op);
                else return new String[] { "A " + c.getName() + " array" };
            }
        } else if (
            (collectionClass != null ? collectionClass :
             (collectionClass = _class("java.util.Collection")))
            .isAssignableFrom(c)) {

            // Collection elements must be Strings for the toArray copy to succeed.
            return (String[])((Collection) op).toArray(new String[0]);
        } else if (
            (mapClass != null ? mapClass :
             (mapClass = _class("java.util.Map")))
            .isAssignableFrom(c)) {

            return toStringArray((Map) op);
        } else return new String[] { "A " + c.getName() };
    } // end of getAttributeAsArray

    /**
     * Keys must be Strings for the toArray cast. Values are concatenated, so a null value shows as
     * "null"; for example, {"a"=1} gives {"a|1"}. The order follows the map's key set.
     */
    private String[] toStringArray(Map m) {
        final String[] sa1 = (String[]) m.keySet().toArray(new String[0]);
        final String[] sa2 = new String[sa1.length];
        int i = -1;
        while (++i < sa1.length) {
            // Each entry is rendered as key|value.
            sa2[i] = sa1[i] + '|' + m.get(sa1[i]);
        }
        return sa2;
    }

    private String[] toStringArray(boolean[] ba) {
        final String[] sa = new String[ba.length];
        int i = -1;
        while (++i < ba.length) {
            sa[i] = ba[i] ? "true" : "false";
        }
        return sa;
    }

    private String[] toStringArray(float[] fa) {
        final String[] sa = new String[fa.length];
        int i = -1;
        while (++i < fa.length) {
            sa[i] = Float.toString(fa[i]);
        }
        return sa;
    }

    /**
     * Every element renders as the literal "VOID", whatever it holds.
     */
    private String[] toStringArray(Void[] va) {
        final String[] sa = new String[va.length];
        int i = -1;
        while (++i < va.length) {
            sa[i] = "VOID";
        }
        return sa;
    }

    private String[] toStringArray(double[] da) {
        final String[] sa = new String[da.length];
        int i = -1;
        while (++i < da.length) {
            sa[i] = Double.toString(da[i]);
        }
        return sa;
    }

    private String[] toStringArray(short[] sha) {
        final String[] sa = new String[sha.length];
        int i = -1;
        while (++i < sha.length) {
            sa[i] = Short.toString(sha[i]);
        }
        return sa;
    }

    private String[] toStringArray(long[] la) {
        final String[] sa = new String[la.length];
        int i = -1;
        while (++i < la.length) {
            sa[i] = Long.toString(la[i]);
        }
        return sa;
    }

    private String[] toStringArray(int[] ia) {
        final String[] sa = new String[ia.length];
        int i = -1;
        while (++i < ia.length) {
            sa[i] = Integer.toString(ia[i]);
        }
        return sa;
    }

    /**
     * Looks up the declared type of the first attribute named attName, converts value to that
     * type, then sets it; mbName is parsed twice, once for the lookup and once for the set.
     */
    public void setAttribute(
            String mbName,
            String attName,
            String value
            )
                throws
                    MalformedObjectNameException,
                    javax.management.InstanceNotFoundException,
                    javax.management.AttributeNotFoundException,
                    javax.management.InvalidAttributeValueException,
                    javax.management.MBeanException,
                    javax.management.ReflectionException,
                    java.io.IOException,
                    IntrospectionException,
                    ClassNotFoundException
    {
        final MBeanAttributeInfo[] mbai =
            mbsc.getMBeanInfo(new ObjectName(mbName)).getAttributes();
        String typeString = null;
        for (int i = -1; ++i < mbai.length; ) {
            if (mbai[i].getName().equals(attName)) {
                typeString = mbai[i].getType();
                break;
            }
        }

        // Reached when no attribute matched, so an unknown name fails before any conversion.
        if (typeString == null) {
            throw new AttributeNotFoundException(attName);
        }

        // Unconvertible types are refused with InvalidAttributeValueException; for example, a
        // declared type "java.util.List".
        Class inClass = fromStringableClass(typeString);
        if (inClass == null)
            throw new InvalidAttributeValueException("This adapter can not handle class " + typeString);

        // For a void-typed attribute fromString returns null, so null is written.
        mbsc.
            setAttribute(
                new ObjectName(mbName),
                new Attribute(attName,
                              fromString(value, inClass)));

    } // End of setAttribute

    /**
     * Resolves a type name and returns its Class only if fromString can build it, otherwise null;
     * callers treat null as unconvertible, adding "*" or throwing. Names that cannot be loaded
     * raise ClassNotFoundException rather than returning null.
     */
    public Class fromStringableClass(String inString)
            throws ClassNotFoundException, InvalidAttributeValueException
    {
        Class inClass = null;

        if (inString.equals("int")) inClass = Integer.TYPE;
        else if (inString.equals("long")) inClass = Long.TYPE;
        else if (inString.equals("short")) inClass = Short.TYPE;
        else if (inString.equals("boolean")) inClass = Boolean.TYPE;
        else if (inString.equals("float")) inClass = Float.TYPE;
        else if (inString.equals("void")) inClass = Void.TYPE;
        else if (inString.equals("double")) inClass = Double.TYPE;
        else if (inString.equals("byte")) inClass = Byte.TYPE;
        else inClass = jmxStringToClass(inString);

        if (fromStringable(inClass)) return inClass;
        else return null;
    }

    /**
     * Accepts exactly the int, long, short, boolean, float, void and double primitives, their
     * wrapper classes, and String; anything else, such as Object or Character, gives false.
     */
    public boolean fromStringable(Class inClass) {
        return (
                inClass.equals(Integer.TYPE) ||
                inClass.equals(Long.TYPE) ||
                inClass.equals(Short.TYPE) ||
                inClass.equals(Boolean.TYPE) ||
                inClass.equals(Float.TYPE) ||
                inClass.equals(Void.TYPE) ||
                inClass.equals(Double.TYPE) ||
                inClass.equals(stringClass != null ? stringClass :
                              (stringClass =
                               _class("java.lang.String"))) ||
                inClass.equals(integerClass != null ?
                               integerClass :
                               (integerClass =
                                _class("java.lang.Integer"))) ||
                inClass.equals(longClass != null ?
                               longClass :
                               (longClass =
                                _class("java.lang.Long"))) ||
                inClass.equals(shortClass != null ?
                               shortClass :
                               (shortClass =
                                _class("java.lang.Short"))) ||
                inClass.equals(booleanClass != null ?
                               booleanClass :
                               (booleanClass =
                                _class("java.lang.Boolean"))) ||
                inClass.equals(floatClass != null ?
                               floatClass :
                               (floatClass =
                                _class("java.lang.Float"))) ||
                inClass.equals(voidClass != null ?
                               voidClass :
                               (voidClass =
                                _class("java.lang.Void"))) ||
                inClass.equals(doubleClass != null ?
                               doubleClass :
                               (doubleClass =
                                _class("java.lang.Double"))) 
                );
    }

    /**
     * Builds a value of inClass from text; a class that fromStringable rejects returns null before
     * any parsing.
     */
    public Object fromString(String inString, Class inClass) {
        if (!fromStringable(inClass)) return null;

        if (
            inClass.equals(stringClass != null ? stringClass :
                           (stringClass = _class("java.lang.String")))
            ) {

            return inString;
        } else if (
                   inClass.equals(integerClass != null ? integerClass :
                                  (integerClass = _class("java.lang.Integer"))) ||
                   inClass.equals(Integer.TYPE)
                   ) {

            // The numeric constructors parse the text and throw NumberFormatException on bad
            // input; for example, "42" with int gives Integer 42, but "4.2" fails.
            return new java.lang.Integer(inString);
        } else if (
                   inClass.equals(Long.TYPE) ||
                   inClass.equals(longClass != null ? longClass :
                                  (longClass = _class("java.lang.Long")))
                   ) {

            return new java.lang.Long(inString);
        } else if (
                   inClass.equals(Short.TYPE) ||
                   inClass.equals(shortClass != null ? shortClass :
                                  (shortClass = _class("java.lang.Short")))
                   ) {

            return new java.lang.Short(inString);
        } else if (
                   inClass.equals(Float.TYPE) ||
                   inClass.equals(floatClass != null ? floatClass :
                                  (floatClass = _class("java.lang.Float")))
                   ) {

            return new java.lang.Float(inString);
        } else if (
                   inClass.equals(Void.TYPE) ||
                   inClass.equals(voidClass != null ? voidClass :
                                  (voidClass = _class("java.lang.Void")))
                   ) {

            return null; // Void has no value.
        } else if (
                   inClass.equals(Double.TYPE) ||
                   inClass.equals(doubleClass != null ? doubleClass :
                                  (doubleClass = _class("java.lang.Double")))
                   ) {

            return new java.lang.Double(inString);
        } else if (
                   inClass.equals(Boolean.TYPE) ||
                   inClass.equals(booleanClass != null ? booleanClass :
                                  (booleanClass = _class("java.lang.Boolean")))
                   ) {

            // Boolean(String) is true only for "true" in any letter case; every other text, null
            // included, gives false.
            return new java.lang.Boolean(inString);
        } else return null;
    }

    /**
     * Each row holds the constructor description followed by its parameter types, with "*" on
     * types that cannot be built from text.
     */
    public String[][] getMBeanConstructors(javax.management.MBeanInfo mbi)
        throws
            ClassNotFoundException,
            InvalidAttributeValueException
    {
        // Unroll an array of constructors into an array of signatures.
        MBeanConstructorInfo[] mbci = mbi.getConstructors();
        // A null constructor array is reported as an unchecked error; an empty one returns an
        // empty result without sorting.
        if (mbci == null) {
            throw new RuntimeException("MBean has no public constructor");
        }
        String[][] saa = new String[mbci.length][];

        if (mbci.length < 1) return saa;

        for (int i = -1; ++i < mbci.length; ) {

            // Pull parameters out of the constructor.
            MBeanParameterInfo[] mbpi = mbci[i].getSignature();
            // The extra slot holds the description at index 0, so a row's length is its parameter
            // count plus one.
            saa[i] = new String[mbpi.length + 1];
            saa[i][0] = mbci[i].getDescription();

            // Save parameter descriptions, decorating any non-transformable
            // parameters with an asterisk as we do so.
            for (int j = -1; ++j < mbpi.length; ) {
                String t = mbpi[j].getType();
                saa[i][j + 1] =
                    t + (fromStringableClass(t) == null ? "*" : "");
            }
        }

        // Rows come back ordered by length, fewest parameters first; for example, {"Default"}
        // comes before {"Sized", "int"}.
        return sortedCopy(saa);
    }

        //-------------------------------------------------------
    //  Utilities
    //-------------------------------------------------------

    private String toString (Object o) {
        // Null input returns null rather than the text "null".
        if (o == null) return null;

        Class stringer = o.getClass();
        // Arrays are named by type rather than listed; for example, an int[] gives "ARRAY OF TYPE
        // '[I'".
        if (stringer.isArray()) return "ARRAY OF TYPE '" +
            stringer.getName() + "'";

        // Look up a public toString method.
        try {

            // getMethod also searches inherited public methods; if the lookup fails, the value is
            // described by its type name instead.
            stringer.getMethod("toString", (Class[]) null);
            return o.toString();
        } catch (NoSuchMethodException nsme) {
            return "VALUE OF TYPE '" +
                stringer.getName() + "'";
        }
    }

    /**
     * Lets the server be assigned without going through preRegister; later calls use whichever
     * server was set last.
     */
    public void setMBSC(MBeanServer inMbsc) {
        mbsc = inMbsc;
    }

        //-------------------------------------------------------
    //  Lifecycle section.
    //-------------------------------------------------------

    public ObjectName preRegister(
            MBeanServer mbs,
            ObjectName name
            )
    {
        // Captures the registering server for every later call and keeps the proposed name
        // unchanged.
        mbsc = mbs;
        return name;
    }

    /**
     * No post-registration or deregistration work is done; mbsc stays set after deregistration.
     */
    public void postRegister(Boolean b) { }
    public void preDeregister() { }
    public void postDeregister() { }

        //-------------------------------------------------------
    //  Class lookup helper and cached class references.
    //-------------------------------------------------------
    private static Class _class(String className) {
        // Loads and initialises the named class, rethrowing a missing class as
        // NoClassDefFoundError so the lazy cache expressions need no checked-exception handling.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw new java.lang.NoClassDefFoundError(x.getMessage());
        }
    }

        /**
         * Caches for Collection and Map, used by the array-path tests in invoke and getAttribute
         * and filled on first use.
         */
        private static Class collectionClass;
        private static Class mapClass;

            /**
             * Wrapper class caches used by fromStringable and fromString, filled on first use.
             */
            private static Class integerClass;
            private static Class longClass;
            private static Class shortClass;
            private static Class booleanClass;
            private static Class floatClass;
            private static Class voidClass;
            private static Class doubleClass;

}
