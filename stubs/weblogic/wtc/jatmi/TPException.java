/*
 * Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TPException (see TuxedoConnectionFactory): a
 * failed ATMI call with its tperrno.
 */
package weblogic.wtc.jatmi;

public class TPException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int TPENOENT = 6;

	public static final int TPEPROTO = 9;

	public static final int TPESVCFAIL = 11;

	public static final int TPEEVENT = 22;

	private final int tperrno;

	public TPException(int tperrno, String message) {
		super("TPERROR " + tperrno + ": " + message);
		this.tperrno = tperrno;
	}

	public int getTperrno() {
		return tperrno;
	}
}
