/*
 * Stand-in for WebLogic WTC's weblogic.wtc.gwt.TuxedoConnection (see TuxedoConnectionFactory): a
 * connection to the Tuxedo domain in the JVM.
 */
package weblogic.wtc.gwt;

import weblogic.wtc.jatmi.Conversation;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedCArray;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

public class TuxedoConnection {

	private final TuxedoConnectionFactory domain;

	TuxedoConnection(TuxedoConnectionFactory domain) {
		this.domain = domain;
	}

	/** runs the service on the buffer; its whole output is the reply */
	public Reply tpcall(String service, TypedCArray data, int flags) throws TPException {
		byte[] input = new byte[data.getSendSize()];
		System.arraycopy(data.carray, 0, input, 0, input.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Iterator it = domain.run(service, input).iterator(); it.hasNext();) {
			byte[] part = (byte[]) it.next();
			out.write(part, 0, part.length);
		}
		TypedCArray reply = new TypedCArray(out.size());
		reply.carray = out.toByteArray();
		return new Reply(reply);
	}

	public Conversation tpconnect(String service, TypedCArray data, int flags) throws TPException {
		domain.service(service);
		return new Conversation(domain, service, data);
	}

	public void tpterm() {
	}
}
