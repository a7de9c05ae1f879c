/*
 * Hands out random UUID strings from a list that is refilled in batches of step whenever it runs
 * empty; the batch method calls the single-id method once per slot.
 */
package com.melvitix.pe.service.id;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * UUID generator.
 */
public class NewUUIDFactory implements IdFactory {
    /**
     * prefetch size.
     */
    private int step = 20;
    
    /**
     * UUID ids.
     */
    private List<String> uuids = new LinkedList<>();
    
    /**
     * constructor.
     */
    public NewUUIDFactory() {
    }
    
    /**
     * @param step the step to set
     */
    public void setStep(int step) {
        this.step = step;
    }
    
    /**
     * generate a UUID.
     * @see com.melvitix.pe.service.id.IdFactory#generate()
     */
    public Object generate() {
        synchronized (this) {
            // The list is refilled only when empty, so a setStep call takes effect at the next
            // refill; step must be positive or remove(0) below throws.
            if (uuids.size() == 0) {
                for (int i = 0; i < step; i++) {
                    uuids.add(UUID.randomUUID().toString());
                }
            }
            return uuids.remove(0);
        }
    }

    /**
     * @see com.melvitix.pe.service.id.IdFactory#generate(int)
     */
    public Object[] generate(int number) {
        // Zero gives an empty array and a negative number throws; each element takes the lock
        // separately, so other threads may take ids in between.
        Object[] array = new Object[number];
        for (int i = 0; i < number; i++) {
            array[i] = generate();
        }
        return array;
    }

    /**
     * simple test.
     * @param args
     */
    public static void main(String[] args) {
        NewUUIDFactory f = new NewUUIDFactory();
        for (int i = 0; i < 100; i++) {
            System.out.println(f.generate());
        }
    }
}
