/*
 * Stand-in for WebLogic WTC's weblogic.wtc.gwt.TuxedoConnectionFactory and for the Tuxedo domain
 * behind it, which can't be had here: a domain inside the JVM. The configuration registers its
 * services, each a project Handler that reads the request buffer and writes its reply, and names
 * the address at which Jolt pools reach it (bea.jolt.pool.servlet.ServletPoolManagerConfig).
 * WTC code finds the factory through JNDI (weblogic.jndi.WLInitialContextFactory).
 */
package weblogic.wtc.gwt;

import com.melvitix.pe.service.comm.AbstractChannel;
import com.melvitix.pe.service.comm.Handler;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedString;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TuxedoConnectionFactory {

	private static final Map domains = new HashMap();

	private Map services = new HashMap();

	/** the domain's address as Jolt names it, e.g. //127.0.0.1:28650 */
	public void setAddress(String address) {
		synchronized (domains) {
			domains.put(address, this);
		}
	}

	public static TuxedoConnectionFactory forAddress(String address) {
		synchronized (domains) {
			return (TuxedoConnectionFactory) domains.get(address);
		}
	}

	/** service name -> Handler */
	public void setServices(Map services) {
		this.services = services;
	}

	public TuxedoConnection getTuxedoConnection() throws TPException {
		return new TuxedoConnection(this);
	}

	public Handler service(String name) throws TPException {
		Handler service = (Handler) services.get(name);
		if (service == null) throw new TPException(TPException.TPENOENT, "no service " + name);
		return service;
	}

	/**
	 * Runs the service on the input; each write of its output is one buffer of the list. A
	 * service that throws fails the call (TPESVCFAIL) with its message as the reply.
	 */
	public LinkedList run(String name, byte[] input) throws TPException {
		Handler service = service(name);
		final LinkedList buffers = new LinkedList();
		OutputStream out = new OutputStream() {
			public void write(int b) {
				buffers.add(new byte[] { (byte) b });
			}

			public void write(byte[] b, int off, int len) {
				byte[] part = new byte[len];
				System.arraycopy(b, off, part, 0, len);
				buffers.add(part);
			}
		};
		try {
			service.handle(new AbstractChannel(new ByteArrayInputStream(input), out));
		} catch (Exception e) {
			throw new TPReplyException(TPException.TPESVCFAIL, "service " + name + " failed",
					new Reply(new TypedString(String.valueOf(e.getMessage()))));
		}
		return buffers;
	}
}
