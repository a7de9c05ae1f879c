/*
 * Stand-in for Jolt's bea.jolt.pool.servlet.ServletSessionPool: a pool of sessions to the Tuxedo
 * domain in the JVM at the pool's address (weblogic.wtc.gwt.TuxedoConnectionFactory). A call
 * hands the service the one byte[] field of the DataSet and returns its reply under the same
 * name; a service that fails gives application code TPESVCFAIL.
 */
package bea.jolt.pool.servlet;

import bea.jolt.pool.DataSet;
import bea.jolt.pool.Result;

import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Map;

public class ServletSessionPool {

	private final String address;

	ServletSessionPool(String address) {
		this.address = address;
	}

	public Result call(String service, DataSet input, Object transaction) {
		TuxedoConnectionFactory domain = TuxedoConnectionFactory.forAddress(address);
		if (domain == null) throw new IllegalStateException("no Tuxedo domain at " + address);
		if (input.size() != 1) throw new IllegalArgumentException("one field expected, got " + input.keySet());
		Map.Entry field = (Map.Entry) input.entrySet().iterator().next();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Iterator it = domain.run(service, (byte[]) field.getValue()).iterator(); it.hasNext();) {
				byte[] part = (byte[]) it.next();
				out.write(part, 0, part.length);
			}
			Result result = new Result(0);
			result.setValue((String) field.getKey(), out.toByteArray());
			return result;
		} catch (TPReplyException e) {
			return new Result(e.getTperrno());
		} catch (TPException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
