/*
 * Reads a fixed slice of a byte array as text. The configured offset and length pick the bytes,
 * which are decoded with the platform default charset.
 */
package com.melvitix.pe.service.comm.tcp.dual;

public class DefaultSequenceResolver implements SequenceResolver {
    private int offset;
    private int length;
    
    public void setOffset(int offset) {
        if (offset < 0) {
            throw new IllegalArgumentException("offset must >= 0.");
        }
        this.offset = offset;
    }
    
    public void setLength(int length) {
        if (length <= 0) {
            throw new IllegalArgumentException("length must > 0.");
        }
        this.length = length;
    }
    
    public String resolve(byte[] data) {
        // Example: offset 4 and length 6 need at least 10 bytes.
        if (offset + length > data.length) {
            throw new IllegalArgumentException("data's length must >= " + (offset + length));
        }
        return new String(data, offset, length);
    }
}
