/*
 * Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TPReplyException (see TuxedoConnectionFactory):
 * the service failed and answered with a reply buffer.
 */
package weblogic.wtc.jatmi;

public class TPReplyException extends TPException {

	private static final long serialVersionUID = 1L;

	private final Reply reply;

	public TPReplyException(int tperrno, String message, Reply reply) {
		super(tperrno, message);
		this.reply = reply;
	}

	public Reply getExceptionReply() {
		return reply;
	}
}
