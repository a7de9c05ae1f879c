/*
 * Stand-in for WebLogic WTC's weblogic.wtc.jatmi.Conversation (see TuxedoConnectionFactory): a
 * conversation with a service of the domain in the JVM. The buffers sent (the connect data, then
 * each tpsend) are the service's input; the service runs at the first tprecv, and each write of
 * its output is one buffer that tprecv returns, in order.
 */
package weblogic.wtc.jatmi;

import weblogic.wtc.gwt.TuxedoConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

public class Conversation {

	private final TuxedoConnectionFactory domain;

	private final String service;

	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	private LinkedList received;

	private boolean open = true;

	public Conversation(TuxedoConnectionFactory domain, String service, TypedCArray data) {
		this.domain = domain;
		this.service = service;
		sent.write(data.carray, 0, data.getSendSize());
	}

	public void tpsend(TypedCArray data, int flags) throws TPException {
		if (!open || received != null) throw new TPException(TPException.TPEPROTO, "conversation may not send now");
		sent.write(data.carray, 0, data.getSendSize());
	}

	public Reply tprecv(int flags) throws TPException {
		if (!open) throw new TPException(TPException.TPEPROTO, "conversation is closed");
		if (received == null) received = domain.run(service, sent.toByteArray());
		if (received.isEmpty()) throw new TPException(TPException.TPEEVENT, "service " + service + " ended");
		byte[] buffer = (byte[]) received.removeFirst();
		TypedCArray reply = new TypedCArray(buffer.length);
		System.arraycopy(buffer, 0, reply.carray, 0, buffer.length);
		return new Reply(reply);
	}

	public void tpdiscon() throws TPException {
		open = false;
	}
}
