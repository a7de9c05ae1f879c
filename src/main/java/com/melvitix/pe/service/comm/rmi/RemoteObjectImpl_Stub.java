/*
 * Client-side proxy for RemoteObject: each interface method forwards its arguments through the
 * inherited RemoteRef and casts the reply back. The Method objects for both remote methods are
 * resolved once, when the class is loaded, and every instance shares them. Exceptions that come
 * back are sorted so that callers see only unchecked exceptions, the declared checked ones, or an
 * UnexpectedException carrying anything else. Each instance wraps the RemoteRef passed to its
 * constructor, which RemoteStub keeps in its ref field.
 */
package com.melvitix.pe.service.comm.rmi;

public final class RemoteObjectImpl_Stub extends java.rmi.server.RemoteStub implements com.melvitix.pe.service.comm.rmi.RemoteObject, java.rmi.Remote
{
    private static final long serialVersionUID = 2;
    
    /**
     * Resolved in the static block and handed to RemoteRef.invoke, so the reference knows which
     * remote method each call means.
     */
    private static java.lang.reflect.Method $method_exposedInterfaces_0;
    private static java.lang.reflect.Method $method_invokeRemote_1;
    
    static {
	try {
	    $method_exposedInterfaces_0 = com.melvitix.pe.service.comm.rmi.RemoteObject.class.getMethod("exposedInterfaces", new java.lang.Class[] {});
	    $method_invokeRemote_1 = com.melvitix.pe.service.comm.rmi.RemoteObject.class.getMethod("invokeRemote", new java.lang.Class[] {java.lang.String.class, java.lang.Class[].class, boolean[].class, java.lang.Object[].class, long.class});
	} catch (java.lang.NoSuchMethodException e) {
	    // A missing method means the interface no longer matches these signatures, so class
	    // initialization fails with an Error instead of leaving the Method fields null.
	    throw new java.lang.NoSuchMethodError("stub class initialization failed");
	}
    }
    
    // constructors
    public RemoteObjectImpl_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of exposedInterfaces()
    public java.lang.Class[] exposedInterfaces()
	throws java.rmi.RemoteException
    {
	try {
	    // exposedInterfaces takes no parameters, so the argument array is null; the long constant
	    // is the method-hash argument of RemoteRef.invoke.
	    Object $result = ref.invoke(this, $method_exposedInterfaces_0, null, 8726480568999654666L);
	    return ((java.lang.Class[]) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    // Any checked exception that is neither a RemoteException nor declared here is wrapped, so
	    // callers only face the declared throws clause.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of invokeRemote(String, Class[], boolean[], Object[], long)
    public java.lang.Object invokeRemote(java.lang.String $param_String_1, java.lang.Class[] $param_arrayOf_Class_2, boolean[] $param_arrayOf_boolean_3, java.lang.Object[] $param_arrayOf_Object_4, long $param_long_5)
	throws com.melvitix.pe.service.comm.rmi.RemoteObjectException, java.lang.IllegalArgumentException, java.lang.reflect.InvocationTargetException, java.rmi.RemoteException
    {
	try {
	    // Arguments go in declaration order; the primitive long has to be boxed into a Long
	    // because invoke takes an Object array.
	    java.lang.Object $result = ref.invoke(this, $method_invokeRemote_1, new java.lang.Object[] {$param_String_1, $param_arrayOf_Class_2, $param_arrayOf_boolean_3, $param_arrayOf_Object_4, new java.lang.Long($param_long_5)}, 3281186909391900001L);
	    // invokeRemote returns Object, so the result is passed back without a cast.
	    return ($result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (com.melvitix.pe.service.comm.rmi.RemoteObjectException e) {
	    // Both declared checked exceptions pass through unchanged; IllegalArgumentException needs
	    // no clause of its own because the RuntimeException branch already rethrows it.
	    throw e;
	} catch (java.lang.reflect.InvocationTargetException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
