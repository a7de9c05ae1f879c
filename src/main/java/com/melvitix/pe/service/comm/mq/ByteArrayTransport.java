/*
 * Adapts raw bytes to SimpleTransport: wraps them as a Message body with a null id and returns
 * only the reply's data. Anything other than a byte[] raises PeRuntimeException.
 */
package com.melvitix.pe.service.comm.mq;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.CommunicationException;

public class ByteArrayTransport extends SimpleTransport {

    public Object submit(Object o) throws CommunicationException {
        if (!(o instanceof byte[])) {
            throw new PeRuntimeException("invalid_data_type");
        }

        Message response = (Message) super.submit(new Message((byte[]) null, (byte[]) o));
        return response.getData();
    }
}
