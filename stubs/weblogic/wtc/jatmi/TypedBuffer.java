/*
 * Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TypedBuffer (see TuxedoConnectionFactory): a
 * Tuxedo buffer as a call sends or returns it.
 */
package weblogic.wtc.jatmi;

public interface TypedBuffer {
}
