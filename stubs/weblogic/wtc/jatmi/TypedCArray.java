/*
 * Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TypedCArray (see TuxedoConnectionFactory): a
 * CARRAY buffer, of which the first send size bytes are sent.
 */
package weblogic.wtc.jatmi;

public class TypedCArray implements TypedBuffer {

	public byte[] carray;

	private int sendSize;

	public TypedCArray(int size) {
		this.carray = new byte[size];
		this.sendSize = size;
	}

	public void setSendSize(int sendSize) {
		this.sendSize = sendSize;
	}

	public int getSendSize() {
		return sendSize;
	}
}
