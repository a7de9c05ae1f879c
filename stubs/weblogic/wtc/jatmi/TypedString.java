/*
 * Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TypedString (see TuxedoConnectionFactory): a
 * STRING buffer.
 */
package weblogic.wtc.jatmi;

public class TypedString implements TypedBuffer {

	private final String value;

	public TypedString(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
