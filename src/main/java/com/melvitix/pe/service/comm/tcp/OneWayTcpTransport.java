/*
 * TCP transport that sends the request and reads no reply, so submit always returns null.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.CommunicationException;

import java.io.IOException;
import java.io.InputStream;

public class OneWayTcpTransport extends AbstractTcpTransport {

	protected Object readStream(InputStream is) throws CommunicationException, IOException {
		return null;
	}

}
