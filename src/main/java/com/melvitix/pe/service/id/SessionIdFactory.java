/*
 * Produces session ids from six random base-36 characters, three characters naming the current
 * two-second time slot, and a counter within that slot. The SecureRandom, counter and last slot
 * are static, so every instance in the JVM shares them.
 */
package com.melvitix.pe.service.id;

import com.melvitix.pe.core.PeRuntimeException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class SessionIdFactory implements IdFactory {
    private static Random random;

    static {
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            random = new SecureRandom();
        }
    }

    private static int counter = 0;

    private static long lastSlot = 0;

    protected static final int RADIX = 36;

    protected static final long RANDOM_RANGE = 36L * 36 * 36 * 36 * 36 * 36;

    protected static final long SLOT_RANGE = 36 * 36 * 36;

    protected static final long SLOT_MILLIS = 2000;

    public Object generate() {
        long v1 = random.nextLong();
        if (v1 < 0) {
            v1 = -v1;
        }
        StringBuffer buf = new StringBuffer();
        // Adding RANDOM_RANGE (36^6) gives a seven-digit base-36 number starting with 1, and
        // dropping that digit leaves exactly six zero-padded characters.
        buf.append(Long.toString(v1 % RANDOM_RANGE + RANDOM_RANGE, RADIX).substring(1).toUpperCase());
        long slot = System.currentTimeMillis() / SLOT_MILLIS % SLOT_RANGE + SLOT_RANGE;
        buf.append(Long.toString(slot, RADIX).substring(1).toUpperCase());
        // The counter restarts at 1 whenever the slot changes, and slot values repeat every 46656
        // slots.
        synchronized (SessionIdFactory.class) {
            if (lastSlot != slot) {
                lastSlot = slot;
                counter = 0;
            }
            counter++;
        }
        buf.append(Long.toString(counter, RADIX));
        return buf.toString();
    }

    public Object[] generate(int count) {
        throw new PeRuntimeException("UnsupportedMethod");
    }
}
