package com.melvitix.pe.service.schedule;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the loaders: turns an AlarmRecord, or a row whose columns are named like the record's
 * properties (key, cron, at, startTime, count, lastModified), into an entry of the alarm. A row's
 * columns are also the entry's data, the input of its run.
 */
public abstract class AlarmLoader implements AlarmServer.Loader {

    private final Log log = LogFactory.getLog( AlarmLoader.class );

    /**
     * The newest lastModified seen in the loaded rows; a loader's query takes it to read only
     * what changed since (the epoch until a row gave one).
     */
    protected Timestamp m_lastTimestamp = new Timestamp( 0 );

    protected Alarm.Entry addRow( Alarm alarm, AlarmRecord rec, Alarm.Trigger trigger ) {
        Alarm.Entry entry = add( alarm, rec.getKey(), rec.getCron(), rec.getAt(), rec.getStartTime(),
                rec.getCount(), trigger );
        entry.setData( rec.getData() );
        return entry;
    }

    /**
     * A row that gives no valid entry is logged and passed over (null); the mark moves past it
     * all the same, so it is not read again.
     */
    protected Alarm.Entry addRow( Alarm alarm, Map row, Alarm.Trigger trigger ) {
        Timestamp modified = (Timestamp) row.get( "lastModified" );
        if( modified != null && modified.after( m_lastTimestamp ) ) {
            m_lastTimestamp = modified;
        }
        Object count = row.get( "count" );
        Alarm.Entry entry;
        try {
            entry = add( alarm, (String) row.get( "key" ), (String) row.get( "cron" ),
                    (Date) row.get( "at" ), (Date) row.get( "startTime" ), count == null ? null
                            : new Integer( ( (Number) count ).intValue() ), trigger );
        } catch( IllegalArgumentException e ) {
            log.error( "alarm row passed over: " + row, e );
            return null;
        }
        entry.setData( new HashMap( row ) );
        return entry;
    }

    private Alarm.Entry add( Alarm alarm, String key, String cron, Date at, Date start, Integer count,
            Alarm.Trigger trigger ) {
        if( key == null ) {
            throw new IllegalArgumentException( "alarm entry without key" );
        }
        if( cron != null ) {
            return alarm.addCron( key, cron, trigger, start, count );
        }
        if( at == null ) {
            throw new IllegalArgumentException( "alarm entry " + key + " has neither cron nor at" );
        }
        return alarm.addOnce( key, at, trigger );
    }
}
