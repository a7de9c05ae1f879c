/*
 * Returns whatever a single read delivers, up to the receive buffer size, as a byte array trimmed
 * to that length; end of stream raises a CommunicationException. A message split across reads
 * comes back only in part.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.CommunicationException;

import java.io.IOException;
import java.io.InputStream;

public class SimpleTcpTransport extends AbstractTcpTransport {
    protected Object readStream(InputStream input) throws CommunicationException, IOException {
        byte[] data = new byte[this.getReceiveBufferSize()];
        int length = input.read(data);
        if (length >= 0) {
            byte[] pack = new byte[length];
            System.arraycopy(data, 0, pack, 0, pack.length);

            return pack;
        } else {
            throw new CommunicationException("end_of_stream_error");
        }
    }
}
