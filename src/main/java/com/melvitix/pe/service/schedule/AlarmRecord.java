package com.melvitix.pe.service.schedule;

import java.util.Date;
import java.util.Map;

/**
 * One alarm entry given as a bean: rings at the times of cron (not before startTime, at most count
 * times), or once at at; data is the input of each run and names the transaction under the
 * server's transCodeFieldName.
 */
public class AlarmRecord {
    private String key;

    private String cron;

    private Date at;

    private Date startTime;

    private Integer count;

    private Map data;

    public String getKey() {
        return key;
    }

    public void setKey( String key ) {
        this.key = key;
    }

    public String getCron() {
        return cron;
    }

    public void setCron( String cron ) {
        this.cron = cron;
    }

    public Date getAt() {
        return at;
    }

    public void setAt( Date at ) {
        this.at = at;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime( Date startTime ) {
        this.startTime = startTime;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount( Integer count ) {
        this.count = count;
    }

    public Map getData() {
        return data;
    }

    public void setData( Map data ) {
        this.data = data;
    }
}
