/*
 * Stand-in for WebLogic WTC's weblogic.wtc.jatmi.Reply (see TuxedoConnectionFactory): the buffer
 * a service answered with.
 */
package weblogic.wtc.jatmi;

public class Reply {

	private final TypedBuffer buffer;

	public Reply(TypedBuffer buffer) {
		this.buffer = buffer;
	}

	public TypedBuffer getReplyBuffer() {
		return buffer;
	}
}
