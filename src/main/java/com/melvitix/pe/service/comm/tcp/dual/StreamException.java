/*
 * An IOException raised while reading a response that keeps the bytes received before the failure,
 * so the reader can still resolve the sequence key and fail that request's waiter.
 */
package com.melvitix.pe.service.comm.tcp.dual;

import java.io.IOException;

/**
 * 接收应答时异常，携带已接收的内容
 */
public class StreamException extends IOException {

    private static final long serialVersionUID = -837383765839208405L;

    private byte[] content;

    public StreamException(Throwable cause, byte[] content) {
        this.content = content;
        initCause(cause);
    }

    public StreamException(String message, byte[] content) {
        super(message);
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

}
