/*
 * Builds uppercase hex ids from five dash-separated fields: a host value from the local IP
 * address, the class-load time, the high and low parts of the current millisecond clock, and a
 * wrapping sequence. Host value, start time and sequence are static and shared by all instances.
 * main prints sample ids from this class and from SessionIdFactory.
 */
package com.melvitix.pe.service.id;

import com.melvitix.pe.core.PeRuntimeException;

import java.net.InetAddress;

public class UUIDFactory implements IdFactory {

    private String separator = "-";
    private static final int hostHash;
    private static final int startTime;

    private static short sequence;

    static {
        int hash = 0;
        try {
            byte[] bytes = InetAddress.getLocalHost().getAddress();
            for (int i = 0; i < 4; i++) {
                // Subtracting Byte.MIN_VALUE adds 128, mapping each signed byte into 0 to 255
                // before it is shifted in. Any failure leaves the hash at 0.
                hash = (hash << 8) - Byte.MIN_VALUE + bytes[i];
            }
        } catch (Exception e) {
            hash = 0;
        }
        hostHash = hash;
        // The int cast keeps only the low 32 bits of the clock after its low 8 bits are dropped.
        startTime = (int) (System.currentTimeMillis() >>> 8);
        sequence = 0;
    }

    public Object generate() {
        StringBuffer buf = new StringBuffer(36);
        buf.append(toHex8(hostHash)).append(this.separator).append(toHex8(startTime)).append(this.separator)
                .append(toHex4((short) (System.currentTimeMillis() >>> 32))).append(this.separator)
                .append(toHex8((int) System.currentTimeMillis())).append(this.separator)
                .append(toHex4(nextSequence()));

        return buf.toString().toUpperCase();
    }

    protected String toHex8(int v) {
        String s = Integer.toHexString(v);
        StringBuffer buf = new StringBuffer("00000000");
        // Replacing the tail of eight zeros with the hex digits left-pads them, so 0xff becomes
        // 000000ff.
        buf.replace(8 - s.length(), 8, s);
        return buf.toString();
    }

    protected String toHex4(short v) {
        String s = Integer.toHexString(v);
        StringBuffer buf = new StringBuffer("0000");
        buf.replace(4 - s.length(), 4, s);
        return buf.toString();
    }

    private short nextSequence() {
        synchronized (com.melvitix.pe.service.id.UUIDFactory.class) {
            // The short turns negative after 32767, so this reset keeps sequence numbers between 0
            // and 32767.
            if (sequence < 0)
                sequence = 0;
            return sequence++;
        }
    }


    public static void main(String[] args) {
        UUIDFactory factory = new UUIDFactory();
        System.err.println(factory.generate());
        System.err.println(factory.generate());
        System.err.println(factory.generate());
        System.err.println(factory.generate());

        SessionIdFactory factory2 = new SessionIdFactory();
        System.err.println(factory2.generate());
        System.err.println(factory2.generate());
        System.err.println(factory2.generate());
        System.err.println(factory2.generate());

        System.err.println((long) Math.pow(10, 9) - 1);
    }

    public Object[] generate(int count) {
        throw new PeRuntimeException("UnsupportedMethod");
    }
}
