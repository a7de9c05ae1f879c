package com.melvitix.pe.service.schedule.batch;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to two streams: BatchStarter uses it to copy the console output to the
 * telnet client.
 */
public class ForkOutputStream extends OutputStream {

    private OutputStream first;

    private OutputStream second;

    public ForkOutputStream(OutputStream first, OutputStream second) {
        this.first = first;
        this.second = second;
    }

    public void write(int b) throws IOException {
        first.write(b);
        second.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        first.write(b, off, len);
        second.write(b, off, len);
    }

    public void flush() throws IOException {
        first.flush();
        second.flush();
    }
}
