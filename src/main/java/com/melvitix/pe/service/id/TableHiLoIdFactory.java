/*
 * Hands out ids in blocks. Each value from the parent's nextHi() reserves step ids, hiBase + 1 to
 * hiBase + step, which are then issued from memory until used up. With step 10 and hi 5, the block
 * is 51 to 60.
 */
package com.melvitix.pe.service.id;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableHiLoIdFactory extends TableIdFactory {

    private static final Log log = LogFactory.getLog(TableHiLoIdFactory.class);

    private int step = 10;

    private long hiBase = 0L;


    /**
     * Starts above step so the first call fetches a hi value, and setStep resets it the same way.
     */
    private int counter = this.step + 1;

    public void setStep(int step) {
        this.step = step;


        this.counter = this.step + 1;
    }

    protected synchronized long nextHi() {
        if (this.counter > this.step) {
            long hi = super.nextHi();
            this.counter = 1;
            this.hiBase = hi * this.step;
            log.info("new hi[type=" + this.type + ",step=" + this.step + "]: " + hi);
        }

        return this.hiBase + this.counter++;
    }
}
