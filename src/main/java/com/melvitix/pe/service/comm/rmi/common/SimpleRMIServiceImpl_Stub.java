/*
 * Client-side proxy for SimpleRMIService: each of the three call overloads boxes its int argument,
 * forwards it with the request through the inherited RemoteRef, and casts the reply to the
 * overload's return type. The Method objects are resolved once at class load and shared by all
 * instances. Each overload passes its own method hash, so the server dispatches to the matching
 * overload. Exceptions other than RuntimeException and RemoteException come back wrapped in
 * UnexpectedException.
 */
package com.melvitix.pe.service.comm.rmi.common;

public final class SimpleRMIServiceImpl_Stub extends java.rmi.server.RemoteStub implements com.melvitix.pe.service.comm.rmi.common.SimpleRMIService
{
    private static final long serialVersionUID = 2;
    
    /**
     * Numbered in lookup order, not declaration order: 0 is call(String, int), 1 is call(Map, int)
     * and 2 is call(byte[], int).
     */
    private static java.lang.reflect.Method $method_call_0;
    private static java.lang.reflect.Method $method_call_1;
    private static java.lang.reflect.Method $method_call_2;
    
    static {
	try {
	    $method_call_0 = com.melvitix.pe.service.comm.rmi.common.SimpleRMIService.class.getMethod("call", new java.lang.Class[] {java.lang.String.class, int.class});
	    $method_call_1 = com.melvitix.pe.service.comm.rmi.common.SimpleRMIService.class.getMethod("call", new java.lang.Class[] {java.util.Map.class, int.class});
	    $method_call_2 = com.melvitix.pe.service.comm.rmi.common.SimpleRMIService.class.getMethod("call", new java.lang.Class[] {byte[].class, int.class});
	} catch (java.lang.NoSuchMethodException e) {
	    // The failure becomes an Error, so the class cannot be loaded against an interface that
	    // lacks one of these overloads.
	    throw new java.lang.NoSuchMethodError("stub class initialization failed");
	}
    }
    
    // constructors
    public SimpleRMIServiceImpl_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of call(String, int)
    public java.lang.String call(java.lang.String $param_String_1, int $param_int_2)
	throws java.rmi.RemoteException
    {
	try {
	    // Integer boxing is needed because invoke takes an Object array; a reply of another type
	    // fails the cast with a ClassCastException, which the RuntimeException branch passes
	    // through.
	    Object $result = ref.invoke(this, $method_call_0, new java.lang.Object[] {$param_String_1, new java.lang.Integer($param_int_2)}, -1577453840575703509L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    // A ServerException carrying the server's ServerBusyRemoteException comes out here, and
	    // that is what SimpleRMIClient's retry loop checks for.
	    throw e;
	} catch (java.lang.Exception e) {
	    // Reachable only for checked exceptions outside RemoteException, which call does not
	    // declare.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of call(Map, int)
    public java.util.Map call(java.util.Map $param_Map_1, int $param_int_2)
	throws java.rmi.RemoteException
    {
	try {
	    // The Map overload follows the same pattern; as with any RMI argument or result, the Map
	    // and its contents must be serializable to cross the wire.
	    Object $result = ref.invoke(this, $method_call_1, new java.lang.Object[] {$param_Map_1, new java.lang.Integer($param_int_2)}, -7997153019141245787L);
	    return ((java.util.Map) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of call(byte[], int)
    public byte[] call(byte[] $param_arrayOf_byte_1, int $param_int_2)
	throws java.rmi.RemoteException
    {
	try {
	    // The byte[] overload passes the whole array as a single argument and casts the reply back
	    // to byte[].
	    Object $result = ref.invoke(this, $method_call_2, new java.lang.Object[] {$param_arrayOf_byte_1, new java.lang.Integer($param_int_2)}, -2893687690108503254L);
	    return ((byte[]) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
