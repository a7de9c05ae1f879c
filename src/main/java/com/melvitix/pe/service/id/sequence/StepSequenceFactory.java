package com.melvitix.pe.service.id.sequence;

import com.melvitix.pe.service.id.IdFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Ids of a type from a SequenceTable, taken step values at a time. The format is text with
 * fields in braces: a date pattern ({yyyyMMdd}) or a run of '#', the value zero-padded to that
 * many digits ({########}). With dateCutoff the values start again at 1 every day.
 */
public class StepSequenceFactory implements IdFactory {

    private SequenceTable table;

    private String type;

    private int step = 1;

    private boolean dateCutoff;

    private String format = "{########}";

    private String blockDate;

    private long next;

    private long end;

    public void setTable(SequenceTable table) {
        this.table = table;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setDateCutoff(boolean dateCutoff) {
        this.dateCutoff = dateCutoff;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public synchronized Object generate() {
        Date now = new Date();
        String today = new SimpleDateFormat("yyyyMMdd").format(now);
        if (next >= end || (dateCutoff && !today.equals(blockDate))) {
            next = table.reserve(type, step, dateCutoff ? today : null);
            end = next + step;
            blockDate = today;
        }
        return format(next++, now);
    }

    public Object[] generate(int number) {
        Object[] ids = new Object[number];
        for (int i = 0; i < number; i++) {
            ids[i] = generate();
        }
        return ids;
    }

    private String format(long value, Date now) {
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (pos < format.length()) {
            int open = format.indexOf('{', pos);
            int close = open < 0 ? -1 : format.indexOf('}', open);
            if (close < 0) {
                sb.append(format.substring(pos));
                break;
            }
            sb.append(format.substring(pos, open));
            String field = format.substring(open + 1, close);
            if (field.length() > 0 && field.replace('#', ' ').trim().length() == 0) {
                String digits = String.valueOf(value);
                for (int i = digits.length(); i < field.length(); i++) {
                    sb.append('0');
                }
                sb.append(digits);
            } else {
                sb.append(new SimpleDateFormat(field).format(now));
            }
            pos = close + 1;
        }
        return sb.toString();
    }
}
