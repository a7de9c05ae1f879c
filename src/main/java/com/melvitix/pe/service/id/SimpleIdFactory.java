/*
 * Generates ids in memory: generate() bumps a counter under a lock and passes it to formatId().
 * formatId() prepends an optional prefix and the current date, then pads the counter to a fixed
 * digit count. Nothing is persisted, so each new instance starts again from 1.
 */
package com.melvitix.pe.service.id;

import com.melvitix.pe.core.PeRuntimeException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleIdFactory implements IdFactory {
    private static final Log log = LogFactory.getLog(com.melvitix.pe.service.id.SimpleIdFactory.class);

    private String prefix;

    private int length = 8;

    private boolean datePrefix;

    private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Expected length of a formatted date. setDateFormat sets it to the pattern's character count,
     * which matches the output only for fixed-width patterns such as the default yyyyMMdd.
     */
    private int dateLength = 8;

    private long limit = (long) Math.pow(10, this.length);

    private int counter = 0;
    private Object lock = new Object();


    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setDatePrefix(boolean datePrefix) {
        this.datePrefix = datePrefix;
    }

    public void setDateFormat(String format) {
        this.dateFormat = new SimpleDateFormat(format);
        this.dateLength = format.length();
    }

    public void setLength(int length) {
        this.length = length;
        this.limit = (long) Math.pow(10, this.length);
    }

    protected String formatId(long id) {
        StringBuffer buf = new StringBuffer();
        if (this.prefix != null) buf.append(this.prefix);
        if (this.datePrefix) {
            String s = this.dateFormat.format(new Date());
            // A mismatch is only reported on standard error, and the date is appended anyway.
            if (s.length() != this.dateLength) {
                System.err.println("unmatch date:" + s);
            }
            buf.append(s);
        }
        String nas = new Long(this.limit + id).toString();
        buf.append(nas.substring(nas.length() - this.length));

        return buf.toString();
    }

    public Object generate() {
        synchronized (this.lock) {
            this.counter++;
            // Wraps before the counter reaches limit, so values run from 1 to limit minus 1. With
            // length 8, the id after 99999999 is 00000001.
            if (this.counter >= this.limit) {
                this.counter = 1;
            }
            return formatId(this.counter);
        }
    }

    public Object[] generate(int count) {
        throw new PeRuntimeException("UnsupportedMethod");
    }
}
